// Stand-in for the host villages mod: VillageTokenBinding, an item's mark of the village it belongs to (kept in its custom data).
package com.alex.test.village.tokens;

import com.alex.test.village.VillageManager;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public record VillageTokenBinding(UUID townHallId, String dimension) {
    public static final String KEY_VILLAGE = "dynamicvillages:bound_village";
    public static final String KEY_DIMENSION = "dynamicvillages:bound_dimension";

    private static CompoundTag tagOf(ItemStack s) {
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        return d == null ? new CompoundTag() : d.copyTag();
    }

    public static boolean isBound(ItemStack s) { return !s.isEmpty() && tagOf(s).hasUUID(KEY_VILLAGE); }

    public static VillageTokenBinding read(ItemStack s) {
        CompoundTag t = tagOf(s);
        return t.hasUUID(KEY_VILLAGE) ? new VillageTokenBinding(t.getUUID(KEY_VILLAGE), t.getString(KEY_DIMENSION)) : null;
    }

    /** Marks the stack as the village's; false when it is already bound. */
    public static boolean bind(ItemStack s, VillageManager village) {
        if (s.isEmpty() || isBound(s)) return false;
        CompoundTag t = tagOf(s);
        t.putUUID(KEY_VILLAGE, village.getVillageId());
        t.putString(KEY_DIMENSION, village.getLevel() == null ? "" : village.getLevel().dimension().location().toString());
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        return true;
    }

    public static boolean matches(ItemStack s, VillageManager village) {
        VillageTokenBinding b = read(s);
        return b != null && b.townHallId().equals(village.getVillageId());
    }
}

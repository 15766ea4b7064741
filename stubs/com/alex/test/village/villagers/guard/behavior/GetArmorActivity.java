// Stand-in for the host villages mod: GetArmorActivity (fetching a piece of armour from Storage).
package com.alex.test.village.villagers.guard.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.StorageBuilding;
import net.minecraft.world.entity.EquipmentSlot;

public class GetArmorActivity extends Activity {
    /** A better piece for a slot, held in that Storage. */
    public record Upgrade(EquipmentSlot slot, StorageBuilding storage) {}

    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    private final EquipmentSlot slot;
    private final StorageBuilding storage;

    private GetArmorActivity(EquipmentSlot slot, StorageBuilding storage) { this.slot = slot; this.storage = storage; }

    public static GetArmorActivity forSlot(EquipmentSlot slot) { return new GetArmorActivity(slot, null); }

    public static GetArmorActivity forUpgrade(EquipmentSlot slot, StorageBuilding storage) { return new GetArmorActivity(slot, storage); }

    /** The first armour slot the villager has nothing in, or null. */
    public static EquipmentSlot firstFillableSlot(Activity.Context ctx) {
        NpcEntity npc = ctx.npc();
        for (EquipmentSlot s : ARMOR) if (npc.getItemBySlot(s).isEmpty()) return s;
        return null;
    }

    /** A better piece waiting in Storage (the stand-in rates no armour, so none). */
    public static Upgrade findUpgrade(Activity.Context ctx) { return null; }

    public EquipmentSlot slot() { return slot; }

    public StorageBuilding storage() { return storage; }

    @Override
    public String name() { return "getting armour"; }

    @Override
    protected Activity.Status tick(Activity.Context ctx) { return Activity.Status.DONE; }
}

// Stand-in for the host villages mod: PickaxeUtils (Mending-style repair of a tool from experience).
package com.alex.test.village.villagers.miner;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class PickaxeUtils {
    private PickaxeUtils() {}

    /** Repairs two points per experience point; returns the experience used. */
    public static int repairFromExperience(ServerLevel level, ItemStack tool, int xp) {
        if (tool == null || tool.isEmpty() || xp <= 0 || tool.getDamageValue() <= 0) return 0;
        int used = Math.min(xp, (tool.getDamageValue() + 1) / 2);
        tool.setDamageValue(Math.max(0, tool.getDamageValue() - used * 2));
        return used;
    }
}

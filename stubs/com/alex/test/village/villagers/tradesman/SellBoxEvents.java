// Stand-in for the host villages mod: SellBoxEvents (what a player is told about a sell box barrel).
package com.alex.test.village.villagers.tradesman;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;

public final class SellBoxEvents {
    private SellBoxEvents() {}

    /** The note for the barrel at pos: what it holds for the tradesman to sell. */
    static List<String> lines(ServerPlayer player, BlockPos pos) {
        List<String> lines = new ArrayList<>();
        int items = 0;
        if (player.level().getBlockEntity(pos) instanceof Container c)
            for (int i = 0; i < c.getContainerSize(); i++) items += c.getItem(i).getCount();
        lines.add("Sell box: " + items + (items == 1 ? " item" : " items") + " for the tradesman to sell.");
        return lines;
    }
}

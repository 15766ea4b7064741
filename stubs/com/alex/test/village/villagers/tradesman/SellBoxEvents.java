// Stand-in for the host villages mod: SellBoxEvents (what a player is told about a sell box barrel when right-clicking
// it; plain: the box's item count).
package com.alex.test.village.villagers.tradesman;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.MerchantStallBuilding;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class SellBoxEvents {
    private SellBoxEvents() {}

    /** A player right-clicks a block (the host's handler on the game bus): at a sell box, a barrel of a village's
     *  Merchant Stall, it is told what the box holds. */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        BlockPos pos = e.getPos();
        VillageManager village = VillageManagerRegistry.get(level.getServer()).findVillageAt(level, pos);
        if (village == null) return;
        for (Building b : village.getBuildings())
            if (b instanceof MerchantStallBuilding stall && SellBox.barrels(level, stall).contains(pos))
                for (String line : lines(player, pos)) player.sendSystemMessage(Component.literal(line));
    }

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

// Stand-in for the host villages mod: VillageFounding, what happens when a village is founded (plain: places a gift chest).
package com.alex.test.village;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public class VillageFounding {
    /** Places a barrel (a chest-like container) beside the bell, facing dir, filled with the goods; returns where it stands. */
    public static BlockPos placeGiftChest(ServerLevel level, VillageManager mgr, BlockPos pos, Direction dir,
                                          List<ItemStack> goods) {
        BlockPos at = pos.relative(dir);
        level.setBlock(at, Blocks.BARREL.defaultBlockState(), 3);
        if (level.getBlockEntity(at) instanceof Container c) {
            for (int i = 0; i < goods.size() && i < c.getContainerSize(); i++) c.setItem(i, goods.get(i).copy());
            c.setChanged();
        }
        return at;
    }

    /** The village was founded at pos: its founding day is set and the gift chest placed. */
    public static void onFounded(ServerLevel level, VillageManager mgr, BlockPos pos, Direction dir) {
        com.alex.test.village.names.VillageNames.setFoundedAt(mgr, VillageDays.dayIndex(level.getDayTime()));
        placeGiftChest(level, mgr, pos, dir, List.of());
    }
}

// Stand-in for the host villages mod: SellBox (the barrels of a merchant stall where players leave goods to sell).
package com.alex.test.village.villagers.tradesman;

import com.alex.test.village.building.MerchantStallBuilding;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

public final class SellBox {
    private SellBox() {}

    /** The stall's functional blocks that are barrels. */
    public static List<BlockPos> barrels(ServerLevel level, MerchantStallBuilding stall) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : stall.getFunctionalBlocks()) if (level.getBlockState(p).is(Blocks.BARREL)) out.add(p);
        return out;
    }
}

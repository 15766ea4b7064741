// Stand-in for the host villages mod: which villager holds which work block (plain map).
package com.alex.test.village;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public class WorkClaims {
    private final Map<BlockPos, UUID> holders = new HashMap<>();

    public UUID holder(BlockPos pos) { return holders.get(pos); }
    public void claim(BlockPos pos, UUID npc) { holders.put(pos.immutable(), npc); }
    public void releaseAll(UUID npc) { holders.values().removeIf(npc::equals); }
}

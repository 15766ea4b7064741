// Stand-in for the host villages mod: BuildSite (what a site cell needs; plain comparison of states).
package com.alex.test.village.villagers.builder.project;

import net.minecraft.world.level.block.state.BlockState;

public class BuildSite {
    /** What a cell of the site needs: a block placed, or the block there cleared. */
    public enum Need { PLACE, CLEAR }

    /** What turns {@code current} into {@code wanted}, or null when it already matches. */
    public static Need need(BlockState current, BlockState wanted) {
        if (current.equals(wanted)) return null;
        return current.isAir() ? Need.PLACE : Need.CLEAR;
    }
}

// Stand-in for the host villages mod: LumberjackAway, the lumberjack's work while the village is
// away (plain: the shift and its replanting hook; tree growth is not simulated).
package com.alex.test.village.economy.away.jobs;

import com.alex.test.village.economy.away.AwayContext;
import com.alex.test.village.villagers.lumberjack.data.TreeStructure;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

public final class LumberjackAway {
    private LumberjackAway() {}

    /** One away shift of one lumberjack. */
    public static final class Shift {
        private final AwayContext ctx;

        public Shift(AwayContext ctx) {
            this.ctx = ctx;
        }

        /**
         * Groups of spots where saplings go back after a felled tree, one list per sapling; the
         * away work does not model a tree's shape, so no spots are planned.
         */
        public List<List<BlockPos>> saplingSpots(TreeStructure tree) {
            return new ArrayList<>();
        }
    }
}

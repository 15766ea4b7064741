// Stand-in for the host villages mod: BarracksDrills (drill and inspection jobs at the barracks; plain: a soldier of a
// village with a barracks walks into it and drills there for a while, once every DRILL_GAP ticks, and gains experience).
package com.alex.test.village.villagers.guard.behavior;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.building.BarracksBuilding;
import com.alex.test.village.building.Building;
import com.alex.test.village.villagers.core.Profession;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;

public final class BarracksDrills {
    /** Ticks a drill lasts once at the barracks, and ticks between two drills of one soldier. */
    public static final int DRILL_TICKS = 200;
    public static final int DRILL_GAP = 6000;
    /** Work experience a finished drill gives. */
    public static final float DRILL_XP = 2F;
    /** Brain-data key: the game time of the soldier's next drill. */
    private static final String NEXT_DRILL = "NextDrillAt";

    private BarracksDrills() {}

    /** The drill this soldier should do now: at the village's barracks, when its last drill is long enough ago; or null. */
    static Activity drillFor(Activity.Context ctx) { return due(ctx, "drilling at the barracks"); }

    /** The captain's inspection round of the barracks, on the same terms; or null. */
    static Activity inspectionFor(Activity.Context ctx) { return due(ctx, "inspecting the barracks"); }

    private static Activity due(Activity.Context ctx, String what) {
        long now = ctx.level().getGameTime();
        if (now < ctx.npc().getBrainData().getLong(NEXT_DRILL)) return null;
        for (Building b : ctx.mgr().getBuildings()) {
            if (!(b instanceof BarracksBuilding) || !b.isValid()) continue;
            ctx.npc().getBrainData().putLong(NEXT_DRILL, now + DRILL_GAP);
            return new Drill(b, what);
        }
        return null;
    }

    /** Walks to the middle of the barracks, then drills (a swing a second) and gains the job's experience. */
    static final class Drill extends Activity {
        private final BlockPos spot;
        private final String what;
        private MoveActivity move;
        private int ticks;

        Drill(Building barracks, String what) {
            BlockPos min = barracks.shellMin(), max = barracks.shellMax();
            this.spot = new BlockPos((min.getX() + max.getX()) / 2, min.getY() + 1, (min.getZ() + max.getZ()) / 2);
            this.what = what;
        }

        @Override
        public String name() { return what; }

        @Override
        protected Status tick(Context ctx) {
            if (ticks == 0 && ctx.npc().blockPosition().distSqr(spot) > 2) {
                if (move == null) move = new MoveActivity(spot, 0.5F);
                Status s = move.tickOuter(ctx);
                if (s == Status.RUNNING) return s;
                move.stop(ctx);
                move = null;
                if (s == Status.FAILED) return s;
            }
            if (++ticks % 20 == 0) ctx.npc().swing(InteractionHand.MAIN_HAND);
            if (ticks < DRILL_TICKS) return Status.RUNNING;
            Profession job = ctx.npc().getProfession();
            ctx.brain().skills().addWorkExperience(job, DRILL_XP);
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " GUARD " + what + ": +" + DRILL_XP + " " + job.displayName() + " experience");
            return Status.DONE;
        }

        @Override
        public void stop(Context ctx) {
            if (move != null) move.stop(ctx);
            move = null;
            super.stop(ctx);
        }
    }
}

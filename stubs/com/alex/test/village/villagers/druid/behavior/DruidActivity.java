// Stand-in for the host villages mod: DruidActivity (the druid regrows worked mines; plain steps, hook points, no AI rebuilt).
package com.alex.test.village.villagers.druid.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.MineBuilding;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.druid.settings.DruidSettingsSchema;
import com.alex.test.village.villagers.miner.MineReservations;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.core.BlockPos;

public class DruidActivity extends WorkActivity {
    /** How far down a shaft the druid looks for dug-out columns. */
    private static final int SHAFT_REACH = 16;

    private final Deque<BlockPos> mineBlocks = new ArrayDeque<>();
    private int stepTicks;
    private int danceTimer;
    private int stepDances;
    private int steps;

    public DruidActivity() { super(Profession.DRUID); }

    @Override
    public String name() { return "regrowing"; }

    protected Activity.Status doTick(Activity.Context ctx) {
        if (mineBlocks.isEmpty() && !chooseNext(ctx)) return Activity.Status.DONE;
        if (danceTimer <= 0) { beginStep(ctx); return Activity.Status.RUNNING; }
        if (--danceTimer == 0) finishMineStep(ctx, ++steps, mineBlocks.size() > 1);
        return Activity.Status.RUNNING;
    }

    protected void doStop(Activity.Context ctx) {
        mineBlocks.clear();
        danceTimer = 0;
        ctx.npc().setDruidCast(NpcEntity.DruidCast.NONE);
    }

    /** Mines first: those no miner holds, then any. */
    boolean chooseNext(Activity.Context ctx) {
        if (!ProfessionSettings.of(ctx.npc(), DruidSettingsSchema.SCHEMA).getBool("regrow_mines_enabled")) return false;
        if (startMineJob(ctx, true)) return true;
        return startMineJob(ctx, false);
    }

    /** Queues the dug-out columns of the first mine that has any ({@code workedOutOnly}: unclaimed mines only). */
    boolean startMineJob(Activity.Context ctx, boolean workedOutOnly) {
        MineReservations.Snapshot held = MineReservations.snapshot(ctx.level());
        for (Building b : ctx.mgr().getBuildings()) {
            if (!(b instanceof MineBuilding mine) || !mine.isValid() || mine.mouth() == null) continue;
            if (workedOutOnly && held.reserved().containsKey(mine.getItemFrameId())) continue;
            for (int i = 1; i <= SHAFT_REACH; i++) {
                BlockPos p = mine.mouth().relative(mine.shaftDirection(), i);
                if (MineRegrowth.canRegrow(ctx.level(), p)) mineBlocks.add(p);
            }
            if (!mineBlocks.isEmpty()) return true;
        }
        return false;
    }

    /** Starts a dance: the step takes {@code stepTicks}. */
    void beginStep(Activity.Context ctx) {
        stepTicks = 60;
        danceTimer = stepTicks;
        stepDances = 3;
        ctx.npc().setDruidCast(NpcEntity.DruidCast.MINE);
    }

    /** The dance is over: one column (two when deep) grows back. */
    void finishMineStep(Activity.Context ctx, int stepKey, boolean deep) {
        for (int i = deep ? 2 : 1; i > 0 && !mineBlocks.isEmpty(); i--) {
            BlockPos column = mineBlocks.pollFirst();
            if (MineRegrowth.canRegrow(ctx.level(), column) && !MineRegrowth.hasEntityAt(ctx.level(), column))
                MineRegrowth.fill(ctx, column, stepKey);
        }
        ctx.npc().setDruidCast(NpcEntity.DruidCast.NONE);
    }
}

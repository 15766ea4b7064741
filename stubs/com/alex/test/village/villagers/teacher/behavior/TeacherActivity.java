// Stand-in for the host villages mod: TeacherActivity (the teacher's lessons; plain steps, hook points, no AI rebuilt).
package com.alex.test.village.villagers.teacher.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.teacher.PupilRecord;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;

public class TeacherActivity extends WorkActivity {
    /** Brain-data key of a pupil's record. */
    public static final String RECORD = "PupilRecord";
    private static final float UNIT = 0.5F, ANSWER = 1F, DAILY_CAP = 5F;

    private int lessonTimer;

    public TeacherActivity() { super(Profession.TEACHER); }

    @Override
    public String name() { return "teaching"; }

    protected Activity.Status doTick(Activity.Context ctx) {
        if (++lessonTimer < 200) return Activity.Status.RUNNING;
        lessonTimer = 0;
        payUnit(ctx);
        return Activity.Status.RUNNING;
    }

    protected void doStop(Activity.Context ctx) { lessonTimer = 0; }

    private static long day(Activity.Context ctx) { return ctx.level().getDayTime() / 24000L; }

    private static CompoundTag record(NpcEntity pupil) {
        CompoundTag data = pupil.getBrainData();
        if (!data.contains(RECORD)) data.put(RECORD, new CompoundTag());
        return data.getCompound(RECORD);
    }

    /** One lesson: every child within 16 blocks learns a unit. */
    void payUnit(Activity.Context ctx) {
        for (VillagerModel m : ctx.mgr().getVillagers()) {
            NpcEntity pupil = m.puppet();
            if (pupil == null || m.brain() == null || pupil.getProfession() != Profession.CHILD
                    || pupil.distanceToSqr(ctx.npc()) > 256.0) continue;
            PupilRecord.learn(record(pupil), m.brain().skills(), day(ctx), UNIT, DAILY_CAP);
        }
    }

    /** A pupil answered a question: it learns a little more. */
    void answered(Activity.Context ctx, UUID pupilId) {
        VillagerModel m = ctx.mgr().getModel(pupilId);
        if (m == null || m.puppet() == null || m.brain() == null) return;
        PupilRecord.learn(record(m.puppet()), m.brain().skills(), day(ctx), ANSWER, DAILY_CAP);
    }
}

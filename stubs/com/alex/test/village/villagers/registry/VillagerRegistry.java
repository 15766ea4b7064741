// Stand-in for the host villages mod: VillagerRegistry (each profession's work activity and working hours).
package com.alex.test.village.villagers.registry;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.archer.behavior.ArcherActivity;
import com.alex.test.village.villagers.blacksmith.behavior.BlacksmithActivity;
import com.alex.test.village.villagers.builder.behavior.BuilderActivity;
import com.alex.test.village.villagers.butcher.behavior.ButcherActivity;
import com.alex.test.village.villagers.cleric.ClericProfession;
import com.alex.test.village.villagers.cleric.behavior.ClericActivity;
import com.alex.test.village.villagers.cook.behavior.CookActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.druid.behavior.DruidActivity;
import com.alex.test.village.villagers.farmer.behavior.FarmerActivity;
import com.alex.test.village.villagers.guard.behavior.GuardActivity;
import com.alex.test.village.villagers.lumberjack.behavior.LumberjackActivity;
import com.alex.test.village.villagers.mage.behavior.MageActivity;
import com.alex.test.village.villagers.miner.behavior.MinerActivity;
import com.alex.test.village.villagers.rancher.behavior.RancherActivity;
import com.alex.test.village.villagers.teacher.behavior.TeacherActivity;
import com.alex.test.village.villagers.tradesman.behavior.TradesmanActivity;

public final class VillagerRegistry {
    private VillagerRegistry() {}

    /** The work activity of a profession; null for the jobless and children. */
    public static WorkActivity workFor(Profession job) {
        if (job == null) return null;
        return switch (job) {
            case FARMER -> new FarmerActivity();
            case LUMBERJACK -> new LumberjackActivity();
            case MINER -> new MinerActivity();
            case BUILDER -> new BuilderActivity();
            case COOK -> new CookActivity();
            case BLACKSMITH -> new BlacksmithActivity();
            case RANCHER -> new RancherActivity();
            case BUTCHER -> new ButcherActivity();
            case TRADESMAN -> new TradesmanActivity();
            case TEACHER -> new TeacherActivity();
            case CLERIC -> new ClericActivity();
            case DRUID -> new DruidActivity();
            case GUARD, CAPTAIN -> new GuardActivity();
            case ARCHER -> new ArcherActivity();
            case MAGE -> new MageActivity();
            default -> WorkActivity.create(job);
        };
    }

    /** Working hours: by day; defenders at any hour; clerics at night too when on the night shift. */
    public static boolean shouldWorkNow(Profession job, Activity.Context ctx) {
        if (job == null || job == Profession.NONE || job == Profession.CHILD) return false;
        if (!VillagerBrain.isNight(ctx)) return true;
        return job.isDefender() || (job == Profession.CLERIC && ClericProfession.worksNightShift(ctx.npc()));
    }
}

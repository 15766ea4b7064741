/*
 * When the TTA_PRELOAD environment variable is set to any value, loads each listed class by name
 * without initializing it, logs every failure with its cause and finally reports how many of the
 * list loaded.
 */
package net.zentetra.additions;

/**
 * Loads the hooked ZenteTra classes (without initializing them) so that a class failing to load shows up
 * in the log at once. Does nothing unless the environment variable TTA_PRELOAD is set.
 */
final class DevPreload {

    /**
     * Binary names, so a nested class is written with a dollar sign, as in LumberjackAway$Shift.
     */
    private static final String[] TARGETS = {
        "com.alex.test.village.VillagerModel",
        "com.alex.test.village.brain.VillagerBrain",
        "com.alex.test.village.villagers.blacksmith.behavior.BlacksmithActivity",
        "com.alex.test.village.villagers.builder.behavior.BuildSiteWork",
        "com.alex.test.village.villagers.builder.behavior.BuilderActivity",
        "com.alex.test.village.villagers.builder.behavior.MakeBuildMaterialsActivity",
        "com.alex.test.village.villagers.farmer.behavior.FarmerActivity",
        "com.alex.test.village.villagers.lumberjack.behavior.ChopTreeActivity",
        "com.alex.test.village.villagers.lumberjack.behavior.LumberjackActivity",
        "com.alex.test.village.villagers.miner.behavior.MinerActivity",
        "com.alex.test.village.economy.away.jobs.LumberjackAway$Shift",
        "com.alex.test.village.villagers.tradesman.behavior.TradesmanActivity",
        "com.alex.test.village.visitors.VisitorSpawnManager",
        "com.alex.test.village.villagers.cook.behavior.CookActivity",
        "com.alex.test.village.villagers.cleric.behavior.ClericActivity",
        "com.alex.test.village.villagers.archer.behavior.ArcherActivity",
        "com.alex.test.village.villagers.archer.behavior.WatchtowerDuty",
        "com.alex.test.village.villagers.butcher.behavior.ButcherActivity",
        "com.alex.test.village.villagers.druid.behavior.DruidActivity",
        "com.alex.test.village.villagers.guard.behavior.GuardActivity",
        "com.alex.test.village.villagers.mage.behavior.MageActivity",
        "com.alex.test.village.villagers.teacher.behavior.TeacherActivity",
        "com.alex.test.village.villagers.supplies.StorageSupplyRestocker",
        "com.alex.test.village.brain.FetchFromStorageActivity",
    };

    static void run() {
        // Only presence is checked; an empty value still turns the preload on.
        if (System.getenv("TTA_PRELOAD") == null) return;
        int ok = 0;
        for (String t : TARGETS) {
            try {
                // Passing false loads the class without running its static initializers, and this
                // class's loader resolves it just as the mod's own code would.
                Class.forName(t, false, DevPreload.class.getClassLoader());
                ok++;
            } catch (Throwable e) {
                Log.error("Preload failed for " + t, e);
            }
        }
        // For example, one broken class out of the 24 logs "23 of 24".
        Log.info("Preload: " + ok + " of " + TARGETS.length + " hooked ZenteTra classes loaded");
    }

    private DevPreload() {}
}

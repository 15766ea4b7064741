// Stand-in for the host villages mod: GuardSettings (a guard's settings rows).
package com.alex.test.village.villagers.guard.settings;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import com.alex.test.village.villagers.settings.SettingsSchema;

public class GuardSettings {
    public static final SettingsSchema SCHEMA = new SettingsSchema("guard").bool("work_enabled", true)
            .bool("use_guard_posts", false).bool("patrol_at_night_only", false);

    private final ProfessionSettings settings;

    private GuardSettings(ProfessionSettings settings) { this.settings = settings; }

    public static GuardSettings of(NpcEntity npc) { return new GuardSettings(ProfessionSettings.of(npc, SCHEMA)); }

    public boolean useGuardPosts() { return settings.getBool("use_guard_posts"); }

    public boolean patrolAtNightOnly() { return settings.getBool("patrol_at_night_only"); }
}

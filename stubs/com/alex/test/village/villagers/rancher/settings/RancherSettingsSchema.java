// Stand-in for the host villages mod: RancherSettingsSchema (the rancher's settings rows).
package com.alex.test.village.villagers.rancher.settings;

import com.alex.test.village.villagers.settings.SettingsSchema;

public final class RancherSettingsSchema {
    public static final SettingsSchema SCHEMA = new SettingsSchema("rancher").bool("work_enabled", true)
            .bool("breeding_enabled", true).integer("max_adults", 8);

    private RancherSettingsSchema() {}
}

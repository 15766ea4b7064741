// Stand-in for the host villages mod: DruidSettingsSchema (the druid's settings rows).
package com.alex.test.village.villagers.druid.settings;

import com.alex.test.village.villagers.settings.SettingsSchema;

public final class DruidSettingsSchema {
    public static final SettingsSchema SCHEMA = new SettingsSchema("druid").bool("work_enabled", true)
            .bool("regrow_mines_enabled", true);

    private DruidSettingsSchema() {}
}

// Stand-in for the host villages mod: TradesmanSettingsSchema (the tradesman's settings rows).
package com.alex.test.village.villagers.tradesman.settings;

import com.alex.test.village.villagers.settings.SettingsSchema;

public final class TradesmanSettingsSchema {
    public static final SettingsSchema SCHEMA = new SettingsSchema("tradesman").bool("work_enabled", true);

    private TradesmanSettingsSchema() {}
}

// Stand-in for the host villages mod: SettingsSchemaRegistry (the settings schema of each profession).
package com.alex.test.village.villagers.settings;

import com.alex.test.village.villagers.butcher.behavior.ButcherActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.cook.settings.CookSettings;
import com.alex.test.village.villagers.druid.settings.DruidSettingsSchema;
import com.alex.test.village.villagers.guard.settings.GuardSettings;
import com.alex.test.village.villagers.rancher.settings.RancherSettingsSchema;
import com.alex.test.village.villagers.tradesman.settings.TradesmanSettingsSchema;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

public final class SettingsSchemaRegistry {
    private static final Map<Profession, SettingsSchema> BY_PROFESSION = new EnumMap<>(Profession.class);

    static {
        register(Profession.COOK, CookSettings.SCHEMA);
        register(Profession.DRUID, DruidSettingsSchema.SCHEMA);
        register(Profession.GUARD, GuardSettings.SCHEMA);
        register(Profession.CAPTAIN, GuardSettings.SCHEMA);
        register(Profession.RANCHER, RancherSettingsSchema.SCHEMA);
        register(Profession.TRADESMAN, TradesmanSettingsSchema.SCHEMA);
        register(Profession.BUTCHER, ButcherActivity.SCHEMA);
        for (Profession job : new Profession[] {Profession.FARMER, Profession.MINER, Profession.BUILDER, Profession.BLACKSMITH, Profession.MAGE})
            register(job, new SettingsSchema(job.name().toLowerCase(java.util.Locale.ROOT)).bool("work_enabled", true));
        register(Profession.ARCHER, new SettingsSchema("archer").bool("work_enabled", true)
                .bool("make_arrows", true).bool("tower_watch", true));
        register(Profession.CLERIC, new SettingsSchema("cleric").bool("work_enabled", true)
                .bool("bring_food", true).bool("cheer_up", true).bool("morning_prayer", true).bool("rounds", true)
                .integer("heal_below", 75));
    }

    private SettingsSchemaRegistry() {}

    public static void register(Profession profession, SettingsSchema schema) { BY_PROFESSION.put(profession, schema); }

    public static Optional<SettingsSchema> forProfession(Profession profession) {
        return profession == null ? Optional.empty() : Optional.ofNullable(BY_PROFESSION.get(profession));
    }
}

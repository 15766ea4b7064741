// Stand-in for the host villages mod: CookSettings (a cook's settings: switches and stock targets per dish).
package com.alex.test.village.villagers.cook.settings;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import com.alex.test.village.villagers.settings.SettingsSchema;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public class CookSettings {
    public static final int DEFAULT_STOCK = 16;
    public static final SettingsSchema SCHEMA = new SettingsSchema("cook").bool("work_enabled", true)
            .bool("use_coal", true).integer("stock_target", DEFAULT_STOCK);

    private final ProfessionSettings settings;

    private CookSettings(ProfessionSettings settings) { this.settings = settings; }

    public static CookSettings of(NpcEntity npc) { return new CookSettings(ProfessionSettings.of(npc, SCHEMA)); }

    public boolean useCoal() { return settings.getBool("use_coal"); }

    /** Whether the dish is switched on (rows "dish.<item id>"; on unless such a row says off). */
    public boolean allowsRecipe(Item item) {
        String row = "dish." + BuiltInRegistries.ITEM.getKey(item);
        return !settings.schema().findRow(row).isPresent() || settings.getBool(row);
    }

    /** How many of this dish the cook keeps in Storage. */
    public int stockTarget(Item item) {
        String row = "stock." + BuiltInRegistries.ITEM.getKey(item);
        return settings.schema().findRow(row).isPresent() ? settings.getInt(row) : settings.getInt("stock_target");
    }
}

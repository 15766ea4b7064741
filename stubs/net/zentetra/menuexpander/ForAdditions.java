// Stand-in for Menu Expander: what it holds for ZenteTra Additions, as data: the village rules of its "More rules" page and the
// rows it adds to the host's settings schemas (the ids the mod reads, each with the mod's own fallback as its default).
package net.zentetra.menuexpander;

import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.settings.SettingsSchemaRegistry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ForAdditions {
    /** A village rule or a settings row: its id, whether it is a switch (0 or 1, else a number), and its default. */
    public record Rule(String id, boolean isSwitch, int defaultValue) { }

    /** The village rules, as the More rules page lists them. Where the mod falls back on a server setting, the
     *  default is that setting's shipped value (cats_max 5, rally_minutes 2, bonemeal_reserve 16, low_* 3/32/32). */
    public static final List<Rule> VILLAGE_RULES = new ArrayList<>(List.of(
            on("additions.cats", true), num("additions.cats_max", 5),
            on("additions.golems", true), num("additions.golems_max", 0),
            on("additions.fetch_strays", true), on("additions.mines_refill", true),
            on("additions.raids_need_someone_home", true), on("additions.sieges", false),
            on("additions.village_tips", true), on("additions.traders_sell", true),
            num("additions.rally_minutes", 2), num("additions.bonemeal_reserve", 16),
            num("additions.low_food", 3), num("additions.low_wood", 32), num("additions.low_stone", 32)));

    /** The rows added to each job's settings page. */
    static final Map<Profession, List<Rule>> ROWS = new LinkedHashMap<>();

    static {
        String[] builder = {"repair", "haul", "light", "paths", "grass", "leads", "roads"};
        List<Rule> own = new ArrayList<>(List.of(on("additions.follow_village", true)));
        for (String k : builder) {
            VILLAGE_RULES.add(num("additions.builder_prio_" + k, 3));
            own.add(num("additions.prio_" + k, 3));
        }
        ROWS.put(Profession.BUILDER, own);
        priorities(Profession.FARMER, "farmer", new String[] {"harvest", "plant", "till"}, new int[] {2, 2, 3});
        priorities(Profession.COOK, "cook", new String[] {"cook", "charcoal"}, new int[] {2, 3});
        priorities(Profession.MINER, "miner", new String[] {"ore", "dig", "torches"}, new int[] {2, 2, 3});
        priorities(Profession.BLACKSMITH, "blacksmith", new String[] {"tools", "armour", "gear", "smelt", "gold", "recycle"},
                new int[] {2, 3, 3, 3, 3, 4});
        priorities(Profession.CLERIC, "cleric", new String[] {"feed", "cheer", "prayer", "rounds"}, new int[] {2, 3, 4, 5});
        for (Profession p : List.of(Profession.GUARD, Profession.CAPTAIN, Profession.MAGE, Profession.CLERIC))
            ROWS.computeIfAbsent(p, k -> new ArrayList<>()).addAll(List.of(on("additions.answer_horn", true),
                    on("additions.collect_loot", true)));
        ROWS.put(Profession.ARCHER, List.of(on("additions.answer_horn", true), num("additions.archer_weapon", 0),
                num("additions.restock_below", 0)));
        ROWS.put(Profession.TRADESMAN, List.of(on("additions.p2p_market", false), on("ttme_buy_supplies", false),
                num("additions.keep_emeralds", 32), num("additions.lots_per_trader", 3)));
        ROWS.put(Profession.BUTCHER, List.of(num("additions.extra_adults", 1)));
        ROWS.put(Profession.DRUID, List.of(on("additions.paid_refills", true)));
    }

    private ForAdditions() { }

    private static Rule on(String id, boolean def) { return new Rule(id, true, def ? 1 : 0); }

    private static Rule num(String id, int def) { return new Rule(id, false, def); }

    /** A job's task priorities: the village's (prio.JOB.TASK) and the villager's own (prio.TASK, when it doesn't follow the village). */
    private static void priorities(Profession job, String name, String[] tasks, int[] defaults) {
        List<Rule> own = ROWS.computeIfAbsent(job, k -> new ArrayList<>());
        own.add(on("prio.follow_village", true));
        for (int i = 0; i < tasks.length; i++) {
            VILLAGE_RULES.add(num("prio." + name + "." + tasks[i], defaults[i]));
            own.add(num("prio." + tasks[i], defaults[i]));
        }
    }

    /** Adds the rows to the host's schemas (a schema shared by two jobs gets them once). */
    public static void addRows() {
        ROWS.forEach((job, rows) -> SettingsSchemaRegistry.forProfession(job).ifPresent(schema -> {
            for (Rule r : rows) {
                if (schema.findRow(r.id()).isPresent()) continue;
                if (r.isSwitch()) schema.bool(r.id(), r.defaultValue() != 0); else schema.integer(r.id(), r.defaultValue());
            }
        }));
    }
}

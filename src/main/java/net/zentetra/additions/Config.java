/*
 * Holds the mod's configuration handles as public static fields of NeoForge ModConfigSpec value
 * types, next to a private builder B and the PathMaterial enum that one enum-typed entry uses.
 * Each handle is read by calling get(), which returns the value currently loaded from the config,
 * not a copy fixed at startup, so readers see the new setting after a reload. The fields declared
 * final must each be assigned exactly once while the class initializes. The later non-final ones
 * stay null until some code assigns them, and any code can replace them. Every handle is shared
 * global state that any code in the mod can query.
 */
/*
 * Defines the mod's whole configuration as one NeoForge ModConfigSpec. A single builder, B, is
 * walked section by section with push and pop. Each define call registers a key in the generated
 * TOML file and returns the typed handle stored in a public static field. Other code reads those
 * handles with get(), or through on(), which answers true while the file is not loaded yet. Order
 * matters throughout: a comment or translation call applies to the next define or push, every push
 * is closed by a pop before the next section opens, and SPEC is built only after the last pop.
 */
package net.zentetra.additions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Every member is static: the class only holds the handles and the on() helper, so it never
 * carries per-instance state.
 */
/**
 * Declared final so no subclass can add handles or hide these static fields. Every member is
 * static, so nothing depends on creating an instance.
 */
public final class Config {

    /**
     * A BooleanValue's get() returns the boolean from the loaded config. Calling it before
     * NeoForge has loaded the spec this handle belongs to throws IllegalStateException, so reads
     * belong in code that runs after config loading.
     */
    // away report
    public static final ModConfigSpec.BooleanValue USED_ON;
    /**
     * The constant names are the values the EnumValue IDLE_PATH_MATERIAL can take. Renaming or
     * removing a constant leaves any stored setting that names it without a matching constant, and
     * adding one widens the accepted set.
     */
    public enum PathMaterial {
        /**
         * The default material. The roads section gives dirt paths their own speed boost.
         */
        DIRT_PATH,
        /**
         * The roads section gives gravel its own speed boost.
         */
        GRAVEL,
        /**
         * The roads section gives cobblestone its own speed boost.
         */
        COBBLESTONE
    }

    /**
     * The builder collects entry definitions in the order they are made and produces a spec when
     * built. Static initialization runs in textual order, so B is non-null only for initializers
     * and static blocks placed after this line. Being private, only this class can add entries
     * through it.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    /**
     * The order in which fields are declared has no effect on the config file's layout; only the
     * order in which entries are defined on B does.
     */
    // villager finder
    public static final ModConfigSpec.BooleanValue FIND_ON;
    // regenerating mines
    public static final ModConfigSpec.BooleanValue MINES_ON;
    // /village guide command
    public static final ModConfigSpec.BooleanValue GUIDE_ON;

    // village tips for players standing in a village
    public static final ModConfigSpec.BooleanValue TIPS_ON;
    /**
     * File key village_tips.zentetra_join_tips, default true. Its description says the client
     * follows the server's value, so turning it off on the server is what hides the join tip.
     */
    public static final ModConfigSpec.BooleanValue ZENTETRA_JOIN_TIPS;

    // no hostile mobs spawning on the land of a paused village
    public static final ModConfigSpec.BooleanValue FROZEN_NO_SPAWNS;

    // never put a player's pet on a lead
    public static final ModConfigSpec.BooleanValue PETS_ON;
    // Butchers and Ranchers only lead or cull the livestock on their settings pages
    public static final ModConfigSpec.BooleanValue LIVESTOCK_ONLY;
    /**
     * The wildcard type lets the handle hold any list whose elements are Strings, such as
     * List.of("a", "b") or an ArrayList of String. Callers can read each element as a String, but
     * the compiler rejects adding elements through this type.
     */
    /**
     * File key pets.pet_tags. It is a list of entity tag strings that may be empty, and its
     * default holds the single tag ttpet. Any element that is not a String fails validation.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PET_TAGS;

    /**
     * IntValue.get() returns an Integer that unboxes to int, so arithmetic on these settings is
     * plain int arithmetic. For example, 100000 * 100000 silently wraps to 1410065408 instead of
     * failing, so large products need a long.
     */
    /**
     * File key finder.seconds. The default is 60 and the allowed range is 5 to 600, so a highlight
     * lasts at least five seconds and at most ten minutes.
     */
    public static final ModConfigSpec.IntValue FIND_SECONDS;
    /**
     * File key mines.mined_out_percent, default 80, range 10 to 100. As described, a mine of 1,000
     * rock blocks qualifies once 800 of them are gone.
     */
    public static final ModConfigSpec.IntValue MINE_PERCENT;
    /**
     * File key mines.check_minutes, default 5, range 1 to 1440. The upper bound of 1440 minutes is
     * one real day between checks.
     */
    public static final ModConfigSpec.IntValue MINE_CHECK_MINUTES;
    /**
     * File key village_tips.every_minutes, default 10, range 1 to 1440.
     */
    public static final ModConfigSpec.IntValue TIPS_MINUTES;
    // automatic mines: everyone moved out and the tunnels refilled once mostly dug out
    public static final ModConfigSpec.IntValue AUTO_MINES_PERCENT;
    /**
     * File key hunger_alerts.check_minutes, default 5, range 1 to 1440. Its description keeps the
     * same alert from repeating within an hour, which is twelve checks at the default.
     */
    public static final ModConfigSpec.IntValue HUNGER_MINUTES;
    /**
     * File key stuck_rescue.minutes, default 2, range 1 to 60. At the standard 20 ticks a second,
     * two minutes is 2,400 ticks without movement.
     */
    public static final ModConfigSpec.IntValue STUCK_MINUTES;
    /**
     * File key auto_mines.druid_wait_minutes, default 40, range 1 to 1440. Forty minutes is 48,000
     * ticks of a mine staying dug out before the fallback refill.
     */
    public static final ModConfigSpec.IntValue AUTO_MINES_DRUID_WAIT;

    /**
     * File key cured_villagers.enabled, default true. It is defined far from this declaration
     * because the file layout follows the order of the define calls, not the order of the fields.
     */
    public static final ModConfigSpec.BooleanValue CURE_ON;

    // iron golems summoned by groups of villagers
    public static final ModConfigSpec.BooleanValue GOLEMS_ON;
    // stray cats appear in villages, as they do in vanilla villages
    public static final ModConfigSpec.BooleanValue CATS_ON;

    // tool alerts: a villager with no tool for its job
    public static final ModConfigSpec.BooleanValue TOOLS_ON;
    /**
     * File key tool_alerts.check_minutes, default 5. Under the two-checks-in-a-row rule in its
     * description, a tool lost at minute 1 is first seen missing at minute 5 and reported at
     * minute 10.
     */
    public static final ModConfigSpec.IntValue TOOLS_MINUTES;

    // the idle Builder: repairs monster-broken blocks, takes loose items to Storage and
    // lights dark ground in its village
    public static final ModConfigSpec.BooleanValue IDLE_ON;
    /**
     * File key idle_builder.repair, default true. It is one of the idle Builder's job switches;
     * the section-wide idle_builder.enabled is a separate key.
     */
    public static final ModConfigSpec.BooleanValue IDLE_REPAIR;
    /**
     * The file key is idle_builder.tidy_up, not a name matching this field, so search the file for
     * tidy_up.
     */
    public static final ModConfigSpec.BooleanValue IDLE_HAUL;
    /**
     * File key idle_builder.lighting, default true.
     */
    public static final ModConfigSpec.BooleanValue IDLE_LIGHT;
    /**
     * File key idle_builder.make_torches, default true. Its description limits torch making to
     * times when there is somewhere dark to light.
     */
    public static final ModConfigSpec.BooleanValue IDLE_MAKE_TORCHES;
    // paths between the buildings' doors, and dirt from Storage into grass
    public static final ModConfigSpec.BooleanValue IDLE_PATHS;
    /**
     * File key idle_builder.grass, default true. It works together with IDLE_GRASS_TARGET, which
     * sets where grass making stops.
     */
    public static final ModConfigSpec.BooleanValue IDLE_GRASS;
    // saplings as charcoal furnace fuel (and the Lumberjack keeps them stocked)
    public static final ModConfigSpec.BooleanValue SAPLING_FUEL;
    /**
     * File key charcoal.lumberjack_sapling_stock, default 128, range 0 to 100000. A value of 0
     * turns sapling collecting off.
     */
    public static final ModConfigSpec.IntValue SAPLING_STOCK;
    /**
     * File key idle_builder.path_points, default 30, range 3 to 10000. As described, a point is
     * earned per 5 seconds stood, so 30 points is 150 seconds; a tile at 60 points halves to 30
     * the next day.
     */
    public static final ModConfigSpec.IntValue IDLE_PATH_POINTS;
    /**
     * File key idle_builder.grass_target, default 128, range 0 to 100000.
     */
    public static final ModConfigSpec.IntValue IDLE_GRASS_TARGET;
    /**
     * File key idle_builder.route_minutes, default 20, range 1 to 1440.
     */
    public static final ModConfigSpec.IntValue IDLE_ROUTE_MINUTES;
    /**
     * File key idle_builder.path_width, default 2, range 1 to 3, so paths are at most three blocks
     * wide.
     */
    public static final ModConfigSpec.IntValue IDLE_PATH_WIDTH;
    // miners follow ore outside their planned tunnels
    public static final ModConfigSpec.BooleanValue ORE_FOLLOW_ON;
    /**
     * File key miner_ore.follow_blocks, default 8, range 1 to 32. It bounds vein following in any
     * direction from the planned tunnels.
     */
    public static final ModConfigSpec.IntValue ORE_FOLLOW_BLOCKS;
    /**
     * File key iron_golems.every_seconds, default 35, range 5 to 3600. That is one attempt per
     * village every 700 ticks at the default.
     */
    public static final ModConfigSpec.IntValue GOLEMS_SECONDS;
    /**
     * File key iron_golems.group_size, default 5, range 2 to 50.
     */
    public static final ModConfigSpec.IntValue GOLEMS_GROUP;
    /**
     * File key iron_golems.max_per_village, default 2, range 0 to 100. As described, 0 means no
     * limit rather than no golems.
     */
    public static final ModConfigSpec.IntValue GOLEMS_MAX;
    /**
     * File key village_cats.every_seconds, default 60, range 10 to 3600.
     */
    public static final ModConfigSpec.IntValue CATS_SECONDS;
    /**
     * File key village_cats.min_villagers, default 5, range 1 to 100.
     */
    public static final ModConfigSpec.IntValue CATS_MIN_VILLAGERS;
    /**
     * File key village_cats.max_nearby, default 5, range 1 to 50.
     */
    public static final ModConfigSpec.IntValue CATS_MAX;

    /**
     * File key no_raids.enabled, default true.
     */
    public static final ModConfigSpec.BooleanValue NO_RAIDS_ON;
    /**
     * Like PET_TAGS, this String-list handle is declared final, unlike the list handles further
     * down, which can be reassigned.
     */
    /**
     * File key no_raids.dimensions. It defaults to an empty list, so no dimension is named unless
     * a server adds one. Entries must be strings, such as a full dimension id or a namespace
     * wildcard in the form shown in the section comment.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> NO_RAID_DIMENSIONS;

    // stuck-villager rescue: sent back to the village bell
    public static final ModConfigSpec.BooleanValue STUCK_ON;

    /**
     * File key auto_mines.close_in_tunnels, default true.
     */
    public static final ModConfigSpec.BooleanValue AUTO_MINES_WALLS;
    /**
     * File key auto_mines.enabled. Although it is declared after AUTO_MINES_WALLS, it is defined
     * first in its section, and that define order is what places it first in the file.
     */
    public static final ModConfigSpec.BooleanValue AUTO_MINES_ON;
    // hunger alerts for the village's people
    public static final ModConfigSpec.BooleanValue HUNGER_ON;
    /**
     * File key hunger_alerts.glow_starving, default true.
     */
    public static final ModConfigSpec.BooleanValue HUNGER_GLOW;
    /**
     * File key hunger_alerts.include_hungry. It is one of the few switches that default to false,
     * so by default only starving villagers are reported.
     */
    public static final ModConfigSpec.BooleanValue HUNGER_INCLUDE_HUNGRY;

    // warn the village's people when raiders camp near them, then again when they attack
    public static final ModConfigSpec.BooleanValue RAID_ON;
    /**
     * File key raid_warning.roleplay, default true.
     */
    public static final ModConfigSpec.BooleanValue RAID_ROLEPLAY;
    /**
     * File key raid_warning.horn, default true. The horn's loudness and reach come from the
     * horn_layers and horn_radius keys in the same section.
     */
    public static final ModConfigSpec.BooleanValue RAID_HORN;
    // /village census: a written book about the village
    public static final ModConfigSpec.BooleanValue CENSUS_ON;
    /**
     * From here on the handles are not final. Each stays null until assigned, and calling get() on
     * an unassigned one throws NullPointerException. Because any code can reassign them, a
     * reference copied into a local variable keeps pointing at the old handle after a
     * reassignment.
     */
    /**
     * File key intelligence.enabled, default true. It is assigned near the end of the static
     * block, inside the intelligence section.
     */
    public static ModConfigSpec.BooleanValue INTEL_ON;
    /**
     * File key learning_speed.enabled, default true.
     */
    public static ModConfigSpec.BooleanValue LEARN_ON;
    // a bookshelf touching a villager's bed lets it study before sleeping
    public static ModConfigSpec.BooleanValue BEDSIDE_ON;
    // villagers walk faster (and route better) on dirt paths, gravel and cobblestone
    public static ModConfigSpec.BooleanValue ROADS_ON;
    /**
     * File key roads.prefer_roads, default true. It is defined after the three speed values even
     * though it is declared before two of them.
     */
    public static ModConfigSpec.BooleanValue ROAD_ROUTES;
    /**
     * DoubleValue.get() returns a Double. Comparing two such results with == compares object
     * identity, not numeric value, unless at least one side is unboxed to double first.
     */
    /**
     * File key roads.dirt_path_boost, a DoubleValue with default 0.10 and range 0.0 to 1.0. A
     * value of 1.0 would mean twice the walking speed on a dirt path.
     */
    public static ModConfigSpec.DoubleValue ROAD_DIRT;
    /**
     * File key roads.gravel_boost, default 0.15, range 0.0 to 1.0.
     */
    public static ModConfigSpec.DoubleValue ROAD_GRAVEL;
    public static ModConfigSpec.DoubleValue ROAD_COBBLE;
    public static ModConfigSpec.DoubleValue SHARPEN_DAMAGE;
    /**
     * Typed to the PathMaterial enum above, so get() yields one of DIRT_PATH, GRAVEL or
     * COBBLESTONE. A switch over those three constants therefore covers every value this handle
     * can hold.
     */
    public static ModConfigSpec.EnumValue<PathMaterial> IDLE_PATH_MATERIAL;
    public static ModConfigSpec.DoubleValue INTEL_CAP;
    public static ModConfigSpec.DoubleValue INTEL_LIBRARY_MULT;
    public static ModConfigSpec.DoubleValue LEARN_AT_ZERO;
    public static ModConfigSpec.DoubleValue LEARN_AT_HUNDRED;
    public static ModConfigSpec.DoubleValue BEDSIDE_PER_NIGHT;
    public static ModConfigSpec.DoubleValue BEDSIDE_CHISELED;
    public static ModConfigSpec.DoubleValue BEDSIDE_MAX;
    /**
     * These list handles share PET_TAGS's wildcard String element type but, being non-final, can
     * be replaced after other code has already read them.
     */
    public static ModConfigSpec.ConfigValue<List<? extends String>> SQUAD_RETREAT_EARLY_FROM;
    public static ModConfigSpec.ConfigValue<List<? extends String>> INTEL_UNCAPPED_JOBS;
    public static ModConfigSpec.BooleanValue STAMPS_STRIP;
    public static ModConfigSpec.BooleanValue CREATIVE_PLAIN;
    public static ModConfigSpec.BooleanValue DEFENDER_TOKEN_ANNOUNCE;
    public static ModConfigSpec.IntValue DEFENDER_TOKEN_ONE_IN;
    public static ModConfigSpec.IntValue DEFENDER_KILLS_PER_DAY;
    public static ModConfigSpec.IntValue SHARPEN_REPAIR;
    /**
     * A BooleanValue's get() returns a Boolean; using it directly in a condition unboxes it, which
     * throws NullPointerException if the result is null.
     */
    public static ModConfigSpec.BooleanValue SUPPLIES_ON;
    public static ModConfigSpec.BooleanValue SUPPLY_TRADESMAN;
    public static ModConfigSpec.BooleanValue MERCHANT_TRADESMAN_HANDS;
    public static ModConfigSpec.ConfigValue<List<? extends String>> SUPPLY_LOTS;
    public static ModConfigSpec.IntValue IDLE_REACH;
    public static ModConfigSpec.IntValue STRAY_FAR;
    public static ModConfigSpec.IntValue STRAY_SECONDS;
    public static ModConfigSpec.IntValue STRAY_CHASE;
    public static ModConfigSpec.IntValue SUPPLY_PRICE;
    public static ModConfigSpec.IntValue SUPPLY_OFFERS;
    public static ModConfigSpec.IntValue SUPPLY_OFFERS_MORE;
    public static ModConfigSpec.IntValue SUPPLY_DISCOUNT;
    public static ModConfigSpec.IntValue SUPPLY_XP;
    public static ModConfigSpec.IntValue SUPPLY_USES;
    public static ModConfigSpec.IntValue SUPPLY_KEEP;
    public static ModConfigSpec.IntValue SUPPLY_TRADESMAN_LOTS;
    public static ModConfigSpec.IntValue SUPPLY_TRADESMAN_PRICE;
    public static ModConfigSpec.BooleanValue MERCHANT_LASTING;
    public static ModConfigSpec.BooleanValue MERCHANT_REQUESTS_ON;
    public static ModConfigSpec.BooleanValue MERCHANT_LEDGER;
    public static ModConfigSpec.BooleanValue MERCHANT_EXTRAS_PRODUCED;
    public static ModConfigSpec.IntValue MERCHANT_LEDGER_VISITS;
    public static ModConfigSpec.IntValue MERCHANT_PRODUCED_DAYS;
    public static ModConfigSpec.IntValue HAY_WHEAT_BELOW;
    public static ModConfigSpec.IntValue HAY_PER_MINUTE;
    public static ModConfigSpec.BooleanValue HAY_ON;
    /**
     * Declared with the general ConfigValue<Integer> type rather than IntValue. Any ConfigValue of
     * Integer, including an IntValue, can be assigned here, and callers get an Integer from get()
     * that they unbox themselves.
     */
    public static ModConfigSpec.ConfigValue<Integer> MERCHANT_RESET_DAYS;
    public static ModConfigSpec.IntValue MERCHANT_STAY_PERCENT;
    public static ModConfigSpec.IntValue MERCHANT_BIG_LOTS;
    public static ModConfigSpec.IntValue MERCHANT_WHOLESALE_EXPERT;
    public static ModConfigSpec.IntValue MERCHANT_WHOLESALE_MASTER;
    public static ModConfigSpec.IntValue MERCHANT_VISIT_BONUS;
    public static ModConfigSpec.IntValue MERCHANT_REQUEST_PAY;
    public static ModConfigSpec.IntValue MERCHANT_REQUEST_XP;
    public static ModConfigSpec.IntValue MERCHANT_FAMILIAR_XP;
    public static ModConfigSpec.IntValue MERCHANT_TRUSTED_XP;
    public static ModConfigSpec.IntValue MERCHANT_FAMILIAR_OFF;
    public static ModConfigSpec.IntValue MERCHANT_TRUSTED_OFF;
    public static ModConfigSpec.IntValue MERCHANT_BED_PENALTY;
    public static ModConfigSpec.IntValue MERCHANT_SELL_REP;
    public static ModConfigSpec.IntValue MERCHANT_REMIND_MINUTES;
    /**
     * Same wildcard String-list type as the other list handles. Elements come back as Strings, and
     * any list of a String subtype is accepted on assignment.
     */
    public static ModConfigSpec.ConfigValue<List<? extends String>> MERCHANT_REQUESTS;
    public static ModConfigSpec.BooleanValue RAID_PRESENCE_ON;
    public static ModConfigSpec.IntValue RAID_HOME_RADIUS;
    public static ModConfigSpec.IntValue RAID_GRACE_SECONDS;
    public static ModConfigSpec.BooleanValue HERD_CAP_ON;
    public static ModConfigSpec.IntValue HERD_CAP;
    public static ModConfigSpec.BooleanValue RANCHER_PACK_ON;
    public static ModConfigSpec.BooleanValue BUTCHER_HERD_ON;
    public static ModConfigSpec.BooleanValue LEADS_ALERT;
    public static ModConfigSpec.BooleanValue LEADS_MAKE;
    public static ModConfigSpec.BooleanValue DASHBOARD_ON;
    public static ModConfigSpec.BooleanValue LOW_STOCK_ON;
    public static ModConfigSpec.IntValue BUTCHER_YIELD;
    public static ModConfigSpec.IntValue BUTCHER_YIELD_ENCHANTED;
    public static ModConfigSpec.IntValue BUTCHER_LOOTING;
    public static ModConfigSpec.IntValue BUTCHER_HERD_EXTRA;
    public static ModConfigSpec.IntValue LEADS_STOCK;
    public static ModConfigSpec.IntValue LOW_STOCK_MINUTES;
    public static ModConfigSpec.IntValue LOW_STOCK_REPEAT;
    public static ModConfigSpec.IntValue LOW_FOOD_PER;
    public static ModConfigSpec.IntValue LOW_WOOD;
    public static ModConfigSpec.IntValue LOW_STONE;
    public static ModConfigSpec.BooleanValue BONE_MEAL_ON;
    public static ModConfigSpec.BooleanValue RALLY_SWIFT;
    public static ModConfigSpec.BooleanValue RANCH_FEATHERS_ON;
    public static ModConfigSpec.BooleanValue MINER_EMERALD_DIAMONDS;
    public static ModConfigSpec.BooleanValue TWO_WAY_SHAFTS;
    public static ModConfigSpec.BooleanValue SHELTER_LIFE_ON;
    public static ModConfigSpec.BooleanValue SHELTER_HOME_FIRST;
    public static ModConfigSpec.BooleanValue SHELTER_SLEEP;
    public static ModConfigSpec.BooleanValue SHELTER_CHAT;
    public static ModConfigSpec.BooleanValue SHELTER_MUSIC;
    public static ModConfigSpec.IntValue SHELTER_HOME_BLOCKS;
    public static ModConfigSpec.BooleanValue STORAGE_ALERTS_ON;
    public static ModConfigSpec.IntValue STORAGE_ALERT_MINUTES;
    public static ModConfigSpec.IntValue RANCH_FEATHER_MINUTES;
    public static ModConfigSpec.IntValue RANCH_FEATHER_CAP;
    public static ModConfigSpec.IntValue BUTCHER_FEATHERS;
    /**
     * Like the other non-final Boolean handles, this one throws NullPointerException on get()
     * until it has been assigned.
     */
    public static ModConfigSpec.BooleanValue HALL_BEDS;
    public static ModConfigSpec.BooleanValue BELL_ALARM;
    public static ModConfigSpec.BooleanValue TEACH_SKILLS;
    public static ModConfigSpec.BooleanValue STUCK_RAIDS;
    public static ModConfigSpec.BooleanValue STUCK_ALARMS;
    public static ModConfigSpec.IntValue STUCK_ALARM_MINUTES;
    public static ModConfigSpec.IntValue STUCK_ALARM_IGNORE_MINUTES;
    public static ModConfigSpec.IntValue ALARM_FAR;
    public static ModConfigSpec.IntValue SEND_REACH;
    public static ModConfigSpec.IntValue MINER_COBBLE;
    public static ModConfigSpec.IntValue REPAIR_COBBLE;
    public static ModConfigSpec.IntValue DRUID_COBBLE;
    public static ModConfigSpec.IntValue BELL_MONSTERS;
    public static ModConfigSpec.IntValue BELL_COOLDOWN;
    public static ModConfigSpec.IntValue DRUID_MINE_BLOCKS;
    public static ModConfigSpec.IntValue DRUID_MINE_TIME;
    public static ModConfigSpec.IntValue DRUID_REFILL_FROM;
    /**
     * Another Double-typed handle. Fractional settings like this keep full double precision, so
     * comparing them with a computed value for equality can fail on rounding, and range checks
     * read more safely than exact matches.
     */
    public static ModConfigSpec.DoubleValue TEACH_XP;
    public static ModConfigSpec.IntValue BONE_MEAL_RESERVE;
    public static ModConfigSpec.BooleanValue BIRTHS_ALL_BEDS;
    public static ModConfigSpec.BooleanValue BIRTHS_ANNOUNCE;
    public static ModConfigSpec.IntValue BIRTHS_MAX_POP;
    public static ModConfigSpec.IntValue BUILDER_REACH;
    public static ModConfigSpec.IntValue SCAFFOLD_HEIGHT;
    public static ModConfigSpec.BooleanValue SCAFFOLDING;
    public static ModConfigSpec.BooleanValue NETHERITE_ON;
    public static ModConfigSpec.BooleanValue RANGED_SMITH_LEATHER;
    public static ModConfigSpec.IntValue RANGED_LEATHER_RESERVE;
    public static ModConfigSpec.BooleanValue STOCK_ROWS_ON;
    public static ModConfigSpec.IntValue STOCK_ROWS;
    public static ModConfigSpec.IntValue STOCK_ONCE;
    public static ModConfigSpec.IntValue BOOK_ROWS;
    public static ModConfigSpec.BooleanValue JOB_SWITCH_ON;
    public static ModConfigSpec.BooleanValue SIEGES_ON;
    public static ModConfigSpec.BooleanValue REQUESTS_ON;
    public static ModConfigSpec.BooleanValue RANCH_EGGS_ON;
    public static ModConfigSpec.BooleanValue AUSSIE_ON;
    public static ModConfigSpec.BooleanValue AUSSIE_CONVERT;
    public static ModConfigSpec.BooleanValue EAT_ON;
    public static ModConfigSpec.BooleanValue BUTCHERY_STRAYS_ON;
    public static ModConfigSpec.BooleanValue COOK_FIXES_ON;
    public static ModConfigSpec.BooleanValue SOLDIER_LOOT_ON;
    public static ModConfigSpec.BooleanValue SOLDIER_LOOT_ALL;
    public static ModConfigSpec.BooleanValue KILL_LOOT_ON;
    public static ModConfigSpec.BooleanValue RANGED_KIT_ON;
    public static ModConfigSpec.BooleanValue SLEEPER_TALK_ON;
    public static ModConfigSpec.BooleanValue VANILLA_NOMADS_ON;
    public static ModConfigSpec.BooleanValue STRAY_HOME_ON;
    public static ModConfigSpec.BooleanValue DIARY_ALWAYS;
    public static ModConfigSpec.BooleanValue COOK_FULL_STOCK;
    public static ModConfigSpec.BooleanValue SHARE_STATIONS;
    public static ModConfigSpec.BooleanValue SHARPEN_ON;
    public static ModConfigSpec.BooleanValue BUTCHER_IRON_CAP;
    public static ModConfigSpec.BooleanValue WANDERERS_ON;
    public static ModConfigSpec.BooleanValue RALLY_ON;
    public static ModConfigSpec.BooleanValue ARCHER_RESTOCK_ON;
    public static ModConfigSpec.BooleanValue ARCHER_CROSSBOWS;
    public static ModConfigSpec.BooleanValue IGNORE_UNHURTABLE;
    /**
     * The last handle declared. A new field added after it follows the non-final pattern unless
     * declared final, in which case Java requires it to be assigned during class initialization
     * like the handles near the top.
     */
    public static ModConfigSpec.IntValue WANDERERS_NEAR;

    // The handles that the static block defines and the list above lacks, in definition order.
    // The standing amounts and daily caps, one IntValue for each Standing.Source.
    public static EnumMap<Standing.Source, ModConfigSpec.IntValue> STANDING_AMOUNT;
    public static EnumMap<Standing.Source, ModConfigSpec.IntValue> STANDING_CAP;
    public static ModConfigSpec.IntValue RAID_HORN_LAYERS;
    public static ModConfigSpec.IntValue RAID_HORN_RADIUS;
    public static ModConfigSpec.BooleanValue SQUADS_ON;
    public static ModConfigSpec.IntValue SQUAD_RETREAT_AT;
    public static ModConfigSpec.IntValue SQUAD_SAFE_AT;
    public static ModConfigSpec.BooleanValue SQUAD_FOOD_ON;
    public static ModConfigSpec.IntValue SQUAD_FOOD_AT;
    public static ModConfigSpec.IntValue SQUAD_CLERIC_TO;
    public static ModConfigSpec.BooleanValue SQUAD_HELP;
    public static ModConfigSpec.IntValue SQUAD_HELP_REACH;
    public static ModConfigSpec.BooleanValue SQUAD_NO_CHAT;
    public static ModConfigSpec.IntValue SQUAD_RETREAT_EARLY_AT;
    public static ModConfigSpec.BooleanValue SQUAD_LOOKOUTS;
    public static ModConfigSpec.BooleanValue SQUAD_POSTS;
    public static ModConfigSpec.BooleanValue SQUAD_PATROLS;
    public static ModConfigSpec.BooleanValue SQUAD_SHIFTS;
    public static ModConfigSpec.BooleanValue SQUAD_CHAT;
    public static ModConfigSpec.BooleanValue CLERIC_NIGHT_SHIFT;
    public static ModConfigSpec.BooleanValue CLERIC_FOOD_FIRST;
    public static ModConfigSpec.BooleanValue CLERIC_CALL_ANYONE;
    public static ModConfigSpec.IntValue CLERIC_CALL_RADIUS;
    public static ModConfigSpec.BooleanValue CLERIC_ARMOR;
    public static ModConfigSpec.BooleanValue CLERIC_ARMOR_FETCH;
    public static ModConfigSpec.BooleanValue CLERIC_WITH_SQUAD;
    public static ModConfigSpec.IntValue CLERIC_SQUAD_REACH;
    public static ModConfigSpec.BooleanValue CLERIC_SPRINT;
    public static ModConfigSpec.IntValue TREE_BUILDING_GAP;
    public static ModConfigSpec.BooleanValue VILLAGE_DELETE;
    public static ModConfigSpec.BooleanValue RESURRECT_ON;
    public static ModConfigSpec.BooleanValue RESURRECT_KEEP_ITEMS;
    public static ModConfigSpec.IntValue RESURRECT_KEEP_DAYS;
    public static ModConfigSpec.DoubleValue SIEGE_CHANCE;
    public static ModConfigSpec.DoubleValue SIEGE_SCALE;
    public static ModConfigSpec.IntValue SIEGE_EMERALDS;
    public static ModConfigSpec.IntValue SIEGE_FAME;
    public static ModConfigSpec.DoubleValue WARBAND_BREAK;
    public static ModConfigSpec.DoubleValue WARBAND_LEADER_BREAK;
    public static ModConfigSpec.IntValue REQUESTS_VILLAGE_MINUTES;
    public static ModConfigSpec.IntValue REQUESTS_PLAYER_MINUTES;
    public static ModConfigSpec.BooleanValue VANILLA_NOMADS_EVERYWHERE;
    public static ModConfigSpec.IntValue ARCHER_STOCK_BELOW;
    public static ModConfigSpec.IntValue RALLY_MINUTES;
    public static ModConfigSpec.BooleanValue PATROL_OUTDOORS;
    public static ModConfigSpec.BooleanValue UNSTICK_ON;
    public static ModConfigSpec.IntValue UNSTICK_SECONDS;
    public static ModConfigSpec.IntValue UNSTICK_WARN_AFTER;
    public static ModConfigSpec.BooleanValue FREE_BEDS_ON;
    public static ModConfigSpec.IntValue DOOR_HOLD;
    public static ModConfigSpec.BooleanValue SPARE_SEEDS_ON;
    public static ModConfigSpec.IntValue SPARE_SEEDS_KEEP;
    public static ModConfigSpec.BooleanValue RAW_FOOD_LAST_ON;
    public static ModConfigSpec.BooleanValue COOKED_MEAL_FALLBACK;
    public static ModConfigSpec.DoubleValue EAT_AT;
    public static ModConfigSpec.IntValue DEFENDERS_EAT_AT;
    public static ModConfigSpec.DoubleValue EAT_TO;
    public static ModConfigSpec.BooleanValue FOOD_SHARING_ON;
    public static ModConfigSpec.IntValue FOOD_SHORT_BELOW;
    public static ModConfigSpec.IntValue FOOD_POCKET;
    public static ModConfigSpec.IntValue FOOD_FULL_TOP_UP;
    public static ModConfigSpec.BooleanValue FOOD_REPORT_ON;
    public static ModConfigSpec.IntValue AUSSIE_MAX;
    public static ModConfigSpec.IntValue AUSSIE_BIG;
    public static ModConfigSpec.IntValue AUSSIE_MAX_BIG;
    public static ModConfigSpec.IntValue AUSSIE_BOOST_MIN;
    public static ModConfigSpec.IntValue AUSSIE_BOOST_MAX;
    public static ModConfigSpec.IntValue AUSSIE_BOOST_CAP;
    public static ModConfigSpec.IntValue AUSSIE_GREET_MINUTES;
    public static ModConfigSpec.BooleanValue SKILLS_ON;
    public static ModConfigSpec.BooleanValue SKILLS_LUMBERJACK;
    public static ModConfigSpec.BooleanValue SKILLS_FARMER;
    public static ModConfigSpec.BooleanValue SKILLS_MINER;
    public static ModConfigSpec.BooleanValue SKILLS_TRADESMAN;
    public static ModConfigSpec.BooleanValue SKILLS_BUILDER;
    public static ModConfigSpec.BooleanValue SKILLS_MESSAGES;
    public static ModConfigSpec.IntValue SKILLS_FAVOURITE_BONUS;
    public static ModConfigSpec.IntValue LUMBER_CHARCOAL_BELOW;
    public static ModConfigSpec.IntValue LUMBER_CHARCOAL_RESERVE;
    public static ModConfigSpec.IntValue MINER_TORCH_SAVE;
    public static ModConfigSpec.BooleanValue MINER_GRAVEL_FLINT;
    public static ModConfigSpec.BooleanValue TRADE_NEVER_BELOW;
    public static ModConfigSpec.BooleanValue SELL_BOX_INSIDE;
    public static ModConfigSpec.BooleanValue SELL_BOX_NOTE;
    public static ModConfigSpec.BooleanValue VILLAGER_NAME_TAGS;
    public static ModConfigSpec.BooleanValue SMITH_CHARCOAL_ON;
    public static ModConfigSpec.IntValue SMITH_CHARCOAL_BELOW;
    public static ModConfigSpec.IntValue SMITH_CHARCOAL_RESERVE;
    public static ModConfigSpec.IntValue SMITH_CHARCOAL_BATCH;
    public static ModConfigSpec.IntValue SMITH_CHARCOAL_MINUTES;
    public static ModConfigSpec.BooleanValue DEALER_ON;
    public static ModConfigSpec.IntValue DEALER_MIN_NIGHTS;
    public static ModConfigSpec.IntValue DEALER_MAX_NIGHTS;
    public static ModConfigSpec.IntValue DEALER_STAY_HOURS;
    public static ModConfigSpec.IntValue DEALER_MIN_VILLAGERS;
    public static ModConfigSpec.IntValue DEALER_MENDING;
    public static ModConfigSpec.IntValue DEALER_RARE_MAX;
    public static ModConfigSpec.IntValue DEALER_NETHERRACK;
    public static ModConfigSpec.IntValue DEALER_PRICE;
    public static ModConfigSpec.ConfigValue<List<? extends String>> DEALER_RARE;
    public static ModConfigSpec.ConfigValue<List<? extends String>> DEALER_VILLAGE_GOODS;
    public static ModConfigSpec.BooleanValue DEALER_FRIENDS_RARE;
    public static ModConfigSpec.BooleanValue DEALER_WATCH;
    public static ModConfigSpec.BooleanValue DEALER_FOLLOWED;
    public static ModConfigSpec.IntValue DEALER_FOLLOWED_CHANCE;
    public static ModConfigSpec.BooleanValue DEALER_FINGERS;
    public static ModConfigSpec.IntValue DEALER_FINGERS_CHANCE;
    public static ModConfigSpec.BooleanValue MENDING_ON;
    public static ModConfigSpec.BooleanValue MENDING_METAL_ORES;
    public static ModConfigSpec.BooleanValue MENDING_LOGS;
    public static ModConfigSpec.BooleanValue MENDING_CROPS;
    public static ModConfigSpec.BooleanValue MENDING_BREEDING;
    public static ModConfigSpec.BooleanValue MENDING_KILLS;
    public static ModConfigSpec.IntValue NEWS_NEAR;
    public static ModConfigSpec.IntValue NEWS_VILLAGE_MINUTES;
    public static ModConfigSpec.IntValue NEWS_PLAYER_SECONDS;
    public static ModConfigSpec.BooleanValue NEWS_ATTACKED;
    public static ModConfigSpec.BooleanValue NEWS_KILLED;
    public static ModConfigSpec.BooleanValue NEWS_CATCH_UP;
    public static ModConfigSpec.BooleanValue STANDING_ON;
    public static ModConfigSpec.ConfigValue<List<? extends String>> STANDING_LEVELS;
    public static ModConfigSpec.ConfigValue<String> STANDING_MEMBER_FLOOR;
    public static ModConfigSpec.BooleanValue STANDING_MEMBERS_HURT;
    public static ModConfigSpec.BooleanValue STANDING_MEMBERS_KILL;
    public static ModConfigSpec.IntValue STANDING_FADE;
    public static ModConfigSpec.IntValue STANDING_FADE_AFTER;
    public static ModConfigSpec.IntValue STANDING_SMALL;
    public static ModConfigSpec.IntValue STANDING_NEAR;
    public static ModConfigSpec.ConfigValue<List<? extends String>> STANDING_PERKS;
    public static ModConfigSpec.BooleanValue BOUNTIES_ON;
    public static ModConfigSpec.BooleanValue BOUNTY_SUPPLY;
    public static ModConfigSpec.IntValue BOUNTY_FUEL_LOW;
    public static ModConfigSpec.IntValue BOUNTY_IRON_LOW;
    public static ModConfigSpec.BooleanValue BOUNTY_MINES;
    public static ModConfigSpec.BooleanValue BOUNTY_FOOD;
    public static ModConfigSpec.BooleanValue BOUNTY_TOOLS;
    public static ModConfigSpec.BooleanValue BOUNTY_HOMES;
    public static ModConfigSpec.BooleanValue BOUNTY_BUILDINGS;
    public static ModConfigSpec.BooleanValue BOUNTY_TALK;
    public static ModConfigSpec.BooleanValue BOUNTY_VISITORS;
    public static ModConfigSpec.IntValue BOUNTY_MAX;
    public static ModConfigSpec.IntValue BOUNTY_ACTIVE;
    public static ModConfigSpec.IntValue BOUNTY_EXPIRE_DAYS;
    public static ModConfigSpec.IntValue BOUNTY_BUILD_EXPIRE_DAYS;
    public static ModConfigSpec.IntValue BOUNTY_PAY_SUPPLY;
    public static ModConfigSpec.IntValue BOUNTY_PAY_FOOD;
    public static ModConfigSpec.IntValue BOUNTY_PAY_TOOL;
    public static ModConfigSpec.IntValue BOUNTY_TOOL_EVERY_DAYS;
    public static ModConfigSpec.IntValue BOUNTY_PAY_HOME;
    public static ModConfigSpec.IntValue BOUNTY_PAY_BUILDING;
    public static ModConfigSpec.IntValue BOUNTY_URGENT;
    public static ModConfigSpec.ConfigValue<List<? extends String>> BOUNTY_REWARD_ITEMS;
    public static ModConfigSpec.ConfigValue<List<? extends String>> BOUNTY_NEVER_HAND_IN;
    public static ModConfigSpec.IntValue BOUNTY_PLENTY;
    public static ModConfigSpec.ConfigValue<List<? extends String>> BOUNTY_BUILDING_RULES;
    public static ModConfigSpec.IntValue BOUNTY_BUILDINGS_AT_ONCE;
    public static ModConfigSpec.BooleanValue BOUNTY_HUNT;
    public static ModConfigSpec.BooleanValue BOUNTY_DEFENCE;
    public static ModConfigSpec.BooleanValue BOUNTY_REPAIR;
    public static ModConfigSpec.BooleanValue BOUNTY_RESCUE;
    public static ModConfigSpec.BooleanValue BOUNTY_POSTS;
    public static ModConfigSpec.IntValue BOUNTY_PAY_ACTION;
    public static ModConfigSpec.BooleanValue BOUNTY_BUILDING_NEWS;
    public static ModConfigSpec.BooleanValue FOUNDING_ON;
    public static ModConfigSpec.ConfigValue<List<? extends String>> FOUNDING_STEPS;
    public static ModConfigSpec.IntValue FOUNDING_EMERALDS;
    public static ModConfigSpec.BooleanValue FOUNDING_BOARD;
    public static ModConfigSpec.BooleanValue ELITE_ON;
    public static ModConfigSpec.IntValue ELITE_CHANCE;
    public static ModConfigSpec.IntValue ELITE_MIN_VILLAGERS;
    public static ModConfigSpec.ConfigValue<List<? extends String>> ELITE_VARIANTS;
    public static ModConfigSpec.ConfigValue<List<? extends Integer>> ELITE_WAVES;
    public static ModConfigSpec.IntValue ELITE_LEAVE_SECONDS;
    public static ModConfigSpec.IntValue ELITE_AREA;
    public static ModConfigSpec.IntValue ELITE_FULL_AT;
    public static ModConfigSpec.BooleanValue ELITE_BIC;
    public static ModConfigSpec.ConfigValue<List<? extends String>> ELITE_NEVER;
    public static ModConfigSpec.BooleanValue ELITE_TROOPS;
    public static ModConfigSpec.BooleanValue MARKET_ON;
    public static ModConfigSpec.IntValue MARKET_FEE_PCT;
    public static ModConfigSpec.IntValue MARKET_DAYS;
    public static ModConfigSpec.IntValue MARKET_FAR_DAYS;
    public static ModConfigSpec.IntValue MARKET_FAR_BLOCKS;
    public static ModConfigSpec.IntValue MARKET_ARRIVE_HOUR;
    public static ModConfigSpec.IntValue MARKET_BELOW_PCT;
    public static ModConfigSpec.IntValue MARKET_ABOVE_PCT;
    public static ModConfigSpec.IntValue MARKET_LISTINGS_BASE;
    public static ModConfigSpec.IntValue MARKET_LISTINGS_FROM;
    public static ModConfigSpec.IntValue MARKET_LISTINGS_EVERY;
    public static ModConfigSpec.IntValue MARKET_LISTINGS_MAX;
    public static ModConfigSpec.IntValue MARKET_STALL_REACH;
    public static ModConfigSpec.BooleanValue MARKET_MEMBERS_ONLY_DEFAULT;
    public static ModConfigSpec.BooleanValue MARKET_CARAVAN_ON;
    public static ModConfigSpec.IntValue MARKET_CARAVAN_MULES;
    public static ModConfigSpec.IntValue MARKET_CARAVAN_NEAR;
    public static ModConfigSpec.BooleanValue MARKET_USED_ON;
    public static ModConfigSpec.IntValue MARKET_USED_FLOOR_PCT;
    public static ModConfigSpec.BooleanValue MARKET_WANTED_ON;
    public static ModConfigSpec.IntValue MARKET_WANTED_BASE;
    public static ModConfigSpec.IntValue MARKET_WANTED_MAX;
    public static ModConfigSpec.IntValue MARKET_WANTED_DAYS;
    public static ModConfigSpec.BooleanValue NOMAD_TIPS_ON;
    public static ModConfigSpec.IntValue NOMAD_TIPS_COOKED_CHANCE;
    public static ModConfigSpec.IntValue NOMAD_TIPS_COOKED_MIN;
    public static ModConfigSpec.IntValue NOMAD_TIPS_COOKED_MAX;
    public static ModConfigSpec.IntValue NOMAD_TIPS_RAW_MIN;
    public static ModConfigSpec.IntValue NOMAD_TIPS_RAW_MAX;
    public static ModConfigSpec.ConfigValue<List<? extends String>> NOMAD_TIPS_COOKED;
    public static ModConfigSpec.ConfigValue<List<? extends String>> NOMAD_TIPS_RAW;
    public static ModConfigSpec.BooleanValue DEFENDER_BOOKS_ON;
    public static ModConfigSpec.BooleanValue GUEST_BEDS_FILL;

    /**
     * The built spec that ZenteTraAdditions registers as the server config.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Reads a boolean handle without failing during early startup. NeoForge config values throw
     * IllegalStateException when read before their file is loaded, and this turns that case into
     * true, so every feature counts as switched on until the real value is known. Only that
     * exception is caught: a null handle still throws NullPointerException from the call below.
     */
    public static boolean on(ModConfigSpec.BooleanValue v) {
        try {
            // Once the file is loaded, this returns the file's value after the spec has validated
            // it.
            return v.get();
        } catch (IllegalStateException e) {
            return true; // config not loaded yet: assume on
        }
    }

    /**
     * The private constructor keeps the class from being instantiated; callers only use its static
     * members.
     */
    private Config() {}

    static {
        // Every section repeats one pattern. comment(...) and push(name) open a TOML table, each
        // define inside adds a key under that table, and pop() closes it. Several strings passed
        // to comment become several comment lines in the generated file.
        B.comment(
                "\"While you were away\" report: show what the village made AND what the villagers used.")
                .push("away_report");
        // This chain runs in a fixed order. comment sets the key's file comment, translation gives
        // a config screen its label key, and define with a boolean default returns a BooleanValue
        // stored at away_report.enabled.
        USED_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.away_report.enabled")
                .define("enabled", true);
        // Each push needs its pop before the next section begins. A missing pop would nest every
        // later table inside this one and change all of their key paths.
        B.pop();

        // Opens the finder table. It holds one switch and one duration that both the villager and
        // the building search use.
        B.comment(
                "/villager find <job or name> and /village find building <type>: highlight villagers or buildings, with a trail.")
                .push("finder");
        // File key finder.enabled, default on.
        FIND_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.finder.enabled")
                .define("enabled", true);
        // defineInRange with int bounds returns an IntValue. Values outside 5 to 600 fail
        // validation, and the spec corrects them when it loads the file.
        FIND_SECONDS = B.comment("How long the highlight and trail last")
                .translation("zentetra_additions.configuration.finder.seconds")
                .defineInRange("seconds", 60, 5, 600);
        // Closes finder, so the mines keys below sit at the top level under their own table.
        B.pop();

        // Opens mines, the table for mines set up by admins. Mines that village miners dig have
        // their own table, auto_mines, just below.
        B.comment(
                "Regenerating mines (/village mine, admins): refills a mine's rock once it's mostly dug out,",
                "after moving the villagers and players inside back to town.")
                .push("mines");
        // File key mines.enabled, default true.
        MINES_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.mines.enabled")
                .define("enabled", true);
        // The percentage is measured against the mine's rock. At the default 80, a 500-block mine
        // regenerates once 400 blocks are gone; at 100, it waits until the mine is fully cleared.
        MINE_PERCENT = B.comment("Regenerate once this much of the rock is mined out (percent)")
                .translation("zentetra_additions.configuration.mines.mined_out_percent")
                .defineInRange("mined_out_percent", 80, 10, 100);
        // The interval between checks is also the longest a finished mine can wait before it is
        // noticed. At the default, that wait is five minutes.
        MINE_CHECK_MINUTES = B.comment("How often mines are checked")
                .translation("zentetra_additions.configuration.mines.check_minutes")
                .defineInRange("check_minutes", 5, 1, 1440);
        // Closes mines.
        B.pop();

        // Opens auto_mines, which covers mines dug by a village miner rather than mines set up by
        // an admin.
        B.comment(
                "Automatic mines: once a village miner has dug out most of its Mine's tunnels, everyone inside is moved out",
                "and the tunnels are refilled with stone and ore (by height), so the miner can dig again.")
                .push("auto_mines");
        // File key auto_mines.enabled, default true; this is the handle AUTO_MINES_ON.
        AUTO_MINES_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.auto_mines.enabled")
                .define("enabled", true);
        // The percentage is counted against the mine's planned tunnels, not all of its rock. At
        // the default 90, a plan of 200 tunnel blocks refills once 180 are dug.
        AUTO_MINES_PERCENT = B.comment("Refill once this much of the mine's planned tunnels is dug (percent)")
                .translation("zentetra_additions.configuration.auto_mines.dug_percent")
                .defineInRange("dug_percent", 90, 10, 100);
        // This is the fallback delay for mines a Druid is supposed to regrow. With the default 40,
        // a mine that stays dug out from minute 0 is refilled anyway at minute 40 if the Druid has
        // not done it.
        AUTO_MINES_DRUID_WAIT = B.comment(
                "A village Druid with Mine Refilling on regrows its mine itself; if the mine stays dug out this many minutes",
                "(the druid is busy elsewhere), it's refilled anyway")
                .translation("zentetra_additions.configuration.auto_mines.druid_wait_minutes")
                .defineInRange("druid_wait_minutes", 40, 1, 1440);
        // File key auto_mines.close_in_tunnels, default true. It governs only tunnel blocks that
        // border air, where rock is added below, beside and above.
        AUTO_MINES_WALLS = B.comment(
                "Close in tunnels that run out into open air (off a cliff or a floating island): rock is added below,",
                "beside and above any tunnel block with air next to it, so the miner always has a floor and walls")
                .translation("zentetra_additions.configuration.auto_mines.close_in_tunnels")
                .define("close_in_tunnels", true);
        // Closes auto_mines.
        B.pop();

        // Opens stuck_rescue. Its description covers three cases: a villager that does not move
        // while walking, one inside a block, and one off the walkable map.
        B.comment(
                "Stuck-villager rescue: a villager that hasn't moved for this long while trying to walk, or is inside a block or off the village's",
                "walkable map is sent back to the village bell (ZenteTra itself only moves them to a safe spot nearby).")
                .push("stuck_rescue");
        // File key stuck_rescue.enabled, default true.
        STUCK_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.stuck_rescue.enabled")
                .define("enabled", true);
        // Applies to the first case, a villager not moving while it walks. The range of 1 to 60
        // minutes keeps the rescue from firing in under a minute.
        STUCK_MINUTES = B.comment("Minutes without moving before the rescue")
                .translation("zentetra_additions.configuration.stuck_rescue.minutes")
                .defineInRange("minutes", 2, 1, 60);
        // Closes stuck_rescue.
        B.pop();

        // Opens no_raids. Its description adds two extra reasons to skip raids, beyond the
        // Peaceful difficulty check.
        B.comment(
                "No raids where monsters can't spawn: ZenteTra already skips raids on Peaceful; this also skips them when",
                "the doMobSpawning game rule is off, or in the dimensions listed here (\"hub:*\" = every hub: dimension).",
                "A raid already under way there is called off.")
                .push("no_raids");
        // File key no_raids.enabled, default true.
        NO_RAIDS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.no_raids.enabled")
                .define("enabled", true);
        // defineListAllowEmpty accepts an empty list, which is the default here. The supplier
        // gives the starting value for an entry added in a config screen. The validator rejects
        // any element that is not a String, such as a bare number.
        NO_RAID_DIMENSIONS = B.comment(
                "Dimensions with no raids, for example where another mod stops monsters spawning")
                .translation("zentetra_additions.configuration.no_raids.dimensions")
                .defineListAllowEmpty("dimensions", List.of(), () -> "", o -> o instanceof String);
        // Closes no_raids.
        B.pop();

        // Opens hunger_alerts. Its keys cover how often checks run and what the alert includes.
        B.comment(
                "Hunger alerts: tells a village's people (owner, officers, friends) when villagers go hungry or starve,",
                "with what the village is missing (a Kitchen, a Cook, a Farmer).")
                .push("hunger_alerts");
        // File key hunger_alerts.enabled, default true.
        HUNGER_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.hunger_alerts.enabled")
                .define("enabled", true);
        // Values from 1 to 1440 minutes are allowed. With 1, the one-hour repeat rule in the
        // description still keeps any single alert to once an hour.
        HUNGER_MINUTES = B.comment(
                "Check every this many minutes; the same alert isn't repeated within an hour")
                .translation("zentetra_additions.configuration.hunger_alerts.check_minutes")
                .defineInRange("check_minutes", 5, 1, 1440);
        // File key hunger_alerts.glow_starving, default true. The description exempts players
        // already using the finder highlight.
        HUNGER_GLOW = B.comment(
                "Make starving villagers glow for the warned players (unless they are using /villager find)")
                .translation("zentetra_additions.configuration.hunger_alerts.glow_starving")
                .define("glow_starving", true);
        // Defaults to false. With it off, a village with 3 hungry and 1 starving villager reports
        // only the one that is starving.
        HUNGER_INCLUDE_HUNGRY = B.comment(
                "Also tell them about villagers who are only hungry (not starving). Off by default: hungry villagers eat on their own")
                .translation("zentetra_additions.configuration.hunger_alerts.include_hungry")
                .define("include_hungry", false);
        // Closes hunger_alerts.
        B.pop();

        // Opens raid_warning. It holds two alert moments, the camp going up and the attack
        // starting, plus the horn settings.
        B.comment(
                "Raid warning: when a raid's camp goes up, the village's people get a heads-up with its direction; when the raiders",
                "attack, a call to arms (and a horn) with the direction of the raiders.")
                .push("raid_warning");
        // File key raid_warning.enabled, default true.
        RAID_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.raid_warning.enabled")
                .define("enabled", true);
        // File key raid_warning.roleplay, default true; it switches between a guard's line and a
        // plain notice.
        RAID_ROLEPLAY = B.comment(
                "Said by one of the village's guards (\"Guard Ada: Raiders to the north-east! To arms!\") instead of a plain notice")
                .translation("zentetra_additions.configuration.raid_warning.roleplay")
                .define("roleplay", true);
        // File key raid_warning.horn, default true.
        RAID_HORN = B.comment("Play a raid horn to the warned players")
                .translation("zentetra_additions.configuration.raid_warning.horn")
                .define("horn", true);
        // Stored as raid_warning.horn_layers, default 3, range 1 to 6. Per its description, 1 is a
        // single normal horn, so the default plays three at once.
        RAID_HORN_LAYERS = B.comment(
                "How loud the horn is: this many horns played together (1 = a normal horn)")
                .translation("zentetra_additions.configuration.raid_warning.horn_layers")
                .defineInRange("horn_layers", 3, 1, 6);
        // Stored as raid_warning.horn_radius, default 192, range 0 to 512 blocks. At 0, only the
        // owner, officers and friends are warned; at 192, any player within 192 blocks of the bell
        // is warned too.
        RAID_HORN_RADIUS = B.comment(
                "Players this many blocks from the village bell also get the warnings and the horn, even if they aren't the",
                "village's owner, officers or friends (0 = only them)")
                .translation("zentetra_additions.configuration.raid_warning.horn_radius")
                .defineInRange("horn_radius", 192, 0, 512);
        // Closes raid_warning.
        B.pop();

        // Opens census. It has a single switch, and the description limits the book to the
        // village's own people or operators.
        B.comment(
                "Village census: /village census gives a written book about your village (people by job, homes, births and",
                "deaths, and what was made and used this week). Only for your own village (owner, officers, friends) or operators.")
                .push("census");
        // File key census.enabled, default true.
        CENSUS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.census.enabled")
                .define("enabled", true);
        // Closes census.
        B.pop();

        // Opens pets. Its description names three ways an animal counts as a pet, plus the tag
        // list defined below.
        B.comment(
                "Players' pets: villagers never put a pet on a lead (Butchers, Ranchers, stray round-ups), and a pet already on one is let go.",
                "Pets are named or tamed animals, invulnerable ones (cosmetic and display pets) and anything with one of the tags below. Also: a lead a villager holds never drops a spare lead item when it snaps.")
                .push("pets");
        // File key pets.enabled, default true.
        PETS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.pets.enabled")
                .define("enabled", true);
        // The list may be emptied to drop tag matching entirely, which leaves only the named,
        // tamed and invulnerable cases from the description.
        PET_TAGS = B.comment(
                "Entity tags (/tag) that mark a pet. Server pet mods put one of these on their pets")
                .translation("zentetra_additions.configuration.pets.pet_tags")
                .defineListAllowEmpty("pet_tags", List.of("ttpet"), () -> "", o -> o instanceof String);
        // File key pets.livestock_only, default true. With it off, the base mod's own rules decide
        // which animals a Butcher or Rancher may take.
        LIVESTOCK_ONLY = B.comment(
                "ON: Butchers and Ranchers only ever lead or cull the animals on their settings pages (cows, sheep, pigs, chickens),",
                "plus modded animals added to the entity tag zentetra_additions:village_livestock (ZenteTra Integrations adds them mod by mod).",
                "OFF: ZenteTra's own rules (it brings back any animal that ever stood in a Ranch pen, frogs and cats included)")
                .translation("zentetra_additions.configuration.pets.livestock_only")
                .define("livestock_only", true);
        // Closes pets.
        B.pop();

        // Opens paused_villages. It has a single switch about natural monster spawns.
        B.comment(
                "Paused villages: ZenteTra pauses a village while no player is inside its border (and keeps monsters from hurting",
                "its villagers itself). Monsters still spawn there, so it woke up surrounded. This stops that until a player walks in.")
                .push("paused_villages");
        // File key paused_villages.no_monster_spawns, default true. As described, spawners and
        // raids are outside its scope.
        FROZEN_NO_SPAWNS = B.comment(
                "No monsters spawn naturally on a paused village's land (spawners and raids are untouched)")
                .translation("zentetra_additions.configuration.paused_villages.no_monster_spawns")
                .define("no_monster_spawns", true);
        // Closes paused_villages.
        B.pop();

        // Opens guide, a one-key table for the guide-book command.
        B.comment("/village guide: a fresh copy of the ZenteTra Guide book.")
                .push("guide");
        // File key guide.enabled, default true.
        GUIDE_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.guide.enabled")
                .define("enabled", true);
        // Closes guide.
        B.pop();

        // Opens village_tips. The tips' text lives in a separate file named in the comment, not in
        // this spec.
        B.comment(
                "Village tips: a short ZenteTra tip now and then for players standing in a village.",
                "The tips are in config/zentetra_additions/village_tips.txt (one per line).")
                .push("village_tips");
        // File key village_tips.enabled, default true.
        TIPS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.village_tips.enabled")
                .define("enabled", true);
        // A new tip appears at most once every this many minutes. The range runs from 1 minute to
        // 1440, one real day.
        TIPS_MINUTES = B.comment("A new tip every this many minutes")
                .translation("zentetra_additions.configuration.village_tips.every_minutes")
                .defineInRange("every_minutes", 10, 1, 1440);
        // Stored as village_tips.zentetra_join_tips, default true. Its description says the
        // client takes this value from the server.
        ZENTETRA_JOIN_TIPS = B.comment(
                "ZenteTra's own tip a few seconds after a player joins. Off hides it for players who have Additions in",
                "their game too (the setting comes from the server), for a server that shows its own tips instead")
                .translation("zentetra_additions.configuration.village_tips.zentetra_join_tips")
                .define("zentetra_join_tips", true);
        // Closes village_tips.
        B.pop();

        // Opens tool_alerts. Its description maps each job to the tool it needs.
        B.comment(
                "Tool alerts: tells a village's people when a villager can't do its job because it has no tool",
                "(miner: pickaxe, lumberjack: axe, guard and butcher: sword, archer: bow and arrows).")
                .push("tool_alerts");
        // File key tool_alerts.enabled, default true. The leads.alert key further down depends on
        // this switch as well.
        TOOLS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.tool_alerts.enabled")
                .define("enabled", true);
        // Because a villager must lack its tool at two checks in a row, raising this value also
        // delays the first report. At 15 minutes, a report can take up to 30 minutes.
        TOOLS_MINUTES = B.comment(
                "Check every this many minutes; a villager is reported once it has had no tool at two checks in a row")
                .translation("zentetra_additions.configuration.tool_alerts.check_minutes")
                .defineInRange("check_minutes", 5, 1, 1440);
        // Closes tool_alerts.
        B.pop();

        // Opens builder_reach. Unlike most tables it has no enabled key: setting blocks to 5
        // restores the base reach.
        B.comment("Builder reach (Builders couldn't reach roofs, and took down ladders players put up for them)")
                .push("builder_reach");
        // Stored as builder_reach.blocks, default 16, range 5 to 32. The lower bound equals the
        // base reach, so this setting can only extend a Builder's reach, never shorten it.
        BUILDER_REACH = B.comment(
                "How far a Builder can place or remove a block from where it stands, in blocks (ZenteTra's own is 5).",
                "Set to 5 for ZenteTra's own reach")
                .translation("zentetra_additions.configuration.builder_reach.blocks")
                .defineInRange("blocks", 16, 5, 32);
        // Stored as builder_reach.scaffolding, default true.
        SCAFFOLDING = B.comment(
                "Builders put up scaffolding to reach blocks too high to reach from anywhere they can walk. It's free,",
                "goes up under the Builder as it climbs, just outside the build, and is all taken down (nothing given back) when the build is",
                "finished or cancelled")
                .translation("zentetra_additions.configuration.builder_reach.scaffolding")
                .define("scaffolding", true);
        // Stored as builder_reach.scaffold_height, default 40, range 4 to 128 blocks.
        SCAFFOLD_HEIGHT = B.comment(
                "The tallest a Builder's scaffolding goes, in blocks")
                .translation("zentetra_additions.configuration.builder_reach.scaffold_height")
                .defineInRange("scaffold_height", 40, 4, 128);
        // Closes builder_reach.
        B.pop();

        // Opens idle_builder, the largest switch group. It holds one master switch, one switch per
        // job, and the path settings.
        B.comment(
                "Idle Builder: when the Builder has no build order, it takes turns at these jobs (and still re-checks buildings",
                "between them). They use the village's Storage.")
                .push("idle_builder");
        // Stored as idle_builder.reach, default 24, range 8 to 128. It is defined before enabled,
        // so reach appears first in the table. Distance is measured from any door or the bell, not
        // from the village border.
        IDLE_REACH = B.comment(
                "How far from the village's buildings (any door, or the bell) the idle Builder goes to pick up dropped items",
                "or light dark spots, in blocks. The village's land can reach much further than its houses.")
                .translation("zentetra_additions.configuration.idle_builder.reach")
                .defineInRange("reach", 24, 8, 128);
        // File key idle_builder.enabled, default true; this is the master switch over the job
        // switches below.
        IDLE_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.idle_builder.enabled")
                .define("enabled", true);
        // File key idle_builder.repair, default true. The cobblestone.repair_cost key offers a
        // fallback when the exact block is not in Storage.
        IDLE_REPAIR = B.comment(
                "Put back blocks monsters destroyed in the village (explosions, door-breaking zombies, endermen...), from blocks in Storage")
                .translation("zentetra_additions.configuration.idle_builder.repair")
                .define("repair", true);
        // Written to the file as tidy_up. The description excludes items a player dropped or lost
        // on death.
        IDLE_HAUL = B.comment(
                "Carry items lying on the ground in the village to Storage (never items a player threw down or lost when they died)")
                .translation("zentetra_additions.configuration.idle_builder.tidy_up")
                .define("tidy_up", true);
        // File key idle_builder.lighting, default true.
        IDLE_LIGHT = B.comment(
                "Put torches on dark ground in the village so monsters don't spawn (any torches in Storage)")
                .translation("zentetra_additions.configuration.idle_builder.lighting")
                .define("lighting", true);
        // File key idle_builder.make_torches, default true. It only matters when Storage holds no
        // torches and lighting is on.
        IDLE_MAKE_TORCHES = B.comment(
                "With no torches in Storage, make some the way ZenteTra's miners do: logs burnt into charcoal at the Storage room's furnace,",
                "and sticks at its crafting table (6 logs make 16 torches). Only when there's somewhere dark to light.")
                .translation("zentetra_additions.configuration.idle_builder.make_torches")
                .define("make_torches", true);
        // One of the few switches that default to false. A world that wants paths has to turn on
        // idle_builder.paths.
        IDLE_PATHS = B.comment(
                "Lay a connected path network joining the buildings' doors (following the routes villagers walk most where it can),",
                "and fill holes in it with dirt from Storage. Off by default: turn it on per world")
                .translation("zentetra_additions.configuration.idle_builder.paths")
                .define("paths", false);
        // defineEnum stores the constant's name, so the file holds DIRT_PATH, GRAVEL or
        // COBBLESTONE. Any other text is invalid, and renaming a PathMaterial constant would make
        // existing files fail validation.
        IDLE_PATH_MATERIAL = B.comment(
                "What the Builder makes its paths of (needs that material in Storage, except dirt paths): DIRT_PATH,",
                "GRAVEL or COBBLESTONE. It also upgrades its own route's dirt paths to it, but never changes paths players made of",
                "anything else")
                .translation("zentetra_additions.configuration.idle_builder.path_material")
                .defineEnum("path_material", PathMaterial.DIRT_PATH);
        // File key idle_builder.path_width, default 2, range 1 to 3.
        IDLE_PATH_WIDTH = B.comment(
                "How wide the Builder's paths are, in blocks (two wide)")
                .translation("zentetra_additions.configuration.idle_builder.path_width")
                .defineInRange("path_width", 2, 1, 3);
        // File key idle_builder.route_minutes, default 20, range 1 to 1440. The description adds
        // an earlier replan when buildings change.
        IDLE_ROUTE_MINUTES = B.comment(
                "How often the path network is planned again (sooner when buildings are added or removed)")
                .translation("zentetra_additions.configuration.idle_builder.route_minutes")
                .defineInRange("route_minutes", 20, 1, 1440);
        // The range of 3 to 10000 sets how much foot traffic a tile needs before routes prefer it.
        // At 10000, routes effectively never prefer worn ground.
        IDLE_PATH_POINTS = B.comment(
                "How well-walked ground must be for routes to prefer it (a point every 5 seconds a villager stands on it; halved each day)")
                .translation("zentetra_additions.configuration.idle_builder.path_points")
                .defineInRange("path_points", 30, 3, 10000);
        // File key idle_builder.grass, default true.
        IDLE_GRASS = B.comment(
                "Turn dirt from Storage into grass blocks")
                .translation("zentetra_additions.configuration.idle_builder.grass")
                .define("grass", true);
        // Stored as idle_builder.grass_target, default 128, range 0 to 100000. At 0, any grass
        // already in Storage meets the target.
        IDLE_GRASS_TARGET = B.comment(
                "Stop making grass once Storage has this many grass blocks")
                .translation("zentetra_additions.configuration.idle_builder.grass_target")
                .defineInRange("grass_target", 128, 0, 100000);
        // Closes idle_builder.
        B.pop();

        // Opens defender_squads, the biggest table. It holds the squad rules, the retreat and food
        // thresholds, mutual help, patrols, shifts, and the Cleric settings.
        B.comment(
                "Defender squads: with enough defenders, they team up in threes led by a Captain or Guard (a Guard, an Archer and",
                "a Cleric or Mage; else two Guards and an Archer; else three Guards) and walk together on duty. When any member's",
                "health drops to retreat_below_percent, the whole squad sprints (Swiftness I) into the nearest safe building, ignoring",
                "every order (the Rally Horn too), and stays inside together, resting, eating and being healed, until everyone is at",
                "safe_percent (cleric_heals_to_percent when a Cleric is with them). A squad without a Cleric gets help from the",
                "nearest squad with one. Clerics also heal defenders first, then workers, then everyone else.")
                .push("defender_squads");
        // File key defender_squads.enabled, default true.
        SQUADS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.defender_squads.enabled")
                .define("enabled", true);
        // Stored as retreat_below_percent, default 25, range 5 to 90. A member with 20 health out
        // of 80 is at exactly 25% and triggers the retreat.
        SQUAD_RETREAT_AT = B.comment(
                "Retreat when any member is at or below this % health")
                .translation("zentetra_additions.configuration.defender_squads.retreat_below_percent")
                .defineInRange("retreat_below_percent", 25, 5, 90);
        // Stored as safe_percent, default 50, range 10 to 100. This range and the retreat range
        // are validated separately, so each value is checked on its own.
        SQUAD_SAFE_AT = B.comment(
                "Come out when every member is at least this % health")
                .translation("zentetra_additions.configuration.defender_squads.safe_percent")
                .defineInRange("safe_percent", 50, 10, 100);
        // File key defender_squads.food_run, default true.
        SQUAD_FOOD_ON = B.comment(
                "Food run: when a member gets hungry with no food on it, the whole squad runs to Storage together, eats, and goes back")
                .translation("zentetra_additions.configuration.defender_squads.food_run")
                .define("food_run", true);
        // Stored as food_run_at_percent, default 20, range 1 to 90. The default matches the
        // starving line quoted in the description.
        SQUAD_FOOD_AT = B.comment(
                "Food run when a member's hunger is at or below this % (ZenteTra's starving line is 20)")
                .translation("zentetra_additions.configuration.defender_squads.food_run_at_percent")
                .defineInRange("food_run_at_percent", 20, 1, 90);
        // Stored as cleric_heals_to_percent, default 75, range 10 to 100. When a Cleric is in the
        // shelter, this target replaces safe_percent as the point where the squad comes out.
        SQUAD_CLERIC_TO = B.comment(
                "With a Cleric in the shelter, it heals everyone to at least this % first")
                .translation("zentetra_additions.configuration.defender_squads.cleric_heals_to_percent")
                .defineInRange("cleric_heals_to_percent", 75, 10, 100);
        // File key defender_squads.help, default true. It works together with help_reach below.
        SQUAD_HELP = B.comment(
                "No defender fights alone: when one is attacked or starts a fight, its whole squad goes for that monster, however far, and so",
                "does every other fighter within help_reach blocks. A Cleric with a monster on it runs to its squad's fighters")
                .translation("zentetra_additions.configuration.defender_squads.help")
                .define("help", true);
        // Stored as help_reach, default 16, range 0 to 64 blocks. It applies to fighters from
        // other squads; the fighter's own squad joins at any distance.
        SQUAD_HELP_REACH = B.comment(
                "Fighters of other squads this close to a defender in a fight join in")
                .translation("zentetra_additions.configuration.defender_squads.help_reach")
                .defineInRange("help_reach", 16, 0, 64);
        // File key defender_squads.no_chat, default true.
        SQUAD_NO_CHAT = B.comment(
                "Defenders don't stop to chat on duty at night, or at any time while the alarm is up or a defender is in a fight")
                .translation("zentetra_additions.configuration.defender_squads.no_chat")
                .define("no_chat", true);
        // Stored as retreat_early_percent, default 45, range 0 to 90. As described, it stays 5
        // under safe_percent, so with safe_percent 40 it works at 35. If it is at or below
        // retreat_below_percent, it has no effect.
        SQUAD_RETREAT_EARLY_AT = B.comment(
                "Retreat earlier from dangerous monsters: with one of these within 16 blocks of it, a member at or below this % health",
                "(kept 5 under safe_percent; same as retreat_below_percent or less = off)")
                .translation("zentetra_additions.configuration.defender_squads.retreat_early_percent")
                .defineInRange("retreat_early_percent", 45, 0, 90);
        // Defaults to a single entity id; entries must be strings. The 16-block radius in the
        // description is fixed and has no key of its own.
        SQUAD_RETREAT_EARLY_FROM = B.comment(
                "The monsters squads retreat earlier from")
                .translation("zentetra_additions.configuration.defender_squads.retreat_early_from")
                .defineListAllowEmpty("retreat_early_from", List.of("minecraft:vindicator"),
                        () -> "", o -> o instanceof String);
        // File key defender_squads.lookouts, default true.
        SQUAD_LOOKOUTS = B.comment(
                "One Archer per working Watchtower (with Tower Watch on) stays out of the squads, so it can go up and keep watch in its shift")
                .translation("zentetra_additions.configuration.defender_squads.lookouts")
                .define("lookouts", true);
        // Stored as defender_squads.patrol_posts, default true. It is defined without a
        // translation call, so a config screen shows it without a label key of its own.
        SQUAD_POSTS = B.comment(
                "Squads walk from guard post to guard post: each goes to the one that has gone longest without a squad, and on to the next once",
                "there are no monsters by it (10 seconds at most), one squad to a post. The other squads walk from building to building, to",
                "just outside the doors, and only go in for a fight. Off: each squad wanders its own part of the village")
                .define("patrol_posts", true);
        // Stored as patrol_zones, default true. As described, zone patrols need four or more
        // squads before the corners are used.
        SQUAD_PATROLS = B.comment(
                "Squads patrol their own part of the village, spread out: one at each corner of the town (with 4 or more), the rest in between;",
                "one or two squads stay central, apart from each other. Squad leaders then skip guard posts (lone defenders still man them)")
                .translation("zentetra_additions.configuration.defender_squads.patrol_zones")
                .define("patrol_zones", true);
        // Stored as day_night_squads, default true. Per the description, two or three defenders on
        // a shift form one squad and six form two.
        SQUAD_SHIFTS = B.comment(
                "Day and night squads: defenders who work days (\"Working Nights\" off on their settings page) form squads of their own, apart from",
                "the night squads. Each shift fills its squads the same way (2 or 3 make one squad, 6 make two), a shift's only defender acts",
                "as a squad of one, and /village squads lists both. Day-shift Guards and Captains also drill at the Barracks after their shift,",
                "as ZenteTra has it, whether they're in a squad or not. Off: squads ignore shifts and nobody drills after dusk, as before")
                .translation("zentetra_additions.configuration.defender_squads.day_night_squads")
                .define("day_night_squads", true);
        // File key defender_squads.chat, default true.
        SQUAD_CHAT = B.comment(
                "Tell the village's players in chat when a squad retreats and recovers")
                .translation("zentetra_additions.configuration.defender_squads.chat")
                .define("chat", true);
        // Stored as clerics_night_shift, default true.
        CLERIC_NIGHT_SHIFT = B.comment(
                "Every Cleric works the night shift (ZenteTra's own Cleric night shift): out on duty from dusk to dawn with the defenders, resting by day")
                .translation("zentetra_additions.configuration.defender_squads.clerics_night_shift")
                .define("clerics_night_shift", true);
        // Stored as cleric_food_first, default true.
        CLERIC_FOOD_FIRST = B.comment(
                "A starving Cleric with no food on it goes to eat before going back to the fight (ZenteTra kept pulling it back halfway)")
                .translation("zentetra_additions.configuration.defender_squads.cleric_food_first")
                .define("cleric_food_first", true);
        // Stored as cleric_call_anyone, default true. Its 50% health line is fixed in the
        // description and has no key.
        CLERIC_CALL_ANYONE = B.comment(
                "A resting Cleric is called out for any villager at 50% health or less (ZenteTra: only defenders)")
                .translation("zentetra_additions.configuration.defender_squads.cleric_call_anyone")
                .define("cleric_call_anyone", true);
        // Stored as cleric_call_radius, default 96, range 8 to 256. The default is three times the
        // base 32 quoted in the description.
        CLERIC_CALL_RADIUS = B.comment(
                "... within this many blocks of the Cleric (ZenteTra: 32)")
                .translation("zentetra_additions.configuration.defender_squads.cleric_call_radius")
                .defineInRange("cleric_call_radius", 96, 8, 256);
        // Stored as cleric_armor, default true. The ranged_kit section below can narrow which
        // armour applies.
        CLERIC_ARMOR = B.comment(
                "Clerics wear armour like Guards: ZenteTra doesn't take it off them, and it wears down when they're hit. With ZenteTra Menu Expander their villager screen shows the armour slots")
                .translation("zentetra_additions.configuration.defender_squads.cleric_armor")
                .define("cleric_armor", true);
        // Stored as cleric_armor_fetch, default true. The ranged_kit description notes that
        // turning ranged_kit on keeps this from fetching heavier armour.
        CLERIC_ARMOR_FETCH = B.comment(
                "Clerics fetch armour from Storage like Guards (an empty slot first, then a better piece)")
                .translation("zentetra_additions.configuration.defender_squads.cleric_armor_fetch")
                .define("cleric_armor_fetch", true);
        // Stored as cleric_with_squad, default true. The distance comes from cleric_squad_reach,
        // defined next.
        CLERIC_WITH_SQUAD = B.comment(
                "At night or while the alarm is up, a Cleric in a squad only heals patients within cleric_squad_reach blocks of its squad, so it never runs off alone;",
                "a Cleric without a squad only heals within that distance of itself")
                .translation("zentetra_additions.configuration.defender_squads.cleric_with_squad")
                .define("cleric_with_squad", true);
        // Stored as cleric_squad_reach, default 24, range 8 to 96. With the extra 8 blocks from
        // the description, a patient already being healed is kept up to 32 blocks away at the
        // default.
        CLERIC_SQUAD_REACH = B.comment(
                "... this many blocks (a patient being healed is kept up to 8 blocks further)")
                .translation("zentetra_additions.configuration.defender_squads.cleric_squad_reach")
                .defineInRange("cleric_squad_reach", 24, 8, 96);
        // Stored as cleric_sprint, default true.
        CLERIC_SPRINT = B.comment(
                "A Cleric on a call (by day) or out in a fight sprints (Swiftness I) on its way to a patient")
                .translation("zentetra_additions.configuration.defender_squads.cleric_sprint")
                .define("cleric_sprint", true);
        // Closes defender_squads.
        B.pop();

        // Opens miner_ore. Its switch is called follow_ore, not enabled.
        B.comment(
                "Miners follow ore: ZenteTra's Miner only digs inside its planned tunnels (side branches 6 blocks long), so ore one block",
                "past the end of a branch is left behind. With this on, ore touching the dug tunnels, and the rest of that vein, is mined even",
                "outside the plan, as long as it's still closer to this Mine than to any other Mine and not inside a protected building.",
                "ZenteTra's own limit on how many blocks one vein can give still applies.")
                .push("miner_ore");
        // File key miner_ore.follow_ore, default true.
        ORE_FOLLOW_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.miner_ore.follow_ore")
                .define("follow_ore", true);
        // File key miner_ore.follow_blocks, default 8, range 1 to 32.
        ORE_FOLLOW_BLOCKS = B.comment(
                "How far past the planned tunnels (in blocks, any direction) a vein is followed")
                .translation("zentetra_additions.configuration.miner_ore.follow_blocks")
                .defineInRange("follow_blocks", 8, 1, 32);
        // Stored as miner_ore.two_way_shafts, default true; it is declared outside the shown field
        // list.
        TWO_WAY_SHAFTS = B.comment(
                "Two Mines on one shaft (say one digging east, one west) both work. ZenteTra keeps the rock around each Mine's",
                "shaft foot safe from the other Mine, so neither Miner could dig past its first block. Other buildings stay protected.")
                .translation("zentetra_additions.configuration.miner_ore.two_way_shafts")
                .define("two_way_shafts", true);
        // Closes miner_ore.
        B.pop();

        // Opens charcoal. Its description sets a minimum of 8 saplings before they are used as
        // fuel, and a rate of 2 saplings per log.
        B.comment(
                "Charcoal and saplings: when a Miner or the Builder burns logs into charcoal for torches, saplings from Storage are used as",
                "the furnace's fuel when there are at least 8 (2 saplings smelt 1 log), saving the logs' planks. The Lumberjack keeps Storage",
                "stocked with saplings for this, from the leaves it clears.")
                .push("charcoal");
        // File key charcoal.sapling_fuel, default true.
        SAPLING_FUEL = B.comment(
                "Use saplings from Storage as fuel for charcoal")
                .translation("zentetra_additions.configuration.charcoal.sapling_fuel")
                .define("sapling_fuel", true);
        // Stored as lumberjack_sapling_stock, default 128, range 0 to 100000. At the 1-in-20 rate
        // in the description, reaching 128 takes about 2,560 cleared leaves.
        SAPLING_STOCK = B.comment(
                "The Lumberjack collects saplings from the leaves it clears (1 in 20 leaves, as in vanilla) until the village has",
                "this many (0 = off)")
                .translation("zentetra_additions.configuration.charcoal.lumberjack_sapling_stock")
                .defineInRange("lumberjack_sapling_stock", 128, 0, 100000);
        // Closes charcoal.
        B.pop();

        // Opens replanting, a single-key table.
        B.comment(
                "Lumberjacks replanting the trees they cut: ZenteTra plants wherever a tree stood, however close to a wall.")
                .push("replanting");
        // Stored as replanting.building_gap, default 3, range 0 to 32. At 3, a tree that stood two
        // blocks from a wall leaves its spot empty instead of being replanted.
        TREE_BUILDING_GAP = B.comment(
                "Saplings stay at least this many blocks from the walls of the village's buildings; spots closer than that are left empty (0 = off)")
                .translation("zentetra_additions.configuration.replanting.building_gap")
                .defineInRange("building_gap", 3, 0, 32);
        // Closes replanting.
        B.pop();

        // Opens cured_villagers, whose description separates cures inside a village from cures
        // outside one.
        B.comment(
                "Cured villagers: a zombie villager cured inside a ZenteTra village joins that village as a ZenteTra villager",
                "(jobless, or a child) instead of becoming a vanilla villager. Cured outside a village, it stays vanilla.")
                .push("cured_villagers");
        // File key cured_villagers.enabled, default true.
        CURE_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.cured_villagers.enabled")
                .define("enabled", true);
        // Closes cured_villagers.
        B.pop();

        // Opens resurrect. It also holds the village delete command, which is defined before the
        // section's own enabled key.
        B.comment(
                "Bring dead villagers back (operators, or cheats in single player): /villager resurrect lists villagers who died and brings",
                "the one you click back at your feet, with its name, job, skills and family, into its village. A copy of each villager is",
                "kept when it dies. For villagers who died before that, put a world backup's \"entities\" folder in <world>/resurrect-from/.")
                .push("resurrect");
        // Stored as resurrect.village_delete, default true. Its description restricts the command
        // to operators at permission level 3.
        VILLAGE_DELETE = B.comment(
                "/village delete for operators (permission level 3): deletes the village they stand in, with a code, a countdown and a backup in",
                "[world]/deleted-villages/ first. /village delete restore puts one back")
                .translation("zentetra_additions.configuration.resurrect.village_delete")
                .define("village_delete", true);
        // File key resurrect.enabled, default true.
        RESURRECT_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.resurrect.enabled")
                .define("enabled", true);
        // Stored as keep_items and defaults to false, so a brought-back villager returns without
        // what it carried.
        RESURRECT_KEEP_ITEMS = B.comment(
                "They come back with the items they carried (off: without them, since those dropped where they died)")
                .translation("zentetra_additions.configuration.resurrect.keep_items")
                .define("keep_items", false);
        // Stored as keep_days, default 30, range 1 to 365. The count is in real days, not in-game
        // days.
        RESURRECT_KEEP_DAYS = B.comment(
                "Days a dead villager can still be brought back (real days)")
                .translation("zentetra_additions.configuration.resurrect.keep_days")
                .defineInRange("keep_days", 30, 1, 365);
        // Closes resurrect.
        B.pop();

        // Opens iron_golems. Its description quotes the 16-block no-golem radius, which has no
        // key.
        B.comment(
                "Iron golems: ZenteTra villagers don't summon iron golems the way vanilla villagers do, so iron farms stop working.",
                "This copies vanilla's rule: a group of villagers with no golem within 16 blocks summons one near them.")
                .push("iron_golems");
        // File key iron_golems.enabled, default true.
        GOLEMS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.iron_golems.enabled")
                .define("enabled", true);
        // Each village makes one attempt per interval. At 35 seconds, that is about 102 attempts
        // an hour.
        GOLEMS_SECONDS = B.comment("Each village tries once every this many seconds")
                .translation("zentetra_additions.configuration.iron_golems.every_seconds")
                .defineInRange("every_seconds", 35, 5, 3600);
        // The group must stand within 10 blocks of each other, a fixed distance in the
        // description. A count of 5 matches the normal rule, and the range allows 2 to 50.
        GOLEMS_GROUP = B.comment(
                "Villagers standing within 10 blocks of each other needed to summon one (vanilla: 5; a group scared by a monster only needs 3)")
                .translation("zentetra_additions.configuration.iron_golems.group_size")
                .defineInRange("group_size", 5, 2, 50);
        // A cap of 2 means a third summon waits until one of the two summoned golems is gone;
        // golems built by players are not counted.
        GOLEMS_MAX = B.comment(
                "Most summoned golems alive in one village's land at once (0 = no limit; golems players build don't count)")
                .translation("zentetra_additions.configuration.iron_golems.max_per_village")
                .defineInRange("max_per_village", 2, 0, 100);
        // Closes iron_golems.
        B.pop();

        // Opens village_cats.
        B.comment("Village cats: stray cats appear in ZenteTra villages, as they do in vanilla villages.")
                .push("village_cats");
        // File key village_cats.enabled, default true.
        CATS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.village_cats.enabled")
                .define("enabled", true);
        // This is counted per player standing in a village, not per village. Three players in one
        // village each get their own 60-second chance.
        CATS_SECONDS = B.comment(
                "A cat may appear near each player in a village once every this many seconds (vanilla: 60)")
                .translation("zentetra_additions.configuration.village_cats.every_seconds")
                .defineInRange("every_seconds", 60, 10, 3600);
        // Stored as min_villagers, default 5, range 1 to 100.
        CATS_MIN_VILLAGERS = B.comment("Villagers the village needs before cats appear (vanilla: 5 beds)")
                .translation("zentetra_additions.configuration.village_cats.min_villagers")
                .defineInRange("min_villagers", 5, 1, 100);
        // Stored as max_nearby, default 5, range 1 to 50. The 48-block radius it counts within is
        // fixed in the description.
        CATS_MAX = B.comment(
                "No new cat if this many cats are already within 48 blocks (vanilla: 5)")
                .translation("zentetra_additions.configuration.village_cats.max_nearby")
                .defineInRange("max_nearby", 5, 1, 50);
        // Closes village_cats.
        B.pop();

        // Opens job_switch, a single switch.
        B.comment(
                "Switching jobs: the owner or an officer sneak-right-clicks a villager (empty hand) to pick another job it already",
                "has a saved level in, without a token. Tools it no longer needs go to Storage.")
                .push("job_switch");
        // File key job_switch.enabled, default true.
        JOB_SWITCH_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.job_switch.enabled")
                .define("enabled", true);
        // Closes job_switch.
        B.pop();

        // Opens sieges. The global switch only allows sieges; each village still has to turn them
        // on for itself.
        B.comment(
                "Village sieges: rare, bigger raids led by the Warlord, with better spoils. Off for every village until its owner",
                "or an officer turns them on (sneak-right-click the Mayor).")
                .push("sieges");
        // File key sieges.enabled, default true.
        SIEGES_ON = B.comment("Allow sieges at all (each village still has to turn them on)")
                .translation("zentetra_additions.configuration.sieges.enabled")
                .define("enabled", true);
        // A DoubleValue from 0.0 to 1.0 rather than a percentage. The default 0.25 makes about one
        // raid in four a siege for a village that has opted in.
        SIEGE_CHANCE = B.comment(
                "Chance that a pillager raid on a village with sieges on is a siege")
                .translation("zentetra_additions.configuration.sieges.chance")
                .defineInRange("chance", 0.25, 0.0, 1.0);
        // Stored as sieges.size, range 1.0 to 4.0. At 1.75, a raid of 20 raiders grows to 35; at
        // 1.0, a siege is no larger than a normal raid.
        SIEGE_SCALE = B.comment(
                "How many more raiders a siege brings (1.75 = 75% more)")
                .translation("zentetra_additions.configuration.sieges.size")
                .defineInRange("size", 1.75, 1.0, 4.0);
        // Stored as sieges.emeralds, default 24, range 0 to 1000.
        SIEGE_EMERALDS = B.comment(
                "Extra emeralds put into the village's Storage after a siege is beaten")
                .translation("zentetra_additions.configuration.sieges.emeralds")
                .defineInRange("emeralds", 24, 0, 1000);
        // Stored as sieges.fame, default 5, range 0 to 100.
        SIEGE_FAME = B.comment("Extra fame after a siege is beaten")
                .translation("zentetra_additions.configuration.sieges.fame")
                .defineInRange("fame", 5, 0, 100);
        // Closes sieges.
        B.pop();

        // Opens warband_nerve. Both values are fractions of the warband, not percentages.
        B.comment(
                "Warband nerve: how much of an illager warband must be beaten before it breaks and runs back to its camp.",
                "ZenteTra breaks it at 60% (40% once its leader is down); higher keeps the fight going.")
                .push("warband_nerve");
        // Stored as break_share, default 0.90, range 0.1 to 1.0. A warband of 20 breaks after 18
        // are beaten, against 12 at the base 0.6.
        WARBAND_BREAK = B.comment(
                "Share of the warband beaten before it breaks (ZenteTra's own is 0.6)")
                .translation("zentetra_additions.configuration.warband_nerve.break_share")
                .defineInRange("break_share", 0.90, 0.1, 1.0);
        // Stored as leader_down_share, default 0.75. Once the leader of a 20-strong warband is
        // down, it breaks after 15 are beaten.
        WARBAND_LEADER_BREAK = B.comment(
                "The same once its leader is down (ZenteTra's own is 0.4)")
                .translation("zentetra_additions.configuration.warband_nerve.leader_down_share")
                .defineInRange("leader_down_share", 0.75, 0.1, 1.0);
        // Closes warband_nerve.
        B.pop();

        // Opens villager_requests. It has two rate limits, one per village and one per player.
        B.comment(
                "Villager requests: now and then, as one of the village's people walks past, a villager mentions something the",
                "village is really short of (food in Storage, a tool for its job, beds). Just a line in chat.")
                .push("villager_requests");
        // File key villager_requests.enabled, default true.
        REQUESTS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.villager_requests.enabled")
                .define("enabled", true);
        // Stored as village_minutes, default 20, range 1 to 1440.
        REQUESTS_VILLAGE_MINUTES = B.comment(
                "At most one request per village every this many minutes")
                .translation("zentetra_additions.configuration.villager_requests.village_minutes")
                .defineInRange("village_minutes", 20, 1, 1440);
        // Stored as player_minutes, default 30. Both limits apply, so with the defaults a player
        // who hears one request hears no other for 30 minutes, even in a second village.
        REQUESTS_PLAYER_MINUTES = B.comment(
                "At most one request to the same player every this many minutes")
                .translation("zentetra_additions.configuration.villager_requests.player_minutes")
                .defineInRange("player_minutes", 30, 1, 1440);
        // Closes villager_requests.
        B.pop();

        // Opens ranch_eggs. As described, it needs a Rancher in the village.
        B.comment(
                "Ranch eggs: eggs and feathers lying in a Ranch are collected into the village's Storage, when the village has a Rancher.")
                .push("ranch_eggs");
        // File key ranch_eggs.enabled, default true.
        RANCH_EGGS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.ranch_eggs.enabled")
                .define("enabled", true);
        // Closes ranch_eggs.
        B.pop();

        // Opens ranch_feathers. It holds the shedding rate and Storage cap, plus an extra drop for
        // Butcher kills.
        B.comment(
                "Feathers for the Archers: chickens kept in a Ranch (with a Rancher) shed a feather now and then, straight into Storage,",
                "and chickens killed by the village's villagers (the Butcher) drop extra feathers.")
                .push("ranch_feathers");
        // File key ranch_feathers.enabled, default true.
        RANCH_FEATHERS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.ranch_feathers.enabled")
                .define("enabled", true);
        // Stored as ranch_feathers.minutes, range 0 to 120, where 0 means never. At an average of
        // every 8 minutes, 10 adult chickens shed about 75 feathers an hour.
        RANCH_FEATHER_MINUTES = B.comment(
                "Each adult chicken sheds a feather on average every this many minutes (0: never)")
                .translation("zentetra_additions.configuration.ranch_feathers.minutes")
                .defineInRange("minutes", 8, 0, 120);
        // Stored as storage_cap, default 128, range 0 to 4096. At 0, any feather already in
        // Storage stops the shedding.
        RANCH_FEATHER_CAP = B.comment(
                "No shedding while Storage already holds this many of the village's feathers")
                .translation("zentetra_additions.configuration.ranch_feathers.storage_cap")
                .defineInRange("storage_cap", 128, 0, 4096);
        // Stored as butcher_extra, default 1, range 0 to 8 feathers per chicken.
        BUTCHER_FEATHERS = B.comment(
                "Extra feathers from each chicken the village's villagers kill")
                .translation("zentetra_additions.configuration.ranch_feathers.butcher_extra")
                .defineInRange("butcher_extra", 1, 0, 8);
        // Closes ranch_feathers.
        B.pop();

        // Opens cobblestone. It covers one source of cobblestone, the Miner, and two costs,
        // repairs and regrowth.
        B.comment("Cobblestone as a cost: Miners bring some back, and the village pays it for repairs and faster mine regrowth.")
                .push("cobblestone");
        // Stored as miner_chance, range 0 to 100. At 20, digging 50 plain rock blocks yields about
        // 10 cobblestone.
        MINER_COBBLE = B.comment(
                "Chance in percent that a Miner keeps a cobblestone from each block of plain rock it digs (0: never)")
                .translation("zentetra_additions.configuration.cobblestone.miner_chance")
                .defineInRange("miner_chance", 20, 0, 100);
        // Stored as repair_cost, default 2, range 0 to 64, where 0 turns the fallback off.
        // Repairing 10 common blocks this way costs 20 cobblestone at the default.
        REPAIR_COBBLE = B.comment(
                "When the exact block isn't in Storage, the idle Builder repairs a common block for this many cobblestone (0: off).",
                "Never for blocks that hold items, ores or precious blocks.")
                .translation("zentetra_additions.configuration.cobblestone.repair_cost")
                .defineInRange("repair_cost", 2, 0, 64);
        // Stored as druid_extra, default 24, range 0 to 64. Each extra block costs one cobblestone
        // or cobbled deepslate, so a step at the default uses up to 24 from Storage.
        DRUID_COBBLE = B.comment(
                "The Druid regrows this many extra mine blocks each step, paying one cobblestone or cobbled deepslate from Storage for each (0: off).",
                "This is the main source: the free bonus (blocks_percent) only adds to ZenteTra's own blocks")
                .translation("zentetra_additions.configuration.cobblestone.druid_extra")
                .defineInRange("druid_extra", 24, 0, 64);
        // Closes cobblestone.
        B.pop();

        // Opens druid_mines.
        B.comment("The Druid regrowing a worked-out mine (ZenteTra's Mine Refilling).")
                .push("druid_mines");
        // Stored as blocks_percent, range 100 to 400, so the count can never drop below the base.
        // At 150, a step that would regrow 40 blocks regrows 60, with 20 of them free.
        DRUID_MINE_BLOCKS = B.comment(
                "Blocks regrown, in percent of what ZenteTra (and the cobblestone extras) regrow each step; above 100 the rest",
                "is free (150 = half as many again)")
                .translation("zentetra_additions.configuration.druid_mines.blocks_percent")
                .defineInRange("blocks_percent", 150, 100, 400);
        // Stored as time_percent, range 10 to 100. At 40, a step that takes 100 seconds takes 40.
        DRUID_MINE_TIME = B.comment(
                "Time each mine regrowth step takes, in percent of ZenteTra's (40 = two and a half times as quick). Crops and saplings are unchanged")
                .translation("zentetra_additions.configuration.druid_mines.time_percent")
                .defineInRange("time_percent", 40, 10, 100);
        // Stored as refill_from, default 48, range 0 to 4096, where 0 keeps the base order. At 48,
        // a mine with 60 dug-out blocks is moved ahead of crops only while Storage holds at least
        // 60 cobblestone or cobbled deepslate.
        DRUID_REFILL_FROM = B.comment(
                "A mine with at least this many dug-out blocks is refilled before crops, when Storage holds at least that",
                "much cobblestone or cobbled deepslate to pay with (ZenteTra waits until a mine is completely dug out). 0: ZenteTra's order")
                .translation("zentetra_additions.configuration.druid_mines.refill_from")
                .defineInRange("refill_from", 48, 0, 4096);
        // Closes druid_mines.
        B.pop();

        // Opens town_hall_beds.
        B.comment(
                "Homeless villagers sleep inside the Town Hall (against its inner walls) instead of against an outside wall,",
                "until a bed is free. ZenteTra's usual mood for sleeping without a bed still applies.")
                .push("town_hall_beds");
        // File key town_hall_beds.enabled, default true.
        HALL_BEDS = B.comment("On or off")
                .translation("zentetra_additions.configuration.town_hall_beds.enabled")
                .define("enabled", true);
        // Closes town_hall_beds.
        B.pop();

        // Opens bell_alarm. It holds a monster count that triggers the bell and a cooldown.
        B.comment(
                "Guards ring the bell when monsters gather in the village (not only in raids): ZenteTra's alarm, so Guards go on alert",
                "and villagers head indoors.")
                .push("bell_alarm");
        // File key bell_alarm.enabled, default true.
        BELL_ALARM = B.comment("On or off")
                .translation("zentetra_additions.configuration.bell_alarm.enabled")
                .define("enabled", true);
        // Stored as bell_alarm.monsters, default 4, range 1 to 64. At 1, a single monster in town
        // is enough.
        BELL_MONSTERS = B.comment("Monsters in town at once that make a Guard ring the bell")
                .translation("zentetra_additions.configuration.bell_alarm.monsters")
                .defineInRange("monsters", 4, 1, 64);
        // Stored as cooldown_minutes, default 5, range 1 to 120.
        BELL_COOLDOWN = B.comment(
                "Minutes before the bell is rung this way again")
                .translation("zentetra_additions.configuration.bell_alarm.cooldown_minutes")
                .defineInRange("cooldown_minutes", 5, 1, 120);
        // Closes bell_alarm.
        B.pop();

        // Opens stuck_alarms. It holds two separate switches, one for raids and one for alarms,
        // plus alarm timings.
        B.comment(
                "Safety nets for stuck raids and alarms. A raid still camped long after its attack time is started early,",
                "then called off if it stays stuck. An alarm that goes on with nobody hurt ends, and the monsters that kept it going (seen but",
                "never reached) are named in chat and ignored for a while unless they attack someone.")
                .push("stuck_alarms");
        // File key stuck_alarms.raids, default true.
        STUCK_RAIDS = B.comment("Start stuck raids early, then call them off")
                .translation("zentetra_additions.configuration.stuck_alarms.raids")
                .define("raids", true);
        // File key stuck_alarms.alarms, default true. The two minute keys below apply to this
        // switch.
        STUCK_ALARMS = B.comment("End alarms that go on with nobody hurt")
                .translation("zentetra_additions.configuration.stuck_alarms.alarms")
                .define("alarms", true);
        // Stored as alarm_minutes, default 10, range 2 to 120.
        STUCK_ALARM_MINUTES = B.comment("Minutes of alarm with nobody hurt before it ends")
                .translation("zentetra_additions.configuration.stuck_alarms.alarm_minutes")
                .defineInRange("alarm_minutes", 10, 2, 120);
        // Stored as ignore_minutes, default 30, range 1 to 1440.
        STUCK_ALARM_IGNORE_MINUTES = B.comment(
                "Minutes the monsters that kept it going are ignored (unless they attack someone)")
                .translation("zentetra_additions.configuration.stuck_alarms.ignore_minutes")
                .defineInRange("ignore_minutes", 30, 1, 1440);
        // Stored as far_from_town, default 64, range 0 to 512, where 0 turns the check off. It
        // applies even after someone was hurt, unlike alarm_minutes.
        ALARM_FAR = B.comment(
                "Monsters further than this from every building (and the bell) don't keep the alarm going, even after someone was hurt;",
                "when only such monsters are left the alarm ends (0 = off)")
                .translation("zentetra_additions.configuration.stuck_alarms.far_from_town")
                .defineInRange("far_from_town", 64, 0, 512);
        // Closes stuck_alarms.
        B.pop();

        // Opens teacher_skills. As described, a pupil never gains past the Teacher's own level.
        B.comment(
                "Teachers teach their own skills: pupils also gain job experience in the Teacher's best job (its level from earlier",
                "work), never above the Teacher's own level. Their favourite job is not changed.")
                .push("teacher_skills");
        // File key teacher_skills.enabled, default true.
        TEACH_SKILLS = B.comment("On or off")
                .translation("zentetra_additions.configuration.teacher_skills.enabled")
                .define("enabled", true);
        // A DoubleValue from 0.0 to 20.0. At 2.0, level 1, which the description says takes 5
        // experience, needs 2.5 points of learning.
        TEACH_XP = B.comment(
                "Job experience a pupil gains for each point of learning (level 1 takes 5)")
                .translation("zentetra_additions.configuration.teacher_skills.xp_per_point")
                .defineInRange("xp_per_point", 2.0, 0.0, 20.0);
        // Closes teacher_skills.
        B.pop();

        // Opens butchery_strays. The 30-second sweep and the two-animal rule are fixed in the
        // description and have no keys.
        B.comment(
                "Butchery strays: animals left loose in a Butchery are sorted out every 30 seconds. With at least two of that kind",
                "already in the village's pens, the Butcher fetches and butchers it; otherwise a Rancher leads it back to the pen",
                "with the other animal of its kind, so it can breed. Named, saddled or tamed animals are left alone.")
                .push("butchery_strays");
        // File key butchery_strays.enabled, default true.
        BUTCHERY_STRAYS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.butchery_strays.enabled")
                .define("enabled", true);
        // Closes butchery_strays.
        B.pop();

        // Opens cook_fixes. Despite its name, it also holds the Blacksmith reach fix and the
        // workstation sharing switch.
        B.comment(
                "Storage loop fixes: Cooks keep up to 16 of their own dishes as packed lunch (instead of depositing the",
                "lunch they were just given, then taking it again, over and over), and only plan to fetch an ingredient",
                "from a Storage chest they can actually reach and take from. Blacksmiths only plan to recycle old tools in",
                "a chest they can reach (instead of retrying an unreachable one all day and never making armour).")
                .push("cook_fixes");
        // File key cook_fixes.enabled, default true.
        COOK_FIXES_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.cook_fixes.enabled")
                .define("enabled", true);
        // Stored as cook_fixes.full_stock, default true. Off restores the base limit of about two
        // days of the village's recent eating.
        COOK_FULL_STOCK = B.comment(
                "Cooks fill each dish up to the number in their Stock settings. ZenteTra stops at about two days of what",
                "the village has been eating of that dish, so a village that ate raw food kept almost no cooked food (owner,",
                "2026-11-18). Off = ZenteTra's own limit")
                .translation("zentetra_additions.configuration.cook_fixes.full_stock")
                .define("full_stock", true);
        // Stored as cook_fixes.share_stations, default true. It is defined without a translation
        // call.
        SHARE_STATIONS = B.comment(
                "Villagers spread out over a room's workstations (anvils, furnaces, smithing tables, the Kitchen's heat and tables,",
                "Storage crafting tables): each takes a free one, and they only share when every one is in use")
                .define("share_stations", true);
        // Closes cook_fixes.
        B.pop();

        // Opens stock_orders. Its limits apply per maker, instead of the base mod's shared pool.
        B.comment(
                "Storage Stock orders: ZenteTra allows 24 rows per village shared by the Blacksmith, the Cook and the Archer, so a long",
                "Blacksmith list left room for only a few dishes. On: each maker gets its own rows, and the Enchanter more book orders.")
                .push("stock_orders");
        // File key stock_orders.enabled, default true. Off goes back to the shared limits.
        STOCK_ROWS_ON = B.comment("On or off (off = ZenteTra's shared limits)")
                .translation("zentetra_additions.configuration.stock_orders.enabled")
                .define("enabled", true);
        // Stored as rows_per_maker, default 24, range 1 to 128. With three makers, the default
        // gives 72 rows in all, against 24 shared.
        STOCK_ROWS = B.comment(
                "Rows each maker (Blacksmith, Cook, Archer) can have on the Stock tab (ZenteTra: 24 shared by all)")
                .translation("zentetra_additions.configuration.stock_orders.rows_per_maker")
                .defineInRange("rows_per_maker", 24, 1, 128);
        // Stored as once_orders_per_maker, default 8, range 1 to 64, so three makers can hold up
        // to 24 open orders at the default.
        STOCK_ONCE = B.comment(
                "Once orders each maker can have open at a time (ZenteTra: 8 shared by all)")
                .translation("zentetra_additions.configuration.stock_orders.once_orders_per_maker")
                .defineInRange("once_orders_per_maker", 8, 1, 64);
        // Stored as enchanter_rows, default 16, range 1 to 64. That is twice the base 8.
        BOOK_ROWS = B.comment(
                "Book orders on the Enchanter's page (ZenteTra: 8)")
                .translation("zentetra_additions.configuration.stock_orders.enchanter_rows")
                .defineInRange("enchanter_rows", 16, 1, 64);
        // Closes stock_orders.
        B.pop();

        // Opens butcher_sharpening. No key in this table has a translation call.
        B.comment(
                "The Butcher's grindstone: once a day it sharpens its sword. ZenteTra repairs only 1-2 points and the sword hits no",
                "harder, while a busy Butcher uses about 20 points a day (about 12 animals, 1 point a blow)")
                .push("butcher_sharpening");
        // File key butcher_sharpening.enabled, default true.
        SHARPEN_ON = B.comment("On or off")
                .define("enabled", true);
        // Stored as iron_sword_cap, default true.
        BUTCHER_IRON_CAP = B.comment(
                "Butchers use swords up to iron: they don't take Diamond or Netherite swords (wasted on animals), and prefer an",
                "iron or lower one they carry. Sharpness, Unbreaking and Looting on it all count")
                .define("iron_sword_cap", true);
        // Stored as butcher_sharpening.repair, default 20, range 0 to 1000 durability points. At 1
        // point a blow, 20 points cover about 20 blows a day.
        SHARPEN_REPAIR = B.comment(
                "Durability points sharpening repairs (ZenteTra: 1-2). 20 about covers a busy Butcher's day")
                .defineInRange("repair", 20, 0, 1000);
        // Stored as damage_bonus, a DoubleValue from 0.0 to 20.0. It lasts for the rest of the day
        // after sharpening.
        SHARPEN_DAMAGE = B.comment(
                "Extra damage per blow for the rest of the day once sharpened (2 = about Sharpness III), so a cow or pig takes a",
                "blow fewer for a strong Butcher. Also on away days")
                .defineInRange("damage_bonus", 2.0, 0.0, 20.0);
        // Closes butcher_sharpening.
        B.pop();

        // Opens soldier_loot. The kills_belong_to_village key is added to the same table further
        // down, with a second push.
        B.comment(
                "Soldiers collect monster loot: ZenteTra tags the arrows, string and bones dropped by monsters the village's",
                "defenders kill, but only Archers collect them. With this on, Guards, Captains, Mages and Clerics collect them",
                "too, the same way (once the danger has passed, within 20 blocks, then into Storage).")
                .push("soldier_loot");
        // File key soldier_loot.enabled, default true.
        SOLDIER_LOOT_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.soldier_loot.enabled")
                .define("enabled", true);
        // Stored as soldier_loot.everything, default true. Items a player dropped stay excluded
        // either way.
        SOLDIER_LOOT_ALL = B.comment(
                "Everything: any item lying in the village that no player dropped (monster gear, rotten flesh...), not just the",
                "arrows, string and bones ZenteTra tags. It becomes the village's as they pick it up")
                .translation("zentetra_additions.configuration.soldier_loot.everything")
                .define("everything", true);
        // Closes soldier_loot for now.
        B.pop();

        // Opens ranged_kit. It covers the backup sword and leather armour for Archers, Mages and
        // Clerics.
        B.comment(
                "Archers and Mages carry a backup sword (wooden, or stone at most) they use only when they can't shoot (no arrows,",
                "or almost no mana), and wear leather armour (and only leather) from their pack or Storage. Clerics too: leather only and",
                "a stone sword at most (with this on, defender_squads.cleric_armor_fetch no longer fetches heavier armour).")
                .push("ranged_kit");
        // File key ranged_kit.enabled, default true.
        RANGED_KIT_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.ranged_kit.enabled")
                .define("enabled", true);
        // Stored as blacksmith_makes_leather, default true. At the per-piece costs listed, a full
        // set takes 24 leather.
        RANGED_SMITH_LEATHER = B.comment(
                "When there is no leather piece for one in Storage, the Blacksmith makes it from the village's leather (helmet 5,",
                "chestplate 8, leggings 7, boots 4), one piece at a time")
                .translation("zentetra_additions.configuration.ranged_kit.blacksmith_makes_leather")
                .define("blacksmith_makes_leather", true);
        // Stored as leather_reserve, default 16, range 0 to 10000. With 30 leather in Storage, 14
        // are spare: enough for a chestplate and boots, but not for leggings after those.
        RANGED_LEATHER_RESERVE = B.comment(
                "Leather the Blacksmith always leaves in Storage (the Enchanter's books need it too)")
                .translation("zentetra_additions.configuration.ranged_kit.leather_reserve")
                .defineInRange("leather_reserve", 16, 0, 10000);
        // Closes ranged_kit.
        B.pop();

        // Opens sleeping. Its switch key is talk, not enabled.
        B.comment(
                "Talk to a sleeping villager: right-click the bed they sleep in, as if you clicked them (they stay asleep).")
                .push("sleeping");
        // File key sleeping.talk, default true.
        SLEEPER_TALK_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.sleeping.talk")
                .define("talk", true);
        // Closes sleeping.
        B.pop();

        // Opens bone_meal. Bone meal is counted as a third of a bone.
        B.comment(
                "Farmers use spare bones: while Storage holds more bones than the reserve (bone meal counts as a third of a bone),",
                "Farmers fertilise as often as if food were short. Villages with Menu Expander set their own reserve (More rules).")
                .push("bone_meal");
        // File key bone_meal.enabled, default true.
        BONE_MEAL_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.bone_meal.enabled")
                .define("enabled", true);
        // Stored as reserve_bones, default 16, range 0 to 1024. For example, 10 bones plus 12 bone
        // meal count as 14 bones, still under the reserve, so Farmers fertilise at the normal
        // rate.
        BONE_MEAL_RESERVE = B.comment(
                "Bones to keep in reserve")
                .translation("zentetra_additions.configuration.bone_meal.reserve_bones")
                .defineInRange("reserve_bones", 16, 0, 1024);
        // Closes bone_meal.
        B.pop();

        // Opens diary. Its one key controls whether recording carries on.
        B.comment(
                "Villager diaries: always recorded (villager-diaries/<id>.log), readable with /villager journal <name> by an operator",
                "or the village's players, and shown live in chat to operators who turn it on (/village diary on)")
                .push("diary");
        // Stored as diary.always_record, default true.
        DIARY_ALWAYS = B.comment("Keep recording diaries even if someone runs /villager diary off")
                .translation("zentetra_additions.configuration.diary.always_record")
                .define("always_record", true);
        // Closes diary.
        B.pop();

        // Opens defenders_home. It holds the distances for straying and chasing, and the time
        // limit for coming back.
        B.comment(
                "Defenders come home: a Guard, Captain, Archer, Mage or Cleric that strays too far from its village's buildings",
                "(chasing or fleeing) drops what it's doing and heads back to the bell; still lost after the time limit, it's brought back")
                .push("defenders_home");
        // File key defenders_home.enabled, default true.
        STRAY_HOME_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.defenders_home.enabled")
                .define("enabled", true);
        // Stored as defenders_home.far, default 48, range 24 to 512 blocks from any building or
        // the bell.
        STRAY_FAR = B.comment(
                "How far from every building (and the bell) counts as too far, in blocks")
                .translation("zentetra_additions.configuration.defenders_home.far")
                .defineInRange("far", 48, 24, 512);
        // Stored as chase, default 32, range 8 to 256. The 4-block exception in the description
        // has no key.
        STRAY_CHASE = B.comment(
                "Monsters further than this from every building (and the bell) aren't chased: defenders disengage and let them",
                "go, unless one is right on them (within 4 blocks)")
                .translation("zentetra_additions.configuration.defenders_home.chase")
                .defineInRange("chase", 32, 8, 256);
        // Stored as send_reach, default 64, range 0 to 512, where 0 turns it off. As described,
        // raiders are always chased whatever this is set to.
        SEND_REACH = B.comment(
                "A defender is only sent after a monster further than this from itself when nobody is on it and no fighter on duty is this near it (raiders: always; 0 = off)")
                .translation("zentetra_additions.configuration.defenders_home.send_reach")
                .defineInRange("send_reach", 64, 0, 512);
        // Stored as defenders_home.seconds, default 45, range 5 to 600.
        STRAY_SECONDS = B.comment(
                "Seconds of walking back before it's brought back to the bell")
                .translation("zentetra_additions.configuration.defenders_home.seconds")
                .defineInRange("seconds", 45, 5, 600);
        // Closes defenders_home.
        B.pop();

        // Opens vanilla_villagers. Its description exempts villagers that were traded with, named
        // or levelled.
        B.comment(
                "Vanilla Minecraft villagers inside a ZenteTra village's border become ZenteTra Nomads (recruitable visitors).",
                "Villagers you have traded with, named or levelled up are left alone")
                .push("vanilla_villagers");
        // Stored as to_nomads, default true.
        VANILLA_NOMADS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.vanilla_villagers.to_nomads")
                .define("to_nomads", true);
        // Stored as everywhere, default true. It only has an effect while to_nomads converts
        // villagers at all.
        VANILLA_NOMADS_EVERYWHERE = B.comment(
                "Outside villages too: vanilla villagers anywhere near a player (from other mods' buildings such as Born in Chaos farms,",
                "Towns and Towers outposts, or a vanilla village ZenteTra didn't take over) become Nomads with no village. They wander until they move on,",
                "like ZenteTra's own Nomads. Off: only inside villages")
                .translation("zentetra_additions.configuration.vanilla_villagers.everywhere")
                .define("everywhere", true);
        // Closes vanilla_villagers.
        B.pop();

        // Reopens soldier_loot with no comment of its own. The key below therefore sits at
        // soldier_loot.kills_belong_to_village, beside the keys defined in the first push.
        B.push("soldier_loot");
        // Stored as kills_belong_to_village, default true.
        KILL_LOOT_ON = B.comment(
                "Everything dropped by a mob one of the village's villagers kills belongs to the village (so its workers",
                "can use it at full value)")
                .translation("zentetra_additions.configuration.soldier_loot.kills_belong_to_village")
                .define("kills_belong_to_village", true);
        // Closes the reopened soldier_loot.
        B.pop();

        // Opens archer_crossbows. Per-Archer weapon choice lives on the settings page, not here.
        B.comment(
                "Archers with crossbows: a crossbow counts as an Archer's weapon. Each Archer's settings page (Menu Expander) has",
                "a Weapon switch, Bow (the default) or Crossbow; it takes its preferred weapon when the village has one and the",
                "other when that's all there is.")
                .push("archer_crossbows");
        // Stored as archer_crossbows.enabled, default true. It is defined without a translation
        // call.
        ARCHER_CROSSBOWS = B.comment("On or off")
                .define("enabled", true);
        // Closes archer_crossbows.
        B.pop();

        // Opens births. None of its keys has a translation call.
        B.comment(
                "Babies: ZenteTra only has a baby when the village has a spare bed, two grown-ups sharing a house are asleep",
                "there at night, fed and content, and one Storage room holds enough food. /village census and /village dashboard",
                "say what is stopping babies.")
                .push("births");
        // Stored as births.all_beds, default true. Town Hall beds never count toward the spare
        // house bed.
        BIRTHS_ALL_BEDS = B.comment(
                "A baby needs a spare house bed: one nobody has claimed, after the villagers without a bed get theirs (defenders and Mages",
                "take the free barracks and tower beds first). Town Hall beds don't count.",
                "Off: ZenteTra's own rule, more house beds than villagers, with defenders in barracks still counted as villagers.")
                .define("all_beds", true);
        // Stored as max_population, default 64. The upper bound is Integer.MAX_VALUE, so the cap
        // can be raised as far as the int range allows but never below 1.
        BIRTHS_MAX_POP = B.comment(
                "No babies once the village has this many villagers (ZenteTra's own cap is 64). Villagers can",
                "still join by other means past it. Raise it for bigger villages; other mods can also raise or lift it per village",
                "(VillagerCapEvent).")
                .defineInRange("max_population", 64, 1, Integer.MAX_VALUE);
        // Stored as births.announce, default true.
        BIRTHS_ANNOUNCE = B.comment(
                "Tell the village's people in chat when a baby is born (those away hear it when they're back)")
                .define("announce", true);
        // Closes births.
        B.pop();

        // Opens archer_restock. The 5-second retry is fixed in the description.
        B.comment(
                "Archers restock first: an Archer with a bow and no arrows at all drops its target and restocks (fetches",
                "from Storage, or fletches) before anything else, retrying every 5 seconds.")
                .push("archer_restock");
        // File key archer_restock.enabled, default true.
        ARCHER_RESTOCK_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.archer_restock.enabled")
                .define("enabled", true);
        // Stored as storage_stock_below, default 32, range 0 to 1024, where 0 turns it off. At 32,
        // arrow making starts at 32 or fewer and stops at 64.
        ARCHER_STOCK_BELOW = B.comment(
                "Keeping Storage stocked: when the village's own arrows in Storage drop to this many or",
                "fewer, one Archer at a time makes arrows for Storage (sifting gravel into flint as it goes) until there are",
                "twice this many. Only fighting, its own restock and a Rally Horn come first. 0 = off")
                .translation("zentetra_additions.configuration.archer_restock.storage_stock_below")
                .defineInRange("storage_stock_below", 32, 0, 1024);
        // Closes archer_restock.
        B.pop();

        // Opens wandering_animals. The 30-second sweep is fixed in the description.
        B.comment(
                "Wandering animals: every 30 seconds, loose farm animals inside the village's borders and near its buildings",
                "are led into a Ranch's pen by a Rancher (only kinds a Ranch already keeps, while its pen has room). Animals",
                "further out are left alone, so the Rancher doesn't run off into the wilds.")
                .push("wandering_animals");
        // File key wandering_animals.enabled, default true.
        WANDERERS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.wandering_animals.enabled")
                .define("enabled", true);
        // Stored as near_buildings, default 16, range 4 to 48 blocks from a building's door.
        WANDERERS_NEAR = B.comment("Only animals within this many blocks of a building's door")
                .translation("zentetra_additions.configuration.wandering_animals.near_buildings")
                .defineInRange("near_buildings", 16, 4, 48);
        // Closes wandering_animals.
        B.pop();

        // Opens rally_horn.
        B.comment(
                "The Rally Horn (a goat horn with its own name; crafted from any goat horn and a bell, or /village rallyhorn):",
                "blown inside your own village, every Guard, Captain, Archer, Mage and Cleric there comes to your side and",
                "fights around you. Players need nothing installed.")
                .push("rally_horn");
        // File key rally_horn.enabled, default true.
        RALLY_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.rally_horn.enabled")
                .define("enabled", true);
        // Stored as rally_horn.minutes, default 2, range 1 to 30. The time starts again with each
        // blow.
        RALLY_MINUTES = B.comment(
                "How long the soldiers stay with you after each blow")
                .translation("zentetra_additions.configuration.rally_horn.minutes")
                .defineInRange("minutes", 2, 1, 30);
        // Stored as swiftness, default true. The 8-block threshold in the description is fixed.
        RALLY_SWIFT = B.comment(
                "Soldiers answering the horn get Swiftness I while they are more than 8 blocks away")
                .translation("zentetra_additions.configuration.rally_horn.swiftness")
                .define("swiftness", true);
        // Closes rally_horn.
        B.pop();

        // Opens defenders without a table comment, so the generated file has no heading text for
        // this table.
        B.push("defenders");
        // Stored as defenders.ignore_unhurtable, default true. Its 30-second and 2-minute timings
        // are fixed in the description.
        IGNORE_UNHURTABLE = B.comment(
                "Defenders leave alone monsters they can't hurt: ones in chunks nobody is near (frozen, so",
                "they can't move, attack or be hurt), and ones that lost no health in 30 seconds of fighting (left for 2 minutes)")
                .translation("zentetra_additions.configuration.defenders.ignore_unhurtable")
                .define("ignore_unhurtable", true);
        // Stored as defenders.patrol_outdoors, default true. It applies only to village patrol,
        // when there are no guard posts.
        PATROL_OUTDOORS = B.comment(
                "Guards on village patrol (no guard posts) walk outdoors, between the buildings. ZenteTra picks patrol points",
                "inside houses and rooms too, so guards walk in and out through the doors all the time (opening and shutting them)")
                .define("patrol_outdoors", true);
        // Closes defenders.
        B.pop();

        // Opens unstick. It is separate from stuck_rescue and has a shorter, local reach of 4
        // blocks.
        B.comment(
                "Stuck villagers: one trying to walk somewhere that is standing off ZenteTra's map of walkable ground (in a gap",
                "between posts and a fence, say) and hasn't moved for this long is moved to the nearest walkable spot within 4 blocks")
                .push("unstick");
        // File key unstick.enabled, default true.
        UNSTICK_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.unstick.enabled")
                .define("enabled", true);
        // Stored as unstick.seconds, default 20, range 5 to 300.
        UNSTICK_SECONDS = B.comment("Seconds without moving before it's helped out")
                .translation("zentetra_additions.configuration.unstick.seconds")
                .defineInRange("seconds", 20, 5, 300);
        // Stored as warn_after, default 3, range 0 to 50, where 0 means never. At 3, the third
        // rescue at one spot within a Minecraft day triggers the warning.
        UNSTICK_WARN_AFTER = B.comment(
                "Tell the village's people where villagers keep getting stuck after this many rescues at the same spot in one Minecraft day (0 = never)")
                .translation("zentetra_additions.configuration.unstick.warn_after")
                .defineInRange("warn_after", 3, 0, 50);
        // Closes unstick.
        B.pop();

        // Opens free_beds. The once-a-minute retry is fixed in the description.
        B.comment(
                "Free beds: once a minute, a villager without a bed asks ZenteTra for one again, and is otherwise given the",
                "nearest free house bed (the way a player assigns one)")
                .push("free_beds");
        // File key free_beds.enabled, default true.
        FREE_BEDS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.free_beds.enabled")
                .define("enabled", true);
        // Closes free_beds.
        B.pop();

        // Opens doors without a table comment.
        B.push("doors");
        // Stored as doors.hold_ticks, default 30, range 0 to 200. At 20 ticks a second, the
        // default holds a door for 1.5 seconds and the maximum for 10. At 0, the base mod's
        // behaviour is used.
        DOOR_HOLD = B.comment(
                "A door a villager needs open stays open until no villager has needed it for this many ticks (20 = 1 second) and",
                "nobody is in the doorway, then it's shut once. ZenteTra shuts it the moment a walk ends and the next walk opens it",
                "again, which flaps the door. Doors only, not gates. 0 = ZenteTra's own way")
                .defineInRange("hold_ticks", 30, 0, 200);
        // Closes doors.
        B.pop();

        // Opens spare_seeds. Neither of its keys has a translation call.
        B.comment(
                "Spare seeds: a Farmer carrying a full stack of a seed composts it on the spot (into bone meal) when Storage already has",
                "more than keep_stacks stacks of it, so villages don't pile seeds up. Seeds only (Farmer's Delight's too); never anything edible",
                "(carrots, potatoes, tomatoes) or anything the Cook uses")
                .push("spare_seeds");
        // Stored as spare_seeds.enabled, default true.
        SPARE_SEEDS_ON = B.comment("On or off")
                .define("enabled", true);
        // Stored as keep_stacks, default 3, range 0 to 64. For a seed that stacks to 64, the
        // default keeps 192 in Storage before composting starts.
        SPARE_SEEDS_KEEP = B.comment(
                "Stacks of each seed Storage keeps before Farmers compost the rest")
                .defineInRange("keep_stacks", 3, 0, 64);
        // Closes spare_seeds.
        B.pop();

        // Opens eat_before_starving. It holds the eating thresholds, the raw food rule and the
        // fallback meal.
        B.comment(
                "Eat before starving: a villager about to starve stops what it is doing and eats (from its pockets if it carries",
                "food, otherwise it fetches some from Storage). At night, asleep, or during a raid it waits until its hunger hits 0,",
                "then eating comes first whatever the danger.")
                .push("eat_before_starving");
        // File key eat_before_starving.enabled, default true.
        EAT_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.eat_before_starving.enabled")
                .define("enabled", true);
        // Stored as raw_food_last, default true. The 2-minute wait before eating raw food is fixed
        // in the description.
        RAW_FOOD_LAST_ON = B.comment(
                "Raw food last: raw potatoes, carrots, beetroot, raw meat and spoiled food are eaten only when there's nothing",
                "better. A villager carrying only raw food fetches cooked food from Storage first (if the village has some there),",
                "and raw food doesn't count towards the food it carries before fetching more. After 2 minutes without a better",
                "meal it may eat raw rather than starve.")
                .translation("zentetra_additions.configuration.eat_before_starving.raw_food_last")
                .define("raw_food_last", true);
        // Stored as cooked_meal_when_refused, default true. The thresholds of 4 and 5 foods are
        // fixed in the description.
        COOKED_MEAL_FALLBACK = B.comment(
                "A cooked meal when the fair share says no: ZenteTra only hands out the food in a Storage room divided by every",
                "villager, so in a big village a hungry villager is often refused and grabs whatever food is first in the chest (often raw).",
                "With this on it takes one meal (1 to 3 items) of the best cooked food there it may have instead, and a villager carrying 4 or",
                "fewer foods (ZenteTra's \"reserve low\", which keeps sending it back) tops up to 5, best food first, not one raw item a trip.")
                .translation("zentetra_additions.configuration.eat_before_starving.cooked_meal_when_refused")
                .define("cooked_meal_when_refused", true);
        // A DoubleValue on the 0 to 100 hunger scale, range 1.0 to 60.0. At 25.0, a villager at
        // hunger 24.5 is sent to eat.
        EAT_AT = B.comment(
                "Hunger (0-100) at or below which the villager is sent to eat. ZenteTra calls 20 or less starving")
                .translation("zentetra_additions.configuration.eat_before_starving.hunger")
                .defineInRange("hunger", 25.0, 1.0, 60.0);
        // Unlike the hunger key above, this one is an IntValue, range 0 to 80, where 0 turns it
        // off.
        DEFENDERS_EAT_AT = B.comment(
                "Defenders on duty eat what they carry at or below this hunger while there's no monster about, instead of in the middle",
                "of a fight (0 = off)")
                .translation("zentetra_additions.configuration.eat_before_starving.defenders")
                .defineInRange("defenders", 50, 0, 80);
        // A DoubleValue from 10.0 to 100.0. Its range overlaps the hunger key's, from 10 to 60,
        // and each value is validated on its own.
        EAT_TO = B.comment(
                "It keeps eating until its hunger reaches this")
                .translation("zentetra_additions.configuration.eat_before_starving.eat_until")
                .defineInRange("eat_until", 60.0, 10.0, 100.0);
        // Closes eat_before_starving.
        B.pop();

        // Opens food_sharing. Cooks are outside its rules, as the description says.
        B.comment(
                "Fair food sharing: ZenteTra lets every villager keep 16 meals and only shares out the food in the one",
                "Storage room it visits, so some villagers fill their pockets while others starve. With this on, the fair share counts the",
                "food in every Storage room and in villagers' pockets; while the village is short, a villager keeps fewer meals, one that",
                "isn't hungry tops up less, and spare meals go back into Storage at its next visit. Cooks are left alone.")
                .push("food_sharing");
        // File key food_sharing.enabled, default true.
        FOOD_SHARING_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.food_sharing.enabled")
                .define("enabled", true);
        // Stored as short_below, default 8, range 1 to 64. A village of 20 villagers with 150
        // meals in Storage and pockets has 7.5 per villager, so it counts as short.
        FOOD_SHORT_BELOW = B.comment(
                "The village is short when it has fewer meals than this per villager (Storage plus pockets)")
                .translation("zentetra_additions.configuration.food_sharing.short_below")
                .defineInRange("short_below", 8, 1, 64);
        // Stored as pocket_meals, default 8, range 5 to 16. The lower bound of 5 keeps the limit
        // above the 4-or-fewer top-up trigger quoted in the description.
        FOOD_POCKET = B.comment(
                "While the village is short, the most meals a villager keeps (ZenteTra's own is 16; at least 5, because ZenteTra sends villagers with 4 or fewer to top up)")
                .translation("zentetra_additions.configuration.food_sharing.pocket_meals")
                .defineInRange("pocket_meals", 8, 5, 16);
        // Stored as full_top_up, default 5, range 5 to 16, so the minimum is also the default.
        FOOD_FULL_TOP_UP = B.comment(
                "While the village is short, a villager that isn't hungry tops up to only this many meals (at least 5, for the same reason)")
                .translation("zentetra_additions.configuration.food_sharing.full_top_up")
                .defineInRange("full_top_up", 5, 5, 16);
        // Stored as report_command, default true.
        FOOD_REPORT_ON = B.comment(
                "/village food: the village's food in Storage and pockets, the fair share, whether it's short, and who carries what",
                "(the player's own village, or any village for an operator)")
                .translation("zentetra_additions.configuration.food_sharing.report_command")
                .define("report_command", true);
        // Closes food_sharing.
        B.pop();

        // Opens aussie_villagers. It holds counts by village size, bonus rolls and a greeting
        // limit.
        B.comment(
                "Aussie villagers: one villager per village is an Aussie, with an Aussie name, better skills and their own chat",
                "lines (which change with their job, the time and the weather) when players walk up to, look at or click them.")
                .push("aussie_villagers");
        // File key aussie_villagers.enabled, default true.
        AUSSIE_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.aussie_villagers.enabled")
                .define("enabled", true);
        // Stored as max_per_village, default 1, range 0 to 10. It applies to villages below
        // big_village.
        AUSSIE_MAX = B.comment("Aussies per village")
                .translation("zentetra_additions.configuration.aussie_villagers.max_per_village")
                .defineInRange("max_per_village", 1, 0, 10);
        // Stored as big_village, default 35, range 1 to 1000.
        AUSSIE_BIG = B.comment("A village with at least this many villagers counts as big")
                .translation("zentetra_additions.configuration.aussie_villagers.big_village")
                .defineInRange("big_village", 35, 1, 1000);
        // Stored as max_in_big_village, default 2. At the defaults, a village of 35 or more
        // villagers may hold two.
        AUSSIE_MAX_BIG = B.comment("Aussies in a big village")
                .translation("zentetra_additions.configuration.aussie_villagers.max_in_big_village")
                .defineInRange("max_in_big_village", 2, 0, 10);
        // Stored as convert_existing, default true.
        AUSSIE_CONVERT = B.comment("Villages that already exist get one of their villagers turned into an Aussie (once)")
                .translation("zentetra_additions.configuration.aussie_villagers.convert_existing")
                .define("convert_existing", true);
        // Stored as boost_min, default 10, range 0 to 100. Together with boost_max it bounds one
        // roll for intelligence and a second roll for job levels.
        AUSSIE_BOOST_MIN = B.comment(
                "An Aussie starts as a standard villager, then gets a random bonus on top, once: this much to",
                "its intelligence (0-100) and, rolled again, this many levels to each job it has (a jobless Aussie gets it with its first job). Smallest bonus")
                .translation("zentetra_additions.configuration.aussie_villagers.boost_min")
                .defineInRange("boost_min", 10, 0, 100);
        // Stored as boost_max, default 20. Its range is checked separately from boost_min's.
        AUSSIE_BOOST_MAX = B.comment("Largest bonus")
                .translation("zentetra_additions.configuration.aussie_villagers.boost_max")
                .defineInRange("boost_max", 20, 0, 100);
        // Stored as boost_cap, default 50. Intelligence 40 with a roll of 15 ends at 50; a stat
        // already at 60 stays at 60.
        AUSSIE_BOOST_CAP = B.comment(
                "The bonus never takes intelligence or a job level past this (a stat already past it is left alone)")
                .translation("zentetra_additions.configuration.aussie_villagers.boost_cap")
                .defineInRange("boost_cap", 50, 0, 100);
        // Stored as greet_minutes, default 10, range 1 to 1440. The limit applies per Aussie and
        // player pair.
        AUSSIE_GREET_MINUTES = B.comment(
                "The same Aussie greets the same player at most once every this many minutes")
                .translation("zentetra_additions.configuration.aussie_villagers.greet_minutes")
                .defineInRange("greet_minutes", 10, 1, 1440);
        // Closes aussie_villagers.
        B.pop();

        // Opens rancher_pack. The 30-second check is fixed in the description.
        B.comment(
                "Rancher's pack: a Rancher with breeding on whose pack is too full to carry feed for a pair (while Storage has it)",
                "puts its other items (wool, leather, eggs, meat, other mods' items) into the village's Storage, so it can fetch feed",
                "and breed again. It keeps its feed, lead, shears and job tools. Checked every 30 seconds.")
                .push("rancher_pack");
        // File key rancher_pack.enabled, default true.
        RANCHER_PACK_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.rancher_pack.enabled")
                .define("enabled", true);
        // Closes rancher_pack.
        B.pop();

        // Opens butcher_herd. It holds a floor above the Butcher's own keep-adults number and an
        // optional herd cap.
        B.comment(
                "Butcher and the herd: while a Ranch can't breed a kind of animal (no Rancher, breeding off, no feed, or feed the",
                "Rancher can't take), the Butcher doesn't cull that kind down to its own \"keep adults\" number, so the herd isn't",
                "whittled away with nothing replacing it.")
                .push("butcher_herd");
        // File key butcher_herd.enabled, default true.
        BUTCHER_HERD_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.butcher_herd.enabled")
                .define("enabled", true);
        // Stored as extra_adults, default 1, range 0 to 10. With keep adults at 4, the Butcher
        // never culls a kind below 5.
        BUTCHER_HERD_EXTRA = B.comment(
                "Adults kept on top of the Butcher's \"keep adults\", always: the Butcher never culls a kind below the two together")
                .translation("zentetra_additions.configuration.butcher_herd.extra_adults")
                .defineInRange("extra_adults", 1, 0, 10);
        // Stored as cap_enabled and defaults to false, so by default no pen is capped.
        HERD_CAP_ON = B.comment(
                "Herd cap, for servers: no pen keeps more than \"cap_per_kind\" animals of one kind (babies count). At the cap the",
                "Rancher stops breeding and rounding up that kind, and above it the Butcher culls grown ones down to the cap, even a kind",
                "unticked in his \"Livestock to cull\" or kept by a higher floor. Named or saddled animals are never counted or culled,",
                "and a Butcher with Working off culls nothing. Fewer animals in the pens means less lag")
                .translation("zentetra_additions.configuration.butcher_herd.cap_enabled")
                .define("cap_enabled", false);
        // Stored as cap_per_kind, default 12, range 2 to 64. With babies counted, a pen of 10
        // adults and 3 babies of one kind is over the cap.
        HERD_CAP = B.comment(
                "The cap: animals of one kind per pen")
                .translation("zentetra_additions.configuration.butcher_herd.cap_per_kind")
                .defineInRange("cap_per_kind", 12, 2, 64);
        // Closes butcher_herd.
        B.pop();

        // Opens butcher_yield. All of its values are percentages applied after the base Butcher
        // bonuses.
        B.comment(
                "Butcher yield: what an animal the Butcher kills drops (meat, hide, feathers...), after ZenteTra's own Butcher bonuses.")
                .push("butcher_yield");
        // Stored as butcher_yield.percent, default 200, range 100 to 400. At 200, a kill that
        // would drop 3 items drops 6.
        BUTCHER_YIELD = B.comment(
                "In percent, with a plain sword (no enchantments): 100 as ZenteTra, 200 twice as much")
                .translation("zentetra_additions.configuration.butcher_yield.percent")
                .defineInRange("percent", 200, 100, 400);
        // Stored as enchanted_percent, default 150. It applies only to a sword with Looting.
        BUTCHER_YIELD_ENCHANTED = B.comment(
                "In percent, with a Looting sword: Looting does part of the work (other enchantments keep the plain rate)")
                .translation("zentetra_additions.configuration.butcher_yield.enchanted_percent")
                .defineInRange("enchanted_percent", 150, 100, 400);
        // Stored as looting_percent, default 15, range 0 to 100, with no translation call. At 15,
        // Looting II adds 30% on top of the yield.
        BUTCHER_LOOTING = B.comment(
                "Looting on the Butcher's sword: this % more drops per Looting level, counted after the yield above",
                "(15 = Looting III gives 45% more). Vanilla's own small Looting bonus still applies too")
                .defineInRange("looting_percent", 15, 0, 100);
        // Closes butcher_yield.
        B.pop();

        // Opens miner_emeralds.
        B.comment(
                "Emerald ore a villager mines (a Miner, live or on an away day). Emeralds are the village's money, so by default they",
                "aren't mined: each emerald becomes one of the village's diamonds instead.")
                .push("miner_emeralds");
        // Stored as miner_emeralds.diamonds, default true.
        MINER_EMERALD_DIAMONDS = B.comment(
                "On: a diamond instead of each emerald. Off: emeralds, the village's own, as ZenteTra does")
                .translation("zentetra_additions.configuration.miner_emeralds.diamonds")
                .define("diamonds", true);
        // Closes miner_emeralds.
        B.pop();

        // Opens shelter_life. Its enabled key covers every switch below.
        B.comment(
                "Life in a shelter: ZenteTra holds sheltering villagers still until the alarm ends. With this on they run home when",
                "home is close and safe, and once inside they talk to each other, Bards play, and at night they sleep (in their own bed at",
                "home, otherwise against a wall or on the floor). Clerics keep tending patients.")
                .push("shelter_life");
        // File key shelter_life.enabled, default true; its comment marks it as the master for the
        // other keys in the table.
        SHELTER_LIFE_ON = B.comment("On or off (all of the below)")
                .translation("zentetra_additions.configuration.shelter_life.enabled")
                .define("enabled", true);
        // Stored as home_first, default true.
        SHELTER_HOME_FIRST = B.comment(
                "Run home to shelter when the house is close, isn't overrun and no monster is nearer to it")
                .translation("zentetra_additions.configuration.shelter_life.home_first")
                .define("home_first", true);
        // Stored as home_blocks, default 64, range 8 to 256, measured to the house's door.
        SHELTER_HOME_BLOCKS = B.comment(
                "How far from home (in blocks, to the house's door) a villager still runs home")
                .translation("zentetra_additions.configuration.shelter_life.home_blocks")
                .defineInRange("home_blocks", 64, 8, 256);
        // Stored as shelter_life.sleep, default true.
        SHELTER_SLEEP = B.comment("Sleep through a night in the shelter")
                .translation("zentetra_additions.configuration.shelter_life.sleep")
                .define("sleep", true);
        // Stored as shelter_life.chat, default true.
        SHELTER_CHAT = B.comment("Talk to the others in the shelter")
                .translation("zentetra_additions.configuration.shelter_life.chat")
                .define("chat", true);
        // Stored as shelter_life.music, default true.
        SHELTER_MUSIC = B.comment("Bards play for the others in the shelter")
                .translation("zentetra_additions.configuration.shelter_life.music")
                .define("music", true);
        // Closes shelter_life.
        B.pop();

        // Opens storage_alerts. It warns about items that no chest category takes.
        B.comment(
                "Storage alerts: ZenteTra's chest settings let a chest take only some categories, and feathers, leather, wool, flint,",
                "gravel, bones, string and the like are in none of them (only a chest set to Anything, or with that item in an item",
                "frame, takes them). When villagers carry things no chest in the village takes, its people are told which and how many.")
                .push("storage_alerts");
        // File key storage_alerts.enabled, default true.
        STORAGE_ALERTS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.storage_alerts.enabled")
                .define("enabled", true);
        // Stored as storage_alerts.minutes, default 10, range 1 to 1440. It sets how often the
        // alert repeats while the problem lasts.
        STORAGE_ALERT_MINUTES = B.comment(
                "How often it's said again while it lasts (minutes)")
                .translation("zentetra_additions.configuration.storage_alerts.minutes")
                .defineInRange("minutes", 10, 1, 1440);
        // Closes storage_alerts.
        B.pop();

        // Opens leads.
        B.comment(
                "Leads: a Rancher (or Butcher) needs a lead to bring animals back to the pen. With none carried and none in Storage, it's",
                "reported like a missing tool (tool_alerts) and mentioned in villager requests, and the idle Builder makes some.")
                .push("leads");
        // Stored as leads.alert, default true. As its comment says, it needs tool_alerts.enabled
        // on too.
        LEADS_ALERT = B.comment(
                "Report a Rancher or Butcher with no lead (needs tool_alerts on)")
                .translation("zentetra_additions.configuration.leads.alert")
                .define("alert", true);
        // Stored as builder_makes_leads, default true. Making 4 leads takes two crafts: 8 string
        // and 2 slime balls.
        LEADS_MAKE = B.comment(
                "The idle Builder makes leads (4 string + 1 slime ball = 2 leads, from Storage) when a Rancher or Butcher",
                "needs one and Storage has fewer than stock")
                .translation("zentetra_additions.configuration.leads.builder_makes_leads")
                .define("builder_makes_leads", true);
        // Stored as leads.stock, default 2, range 1 to 64.
        LEADS_STOCK = B.comment("Leads to keep in Storage")
                .translation("zentetra_additions.configuration.leads.stock")
                .defineInRange("stock", 2, 1, 64);
        // Closes leads.
        B.pop();

        // Opens dashboard.
        B.comment(
                "Village dashboard (/village dashboard, and the menu): people, jobs, buildings missing a worker, Storage stock,",
                "shortages and what to do about them, in chat. Only for your own village (owner, officers, friends) or operators.")
                .push("dashboard");
        // File key dashboard.enabled, default true.
        DASHBOARD_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.dashboard.enabled")
                .define("enabled", true);
        // Closes dashboard.
        B.pop();

        // Opens low_stock. Each of its three thresholds can be set to 0 on its own to turn that
        // alert off.
        B.comment(
                "Low-stock alerts: the village's people are told when Storage runs low on food, wood or stone. Each is told once,",
                "then again only after it has been restocked and run low again (or after repeat_minutes). Only checked while the",
                "village's Storage is loaded. Set a threshold to 0 to turn that one off.")
                .push("low_stock");
        // File key low_stock.enabled, default true.
        LOW_STOCK_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.low_stock.enabled")
                .define("enabled", true);
        // Stored as low_stock.check_minutes, default 5, range 1 to 1440.
        LOW_STOCK_MINUTES = B.comment("Check every this many minutes")
                .translation("zentetra_additions.configuration.low_stock.check_minutes")
                .defineInRange("check_minutes", 5, 1, 1440);
        // Stored as repeat_minutes, default 120, range 10 to 10080. The upper bound is seven days
        // in minutes.
        LOW_STOCK_REPEAT = B.comment(
                "Remind again after this many minutes while still low")
                .translation("zentetra_additions.configuration.low_stock.repeat_minutes")
                .defineInRange("repeat_minutes", 120, 10, 10080);
        // Stored as food_per_villager, default 3, range 0 to 1000. A village of 20 villagers
        // counts as low below 60 food items.
        LOW_FOOD_PER = B.comment(
                "Food: low below this many items per villager (food in Storage and the Kitchen)")
                .translation("zentetra_additions.configuration.low_stock.food_per_villager")
                .defineInRange("food_per_villager", 3, 0, 1000);
        // Stored as low_stock.wood, default 32, range 0 to 100000. Logs and planks are counted
        // together.
        LOW_WOOD = B.comment("Wood: low below this many logs and planks")
                .translation("zentetra_additions.configuration.low_stock.wood")
                .defineInRange("wood", 32, 0, 100000);
        // Stored as low_stock.stone, default 32, range 0 to 100000. The bounties.supply
        // description also reuses this threshold and the wood one.
        LOW_STONE = B.comment(
                "Stone: low below this many cobblestone, stone and other stone building blocks")
                .translation("zentetra_additions.configuration.low_stock.stone")
                .defineInRange("stone", 32, 0, 100000);
        // Closes low_stock.
        B.pop();

        // Opens raid_presence. Its description sets a rule that cuts off at the attack: before the
        // attack a raid can be called off, after it the raid carries on.
        B.comment(
                "Raids only while someone is home: ZenteTra doesn't raid dormant villages, but a village kept loaded by someone else",
                "could be raided while its people are offline. A raid only starts while one of the village's people (owner, officer or",
                "friend; anyone for an unclaimed village) is online and at the village. If they all leave before the attack begins,",
                "the raid is called off. Once the attack has begun it carries on (calling it off then would count as a defeat).")
                .push("raid_presence");
        // File key raid_presence.enabled, default true.
        RAID_PRESENCE_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.raid_presence.enabled")
                .define("enabled", true);
        // Stored as home_radius, default 48, range 0 to 512 blocks around the village's land.
        RAID_HOME_RADIUS = B.comment(
                "Counts as at the village within this many blocks of its land")
                .translation("zentetra_additions.configuration.raid_presence.home_radius")
                .defineInRange("home_radius", 48, 0, 512);
        // Stored as grace_seconds, default 60, range 5 to 3600. It only matters for raids that
        // have not attacked yet.
        RAID_GRACE_SECONDS = B.comment(
                "A raid that hasn't attacked yet is called off once nobody has been home for this long")
                .translation("zentetra_additions.configuration.raid_presence.grace_seconds")
                .defineInRange("grace_seconds", 60, 5, 3600);
        // Closes raid_presence.
        B.pop();

        // Opens supplies. Purchases go straight into village Storage, and the Tradesman can buy
        // only when a village opts in.
        B.comment(
                "Village supplies: ZenteTra's visiting Merchant sells supply lots for the village's own emeralds",
                "(the green-named ones). Sneak + right-click a trader inside your village with an empty hand to buy; what you buy goes",
                "straight into the village's Storage, marked as the village's, so its workers can use it. Each trader brings a few random",
                "lots from the list below. A village can also let its Tradesman buy for it (/village supplies tradesman on): off for",
                "every village until its owner or an officer turns it on.")
                .push("supplies");
        // File key supplies.enabled, default true.
        SUPPLIES_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.supplies.enabled")
                .define("enabled", true);
        // Each entry is a string such as "1 minecraft:bread 16", which means level 1 and 16 bread
        // priced from the table, or "3 minecraft:iron_ingot 8 5" for a fixed price of 5. The
        // default list comes from SupplyTrade.DEFAULT_LOTS, and only String entries pass
        // validation.
        SUPPLY_LOTS = B.comment(
                "What traders can bring: \"level item count\" priced from ZenteTra's market price table (see price_percent), or",
                "\"level item count price\" with a fixed price in emeralds, or \"level item count price uses\" to also set how many times one trader sells it. Level is the trader level (1 Novice to 5 Master) that unlocks it.",
                "Only things ZenteTra's villagers use: food and farm supplies first, rarer materials at higher levels. Counts above",
                "a full stack are cut to a stack.")
                .translation("zentetra_additions.configuration.supplies.lots")
                .defineListAllowEmpty("lots", SupplyTrade.DEFAULT_LOTS, () -> "", o -> o instanceof String);
        // Stored as price_percent, default 200, range 10 to 10000. Items the Merchant pays 3
        // emeralds for cost 6 before the level discount, and never less than 1 emerald.
        SUPPLY_PRICE = B.comment(
                "A lot without a fixed price costs this % of what ZenteTra's Merchant pays the village for the same items",
                "(at least 1 emerald), less the trader's level discount")
                .translation("zentetra_additions.configuration.supplies.price_percent")
                .defineInRange("price_percent", 200, 10, 10000);
        // Stored as lots_first_level, default 6, range 1 to 27.
        SUPPLY_OFFERS = B.comment("Lots a Novice trader brings (level 1 lots)")
                .translation("zentetra_additions.configuration.supplies.lots_first_level")
                .defineInRange("lots_first_level", 6, 1, 27);
        // Stored as lots_per_level, default 3, range 0 to 27. As described, a level 5 trader
        // brings 6 plus 4 times 3, which is 18 lots.
        SUPPLY_OFFERS_MORE = B.comment(
                "More lots each trader level adds (from that level's lots)")
                .translation("zentetra_additions.configuration.supplies.lots_per_level")
                .defineInRange("lots_per_level", 3, 0, 27);
        // Stored as discount_per_level, default 5, range 0 to 20. An Expert, three levels above
        // Novice, sells 15% cheaper.
        SUPPLY_DISCOUNT = B.comment(
                "Price cut per trader level above Novice, in % (5 = Master traders sell 20% cheaper)")
                .translation("zentetra_additions.configuration.supplies.discount_per_level")
                .defineInRange("discount_per_level", 5, 0, 20);
        // Stored as xp_per_emerald, default 2, range 0 to 100. The level thresholds of 16, 64, 160
        // and 320 are fixed in the description.
        SUPPLY_XP = B.comment(
                "Trader experience per 2 emeralds spent. Levels at 16, 64, 160 and 320")
                .translation("zentetra_additions.configuration.supplies.xp_per_emerald")
                .defineInRange("xp_per_emerald", 2, 0, 100);
        // Stored as uses_per_lot, default 4, range 1 to 64. A lot entry with its own uses field
        // overrides this.
        SUPPLY_USES = B.comment(
                "How many times each lot can be bought from one trader")
                .translation("zentetra_additions.configuration.supplies.uses_per_lot")
                .defineInRange("uses_per_lot", 4, 1, 64);
        // Stored as tradesman_allowed, default true. Each village still has to turn it on for
        // itself.
        SUPPLY_TRADESMAN = B.comment(
                "Villages may let their Tradesman buy supplies (each village still has to turn it on)")
                .translation("zentetra_additions.configuration.supplies.tradesman_allowed")
                .define("tradesman_allowed", true);
        // Stored as tradesman_keep_emeralds, default 32. A village with 40 emeralds lets its
        // Tradesman spend 8 at most.
        SUPPLY_KEEP = B.comment(
                "The Tradesman never spends the village's last this-many emeralds")
                .translation("zentetra_additions.configuration.supplies.tradesman_keep_emeralds")
                .defineInRange("tradesman_keep_emeralds", 32, 0, 100000);
        // Stored as tradesman_lots_per_trader, default 3, range 1 to 64.
        SUPPLY_TRADESMAN_LOTS = B.comment(
                "Lots the Tradesman buys from one trader at most")
                .translation("zentetra_additions.configuration.supplies.tradesman_lots_per_trader")
                .defineInRange("tradesman_lots_per_trader", 3, 1, 64);
        // Stored as tradesman_max_price, default 16, range 1 to 64. A lot priced at 20 is left for
        // players to buy.
        SUPPLY_TRADESMAN_PRICE = B.comment(
                "The Tradesman only buys lots costing up to this many emeralds; dearer lots are left for players to buy")
                .translation("zentetra_additions.configuration.supplies.tradesman_max_price")
                .defineInRange("tradesman_max_price", 16, 1, 64);
        // Closes supplies.
        B.pop();

        // Opens merchant. None of its keys has a translation call, and its description depends on
        // supplies being on.
        B.comment(
                "The Merchant's reputation with each village (needs [supplies] on). The trader level (Novice to Master) belongs to",
                "the village and is saved, instead of starting again every visit. Perks: Apprentice he stays longer, Journeyman bigger",
                "lots, Expert and Master Wholesale (his price drops slower as the village sells him more of one thing), Master a bonus",
                "Master lot and more visits. Each visit he asks for one thing; handing it over pays a bonus and a lot of reputation.",
                "Each player also has their own standing with him (Familiar, Trusted) for a personal discount. See /village merchant.")
                .push("merchant");
        // Stored as merchant.lasting_reputation, default true.
        MERCHANT_LASTING = B.comment(
                "On or off. Off = the old way: every trader starts at Novice and levels up during its visit")
                .define("lasting_reputation", true);
        // defineInList accepts only the listed values: 0, 7, 14, 21 or 31. A file value of 10
        // fails validation and is corrected on load, while 7, the default, resets weekly.
        MERCHANT_RESET_DAYS = B.comment(
                "Reputation and standing start again from Novice every this many days of real time: 7, 14 or 21 (counted from",
                "Monday), 31 (the 1st of each month), or 0 (never)")
                .defineInList("reset_days", 7, new ArrayList<>(Arrays.asList(0, 7, 14, 21, 31)));
        // Stored as apprentice_stay_percent, default 25, range 0 to 200. A 20-minute visit lasts
        // 25 minutes.
        MERCHANT_STAY_PERCENT = B.comment(
                "Apprentice: the Merchant stays this % of a visit longer")
                .defineInRange("apprentice_stay_percent", 25, 0, 200);
        // Stored as journeyman_lot_percent, default 150, range 100 to 400. A lot of 16 becomes 24
        // at a matching price, while a lot of 48 stops at a full stack of 64.
        MERCHANT_BIG_LOTS = B.comment(
                "Journeyman: lots are this % of their usual size (and price), up to a full stack")
                .defineInRange("journeyman_lot_percent", 150, 100, 400);
        // Stored as expert_wholesale_percent, default 25, range 0 to 90.
        MERCHANT_WHOLESALE_EXPERT = B.comment(
                "Expert: his price for an item drops this % slower as the village sells him more of it")
                .defineInRange("expert_wholesale_percent", 25, 0, 90);
        // Stored as master_wholesale_percent, default 50. It is checked separately from the Expert
        // value.
        MERCHANT_WHOLESALE_MASTER = B.comment(
                "Master: the same, this % slower")
                .defineInRange("master_wholesale_percent", 50, 0, 90);
        // Stored as master_visit_bonus_percent, default 25, range 0 to 300.
        MERCHANT_VISIT_BONUS = B.comment(
                "Master: each morning's chance of a Merchant visit is this % higher")
                .defineInRange("master_visit_bonus_percent", 25, 0, 300);
        // Stored as merchant.requests, default true. Blank lines around the next key do not change
        // the TOML layout.
        MERCHANT_REQUESTS_ON = B.comment(
                "Each Merchant visit he asks the village for one thing")
                .define("requests", true);

        // Each entry reads "item count", and the default list comes from
        // MerchantRep.DEFAULT_REQUESTS. Only String elements pass validation.
        MERCHANT_REQUESTS = B.comment(
                "What he can ask for: \"item count\". Players hand it over from their inventory, the owner and officers also from Storage")
                .defineListAllowEmpty("request_items", MerchantRep.DEFAULT_REQUESTS,
                        () -> "", o -> o instanceof String);
        // Stored as tradesman_hands_over, default true. Until the request is handed over, the item
        // is held back from sale.
        MERCHANT_TRADESMAN_HANDS = B.comment(
                "The Tradesman hands the request over himself (Quillmaro's idea, 2026-11-23): when he goes to sell and the village has",
                "enough of its own (carried or in Storage), he hands it over first, then sells. Until then he keeps that item back instead of selling it")
                .define("tradesman_hands_over", true);
        // Stored as request_pay_percent, default 150, range 10 to 1000. Items the market values at
        // 10 emeralds pay 15.
        MERCHANT_REQUEST_PAY = B.comment(
                "A request pays this % of what ZenteTra's market pays for the same items, in the village's emeralds")
                .defineInRange("request_pay_percent", 150, 10, 1000);
        // Stored as request_reputation, default 24, range 0 to 1000. At 24, two requests handed
        // over get a Novice past the 16 threshold but still short of 64.
        MERCHANT_REQUEST_XP = B.comment(
                "Reputation a handed-over request gives the village (and the player's standing). Levels are at 16, 64, 160 and 320")
                .defineInRange("request_reputation", 24, 0, 1000);
        // Stored as familiar_at, default 24, range 1 to 100000.
        MERCHANT_FAMILIAR_XP = B.comment(
                "Personal standing needed to be Familiar (1 per emerald spent, plus requests handed over)")
                .defineInRange("familiar_at", 24, 1, 100000);
        // Stored as trusted_at, default 96. Its range is validated separately from familiar_at's.
        MERCHANT_TRUSTED_XP = B.comment(
                "Personal standing needed to be Trusted")
                .defineInRange("trusted_at", 96, 1, 100000);
        // Stored as familiar_discount, default 3, range 0 to 50.
        MERCHANT_FAMILIAR_OFF = B.comment(
                "Familiar: personal discount in %")
                .defineInRange("familiar_discount", 3, 0, 50);
        // Stored as trusted_discount, default 6, range 0 to 50.
        MERCHANT_TRUSTED_OFF = B.comment(
                "Trusted: personal discount in % (and the next level's lots before the village gets them)")
                .defineInRange("trusted_discount", 6, 0, 50);
        // Stored as request_remind_minutes, default 3, range 0 to 120, where 0 announces only when
        // he asks.
        MERCHANT_REMIND_MINUTES = B.comment(
                "While his request is open, it's announced again every this many minutes, and to players joining (0 = only when he asks)")
                .defineInRange("request_remind_minutes", 3, 0, 120);
        // Stored as sell_reputation_percent, default 25, range 0 to 100. Earning 12 emeralds gives
        // 3 reputation.
        MERCHANT_SELL_REP = B.comment(
                "Selling to the Merchant: reputation per emerald earned, as a % of what buying gives (25 = 1 for every 4 emeralds; 0 = none)")
                .defineInRange("sell_reputation_percent", 25, 0, 100);
        // Stored as bed_penalty, default 24, range 0 to 1000. Both the village and the player lose
        // this amount.
        MERCHANT_BED_PENALTY = B.comment(
                "Taking the Merchant's guest bed: the village and the player who took it each lose this much reputation (0 = none)")
                .defineInRange("bed_penalty", 24, 0, 1000);
        // Stored as merchant.ledger, default true.
        MERCHANT_LEDGER = B.comment(
                "The trader menu's Ledger tab (needs ZenteTra Menu Expander 0.6.4+): each village's last visits, what it sold and bought,",
                "his request and the reputation gained")
                .define("ledger", true);
        // Stored as extras_from_produce, default true. The look-back window comes from
        // produced_days, defined next.
        MERCHANT_EXTRAS_PRODUCED = B.comment(
                "Each visit he also asks each job for one good the village has none of right now, so it comes up in rotation. On: only",
                "goods this village's villagers banked in the last produced_days days. Off = ZenteTra's way: anything that job might ever make")
                .define("extras_from_produce", true);
        // Stored as produced_days, default 14, range 1 to 365 in-game days.
        MERCHANT_PRODUCED_DAYS = B.comment(
                "How many in-game days a good the village banked counts for extras_from_produce")
                .defineInRange("produced_days", 14, 1, 365);
        // Stored as ledger_visits, default 12, range 1 to 50.
        MERCHANT_LEDGER_VISITS = B.comment(
                "Visits kept in each village's ledger")
                .defineInRange("ledger_visits", 12, 1, 50);
        // Closes merchant.
        B.pop();

        // Opens hay. Each bale unpacks into 9 wheat.
        B.comment(
                "Hay bales back into wheat: a village's Cook unpacks the village's own hay bales in Storage into 9 wheat each",
                "whenever Storage runs low on wheat (the Merchant sells hay bales, and nothing else in ZenteTra unpacks them).")
                .push("hay");
        // Stored as hay.enabled, default true.
        HAY_ON = B.comment("On or off")
                .define("enabled", true);
        // Stored as wheat_below, default 64, range 1 to 100000.
        HAY_WHEAT_BELOW = B.comment(
                "Unpack while Storage has fewer than this much of the village's own wheat")
                .defineInRange("wheat_below", 64, 1, 100000);
        // Stored as bales_per_minute, default 4, range 1 to 64. That is up to 36 wheat a minute
        // per village at the default.
        HAY_PER_MINUTE = B.comment(
                "Bales unpacked a minute at most, per village")
                .defineInRange("bales_per_minute", 4, 1, 64);
        // Closes hay.
        B.pop();

        // Opens village_stamps. Its description exempts tokens and keeps the mark on items that
        // stay inside the village.
        B.comment(
                "Village stamps: ZenteTra marks everything a village makes (logs, beef, cooked food...) with that village's ID and a",
                "green name, so its villagers know what they may use. Those items then don't stack with plain ones in a player's",
                "inventory. With this on, the mark comes off (within a second) once a survival player carries the item outside that",
                "village; inside it the mark stays, so goods can still be moved between the village's own chests. ZenteTra's own",
                "items (tokens) are never touched. Operators can also clear marks with /unstamp [players].")
                .push("village_stamps");
        // Stored as strip_outside_village and defaults to false, so marks stay on items until a
        // server turns this on.
        STAMPS_STRIP = B.comment(
                "Take the village mark off items carried outside their village")
                .translation("zentetra_additions.configuration.village_stamps.strip_outside_village")
                .define("strip_outside_village", false);
        // Closes village_stamps.
        B.pop();

        // Opens creative_items. Its description keeps marks on items only moved within the
        // inventory.
        B.comment(
                "Creative items: ZenteTra marks every item a Creative player takes from the Creative menu as the nearest village's",
                "(within 128 blocks), which turns an admin's building blocks into green village goods. With this on, NEW items from",
                "the Creative menu stay plain; marked items only moved around the inventory keep their mark, and tokens keep theirs.",
                "To give village goods on purpose: /give <player> <item> <count> ID:<village id> (operators).")
                .push("creative_items");
        // Stored as creative_items.plain, default true.
        CREATIVE_PLAIN = B.comment(
                "Creative-menu items stay plain")
                .translation("zentetra_additions.configuration.creative_items.plain")
                .define("plain", true);
        // Closes creative_items.
        B.pop();

        // Opens roads. It holds three speed boosts that rise with the material, plus a route
        // switch.
        B.comment(
                "Roads: villagers walk faster on road blocks (dirt path, then gravel, then cobblestone, each a little faster), and",
                "plan their routes with that in mind: they take a road when it gets them there sooner, and walk straight to where",
                "they're going when it doesn't. The Builder can lay roads (idle_builder.paths), or players can.")
                .push("roads");
        // File key roads.enabled, default true.
        ROADS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.roads.enabled")
                .define("enabled", true);
        // A DoubleValue from 0.0 to 1.0, stored as dirt_path_boost. At 0.10, a villager that
        // covers 10 blocks in a given time covers 11 on a dirt path.
        ROAD_DIRT = B.comment(
                "Extra walking speed on a dirt path (0.10 = 10% faster)")
                .translation("zentetra_additions.configuration.roads.dirt_path_boost")
                .defineInRange("dirt_path_boost", 0.10, 0.0, 1.0);
        // Stored as gravel_boost, default 0.15. Its range does not depend on the dirt value's.
        ROAD_GRAVEL = B.comment("Extra walking speed on gravel")
                .translation("zentetra_additions.configuration.roads.gravel_boost")
                .defineInRange("gravel_boost", 0.15, 0.0, 1.0);
        // Stored as cobblestone_boost, default 0.20, range 0.0 to 1.0.
        ROAD_COBBLE = B.comment("Extra walking speed on cobblestone")
                .translation("zentetra_additions.configuration.roads.cobblestone_boost")
                .defineInRange("cobblestone_boost", 0.20, 0.0, 1.0);
        // Stored as prefer_roads, default true.
        ROAD_ROUTES = B.comment(
                "Villagers plan routes along roads when it's quicker (off: they only walk faster when they happen to be on one)")
                .translation("zentetra_additions.configuration.roads.prefer_roads")
                .define("prefer_roads", true);
        // Closes roads.
        B.pop();

        // Opens intelligence. It holds a switch, a cap for learning outside the Library, the jobs
        // exempt from that cap, and the Library multiplier.
        B.comment(
                "Intelligence (0-100) and where it comes from. School lessons and bedside study stop adding intelligence at",
                "outside_library_cap; the Library has no cap. Since ZenteTra 0.1.5 work and talk no longer raise intelligence at all.",
                "Nobody loses intelligence they already have.")
                .push("intelligence");
        // Stored as intelligence.enabled, default true. This assigns INTEL_ON.
        INTEL_ON = B.comment("On or off (off: ZenteTra's own rules)")
                .translation("zentetra_additions.configuration.intelligence.enabled")
                .define("enabled", true);
        // A DoubleValue on the 0 to 100 intelligence scale, default 50.0. The
        // bedside_study.max_intelligence key is a separate limit with its own default.
        INTEL_CAP = B.comment(
                "Where intelligence from school lessons and bedside study stops")
                .translation("zentetra_additions.configuration.intelligence.outside_library_cap")
                .defineInRange("outside_library_cap", 50.0, 0.0, 100.0);
        // Stored as uncapped_jobs. It defaults to three job names, and only String entries pass
        // validation.
        INTEL_UNCAPPED_JOBS = B.comment(
                "Jobs that need knowledge: their own work keeps raising intelligence past the cap")
                .translation("zentetra_additions.configuration.intelligence.uncapped_jobs")
                .defineListAllowEmpty("uncapped_jobs", List.of("mage", "enchanter", "teacher"),
                        () -> "", o -> o instanceof String);
        // Stored as library_multiplier, default 2.0, range 0.0 to 20.0. At 0.0, Library reading
        // adds nothing.
        INTEL_LIBRARY_MULT = B.comment(
                "Reading at the Library is worth this many times ZenteTra's own amount (ZenteTra: up to 0.2 a day;",
                "2.0 = up to 0.4 a day)")
                .translation("zentetra_additions.configuration.intelligence.library_multiplier")
                .defineInRange("library_multiplier", 2.0, 0.0, 20.0);
        // Closes intelligence.
        B.pop();

        // Opens learning_speed. Its description defines speed as a straight line between the two
        // values below.
        B.comment(
                "Learning speed: how fast villagers gain job skill, set by their intelligence alone (it replaces ZenteTra's, which",
                "compared intelligence with the job level and nearly stopped when intelligence fell far behind). A straight line from",
                "at_zero (0 intelligence) to at_hundred (100 intelligence); 1x at 50 with the defaults. Job skill always keeps rising,",
                "up to 100.")
                .push("learning_speed");
        // Stored as learning_speed.enabled, default true; this assigns LEARN_ON.
        LEARN_ON = B.comment("On or off (off: ZenteTra's own learning speed)")
                .translation("zentetra_additions.configuration.learning_speed.enabled")
                .define("enabled", true);
        // Stored as at_zero, default 0.5, range 0.05 to 10.0.
        LEARN_AT_ZERO = B.comment("Learning speed at 0 intelligence")
                .translation("zentetra_additions.configuration.learning_speed.at_zero")
                .defineInRange("at_zero", 0.5, 0.05, 10.0);
        // Stored as at_hundred, default 1.5. On the line described, intelligence 30 gives 0.5 plus
        // 0.3 times 1.0, which is 0.8.
        LEARN_AT_HUNDRED = B.comment("Learning speed at 100 intelligence")
                .translation("zentetra_additions.configuration.learning_speed.at_hundred")
                .defineInRange("at_hundred", 1.5, 0.05, 10.0);
        // Closes learning_speed.
        B.pop();

        // Opens bedside_study. As described, one bookshelf counts per bed.
        B.comment(
                "Bedside study: a villager whose own bed has a bookshelf right next to it (touching the bed from the side, at its height",
                "or one above) reads before sleeping, and gains intelligence each night it sleeps there. One bookshelf per bed. Much less",
                "than the Library, but passive and on top of it. Pupils too.")
                .push("bedside_study");
        // Stored as bedside_study.enabled, default true; this assigns BEDSIDE_ON.
        BEDSIDE_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.bedside_study.enabled")
                .define("enabled", true);
        // Stored as per_night, default 0.1, range 0.0 to 10.0. Going from 50 to 65 intelligence
        // takes 150 nights.
        BEDSIDE_PER_NIGHT = B.comment(
                "Intelligence a night from a bookshelf")
                .translation("zentetra_additions.configuration.bedside_study.per_night")
                .defineInRange("per_night", 0.1, 0.0, 10.0);
        // Stored as chiseled_per_night, default 0.2. The same climb from 50 to 65 takes 75 nights.
        BEDSIDE_CHISELED = B.comment(
                "Intelligence a night from a chiseled bookshelf holding 3 or more books")
                .translation("zentetra_additions.configuration.bedside_study.chiseled_per_night")
                .defineInRange("chiseled_per_night", 0.2, 0.0, 10.0);
        // Stored as max_intelligence, default 65.0. Its range, 0 to 100, is separate from
        // intelligence.outside_library_cap.
        BEDSIDE_MAX = B.comment(
                "Bedside reading stops at this much intelligence")
                .translation("zentetra_additions.configuration.bedside_study.max_intelligence")
                .defineInRange("max_intelligence", 65.0, 0.0, 100.0);
        // Closes bedside_study.
        B.pop();

        // Opens defender_tokens.
        B.comment(
                "Defender tokens: one in this many monsters killed by a village's defenders (Guard, Archer, Captain, Mage, Cleric)",
                "also gives the village's owner a random ZenteTra building or profession token, announced to the server. An offline",
                "owner gets it when they next log in. Other mods can listen to every defender kill (DefenderKillEvent), e.g. to pay a",
                "server currency.")
                .push("defender_tokens");
        // Stored as one_in, default 750, range 0 to 1000000, where 0 means never. With 64 counted
        // kills a day, that averages about one token every 12 days.
        DEFENDER_TOKEN_ONE_IN = B.comment(
                "1 in this many defender kills gives a token (0 = never)")
                .translation("zentetra_additions.configuration.defender_tokens.one_in")
                .defineInRange("one_in", 750, 0, 1000000);
        // Stored as defender_tokens.announce, default true.
        DEFENDER_TOKEN_ANNOUNCE = B.comment(
                "Announce each token to the whole server")
                .translation("zentetra_additions.configuration.defender_tokens.announce")
                .define("announce", true);
        // Stored as kills_per_day, default 64, range 0 to 100000, where 0 means no daily limit.
        // Its description also lists the kinds of kill that never count.
        DEFENDER_KILLS_PER_DAY = B.comment(
                "Only this many of a village's defender kills a day count (for the token and for DefenderKillEvent, so for Core's",
                "Crowns too); Champions always count. Monsters from spawners, spawn eggs, summons (vexes, a Champion's minions),",
                "zombie reinforcements and split slimes never count, so a mob farm beside the Guards pays nothing. 0 = no daily limit")
                .translation("zentetra_additions.configuration.defender_tokens.kills_per_day")
                .defineInRange("kills_per_day", 64, 0, 100000);
        // Closes defender_tokens.
        B.pop();

        // Opens skill_trees. It holds a master switch, one switch per tree, milestone messages,
        // the favourite job bonus, and the Charcoal Burner limits.
        B.comment(
                "Profession skill trees: named abilities for the Lumberjack, Farmer and Miner on ZenteTra's own",
                "levels, and whole trees for the Tradesman and the Builder (ZenteTra keeps no level for them, so Additions does:",
                "4,000 experience to level 100, at most 49 a day). See the README for every ability.")
                .push("skill_trees");
        // Stored as skill_trees.enabled, default true. It covers every tree.
        SKILLS_ON = B.comment("On or off (all trees)")
                .translation("zentetra_additions.configuration.skill_trees.enabled")
                .define("enabled", true);
        // Stored as skill_trees.lumberjack, default true.
        SKILLS_LUMBERJACK = B.comment(
                "Lumberjack: Double Chop (25), Keen Edge (50), Charcoal Burner (75), Timber! (100)")
                .translation("zentetra_additions.configuration.skill_trees.lumberjack")
                .define("lumberjack", true);
        // Stored as skill_trees.farmer, default true.
        SKILLS_FARMER = B.comment(
                "Farmer: Green Thumb (25), Seed Saver (50), Wide Rows (75), Golden Harvest (100)")
                .translation("zentetra_additions.configuration.skill_trees.farmer")
                .define("farmer", true);
        // Stored as skill_trees.miner, default true.
        SKILLS_MINER = B.comment(
                "Miner: Pack Mule (25), Tough Hide (50), and more gravel and flint as it levels")
                .translation("zentetra_additions.configuration.skill_trees.miner")
                .define("miner", true);
        // Stored as skill_trees.tradesman, default true.
        SKILLS_TRADESMAN = B.comment(
                "Tradesman tree: better prices, quicker sales, Reads the market (25), Regular customer (50), Bulk deals (75), Master Trader (100)")
                .translation("zentetra_additions.configuration.skill_trees.tradesman")
                .define("tradesman", true);
        // Stored as skill_trees.builder, default true.
        SKILLS_BUILDER = B.comment(
                "Builder tree: quicker building, Footwork (walks faster while building), Thrifty (25), Carpenter (50), Quick Study (75), Master Mason (100)")
                .translation("zentetra_additions.configuration.skill_trees.builder")
                .define("builder", true);
        // Stored as milestone_messages, default true.
        SKILLS_MESSAGES = B.comment(
                "Tell the village's people when a villager unlocks an ability")
                .translation("zentetra_additions.configuration.skill_trees.milestone_messages")
                .define("milestone_messages", true);
        // Stored as favourite_job_bonus, default 25, range 0 to 200, where 0 turns it off. In the
        // favourite job, 40 experience becomes 50.
        SKILLS_FAVOURITE_BONUS = B.comment(
                "Extra experience in %, in its favourite job only, for a villager working the favourite job it found at school",
                ". Every job with a level counts, ZenteTra's own and the Tradesman and Builder trees. 0 = off")
                .translation("zentetra_additions.configuration.skill_trees.favourite_job_bonus")
                .defineInRange("favourite_job_bonus", 25, 0, 200);
        // Stored as charcoal_burner_below, default 32, range 0 to 10000. Coal and charcoal are
        // counted together.
        LUMBER_CHARCOAL_BELOW = B.comment(
                "Charcoal Burner: only while Storage holds fewer than this many coal and charcoal together")
                .translation("zentetra_additions.configuration.skill_trees.charcoal_burner_below")
                .defineInRange("charcoal_burner_below", 32, 0, 10000);
        // Stored as charcoal_burner_log_reserve, default 64. Logs the Lumberjack carries count
        // toward the reserve along with Storage.
        LUMBER_CHARCOAL_RESERVE = B.comment(
                "Charcoal Burner: logs the village always keeps (Storage plus what the Lumberjack carries)")
                .translation("zentetra_additions.configuration.skill_trees.charcoal_burner_log_reserve")
                .defineInRange("charcoal_burner_log_reserve", 64, 0, 100000);
        // Closes skill_trees.
        B.pop();

        // Opens miner_extras. These apply to every Miner, not through a skill tree.
        B.comment(
                "Miner extras: not skills, every Miner has them.")
                .push("miner_extras");
        // Stored as torch_save_percent, default 25, range 0 to 100. That keeps about one torch in
        // four.
        MINER_TORCH_SAVE = B.comment(
                "Chance in % that a Miner keeps the torch when it lights its mine")
                .translation("zentetra_additions.configuration.miner_extras.torch_save_percent")
                .defineInRange("torch_save_percent", 25, 0, 100);
        // Stored as gravel_and_flint, default true. The level-based chances are fixed in the
        // description.
        MINER_GRAVEL_FLINT = B.comment(
                "Plain rock sometimes gives gravel (2% at level 1 to 6% at 100) and flint (1% to 3%)")
                .translation("zentetra_additions.configuration.miner_extras.gravel_and_flint")
                .define("gravel_and_flint", true);
        // Closes miner_extras.
        B.pop();

        // Opens tradesman_prices.
        B.comment(
                "Tradesman prices: no item is ever sold at a loss.")
                .push("tradesman_prices");
        // Stored as never_below_normal, default true. The stop lasts for the rest of that
        // Merchant's visit.
        TRADE_NEVER_BELOW = B.comment(
                "The Tradesman stops selling an item for the rest of a Merchant's visit once the Merchant offers less than its normal",
                "price (an item worth 4 emeralds a stack stops at 3, one worth 2 each stops at 1)")
                .translation("zentetra_additions.configuration.tradesman_prices.never_below_normal")
                .define("never_below_normal", true);
        // Closes tradesman_prices.
        B.pop();

        // Opens sell_box.
        B.comment(
                "Sell box reach: ZenteTra's Tradesman only takes from a roofed Merchant Stall's barrels from outside the stall.")
                .push("sell_box");
        // Stored as reach_inside, default true. The Tradesman steps inside only when no spot
        // outside reaches the barrel.
        SELL_BOX_INSIDE = B.comment(
                "When no spot outside the stall reaches a barrel, the Tradesman steps into the stall to fill or empty it")
                .translation("zentetra_additions.configuration.sell_box.reach_inside")
                .define("reach_inside", true);
        // Stored as note_warnings, default true.
        SELL_BOX_NOTE = B.comment(
                "A sell box's note says when the Tradesman cannot get to it, or the Merchant has no emeralds left")
                .translation("zentetra_additions.configuration.sell_box.note_warnings")
                .define("note_warnings", true);
        // Closes sell_box.
        B.pop();

        // Opens villager_names.
        B.comment("Villager name tags")
                .push("villager_names");
        // Stored as villager_names.name_tags, default true.
        VILLAGER_NAME_TAGS = B.comment(
                "A name tag used on a ZenteTra villager renames it for good (ZenteTra's own rename), not just until its name refreshes")
                .translation("zentetra_additions.configuration.villager_names.name_tags")
                .define("name_tags", true);
        // Closes villager_names.
        B.pop();

        // Opens netherite. Its description sets the Blacksmith level at 75 and the recipe at 4
        // scrap plus 4 gold.
        B.comment(
                "Netherite: a Blacksmith of level 75 or more (when ZenteTra lets it upgrade gear to netherite) smelts ancient debris from",
                "Storage into netherite scrap, and makes netherite ingots from 4 scrap and 4 gold ingots, with no limit. Netherite ingots are on its Stock list too.")
                .push("netherite");
        // Stored as netherite.enabled, default true.
        NETHERITE_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.netherite.enabled")
                .define("enabled", true);
        // Closes netherite.
        B.pop();

        // Opens blacksmith_charcoal. It holds a fuel trigger, a log reserve, the batch size and a
        // pause between batches.
        B.comment(
                "Blacksmith charcoal: a Blacksmith with nothing else to do (last priority) turns spare logs from",
                "Storage into charcoal at its forge while the village is short of fuel.")
                .push("blacksmith_charcoal");
        // Stored as blacksmith_charcoal.enabled, default true.
        SMITH_CHARCOAL_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.blacksmith_charcoal.enabled")
                .define("enabled", true);
        // Stored as fuel_below, default 32. Its range starts at 1, so unlike charcoal_burner_below
        // it has no 0 setting.
        SMITH_CHARCOAL_BELOW = B.comment(
                "Only while Storage holds fewer than this many coal and charcoal together")
                .translation("zentetra_additions.configuration.blacksmith_charcoal.fuel_below")
                .defineInRange("fuel_below", 32, 1, 10000);
        // Stored as log_reserve, default 64. With 80 logs in Storage, only 16 are spare.
        SMITH_CHARCOAL_RESERVE = B.comment(
                "Logs the village always keeps in Storage")
                .translation("zentetra_additions.configuration.blacksmith_charcoal.log_reserve")
                .defineInRange("log_reserve", 64, 0, 100000);
        // Stored as logs_per_batch, default 8, range 1 to 64. About one log in six burns as fuel,
        // so a batch of 8 gives roughly 7 charcoal.
        SMITH_CHARCOAL_BATCH = B.comment(
                "Logs taken for one batch (about 1 in 6 burns as the furnace's fuel)")
                .translation("zentetra_additions.configuration.blacksmith_charcoal.logs_per_batch")
                .defineInRange("logs_per_batch", 8, 1, 64);
        // Stored as minutes_between, default 2, range 0 to 120. A value of 0 is allowed and means
        // no pause between batches.
        SMITH_CHARCOAL_MINUTES = B.comment(
                "Minutes between batches")
                .translation("zentetra_additions.configuration.blacksmith_charcoal.minutes_between")
                .defineInRange("minutes_between", 2, 0, 120);
        // Closes blacksmith_charcoal.
        B.pop();

        // Opens black_market. Its description says visits and stock are rolled once per village
        // and saved.
        B.comment(
                "The Black Market Dealer: a shady night visitor who sells village supplies for less than the",
                "Merchant, and is the only trader with rare goods (a Mending book on a 15% roll, and a few others). Paid only with the",
                "village's own emeralds. His visits and stock belong to the village, rolled once and saved, so nothing can farm him.",
                "Needs ZenteTra Menu Expander (his menu); without it he never comes.")
                .push("black_market");
        // Stored as black_market.enabled, default true.
        DEALER_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.black_market.enabled")
                .define("enabled", true);
        // Stored as min_nights, default 6, range 1 to 365.
        DEALER_MIN_NIGHTS = B.comment(
                "After a visit, the next one is this many nights later at the soonest")
                .translation("zentetra_additions.configuration.black_market.min_nights")
                .defineInRange("min_nights", 6, 1, 365);
        // Stored as max_nights, default 10. Its range is validated separately from min_nights'.
        DEALER_MAX_NIGHTS = B.comment(
                "... and at the latest")
                .translation("zentetra_additions.configuration.black_market.max_nights")
                .defineInRange("max_nights", 10, 1, 365);
        // Stored as stay_hours, default 24, range 4 to 120. Each hour is 1000 ticks, so the
        // default is 24,000 ticks, one in-game day or 20 real minutes at 20 ticks a second.
        DEALER_STAY_HOURS = B.comment(
                "How long a visit lasts, in in-game hours (1000 ticks, under a real minute each). 24 is one full in-game day,",
                "about 20 real minutes. Counted in game time, so sleeping through the night doesn't cut it short.")
                .translation("zentetra_additions.configuration.black_market.stay_hours")
                .defineInRange("stay_hours", 24, 4, 120);
        // Stored as min_villagers, default 10, range 0 to 1000.
        DEALER_MIN_VILLAGERS = B.comment(
                "He only visits villages with at least this many villagers")
                .translation("zentetra_additions.configuration.black_market.min_villagers")
                .defineInRange("min_villagers", 10, 0, 1000);
        // Stored as mending_chance_percent, default 15, range 0 to 100.
        DEALER_MENDING = B.comment(
                "Chance in % that a visit brings one Mending book")
                .translation("zentetra_additions.configuration.black_market.mending_chance_percent")
                .defineInRange("mending_chance_percent", 15, 0, 100);
        // Stored as rare_lots_max, default 2, range 0 to 10. Mending is rolled on its own and does
        // not count toward this.
        DEALER_RARE_MAX = B.comment(
                "Other rare lots a visit brings: 0 to this many, from rare_goods")
                .translation("zentetra_additions.configuration.black_market.rare_lots_max")
                .defineInRange("rare_lots_max", 2, 0, 10);
        // Stored as netherrack_chance_percent, default 35. The lot size of 8 for 4 emeralds is
        // fixed in the description.
        DEALER_NETHERRACK = B.comment(
                "Chance in % that a visit's supplies include 8 netherrack for 4 emeralds (into Storage; the Blacksmith's template copy",
                "needs one). Lower than his other supplies, as it has little other use")
                .translation("zentetra_additions.configuration.black_market.netherrack_chance_percent")
                .defineInRange("netherrack_chance_percent", 35, 0, 100);
        // Stored as black_market.price_percent, default 150, range 10 to 10000. Items the Merchant
        // pays 4 for cost 6 here, against 8 at the supplies default of 200.
        DEALER_PRICE = B.comment(
                "His supplies cost this % of what ZenteTra's Merchant pays the village (the Merchant's own supplies use supplies.price_percent)")
                .translation("zentetra_additions.configuration.black_market.price_percent")
                .defineInRange("price_percent", 150, 10, 10000);
        // Entries read "item count price", or an enchanted book entry in the form shown. The
        // default list comes from BlackMarket.DEFAULT_RARE.
        DEALER_RARE = B.comment(
                "Rare goods: \"item count price\" (price in village emeralds), or \"enchanted_book:<enchantment>:<level> 1 price\" for a book.",
                "Mending has its own roll (mending_chance_percent) and isn't listed here.")
                .translation("zentetra_additions.configuration.black_market.rare_goods")
                .defineListAllowEmpty("rare_goods", BlackMarket.DEFAULT_RARE, () -> "", o -> o instanceof String);

        // Stored as village_goods, with its default from BlackMarket.DEFAULT_VILLAGE_GOODS. These
        // items go into Storage as village goods, never to the buyer.
        DEALER_VILLAGE_GOODS = B.comment(
                "Rare goods bought for the village: they go into Storage marked as the village's (never to the buyer), so its",
                "villagers can use them. The Blacksmith needs the template (and netherrack, one of his supplies) to copy it.")
                .translation("zentetra_additions.configuration.black_market.village_goods")
                .defineListAllowEmpty("village_goods", BlackMarket.DEFAULT_VILLAGE_GOODS, () -> "", o -> o instanceof String);
        // Stored as friends_buy_rare and defaults to false. The owner and officers may always buy.
        DEALER_FRIENDS_RARE = B.comment(
                "Village friends may buy rare goods too (always: the owner and officers)")
                .translation("zentetra_additions.configuration.black_market.friends_buy_rare")
                .define("friends_buy_rare", false);
        // Stored as black_market.watch, default true. The 16-block sight range is fixed in the
        // description.
        DEALER_WATCH = B.comment(
                "Risk, the watch: a Guard, Captain or the Mayor seeing a deal (16 blocks, in sight) makes him bolt; the village's suspicion",
                "rises and he comes less often for a while")
                .translation("zentetra_additions.configuration.black_market.watch")
                .define("watch", true);
        // Stored as followed_home, default true.
        DEALER_FOLLOWED = B.comment(
                "Risk, followed home: after buying a rare item, cutpurses may come after the buyer")
                .translation("zentetra_additions.configuration.black_market.followed_home")
                .define("followed_home", true);
        // Stored as followed_home_chance_percent, default 20, range 0 to 100.
        DEALER_FOLLOWED_CHANCE = B.comment(
                "Chance in % of cutpurses after a rare purchase")
                .translation("zentetra_additions.configuration.black_market.followed_home_chance_percent")
                .defineInRange("followed_home_chance_percent", 20, 0, 100);
        // Stored as light_fingers, default true. As described, it rolls once per player per visit.
        DEALER_FINGERS = B.comment(
                "Risk, light fingers: while you browse he may lift 1 to 3 of the village emeralds you carry (one roll per player per visit)")
                .translation("zentetra_additions.configuration.black_market.light_fingers")
                .define("light_fingers", true);
        // Stored as light_fingers_chance_percent, default 25, range 0 to 100.
        DEALER_FINGERS_CHANCE = B.comment(
                "Chance in % of light fingers")
                .translation("zentetra_additions.configuration.black_market.light_fingers_chance_percent")
                .defineInRange("light_fingers_chance_percent", 25, 0, 100);
        // Closes black_market.
        B.pop();

        // Opens mending. It holds a master switch and one switch per source of experience.
        B.comment(
                "Mending from work: villagers earn the experience a player would for the same action, and it goes",
                "straight into their Mending gear (the tool they used first, then worn gear, then other Mending tools in their pack), at the",
                "enchantment's own rate. Lumberjacks: 0-2 per log (coal ore). Farmers: 0-2 per harvest. Ranchers: 0-3 per animal fed for",
                "breeding. Kills: the mob's own experience. Miners mend from ore experience in ZenteTra itself; here iron, copper and gold add some.")
                .push("mending");
        // Stored as mending.enabled, default true.
        MENDING_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.mending.enabled")
                .define("enabled", true);
        // Stored as metal_ores, default true.
        MENDING_METAL_ORES = B.comment(
                "Miners, from iron and copper ore (0-2 each, like coal) and gold ore (2-5 per raw gold, like lapis); vanilla gives those none")
                .translation("zentetra_additions.configuration.mending.metal_ores")
                .define("metal_ores", true);
        // Stored as mending.logs, default true.
        MENDING_LOGS = B.comment(
                "Lumberjacks, from each log they cut")
                .translation("zentetra_additions.configuration.mending.logs")
                .define("logs", true);
        // Stored as mending.crops, default true.
        MENDING_CROPS = B.comment(
                "Farmers, from each harvest")
                .translation("zentetra_additions.configuration.mending.crops")
                .define("crops", true);
        // Stored as mending.breeding, default true.
        MENDING_BREEDING = B.comment(
                "Ranchers, from each animal they feed for breeding")
                .translation("zentetra_additions.configuration.mending.breeding")
                .define("breeding", true);
        // Stored as mending.kills, default true.
        MENDING_KILLS = B.comment(
                "Any villager, from the mobs it kills (Guards, Archers, Captains, Mages, Butchers)")
                .translation("zentetra_additions.configuration.mending.kills")
                .define("kills", true);
        // Closes mending.
        B.pop();

        // Opens village_news. It defines who counts as near, the rate limits for urgent news, and
        // the catch-up switch.
        B.comment(
                "Village news: who hears a village's messages. Routine news (hunger, low stock, tools, arrows, the",
                "Black Market...) only reaches the village's people who are in or near it; it's saved for the others and shown as a short",
                "catch-up when they come back. Urgent news (alarms, raids, sieges, villagers attacked or killed) reaches members who are",
                "away as one short line, rate-limited. Each player can choose with /village notify all | urgent | home | off.")
                .push("village_news");
        // Stored as near_blocks, default 48, range 0 to 1024. At 0, only players inside the border
        // count as near.
        NEWS_NEAR = B.comment("\"Near\" means inside the village border or within this many blocks of it")
                .translation("zentetra_additions.configuration.village_news.near_blocks")
                .defineInRange("near_blocks", 48, 0, 1024);
        // Stored as urgent_village_minutes, default 3, range 0 to 120.
        NEWS_VILLAGE_MINUTES = B.comment(
                "An away player gets at most one urgent line per village in this many minutes")
                .translation("zentetra_additions.configuration.village_news.urgent_village_minutes")
                .defineInRange("urgent_village_minutes", 3, 0, 120);
        // Stored as urgent_player_seconds, default 60, range 0 to 3600. This limit covers all
        // villages, so a player away from two villages under attack gets one merged line a minute.
        NEWS_PLAYER_SECONDS = B.comment(
                "... and at most one urgent line in this many seconds across all villages (more news is merged into it)")
                .translation("zentetra_additions.configuration.village_news.urgent_player_seconds")
                .defineInRange("urgent_player_seconds", 60, 0, 3600);
        // Stored as villager_attacked, default true.
        NEWS_ATTACKED = B.comment(
                "Urgent: a villager (not a defender) is attacked by a monster or an outside player")
                .translation("zentetra_additions.configuration.village_news.villager_attacked")
                .define("villager_attacked", true);
        // Stored as villager_killed, default true.
        NEWS_KILLED = B.comment(
                "Urgent: a villager is killed")
                .translation("zentetra_additions.configuration.village_news.villager_killed")
                .define("villager_killed", true);
        // Stored as catch_up, default true.
        NEWS_CATCH_UP = B.comment(
                "Save routine news for away players and show a catch-up when they come back")
                .translation("zentetra_additions.configuration.village_news.catch_up")
                .define("catch_up", true);
        // Closes village_news.
        B.pop();

        // The two EnumMaps must exist before the loops below fill them. EnumMap keeps keys in the
        // declaration order of Standing.Source.
        STANDING_AMOUNT = new EnumMap<>(Standing.Source.class);
        // This map is filled for every source in the daily_caps loop. The amount map is split
        // across the gains and losses loops.
        STANDING_CAP = new EnumMap<>(Standing.Source.class);
        // Opens standing. Its subtables, gains, losses, perks and daily_caps, are pushed inside
        // it, so their keys sit at paths such as standing.gains.<key>.
        B.comment(
                "Village standing: each player's standing with each village, earned by helping it and lost by harming it.",
                "See /village standing. Perks for each level come later; for now it's tracked so the numbers can be balanced.")
                .push("standing");
        // Stored as standing.enabled, default true, with no translation call.
        STANDING_ON = B.comment("On or off")
                .define("enabled", true);
        // Stored as standing.levels. Each entry reads "Name points", and the default climbs from 0
        // to 1500 over five levels. Only strings pass validation.
        STANDING_LEVELS = B.comment(
                "The levels, lowest first: \"Name points\"")
                .defineListAllowEmpty("levels", List.of("Stranger 0", "Known 100", "Friend 300", "Trusted 700",
                        "Hero 1500"), () -> "", o -> o instanceof String);
        // define with a String default gives a ConfigValue holding any string. Matching "Friend"
        // or "none" to a level happens wherever the value is read.
        STANDING_MEMBER_FLOOR = B.comment(
                "The village's owner and officers never drop below this level (a level name; \"none\" for no floor).",
                "They never lose standing for running their village; only harming villagers can cost them anything")
                .define("members_floor", "Friend");
        // Stored as members_lose_for_hurting and defaults to false.
        STANDING_MEMBERS_HURT = B.comment(
                "The village's own people (owner, officers, friends) lose standing for hurting its villagers")
                .define("members_lose_for_hurting", false);
        // Stored as members_lose_for_killing, default true.
        STANDING_MEMBERS_KILL = B.comment(
                "The village's own people lose standing for killing its villagers")
                .define("members_lose_for_killing", true);
        // Stored as fade_per_day, default 5, range 0 to 10000, where 0 means no fading. After the
        // wait, a player at 320 in a level starting at 300 loses 5 a day until they reach 300.
        STANDING_FADE = B.comment(
                "Standing fades by this much each real day after fade_after_days without helping, never below the start of the",
                "player's current level (0 = never fades)")
                .defineInRange("fade_per_day", 5, 0, 10000);
        // Stored as fade_after_days, default 7, range 1 to 365 real days.
        STANDING_FADE_AFTER = B.comment(
                "Real days without gaining standing before it starts to fade")
                .defineInRange("fade_after_days", 7, 1, 365);
        // Stored as small_change, default 5. A change of 3 shows above the hotbar, while a change
        // of 5 goes to chat.
        STANDING_SMALL = B.comment(
                "Changes smaller than this show above the hotbar instead of in chat (level changes always go to chat)")
                .defineInRange("small_change", 5, 0, 10000);
        // Stored as champion_near_blocks, default 128, range 0 to 512.
        STANDING_NEAR = B.comment(
                "A Champion counts as near a village within this many blocks of its land")
                .defineInRange("champion_near_blocks", 128, 0, 512);
        // A nested push, so this table sits at standing.gains.
        B.comment("Ways to gain standing: how much each gives. 0 removes it.").push("gains");
        // Walks every source in declaration order. Each one lands in gains or losses according to
        // its gain flag, and never in both.
        for (Standing.Source s : Standing.Source.values()) {
            // Only sources whose gain flag is set are defined under gains.
            if (s.gain) {
                // Each key is the source's key, with its default amount and a range of 0 to
                // 100000. The key's file comment is built from the source's reason text.
                STANDING_AMOUNT.put(s, B.comment("Standing for: " + s.reason)
                        .defineInRange(s.key, s.amount, 0, 100000));
            }
        }
        // Closes gains, returning the builder to standing.
        B.pop();
        // Opens standing.losses. Amounts here are the standing taken, stored as positive numbers.
        B.comment(
                "Ways to lose standing: how much each takes. 0 removes it. The first hit on a villager each day is only a warning;",
                "livestock and golems only count for outsiders (not the village's owner, officers or friends)")
                .push("losses");
        // The same walk as the gains loop, this time keeping only the sources without the gain
        // flag.
        for (Standing.Source s : Standing.Source.values()) {
            // Only sources whose gain flag is clear are defined under losses.
            if (!s.gain) {
                // Shares the map with the gains loop. Since each source goes through exactly one
                // loop, each entry is put once.
                STANDING_AMOUNT.put(s, B.comment("Standing lost for: " + s.reason)
                        .defineInRange(s.key, s.amount, 0, 100000));
            }
        }
        // Closes losses.
        B.pop();
        // Opens standing.perks. The long comment is attached to the table itself, and the list
        // below is defined without a comment call.
        B.comment(
                "What each level gets a player in that village. A perk counts at its level and every level above. Empty until a server owner",
                "picks them. One per line, \"<Level> <perk> [value]\":",
                "  merchant_discount <percent>   off what they buy from the Merchant (on top of his own customer discount)",
                "  bounty_pay <percent>          more emeralds and items from this village's bounties",
                "  bounty_slots <n>              more bounties at once",
                "  greeting                      a villager says hello when they come into the village (once a day)",
                "  worker_mood <points>          every 5 minutes, workers within 16 blocks gain this much wellbeing",
                "  weekly_gift <item> <count>    once a week while in the village, a village-bound gift made for them",
                "For example \"Friend merchant_discount 5\" or \"Hero weekly_gift minecraft:diamond 1\"")
                .push("perks");
        // Each entry reads "<Level> <perk> [value]". In the default list, Known's greeting applies
        // at Known and every higher level, while Hero adds a weekly gift of 16 emeralds. Only
        // String entries pass validation.
        STANDING_PERKS = B.defineListAllowEmpty("perks",
                List.of("Known greeting", "Known bounty_slots 1", "Friend merchant_discount 5",
                        "Friend bounty_pay 10", "Trusted worker_mood 5", "Trusted merchant_discount 10",
                        "Trusted bounty_slots 2", "Hero bounty_pay 25", "Hero weekly_gift minecraft:emerald 16"),
                () -> "", o -> o instanceof String);
        // Closes perks.
        B.pop();
        // Opens standing.daily_caps. Its keys reuse each source's key, which does not clash
        // because they sit in a different table.
        B.comment(
                "The most each way can give or take per player, per village, per real day (0 = no limit)")
                .push("daily_caps");
        // Covers every source, gain or loss alike, with the source's own cap as default and a
        // range of 0 to 1000000. There is no comment call, so these keys have no per-key comment
        // in the file.
        for (Standing.Source s : Standing.Source.values()) {
            STANDING_CAP.put(s, B.defineInRange(s.key, s.cap, 0, 1000000));
        }
        // Closes daily_caps.
        B.pop();
        // A second pop is needed to close standing itself, because daily_caps was nested inside
        // it.
        B.pop();

        // Opens bounties. The founding and elite tables are nested inside it and closed before it
        // ends.
        B.comment(
                "Village bounties: each village posts jobs for what it really needs (wood or stone running low, food, a worker's missing tool,",
                "homes, a Kitchen or Storage room). Talk to a villager to be offered one, or see /village bounties. Rewards are made for the",
                "bounty (village-bound emeralds and items the village has plenty of), never taken from Storage, plus village standing.")
                .push("bounties");
        // Stored as bounties.enabled, default true, with no translation call.
        BOUNTIES_ON = B.comment("On or off")
                .define("enabled", true);
        // Stored as bounties.supply, default true. Its wood and stone limits come from the
        // low_stock thresholds.
        BOUNTY_SUPPLY = B.comment(
                "Supply bounties: wood or stone below the low-stock thresholds, fuel or iron below fuel_low / iron_low")
                .define("supply", true);
        // Stored as fuel_low, default 32, range 0 to 1000, where 0 means never. The village also
        // needs a Miner and a Blacksmith.
        BOUNTY_FUEL_LOW = B.comment(
                "Coal and charcoal in Storage below this, with a Miner and a Blacksmith: a bounty for more (0 = never)")
                .defineInRange("fuel_low", 32, 0, 1000);
        // Stored as iron_low, default 24. Iron ingots and raw iron are counted together.
        BOUNTY_IRON_LOW = B.comment(
                "Iron ingots and raw iron in Storage below this, with a Miner and a Blacksmith: a bounty for more (0 = never)")
                .defineInRange("iron_low", 24, 0, 1000);
        // Stored as mines_at_ore_level, default true. The y-level bands are fixed in the
        // description.
        BOUNTY_MINES = B.comment(
                "Short of coal or iron and no Mine at that ore's level (coal: y 48 up, iron: y 0 to 24): a bounty for the village's",
                "own people to build one")
                .define("mines_at_ore_level", true);
        // Stored as bounties.food, default true.
        BOUNTY_FOOD = B.comment(
                "Food bounties: food in Storage below the low-stock threshold (Urgent while villagers starve)")
                .define("food", true);
        // Stored as bounties.tools, default true.
        BOUNTY_TOOLS = B.comment(
                "Tool bounties: a worker missing the tool its job needs")
                .define("tools", true);
        // Stored as bounties.homes, default true.
        BOUNTY_HOMES = B.comment(
                "Home bounties: villagers with nowhere to sleep (the village's own people only)")
                .define("homes", true);
        // Stored as bounties.buildings, default true. It covers a Kitchen or Storage room;
        // missing_buildings adds more.
        BOUNTY_BUILDINGS = B.comment(
                "Building bounties: no Kitchen or no Storage room (the village's own people only)")
                .define("buildings", true);
        // Stored as villagers_offer, default true.
        BOUNTY_TALK = B.comment(
                "Right-clicking a villager offers the bounty it cares about most, with a clickable Accept")
                .define("villagers_offer", true);
        // Stored as visitors_can_take, default true. Building bounties stay for the village's own
        // people.
        BOUNTY_VISITORS = B.comment(
                "Players who aren't the village's people can take its bounties (not building ones)")
                .define("visitors_can_take", true);
        // Stored as max_open, default 12, range 1 to 20.
        BOUNTY_MAX = B.comment(
                "Most bounties on a village's board at once (the Bounty Board scrolls past 6)")
                .defineInRange("max_open", 12, 1, 20);
        // Stored as per_player, default 3, range 1 to 20. It counts across all villages.
        BOUNTY_ACTIVE = B.comment(
                "Most bounties one player can have taken at once (all villages)")
                .defineInRange("per_player", 3, 1, 20);
        // Stored as days_to_finish, default 3, range 1 to 30 village days.
        BOUNTY_EXPIRE_DAYS = B.comment(
                "Days (village days) to finish a taken item bounty before it runs out")
                .defineInRange("days_to_finish", 3, 1, 30);
        // Stored as days_to_build, default 6, range 1 to 60.
        BOUNTY_BUILD_EXPIRE_DAYS = B.comment(
                "Days to finish a taken building or home bounty")
                .defineInRange("days_to_build", 6, 1, 60);
        // Stored as pay_supply, default 1 per 64 items. A bounty for 192 items pays 3 emeralds.
        BOUNTY_PAY_SUPPLY = B.comment(
                "Emeralds for a supply bounty, per 64 items")
                .defineInRange("pay_supply", 1, 0, 1000);
        // Stored as pay_food, default 1 per 32 food. A bounty for 96 food pays 3.
        BOUNTY_PAY_FOOD = B.comment(
                "Emeralds for a food bounty, per 32 food")
                .defineInRange("pay_food", 1, 0, 1000);
        // Stored as pay_tool, default 2, range 0 to 1000.
        BOUNTY_PAY_TOOL = B.comment(
                "Emeralds for a tool bounty")
                .defineInRange("pay_tool", 2, 0, 1000);
        // Stored as tool_every_days, default 3, range 0 to 365. A villager paid for on day 10 gets
        // no new tool bounty until day 13.
        BOUNTY_TOOL_EVERY_DAYS = B.comment(
                "After a villager's tool bounty is paid, no tool bounty for that villager (any tool, any job) for this many",
                "village days. Stops taking a worker's tool, or switching its job, to post a new one again and again")
                .defineInRange("tool_every_days", 3, 0, 365);
        // Stored as pay_home, default 1 per villager housed.
        BOUNTY_PAY_HOME = B.comment(
                "Emeralds for a home bounty, per villager housed")
                .defineInRange("pay_home", 1, 0, 1000);
        // Stored as pay_building, default 4, range 0 to 1000.
        BOUNTY_PAY_BUILDING = B.comment(
                "Emeralds for a building bounty (a Kitchen, Storage room or one from missing_buildings)")
                .defineInRange("pay_building", 4, 0, 1000);
        // Stored as urgent_percent, default 150, range 100 to 1000. An urgent building bounty pays
        // 6 emeralds instead of 4.
        BOUNTY_URGENT = B.comment(
                "Urgent bounties pay this % of the usual reward (and a little more standing)")
                .defineInRange("urgent_percent", 150, 100, 1000);
        // Each entry reads "item count". The village picks the item it holds most of in Storage,
        // at least plenty_at, and skips any item a bounty is asking for.
        BOUNTY_REWARD_ITEMS = B.comment(
                "Items a village can add to a reward, \"item count\": it picks the one it has most of in Storage (at least plenty_at),",
                "never one a bounty is asking for. The item is made for the reward, not taken from Storage")
                .defineListAllowEmpty("reward_items", List.of("minecraft:iron_ingot 4", "minecraft:gold_ingot 2",
                        "minecraft:copper_ingot 8", "minecraft:coal 8", "minecraft:leather 4", "minecraft:white_wool 8",
                        "minecraft:oak_log 16", "minecraft:spruce_log 16", "minecraft:birch_log 16",
                        "minecraft:redstone 8", "minecraft:lapis_lazuli 6", "minecraft:bread 6",
                        "minecraft:cooked_beef 4", "minecraft:arrow 16"), () -> "", o -> o instanceof String);
        // Stored as never_hand_in. It starts empty and takes item ids or #tags as strings.
        BOUNTY_NEVER_HAND_IN = B.comment(
                "Items a bounty never takes from a player's inventory: item ids or #tags, for example \"artifacts:eternal_steak\" or",
                "\"#c:foods/golden\". Bounties already leave alone anything enchanted, named, damaged or rarer than common, and food that",
                "doesn't stack (one-of-a-kind foods like an everlasting steak); this list is for anything else.")
                .defineListAllowEmpty("never_hand_in", List.of(), () -> "", o -> o instanceof String);
        // Stored as plenty_at, default 32, range 1 to 100000.
        BOUNTY_PLENTY = B.comment(
                "A village only pays in an item it has at least this many of in Storage")
                .defineInRange("plenty_at", 32, 1, 100000);
        // Each entry is a rule in the described grammar, and the list is read as a ladder from the
        // top. In "ArcheryRange when villagers 22 and archer 1", both counts must be met. "Forge
        // when villagers 6 after Mine" also waits for a Mine. Only strings pass validation.
        BOUNTY_BUILDING_RULES = B.comment(
                "More buildings a village should have (besides a Kitchen and a Storage room), and when one counts as missing:",
                "\"<Building> when <villagers|children|job+job> <how many>\", for example \"Barracks when guard+archer+captain 1\",",
                "\"School when children 2\", \"Library when villagers 15\". Add \"and <villagers|children|job> <how many>\" for a second count that must be reached too (\"ArcheryRange when villagers 22 and archer 1\"),",
                "and \"after <Building>\" to only ask once the village has that one:",
                "\"Tavern when villagers 15 after Library\". The list is a ladder: only building_bounties_at_once are up at a time, taken from the",
                "top, and a building listed twice is asked for once. Building names: ArcheryRange, Barracks, Butchery, Enclosure, Forge, Library,",
                "MageTower, MerchantStall, Mine, Ranch, School, Tavern, Watchtower. Jobs: ZenteTra's job names (guard, miner...)")
                .defineListAllowEmpty("missing_buildings", List.of("Barracks when guard+archer+captain 2",
                        "Forge when blacksmith 1", "Mine when miner 1", "Ranch when rancher 1", "Butchery when butcher 1",
                        "Library when enchanter 1", "MageTower when mage 1", "Watchtower when archer 2",
                        "School when children 2", "Mine when villagers 5", "Forge when villagers 6 after Mine",
                        "Ranch when villagers 8", "Barracks when villagers 8", "Butchery when villagers 10",
                        "MerchantStall when villagers 14", "Watchtower when villagers 14", "Library when villagers 15",
                        "Tavern when villagers 15 after Library", "ArcheryRange when villagers 22 and archer 1",
                        "MageTower when villagers 30"), () -> "", o -> o instanceof String);
        // Stored as building_bounties_at_once, default 2, range 1 to 20. Kitchen and Storage room
        // bounties do not count toward it.
        BOUNTY_BUILDINGS_AT_ONCE = B.comment(
                "How many building bounties from missing_buildings can be up at once (a Kitchen or Storage room doesn't count)")
                .defineInRange("building_bounties_at_once", 2, 1, 20);
        // Stored as bounties.hunt, default true. The elite table below needs it on.
        BOUNTY_HUNT = B.comment(
                "Hunt bounties: monsters loose in the village at night (kill some), and a Core Champion near the village (slay it)")
                .define("hunt", true);
        // Stored as bounties.defence, default true.
        BOUNTY_DEFENCE = B.comment(
                "Defence bounties: raiders camped near the village; paid if the raid is won and you fought in it")
                .define("defence", true);
        // Stored as bounties.repair, default true.
        BOUNTY_REPAIR = B.comment(
                "Repair bounties: blocks monsters broke in the village; put them back, block for block")
                .define("repair", true);
        // Stored as bounties.rescue, default true.
        BOUNTY_RESCUE = B.comment(
                "Rescue bounties: the Ranch has room for more of an animal it keeps; lead them into its pen")
                .define("rescue", true);
        // Stored as guard_posts, default true. At one post per 4 villagers and at most 6, 13
        // villagers ask for 3 posts and 30 ask for 6.
        BOUNTY_POSTS = B.comment(
                "Guard post bounties: a village with defenders asks for guard posts, one for every 4 villagers (at most 6, never more",
                "than it has buildings); the owner and officers are told when the first defender arrives with no post yet")
                .define("guard_posts", true);
        // Stored as pay_action, default 1, range 0 to 1000. A raid counts as 4 jobs, so it pays 4
        // at the default.
        BOUNTY_PAY_ACTION = B.comment(
                "Emeralds for a hunt, defence, repair or rescue bounty, per ordinary-sized job (a raid counts as 4)")
                .defineInRange("pay_action", 1, 0, 1000);
        // Stored as building_news, default true.
        BOUNTY_BUILDING_NEWS = B.comment(
                "Tell the village's people when a building bounty goes up (\"needs a Kitchen\")")
                .define("building_news", true);
        // Opens founding inside bounties, so its keys sit at bounties.founding.<key>.
        B.comment(
                "Founding tasks: a newly founded village's first settlers ask its founder, one at a time, for what a village needs to",
                "get started. Each is shown at the top of the Bounty Board and /village bounties for the owner and officers and finishes on",
                "its own once the village has it. An existing village can start them with /village founding start")
                .push("founding");
        // Stored as bounties.founding.enabled, default true.
        FOUNDING_ON = B.comment(
                "On or off")
                .define("enabled", true);
        // Stored as founding.order, with its default from Founding.DEFAULT_ORDER. Removing a step
        // name skips that step, and reordering names reorders the steps.
        FOUNDING_STEPS = B.comment(
                "The steps, in order. Take one out to skip it, or move them about: house, storage, lumberjack, field, farmer, bounty (finish a",
                "bounty), logs (64 in Storage), crop (64 of one crop in Storage), merchant (earn 12 emeralds selling to him), guard, kitchen,",
                "cook, pen")
                .defineListAllowEmpty("order", Founding.DEFAULT_ORDER, () -> "", o -> o instanceof String);
        // Stored as founding.emeralds, default 1, range 0 to 64 per step.
        FOUNDING_EMERALDS = B.comment(
                "Emeralds for each step, on top of its item (a bed, chests, an axe...)")
                .defineInRange("emeralds", 1, 0, 64);
        // Stored as place_board, default true.
        FOUNDING_BOARD = B.comment(
                "Place a Bounty Board beside the founding gift chest, and give villages founded before boards came in one by the waystone, Town Hall or bell (needs ZenteTra Menu Expander 0.7.0+)")
                .define("place_board", true);
        // Closes founding, returning the builder to bounties.
        B.pop();
        // Opens elite inside bounties. Its description says it needs bounties.hunt on.
        B.comment(
                "Elite hunt bounties: now and then the board asks for a site past the village's border to be cleared (an unearthed graveyard,",
                "a pillager camp, a skeleton crypt, a spider lair, the restless dead, or an elite monster and its pack). Nothing appears until a",
                "player takes it. The site is cleared by killing its horde in waves, then its leader. Its blocks are temporary: the land is put",
                "back when it's cleared or called off (dropped, run out, the taker logs off or goes far away, or the village or site unloads),",
                "and a called-off one goes back on the board. Anyone may take one, guests too. Needs hunt bounties on")
                .push("elite");
        // Stored as bounties.elite.enabled, default true.
        ELITE_ON = B.comment("On or off")
                .define("enabled", true);
        // Stored as elite.chance, default 30, range 0 to 100 per village per day.
        ELITE_CHANCE = B.comment(
                "Chance (percent) each day that a village's board puts one up")
                .defineInRange("chance", 30, 0, 100);
        // Stored as elite.min_villagers, default 10, range 0 to 1000.
        ELITE_MIN_VILLAGERS = B.comment(
                "Only villages with at least this many villagers get them")
                .defineInRange("min_villagers", 10, 0, 1000);
        // Stored as elite.kinds. It lists six kinds by default, and removing one keeps it from
        // coming up.
        ELITE_VARIANTS = B.comment(
                "Which kinds can come up: graveyard, camp, crypt, lair, restless, elite")
                .defineListAllowEmpty("kinds", List.of("graveyard", "camp", "crypt", "lair", "restless", "elite"),
                        () -> "", o -> o instanceof String);
        // This list holds numbers, not strings. Its validator accepts any Number, and a newly
        // added entry starts at 6. The default waves of 6, 8 and 10 make 24 monsters before the
        // leader.
        ELITE_WAVES = B.comment(
                "The horde's waves, how many monsters in each; the leader comes after the last one")
                .defineListAllowEmpty("waves", List.of(6, 8, 10), () -> 6, o -> o instanceof Number);
        // Stored as leave_seconds, default 30, range 5 to 600.
        ELITE_LEAVE_SECONDS = B.comment(
                "Seconds the taker may be away from the village, the site and the way between them before it's called off")
                .defineInRange("leave_seconds", 30, 5, 600);
        // Stored as elite.area, default 64, range 16 to 256 blocks.
        ELITE_AREA = B.comment(
                "How far from the site, in blocks, still counts as being at it")
                .defineInRange("area", 64, 16, 256);
        // Stored as full_strength_soldiers, default 20, range 1 to 500. As described, a village
        // with fewer soldiers gets a smaller horde, down to a quarter of the waves.
        ELITE_FULL_AT = B.comment(
                "The horde is its full size (the waves above) for a village with this many soldiers (Guards, Captains, Archers, Mages,",
                "Clerics) or more; a village with fewer gets a smaller one, down to a quarter of it")
                .defineInRange("full_strength_soldiers", 20, 1, 500);
        // Stored as elite.born_in_chaos, default true. It only has an effect when that optional
        // mod is installed.
        ELITE_BIC = B.comment(
                "Use Born in Chaos's monsters as leaders and packs when it's installed")
                .define("born_in_chaos", true);
        // Stored as never_spawn. The default list holds eleven entity ids from that optional mod's
        // namespace, and only String entries pass validation.
        ELITE_NEVER = B.comment(
                "Monsters never used, by entity id (bosses, ones that blow up, flyers...)")
                .defineListAllowEmpty("never_spawn", List.of("born_in_chaos_v1:nightmare_stalker",
                        "born_in_chaos_v1:krampus", "born_in_chaos_v1:lord_pumpkinhead",
                        "born_in_chaos_v1:lord_the_headless", "born_in_chaos_v1:sir_pumpkinhead",
                        "born_in_chaos_v1:sir_the_headless", "born_in_chaos_v1:spiritof_chaos",
                        "born_in_chaos_v1:phantom_creeper", "born_in_chaos_v1:skeleton_demoman",
                        "born_in_chaos_v1:pumpkin_bomb", "born_in_chaos_v1:lifestealer"), () -> "",
                        o -> o instanceof String);
        // Stored as elite.troops, default true.
        ELITE_TROOPS = B.comment(
                "Players who may use the village's Rally Horn can bring its soldiers: they follow the horn out to the site, or march",
                "out with \"March on it\". Soldiers at guard posts, and a third of the rest (when there are 3 or more), stay home")
                .define("troops", true);
        // Closes elite.
        B.pop();
        // Closes bounties. The two pops here mirror the nested pushes above.
        B.pop();

        // Opens village_market. Prices come from a separate JSON file, not from this spec.
        B.comment(
                "Village market: players sell their village's goods to other players. The buyer travels to the seller's village and orders",
                "at its Merchant Stall; the goods arrive in the buyer's village as a crate with a shipping docket a few days later.",
                "Prices come from config/zentetra_additions/market_prices.json (edit it any time: it's read again within a few seconds).")
                .push("village_market");
        // Stored as village_market.enabled, default true. As described, turning it off settles
        // everything at once.
        MARKET_ON = B.comment(
                "On or off. Off settles everything: goods on their way arrive at once and every shop's stock goes back to its Storage")
                .define("enabled", true);
        // Stored as fee_percent, default 10, range 0 to 90. On a 30-emerald sale, 3 are destroyed
        // and the seller keeps 27, never less than 1.
        MARKET_FEE_PCT = B.comment(
                "The seller's fee on every sale, percent, rounded and destroyed (the seller always keeps at least 1 emerald)")
                .defineInRange("fee_percent", 10, 0, 90);
        // Stored as delivery_days, default 3, range 0 to 30.
        MARKET_DAYS = B.comment("In-game days until an order arrives")
                .defineInRange("delivery_days", 3, 0, 30);
        // Stored as far_delivery_days, default 4. It applies past far_blocks or between
        // dimensions.
        MARKET_FAR_DAYS = B.comment(
                "In-game days when the villages are far apart or in different dimensions")
                .defineInRange("far_delivery_days", 4, 0, 30);
        // Stored as far_blocks, default 2500, range 100 to 1000000.
        MARKET_FAR_BLOCKS = B.comment(
                "Blocks apart that count as far")
                .defineInRange("far_blocks", 2500, 100, 1000000);
        // Stored as arrival_hour on a 24-hour clock, default 7, range 0 to 23.
        MARKET_ARRIVE_HOUR = B.comment(
                "The hour (24-hour clock) deliveries arrive each day; everything for one village that day comes in one crate")
                .defineInRange("arrival_hour", 7, 0, 23);
        // Stored as price_below_percent, default 20. A lot worth 50 emeralds may be priced down to
        // 40.
        MARKET_BELOW_PCT = B.comment(
                "A lot's price can be this far below its market value, percent (rounded down)")
                .defineInRange("price_below_percent", 20, 0, 100);
        // Stored as price_above_percent, default 50, range 0 to 1000. The same 50-emerald lot may
        // go up to 75.
        MARKET_ABOVE_PCT = B.comment(
                "A lot's price can be this far above its market value, percent")
                .defineInRange("price_above_percent", 50, 0, 1000);
        // Stored as listings_base, default 3, range 1 to 64.
        MARKET_LISTINGS_BASE = B.comment(
                "Listings every shop can have")
                .defineInRange("listings_base", 3, 1, 64);
        // Stored as extra_listings_from_villagers, default 30.
        MARKET_LISTINGS_FROM = B.comment(
                "Villagers a village needs before it earns extra listings")
                .defineInRange("extra_listings_from_villagers", 30, 0, 1000);
        // Stored as villagers_per_extra_listing, default 5, range 1 to 100. As described, a
        // village of 42 villagers is 12 above the threshold, which earns 2 extra listings for a
        // total of 5.
        MARKET_LISTINGS_EVERY = B.comment(
                "One extra listing for every this many villagers above that")
                .defineInRange("villagers_per_extra_listing", 5, 1, 100);
        // Stored as listings_max, default 12, range 1 to 64. It caps the base and extras together.
        MARKET_LISTINGS_MAX = B.comment(
                "The most listings a shop can have")
                .defineInRange("listings_max", 12, 1, 64);
        // Stored as stall_reach, default 16, range 4 to 128.
        MARKET_STALL_REACH = B.comment(
                "Buyers order within this many blocks of the seller's Merchant Stall (or its Tradesman)")
                .defineInRange("stall_reach", 16, 4, 128);
        // Stored as members_only_default and defaults to false.
        MARKET_MEMBERS_ONLY_DEFAULT = B.comment(
                "New shops start as members only (the village's owner, officers and friends)")
                .define("members_only_default", false);
        // Stored as caravans, default true. Each mule carries 15 stacks, a figure fixed in the
        // description.
        MARKET_CARAVAN_ON = B.comment(
                "When the buyer or one of the village's officers is near, the delivery comes as a caravan instead of a crate: a driver",
                "leading pack mules (15 stacks each) to the Merchant Stall. Whatever isn't collected by dusk is left in a crate by the stall")
                .define("caravans", true);
        // Stored as caravan_max_mules, default 8, range 1 to 16. At 15 stacks a mule, a delivery
        // over 120 stacks comes as a crate.
        MARKET_CARAVAN_MULES = B.comment(
                "The most mules in one caravan; a bigger delivery comes as a crate")
                .defineInRange("caravan_max_mules", 8, 1, 16);
        // Stored as caravan_near_blocks, default 96, range 16 to 512.
        MARKET_CARAVAN_NEAR = B.comment(
                "A caravan comes when the buyer or one of the village's officers is within this many blocks of its Merchant Stall")
                .defineInRange("caravan_near_blocks", 96, 16, 512);
        // Stored as used_gear, default true.
        MARKET_USED_ON = B.comment(
                "Used gear: damaged tools, weapons and armour can be listed. Each amount of wear is its own listing, and a worn item is worth less",
                "(see used_gear_floor_percent). Off: only undamaged items can be listed, as before; used gear already listed stays until it sells or is removed")
                .define("used_gear", true);
        // Stored as used_gear_floor_percent, default 25. At half durability, the value is 25 plus
        // 75 times 0.5, which is 62.5%, so an item worth 40 lists around 25.
        MARKET_USED_FLOOR_PCT = B.comment(
                "What a nearly broken item is still worth, percent of its full value. In between, the value falls evenly with the durability left:",
                "at 25, an item with half its durability is worth 62.5%. The allowed price range follows that value. 100 = wear doesn't change the price")
                .defineInRange("used_gear_floor_percent", 25, 0, 100);
        // Stored as wanted_orders, default true. As described, turning it off returns the emeralds
        // set aside.
        MARKET_WANTED_ON = B.comment(
                "Wanted (buy orders): a village's owner or an officer posts what the village wants, how many and what it pays per lot, at its Tradesman.",
                "The emeralds are set aside when the order is posted; another village fills it from its Storage and is paid at once, less the fee;",
                "the goods arrive at the buyer's Merchant Stall like any market order. Off: every open order is closed and its emeralds go back")
                .define("wanted_orders", true);
        // Stored as wanted_orders_base, default 3, range 1 to 64.
        MARKET_WANTED_BASE = B.comment(
                "Wanted orders every village can have open (more with villagers, the same way as listings)")
                .defineInRange("wanted_orders_base", 3, 1, 64);
        // Stored as wanted_orders_max, default 12, range 1 to 64.
        MARKET_WANTED_MAX = B.comment(
                "The most Wanted orders a village can have open")
                .defineInRange("wanted_orders_max", 12, 1, 64);
        // Stored as wanted_order_days, default 7, range 1 to 365 in-game days.
        MARKET_WANTED_DAYS = B.comment(
                "In-game days a Wanted order stays open. After that it closes and the emeralds still set aside go back to the village's Merchant Stall")
                .defineInRange("wanted_order_days", 7, 1, 365);
        // Closes village_market.
        B.pop();

        // Opens nomad_tips. A tip is either a few cooked items or more raw ones.
        B.comment(
                "Nomad tips: what a nomad leaves after a night in a tavern guest bed. ZenteTra's own tip is 1 or 2 bread, apples,",
                "baked potatoes or carrots. On: each nomad leaves either a few pieces of cooked food or a lot of raw food (meat, crops,",
                "ingredients). Items that aren't installed are skipped; ZenteTra Integrations adds Farmer's Delight's. Merchants still pay emeralds.")
                .push("nomad_tips");
        // Stored as nomad_tips.enabled, default true.
        NOMAD_TIPS_ON = B.comment("On or off (off: ZenteTra's own tip)")
                .translation("zentetra_additions.configuration.nomad_tips.enabled")
                .define("enabled", true);
        // Stored as cooked_chance, default 25, range 0 to 100.
        NOMAD_TIPS_COOKED_CHANCE = B.comment(
                "Chance (percent) a nomad leaves cooked food instead of raw food")
                .translation("zentetra_additions.configuration.nomad_tips.cooked_chance")
                .defineInRange("cooked_chance", 25, 0, 100);
        // Stored as cooked_min, default 2, range 1 to 64.
        NOMAD_TIPS_COOKED_MIN = B.comment("Fewest pieces of cooked food")
                .translation("zentetra_additions.configuration.nomad_tips.cooked_min")
                .defineInRange("cooked_min", 2, 1, 64);
        // Stored as cooked_max, default 4. Its range is checked separately from cooked_min's.
        NOMAD_TIPS_COOKED_MAX = B.comment("Most pieces of cooked food")
                .translation("zentetra_additions.configuration.nomad_tips.cooked_max")
                .defineInRange("cooked_max", 4, 1, 64);
        // Stored as raw_min, default 8, range 1 to 64.
        NOMAD_TIPS_RAW_MIN = B.comment("Fewest pieces of raw food")
                .translation("zentetra_additions.configuration.nomad_tips.raw_min")
                .defineInRange("raw_min", 8, 1, 64);
        // Stored as raw_max, default 16.
        NOMAD_TIPS_RAW_MAX = B.comment("Most pieces of raw food")
                .translation("zentetra_additions.configuration.nomad_tips.raw_max")
                .defineInRange("raw_max", 16, 1, 64);
        // Stored as cooked_items, with seven item ids by default. Only String entries pass
        // validation.
        NOMAD_TIPS_COOKED = B.comment(
                "Cooked food a nomad may leave (one is picked at random)")
                .translation("zentetra_additions.configuration.nomad_tips.cooked_items")
                .defineListAllowEmpty("cooked_items", List.of("minecraft:cooked_beef", "minecraft:cooked_porkchop",
                        "minecraft:cooked_chicken", "minecraft:cooked_mutton", "minecraft:cooked_rabbit",
                        "minecraft:cooked_cod", "minecraft:cooked_salmon"), () -> "", o -> o instanceof String);
        // Stored as raw_items, with fourteen item ids by default, covering meat, fish and crops.
        NOMAD_TIPS_RAW = B.comment(
                "Raw food a nomad may leave (one is picked at random)")
                .translation("zentetra_additions.configuration.nomad_tips.raw_items")
                .defineListAllowEmpty("raw_items", List.of("minecraft:beef", "minecraft:porkchop",
                        "minecraft:chicken", "minecraft:mutton", "minecraft:rabbit",
                        "minecraft:cod", "minecraft:salmon", "minecraft:wheat",
                        "minecraft:potato", "minecraft:carrot", "minecraft:beetroot",
                        "minecraft:apple", "minecraft:sweet_berries", "minecraft:melon_slice"), () -> "", o -> o instanceof String);
        // Closes nomad_tips.
        B.pop();

        // Opens defender_books. The once-a-minute check is fixed in the description.
        B.comment(
                "Defenders have books put on: ZenteTra only sends a Guard, Captain or Archer to the Blacksmith or Enchanter with a book as its",
                "shift ends, and its rest cuts the trip off, so books for their swords, bows and armour pile up in Storage. On: once a minute a",
                "defender on duty with nothing going on goes for its book, then back on duty.")
                .push("defender_books");
        // Stored as defender_books.enabled, default true.
        DEFENDER_BOOKS_ON = B.comment("On or off")
                .translation("zentetra_additions.configuration.defender_books.enabled")
                .define("enabled", true);
        // Closes defender_books.
        B.pop();

        // Opens guest_beds.
        B.comment(
                "Tavern guest beds: ZenteTra gives the nomads guest beds only when there is a free bed for every one of them, so three nomads",
                "and two free beds all camp outside. On: the nomads fill every free guest bed and only those left over camp.")
                .push("guest_beds");
        // Stored as fill_free_beds, default true.
        GUEST_BEDS_FILL = B.comment("On or off")
                .translation("zentetra_additions.configuration.guest_beds.fill_free_beds")
                .define("fill_free_beds", true);
        // Closes guest_beds, the last table. The builder must be back at the top level before
        // build().
        B.pop();

        // Builds the spec from everything defined above. The handles only return file values once
        // this spec's file has been loaded.
        SPEC = B.build();
    }
}

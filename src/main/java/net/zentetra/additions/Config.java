/*
 * Holds the mod's configuration handles as public static fields of NeoForge ModConfigSpec value
 * types, next to a private builder B and the PathMaterial enum that one enum-typed entry uses.
 * Each handle is read by calling get(), which returns the value currently loaded from the config,
 * not a copy fixed at startup, so readers see the new setting after a reload. The fields declared
 * final must each be assigned exactly once while the class initializes. The later non-final ones
 * stay null until some code assigns them, and any code can replace them. Every handle is shared
 * global state that any code in the mod can query.
 */
package net.zentetra.additions;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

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
    public static final ModConfigSpec.BooleanValue USED_ON;
    /**
     * The constant names are the values the EnumValue IDLE_PATH_MATERIAL can take. Renaming or
     * removing a constant leaves any stored setting that names it without a matching constant, and
     * adding one widens the accepted set.
     */
    public enum PathMaterial { DIRT_PATH, GRAVEL, COBBLESTONE }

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
    public static final ModConfigSpec.BooleanValue FIND_ON;
    public static final ModConfigSpec.BooleanValue MINES_ON;
    public static final ModConfigSpec.BooleanValue GUIDE_ON;

    public static final ModConfigSpec.BooleanValue TIPS_ON;
    public static final ModConfigSpec.BooleanValue ZENTETRA_JOIN_TIPS;

    public static final ModConfigSpec.BooleanValue FROZEN_NO_SPAWNS;

    public static final ModConfigSpec.BooleanValue PETS_ON;
    public static final ModConfigSpec.BooleanValue LIVESTOCK_ONLY;
    /**
     * The wildcard type lets the handle hold any list whose elements are Strings, such as
     * List.of("a", "b") or an ArrayList of String. Callers can read each element as a String, but
     * the compiler rejects adding elements through this type.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PET_TAGS;

    /**
     * IntValue.get() returns an Integer that unboxes to int, so arithmetic on these settings is
     * plain int arithmetic. For example, 100000 * 100000 silently wraps to 1410065408 instead of
     * failing, so large products need a long.
     */
    public static final ModConfigSpec.IntValue FIND_SECONDS;
    public static final ModConfigSpec.IntValue MINE_PERCENT;
    public static final ModConfigSpec.IntValue MINE_CHECK_MINUTES;
    public static final ModConfigSpec.IntValue TIPS_MINUTES;
    public static final ModConfigSpec.IntValue AUTO_MINES_PERCENT;
    public static final ModConfigSpec.IntValue HUNGER_MINUTES;
    public static final ModConfigSpec.IntValue STUCK_MINUTES;
    public static final ModConfigSpec.IntValue AUTO_MINES_DRUID_WAIT;

    public static final ModConfigSpec.BooleanValue CURE_ON;

    public static final ModConfigSpec.BooleanValue GOLEMS_ON;
    public static final ModConfigSpec.BooleanValue CATS_ON;

    public static final ModConfigSpec.BooleanValue TOOLS_ON;
    public static final ModConfigSpec.IntValue TOOLS_MINUTES;

    public static final ModConfigSpec.BooleanValue IDLE_ON;
    public static final ModConfigSpec.BooleanValue IDLE_REPAIR;
    public static final ModConfigSpec.BooleanValue IDLE_HAUL;
    public static final ModConfigSpec.BooleanValue IDLE_LIGHT;
    public static final ModConfigSpec.BooleanValue IDLE_MAKE_TORCHES;
    public static final ModConfigSpec.BooleanValue IDLE_PATHS;
    public static final ModConfigSpec.BooleanValue IDLE_GRASS;
    public static final ModConfigSpec.BooleanValue SAPLING_FUEL;
    public static final ModConfigSpec.IntValue SAPLING_STOCK;
    public static final ModConfigSpec.IntValue IDLE_PATH_POINTS;
    public static final ModConfigSpec.IntValue IDLE_GRASS_TARGET;
    public static final ModConfigSpec.IntValue IDLE_ROUTE_MINUTES;
    public static final ModConfigSpec.IntValue IDLE_PATH_WIDTH;
    public static final ModConfigSpec.BooleanValue ORE_FOLLOW_ON;
    public static final ModConfigSpec.IntValue ORE_FOLLOW_BLOCKS;
    public static final ModConfigSpec.IntValue GOLEMS_SECONDS;
    public static final ModConfigSpec.IntValue GOLEMS_GROUP;
    public static final ModConfigSpec.IntValue GOLEMS_MAX;
    public static final ModConfigSpec.IntValue CATS_SECONDS;
    public static final ModConfigSpec.IntValue CATS_MIN_VILLAGERS;
    public static final ModConfigSpec.IntValue CATS_MAX;

    public static final ModConfigSpec.BooleanValue NO_RAIDS_ON;
    /**
     * Like PET_TAGS, this String-list handle is declared final, unlike the list handles further
     * down, which can be reassigned.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> NO_RAID_DIMENSIONS;

    public static final ModConfigSpec.BooleanValue STUCK_ON;

    public static final ModConfigSpec.BooleanValue AUTO_MINES_WALLS;
    public static final ModConfigSpec.BooleanValue AUTO_MINES_ON;
    public static final ModConfigSpec.BooleanValue HUNGER_ON;
    public static final ModConfigSpec.BooleanValue HUNGER_GLOW;
    public static final ModConfigSpec.BooleanValue HUNGER_INCLUDE_HUNGRY;

    public static final ModConfigSpec.BooleanValue RAID_ON;
    public static final ModConfigSpec.BooleanValue RAID_ROLEPLAY;
    public static final ModConfigSpec.BooleanValue RAID_HORN;
    public static final ModConfigSpec.BooleanValue CENSUS_ON;
    /**
     * From here on the handles are not final. Each stays null until assigned, and calling get() on
     * an unassigned one throws NullPointerException. Because any code can reassign them, a
     * reference copied into a local variable keeps pointing at the old handle after a
     * reassignment.
     */
    public static ModConfigSpec.BooleanValue INTEL_ON;
    public static ModConfigSpec.BooleanValue LEARN_ON;
    public static ModConfigSpec.BooleanValue BEDSIDE_ON;
    public static ModConfigSpec.BooleanValue ROADS_ON;
    public static ModConfigSpec.BooleanValue ROAD_ROUTES;
    /**
     * DoubleValue.get() returns a Double. Comparing two such results with == compares object
     * identity, not numeric value, unless at least one side is unboxed to double first.
     */
    public static ModConfigSpec.DoubleValue ROAD_DIRT;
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

}

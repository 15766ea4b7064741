/*
 * Decides once, on first use, which Additions fixes may run, by checking that the ZenteTra
 * methods and called names each fix relies on still exist. Each Group maps to a list of Need
 * entries in NEEDS. The first ok call runs check, which probes every Need through reflection or a
 * scan of the class file bytes. It stores the descriptions of the failed Needs per group in
 * missing and reports each group that has any. After that, ok and fallbackIfOff answer from
 * missing and also take a food fix or Mending fix's base group into account.
 */
package net.zentetra.additions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Checks once whether the ZenteTra members each Additions fix relies on are still there.
 * A fix whose members are missing is switched off on its own, and villagers use the logged
 * fallback for it; the other fixes carry on.
 */
public final class FoodHooks {

    /**
     * Owner name of a nested class, written with '$' because that is how Class.getName spells the
     * parameter types it is compared against in present.
     */
    private static final String CTX = "com.alex.test.village.brain.Activity$Context";
    private static final String STORAGE = "com.alex.test.village.building.StorageBuilding";

    /** The Additions fixes that can be switched off on their own, with their fallbacks. */
    public enum Group {
        RULEBOOK("the food rulebook", "the food rules"),
        RAW_LAST("raw food last", "ZenteTra's own meal order and Storage picks"),
        BRAIN_COUNT("the villagers' own food count", "ZenteTra's count "
                + "(and raw food counts as food at Storage)"),
        MEAL_FALLBACK("the meal when the fair share says no", "ZenteTra's one-item grab"),
        FAIR_SHARE("fair food sharing", "ZenteTra's one-room fair share"),
        COOK_TARGET("Cooks filling to their Stock number", "ZenteTra's two-day demand cap"),
        SPOILED("spoiled food only when starving", "ZenteTra's own count and grab "
                + "(spoiled food counts as food)"),
        FOOD_ROOMS("food trips and Cooks' drop-offs picking the Storage room",
                "ZenteTra's nearest Storage room"),
        MENDING("villagers' Mending from work", "ZenteTra's own Mending "
                + "(Miners' pickaxes and worn gear only)", false),
        MENDING_ORES("Miners' Mending from iron, copper and gold ore",
                "ZenteTra's ore experience only", false),
        MENDING_LOGS("Lumberjacks' Mending from logs", "no Mending for Lumberjacks' axes", false),
        MENDING_CROPS("Farmers' Mending from harvests", "no Mending for Farmers' tools", false),
        MENDING_BREEDING("Ranchers' Mending from breeding", "no Mending for Ranchers' shears", false);

        /**
         * what and fallback are used only in the messages check reports; food picks the base group
         * ok tests, RULEBOOK when true and MENDING when false.
         */
        final String what;
        final String fallback;
        final boolean food;

        Group(String what, String fallback) {
            // Two-argument constants are food fixes, so only the Mending groups pass false.
            this(what, fallback, true);
        }

        Group(String what, String fallback, boolean food) {
            this.what = what;
            this.fallback = fallback;
            this.food = food;
        }
    }

    /** One member a fix touches. {@code params} being {@code null} matches any overload. */
    private record Need(String owner, String method, String[] params, String calls) {
        /**
         * With no params the varargs array is empty, so only a zero-parameter overload matches, as
         * for NpcEntity.getInventory; callers pass (String[]) null to mean any overload instead.
         */
        static Need method(String owner, String method, String... params) {
            return new Need(owner, method, params, null);
        }

        /** A name that must appear somewhere in the owner's class file. */
        static Need call(String owner, String calledName) {
            return new Need(owner, null, null, calledName);
        }

        /**
         * Keeps only the simple name after the last dot, so a nested owner stays as e.g.
         * "CookPlanner$Pantry.target", and a call Need reads like "EatActivity calling
         * preference".
         */
        String describe() {
            String cls = owner.substring(owner.lastIndexOf('.') + 1);
            return calls != null ? cls + " calling " + calls : cls + "." + method;
        }
    }

    /**
     * Filled once by the static block and only read afterwards; a group with no entry is treated
     * as having no needs.
     */
    private static final Map<Group, List<Need>> NEEDS = new EnumMap<>(Group.class);

    static {
        // A method with parameters matches only if its declared parameter types are exactly these
        // fully qualified names in this order, so a renamed or re-typed parameter switches the
        // group off.
        NEEDS.put(Group.RULEBOOK, List.of(
                Need.method("com.alex.test.village.brain.EatActivity", "setAside", CTX),
                Need.method("com.alex.test.village.brain.EatActivity", "findFoodSlot", CTX)));
        NEEDS.put(Group.RAW_LAST, List.of(
                Need.method("com.alex.test.village.brain.EatActivity", "reserveMeals", (String[]) null),
                Need.call("com.alex.test.village.brain.EatActivity", "preference"),
                Need.method("com.alex.test.village.villagers.supplies.StorageSupplyRestocker",
                        "countCarriedFood", CTX),
                Need.method("com.alex.test.village.villagers.supplies.StorageSupplyRestocker",
                        "restockFood", CTX, STORAGE),
                Need.method("com.alex.test.village.villagers.supplies.StorageSupplyRestocker",
                        "foodOnShelves", CTX, STORAGE,
                        "com.alex.test.village.economy.StockReserves"),
                Need.method("com.alex.test.village.villagers.supplies.StorageSupplyRestocker",
                        "restockAfterStorageVisit", CTX, STORAGE,
                        "com.alex.test.village.villagers.tools.ProfessionToolRequirement"),
                Need.call("com.alex.test.village.villagers.supplies.StorageSupplyRestocker",
                        "baseTaste"),
                Need.method("com.alex.test.village.brain.FetchFromStorageActivity",
                        "hasFoodItMayTake", CTX, STORAGE),
                Need.method("com.alex.test.village.brain.FetchFoodActivity", "transact", CTX)));
        // MENDING is the base for every Mending group, so losing PickaxeUtils.repairFromExperience
        // or NpcEntity.getInventory turns them all off.
        NEEDS.put(Group.MENDING, List.of(
                Need.method("com.alex.test.village.villagers.miner.PickaxeUtils",
                        "repairFromExperience",
                        "net.minecraft.server.level.ServerLevel", "net.minecraft.world.item.ItemStack", "int"),
                Need.method("com.alex.test.entity.NpcEntity", "getInventory")));
        NEEDS.put(Group.MENDING_ORES, List.of(
                Need.method("com.alex.test.village.villagers.miner.behavior.MinerActivity",
                        "breakBlock", CTX, "net.minecraft.core.BlockPos"),
                Need.method("com.alex.test.village.villagers.miner.behavior.MinerActivity",
                        "wearPickaxe", CTX, "int"),
                Need.call("com.alex.test.village.villagers.miner.behavior.MinerActivity", "yieldOf")));
        NEEDS.put(Group.MENDING_LOGS, List.of(
                Need.method("com.alex.test.village.villagers.lumberjack.AxeUtils",
                        "damageAxeForLog", "net.minecraft.server.level.ServerLevel",
                        "com.alex.test.entity.inventory.InventoryManager", "int")));
        NEEDS.put(Group.MENDING_CROPS, List.of(
                Need.method("com.alex.test.village.villagers.farmer.behavior.FarmerActivity",
                        "performJob", CTX,
                        "com.alex.test.village.villagers.farmer.FarmerManager$Job")));
        NEEDS.put(Group.MENDING_BREEDING, List.of(
                Need.method("com.alex.test.village.brain.VillagerBrain", "onRancherJob", CTX,
                        "com.alex.test.village.brain.VillagerBrain$RancherJob", "float"),
                Need.call("com.alex.test.village.villagers.rancher.behavior.RancherActivity", "setInLove")));
        NEEDS.put(Group.BRAIN_COUNT, List.of(
                Need.method("com.alex.test.village.brain.VillagerBrain", "carriedFoodCount", CTX),
                Need.method("com.alex.test.village.villagers.cleric.behavior.ClericActivity",
                        "spareFood", CTX),
                Need.call("com.alex.test.village.villagers.cleric.behavior.ClericActivity",
                        "countCarriedFood"),
                Need.method("com.alex.test.village.stats.HungerSystem", "isFoodReserveLow", "int")));
        NEEDS.put(Group.MEAL_FALLBACK, List.of(
                Need.method("com.alex.test.village.brain.FetchFoodActivity", "transact", CTX),
                Need.call("com.alex.test.village.brain.FetchFoodActivity", "restockFood")));
        NEEDS.put(Group.SPOILED, List.of(
                Need.call("com.alex.test.village.brain.FetchFromStorageActivity",
                        "peekResourceFromChest"),
                Need.call("com.alex.test.village.brain.FetchFromStorageActivity",
                        "withdrawItemsFromChest"),
                Need.method("com.alex.test.village.brain.FetchFromStorageActivity", "spaceForChest",
                        CTX, STORAGE, "net.minecraft.core.BlockPos"),
                Need.method("com.alex.test.village.brain.FetchFromStorageActivity",
                        "hasFoodItMayTake", CTX, STORAGE),
                Need.method("com.alex.test.village.villagers.supplies.StorageSupplyRestocker",
                        "foodOnShelves", CTX, STORAGE,
                        "com.alex.test.village.economy.StockReserves"),
                Need.method("com.alex.test.village.villagers.supplies.StorageSupplyRestocker",
                        "countCarriedFood", CTX)));
        NEEDS.put(Group.FOOD_ROOMS, List.of(
                Need.method("com.alex.test.village.brain.FetchFromStorageActivity",
                        "selectStorage", CTX),
                Need.method("com.alex.test.village.brain.DepositActivity", "selectStorage", CTX)));
        NEEDS.put(Group.FAIR_SHARE, List.of(
                Need.method("com.alex.test.village.villagers.supplies.StorageSupplyRestocker",
                        "fairFoodTarget", CTX, "java.util.Map", "int")));
        NEEDS.put(Group.COOK_TARGET, List.of(
                Need.method("com.alex.test.village.villagers.cook.CookPlanner$Pantry", "target",
                        "com.alex.test.village.villagers.cook.settings.CookSettings",
                        "net.minecraft.world.item.Item")));

        // missing must be created here because the static block runs before the field initialisers
        // below; check fills it with one list per Group.
        missing = new EnumMap<>(Group.class);
    }

    /**
     * Volatile so that a thread seeing true also sees the lists check put into missing before the
     * write.
     */
    private static volatile boolean checked;
    private static final Map<Group, List<String>> missing;

    private FoodHooks() {}

    /** True when the fix can run: its own members exist, and so do those of its base group
     * (the rulebook for food fixes, {@code MENDING} for the Mending ones). */
    public static boolean ok(Group g) {
        // Double-checked: the cheap volatile read skips the synchronized check after the first
        // run.
        if (!checked) check();
        // Never null once check has run, because check stores a list for every Group value, an
        // empty one when nothing failed.
        if (!missing.get(g).isEmpty()) return false;
        // Example: COOK_TARGET is a food group, so even with CookPlanner$Pantry.target present it
        // returns false when the RULEBOOK methods are missing; MENDING_LOGS depends on MENDING
        // instead.
        Group base = g.food ? Group.RULEBOOK : Group.MENDING;
        // The base group skips this second test, since its own list was already checked above.
        if (g != base && !missing.get(base).isEmpty()) return false;
        return true;
    }

    /** What to print for a fix that is off: its fallback, or {@code null} when it is on. */
    public static String fallbackIfOff(Group g) {
        // Also triggers check on the first call, through ok.
        return ok(g) ? null : g.fallback;
    }

    private static synchronized void check() {
        // A second thread that waited on the lock returns here without probing or reporting again.
        if (checked) return;
        for (Group g : Group.values()) {
            List<String> gone = new ArrayList<>();
            // Every failing Need is collected rather than stopping at the first, so the report
            // names all the members that changed for a group.
            for (Need n : NEEDS.getOrDefault(g, List.of())) {
                try {
                    if (!present(n)) gone.add(n.describe());
                } catch (ClassNotFoundException | RuntimeException | LinkageError e) {
                    gone.add(n.describe());
                }
            }
            missing.put(g, gone);
        }
        // Set before the reports are made, so a call back into ok from the reporting code would
        // not re-enter the probing.
        checked = true;
        for (Group g : Group.values()) {
            List<String> gone = missing.get(g);
            if (!gone.isEmpty()) Log.problem("ZenteTra changed something " + g.what
                    + " needs (" + String.join(", ", gone) + "): villagers use " + g.fallback
                    + " for that until ZenteTra Additions is updated. Everything else carries on.");
        }
        // The rulebook backs every food fix, so losing it switches them all off.
        if (!missing.get(Group.RULEBOOK).isEmpty())
            Log.problem("Without the food rulebook every Additions food fix is off: "
                    + "villagers use ZenteTra's own food rules.");
    }

    private static boolean present(Need n) throws ClassNotFoundException {
        ClassLoader loader = FoodHooks.class.getClassLoader();
        // initialize is false, so probing loads the class but does not run its static
        // initialisers; a missing class throws and lands in the catch in check.
        Class<?> owner = Class.forName(n.owner(), false, loader);
        // Call Needs still require the class to load above, then search its raw bytes rather than
        // its methods.
        if (n.calls() != null) return classBytesMention(loader, n.owner(), n.calls());
        // Only methods declared in the owner itself are seen, not inherited ones.
        for (Method m : owner.getDeclaredMethods()) {
            if (!m.getName().equals(n.method())) continue;
            if (n.params() == null) return true;
            Class<?>[] p = m.getParameterTypes();
            // Overloads with a different parameter count are skipped, and the loop goes on to the
            // next method of the same name.
            if (p.length == n.params().length) {
                boolean same = true;
                // Stops comparing at the first mismatch; primitives compare by names such as
                // "int".
                for (int i = 0; i < p.length && same; i++)
                    same = p[i].getName().equals(n.params()[i]);
                if (same) return true;
            }
        }
        return false;
    }

    /**
     * Whether the owner's class file contains {@code name} as a UTF-8 byte run.
     */
    private static boolean classBytesMention(ClassLoader loader, String owner, String name) {
        // Nested owners keep their '$', which matches the class file name on the class path; a
        // null stream from an absent resource is allowed by try-with-resources.
        try (InputStream in = loader.getResourceAsStream(owner.replace('.', '/') + ".class")) {
            // A class file that cannot be found as a resource counts as not mentioning the name,
            // so the Need is reported gone.
            if (in == null) return false;
            byte[] data = in.readAllBytes();
            byte[] want = name.getBytes(StandardCharsets.UTF_8);
            // Checks every start offset where the whole name still fits; for a 9-byte name in a
            // 100-byte file that is offsets 0 to 91.
            for (int i = 0; i + want.length <= data.length; i++) {
                boolean at = true;
                for (int j = 0; j < want.length; j++) {
                    if (data[i + j] != want[j]) {
                        at = false;
                        break;
                    }
                }
                if (at) return true;
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }
}

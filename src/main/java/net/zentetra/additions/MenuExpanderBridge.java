/*
 * Gives the rest of the mod one place to read and write village and villager settings, open text
 * pages, and register shop, trader, ledger and skill-tree hooks with the optional Menu Expander
 * mod. Every public entry point first checks present(), then calls through a small nested holder
 * class, so Menu Expander's types are resolved only after that check passes. A RuntimeException or
 * LinkageError from the other mod becomes the caller's fallback value, false, or a log line. The
 * settings readers combine a villager's own rows with per-village values to produce a task
 * priority clamped to 0..5.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import com.alex.test.village.villagers.settings.SettingsSchema;
import com.alex.test.village.villagers.settings.SettingsSchemaRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

/**
 * The seam to Menu Expander's {@code MenuExpanderApi}. Every call out lives here,
 * behind the {@link #present} check, so nothing loads Menu Expander's classes when
 * it is absent. Calls that fail, or are missing from an older Menu Expander, fall
 * back to the caller's value.
 */
public final class MenuExpanderBridge {

    /**
     * Three states: null until present() first runs, then the cached answer from the mod loader.
     */
    private static Boolean present;

    /**
     * Whether Menu Expander is installed. Every bridge call out begins with this
     * check, so nothing reaches Menu Expander's classes when it is absent; we
     * settle the question once and keep the answer so we ask the loader only once.
     */
    static boolean present() {
        // The lookup goes by the mod id string, so the loader never has to load any Menu Expander
        // class for this check.
        if (present == null) present = ModList.get().isLoaded("zentetra_menu_expander");
        return present;
    }

    /**
     * A per-village switch, by id. {@code fallback} is returned when Menu Expander
     * is absent, the village is unknown, no rule carries {@code id}, or the call
     * fails or cannot be linked.
     */
    static boolean villageBool(MinecraftServer server, UUID village, String id, boolean fallback) {
        // A null village returns early, so Inner is never reached with a missing id.
        if (!present() || village == null) return fallback;
        try {
            // The rule is checked with has() before bool() runs, so an id the other mod does not
            // define gives the fallback instead of a call that might throw. Catching LinkageError
            // also covers a Menu Expander that lacks one of these methods.
            return Inner.has(id) ? Inner.bool(server, village, id) : fallback;
        } catch (RuntimeException | LinkageError e) {
            return fallback;
        }
    }

    /** {@link #villageBool} resolved from a live {@link VillageManager}. */
    static boolean villageBool(VillageManager mgr, String id, boolean fallback) {
        if (mgr == null || mgr.getLevel() == null) return fallback;
        // getVillageId() may be null here; the overload above returns the fallback in that case.
        return villageBool(mgr.getLevel().getServer(), mgr.getVillageId(), id, fallback);
    }

    /** A per-village number, by id. {@code fallback} stands in when absent. */
    static int villageInt(VillageManager mgr, String id, int fallback) {
        // Unlike villageBool, no village-id check is made here. A null id goes straight to
        // Inner.integer, and any exception it raises is caught below.
        if (!present() || mgr == null || mgr.getLevel() == null) return fallback;
        try {
            // The value comes back unclamped. priority() is the caller that bounds it to 0..5.
            return Inner.has(id) ? Inner.integer(mgr.getLevel().getServer(), mgr.getVillageId(), id) : fallback;
        } catch (RuntimeException | LinkageError e) {
            return fallback;
        }
    }

    /** Write a per-village number, by id. True when Menu Expander took it. */
    static boolean setVillage(MinecraftServer server, UUID village, String id, int value) {
        if (!present() || village == null) return false;
        try {
            // Because of the short-circuit &&, an unknown id returns false without attempting the
            // write.
            return Inner.has(id) && Inner.set(server, village, id, value);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Whether Menu Expander knows this rule id. */
    static boolean hasRule(String id) {
        if (!present()) return false;
        try {
            return Inner.has(id);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Kept in its own class so Menu Expander's village settings methods are only
     * linked when called, inside the guards above.
     */
    private static final class Inner {
        static boolean has(String id) {
            // Known ids are the keys of the settings map the API exposes. The other Inner methods
            // trust that this check has already run.
            return net.zentetra.menuexpander.api.MenuExpanderApi.villageSettings().containsKey(id);
        }

        static boolean bool(MinecraftServer s, UUID v, String id) {
            return net.zentetra.menuexpander.api.MenuExpanderApi.villageBool(s, v, id);
        }

        static int integer(MinecraftServer s, UUID v, String id) {
            return net.zentetra.menuexpander.api.MenuExpanderApi.villageInt(s, v, id);
        }

        static boolean set(MinecraftServer s, UUID v, String id, int value) {
            return net.zentetra.menuexpander.api.MenuExpanderApi.setVillage(s, v, id, value);
        }
    }

    /**
     * Hand beam and block marks to Menu Expander to repair. A no-op when Menu
     * Expander is absent; a failing or missing call is ignored.
     */
    static void repairMarks(ServerPlayer p, List<BlockPos> beams, List<BlockPos> blocks, List<BlockState> states) {
        if (!present()) return;
        try {
            net.zentetra.menuexpander.api.MenuExpanderApi.repairMarks(p, beams, blocks, states);
        } catch (RuntimeException | LinkageError e) {
            // Ignored: the marks simply stay unrepaired.
        }
    }

    /* ---------------------------------------------------------- shop & trader stock */


    /**
     * Registers the Rally Horn sale, the supply trader's wares and the Tradesman's
     * market menu with Menu Expander. Each sits in its own guarded call and only
     * logs when Menu Expander is too old for it.
     */
    static void registerSales() {
        if (!present()) return;
        try {
            // Each registration step gets its own try, so a failure in the shop and trader step
            // does not skip the market menu below.
            Sales.register();
        } catch (RuntimeException | LinkageError e) {
            Log.info("Menu Expander: couldn't register the shop and trader menu (needs Menu Expander 0.4 or newer): " + e);
        }
        // The Tradesman's market menu, on its own guard; the /village market
        // commands work without it.
        try {
            // The market menu is registered even if Sales.register failed above.
            MarketMenu.register();
        } catch (RuntimeException | LinkageError e) {
            Log.info("Menu Expander: no Tradesman trade menu for the Village market (needs Menu Expander 0.8.0 or newer); the /village market commands still work");
        }
    }

    /**
     * Kept in its own class so its references to Menu Expander's shop and trader
     * types are only loaded inside {@code registerSales}'s guard.
     */
    private static final class Sales {
        /** The professions one of which the village needs before a Rally Horn is sold. */
        private static final java.util.Set<com.alex.test.village.villagers.core.Profession> SOLDIERS =
                java.util.EnumSet.of(com.alex.test.village.villagers.core.Profession.GUARD,
                        com.alex.test.village.villagers.core.Profession.CAPTAIN,
                        com.alex.test.village.villagers.core.Profession.ARCHER,
                        com.alex.test.village.villagers.core.Profession.MAGE,
                        com.alex.test.village.villagers.core.Profession.CLERIC);

        static void register() {
            net.zentetra.menuexpander.api.MenuExpanderApi.shopHandler("additions.rally_horn",
                    new net.zentetra.menuexpander.api.ShopHandler() {
                        // A fixed base price passed to the shop handler. Any further pricing
                        // happens on Menu Expander's side.
                        @Override public int basePrice() { return 24; }

                        // Returns null when the horn may be sold, else the reason shown to the
                        // player. Checks run in order: server switch, then membership (skipped
                        // when p is null), then whether any soldier exists. For example, a village
                        // whose only villagers are farmers gets the "Needs a Guard…" text.
                        @Override public String unavailable(VillageManager mgr, ServerPlayer p) {
                            if (!Config.on(Config.RALLY_ON)) return "Rally Horns are switched off on this server.";
                            if (p != null && !RaidPresence.belongs(mgr, p))
                                return "Only the village's owner, officers and friends can buy one.";
                            boolean soldier = false;
                            for (com.alex.test.village.VillagerModel m : mgr.getVillagers()) {
                                // Villagers without a live entity have a null puppet and never
                                // count as soldiers, even if their stored profession would match.
                                com.alex.test.entity.NpcEntity npc = m.puppet();
                                if (npc != null && SOLDIERS.contains(npc.getProfession())) { soldier = true; break; }
                            }
                            return soldier ? null : "Needs a Guard, Captain, Archer, Mage or Cleric first.";
                        }

                        @Override public boolean give(VillageManager mgr, ServerPlayer p) {
                            net.minecraft.world.item.ItemStack horn = RallyHorn.create(p.serverLevel());
                            // If the inventory is full the horn is dropped as an item rather than
                            // lost. give therefore always reports success.
                            if (!p.getInventory().add(horn)) p.drop(horn, false);
                            Log.info("Rally Horn bought at the Mayor by " + p.getGameProfile().getName());
                            return true;
                        }
                    });

            net.zentetra.menuexpander.api.MenuExpanderApi.traderStock(
                    new net.zentetra.menuexpander.api.TraderStock() {
                        @Override public View view(ServerPlayer p, net.minecraft.world.entity.Entity trader) {
                            // A null menu view means SupplyTrade has nothing for this trader, and
                            // null is passed straight back.
                            SupplyTrade.MenuView v = SupplyTrade.menuView(p, trader);
                            if (v == null) return null;
                            java.util.ArrayList<Lot> lots = new java.util.ArrayList<>();
                            // Each lot is copied field by field into Menu Expander's own Lot type,
                            // keeping the original order so a buy index lines up with the
                            // displayed row.
                            for (SupplyTrade.MenuLot l : v.lots())
                                lots.add(new Lot(l.stack(), l.price(), l.left(), l.reason(), l.rare()));
                            // Details need View's six-argument constructor; when it is
                            // missing the view falls back to the five-argument form.
                            if (!v.details().isEmpty()) {
                                try {
                                    // On an older Menu Expander the six-argument constructor is
                                    // missing and this throws a LinkageError. That error is
                                    // swallowed, and the details are dropped.
                                    return new View(v.title(), v.level(), v.progress(), v.note(), lots, v.details());
                                } catch (LinkageError e) {
                                    // Older Menu Expander: fall through to the view without details.
                                }
                            }
                            return new View(v.title(), v.level(), v.progress(), v.note(), lots);
                        }

                        @Override public Result buy(ServerPlayer p, net.minecraft.world.entity.Entity trader, int index) {
                            // A one-element array serves as an out-parameter, because menuBuy
                            // returns the message while also reporting success.
                            boolean[] ok = {false};
                            String msg = SupplyTrade.menuBuy(p, trader, index, ok);
                            return new Result(ok[0], msg);
                        }
                    });

            // Skill trees in the villager screen's skill panel need Menu Expander
            // 0.5.1; on an older one this call fails to link and is only logged.
            try {
                // The lambda ignores the player and builds the tree only from the villager and
                // job.
                net.zentetra.menuexpander.api.MenuExpanderApi.skillTrees(
                        (p, npc, job) -> SkillTreeMenus.tree(npc, job));
                Log.info("Menu Expander: skill trees in the villager screen's skill panel");
            } catch (LinkageError e) {
                Log.info("Menu Expander: skill trees need Menu Expander 0.5.1 or newer");
            }
            // Logged whenever Sales.register reaches this point, whether or not the skill trees
            // linked.
            Log.info("Menu Expander: Rally Horn in the Mayor shop, supplies in the trader menu");

            // The Merchant's ledger needs TraderStock.Ledger (Menu Expander 0.6.4),
            // so it is gated on that class existing.
            try {
                // A reflective probe for the nested Ledger class. If it is absent,
                // ClassNotFoundException skips LedgerStock.register, so LedgerStock's references
                // to Ledger are never loaded.
                Class.forName("net.zentetra.menuexpander.api.TraderStock$Ledger");
                LedgerStock.register();
                Log.info("Menu Expander: the Merchant's ledger in the trader menu");
            } catch (ClassNotFoundException | LinkageError e) {
                Log.info("Menu Expander: the Merchant's ledger needs Menu Expander 0.6.4 or newer");
            }
        }
    }

    /**
     * A second trader provider that only offers the Merchant's ledger; its view and
     * buy return null. It is registered only behind the Ledger class check above.
     */
    private static final class LedgerStock {
        static void register() {
            net.zentetra.menuexpander.api.MenuExpanderApi.traderStock(
                    new net.zentetra.menuexpander.api.TraderStock() {
                        @Override public View view(ServerPlayer p, net.minecraft.world.entity.Entity trader) {
                            // This provider never offers lots or purchases. Those come from the
                            // provider registered in Sales.
                            return null;
                        }

                        @Override public Result buy(ServerPlayer p, net.minecraft.world.entity.Entity trader, int index) {
                            return null;
                        }

                        @Override public Ledger ledger(ServerPlayer p, net.minecraft.world.entity.Entity trader) {
                            // A null ledger view from MerchantLedger means this trader has no
                            // ledger, and it is returned as null.
                            MerchantLedger.View v = MerchantLedger.view(p, trader);
                            if (v == null) return null;
                            java.util.ArrayList<Entry> entries = new java.util.ArrayList<>();
                            for (MerchantLedger.Entry e : v.entries())
                                entries.add(new Entry(e.icon(), e.heading(), e.amount(), e.lines()));
                            // Entries are copied one to one into Menu Expander's Entry type,
                            // keeping their order.
                            return new Ledger(v.title(), v.summary(), entries);
                        }
                    });
        }
    }

    /* ---------------------------------------------------------------- text pages */

    /** A line of text and its color. The bridge's own shape for Menu Expander's. */
    record Line(String text, int color) {}

    /**
     * Open a page of text lines through Menu Expander. Returns true when the page
     * was opened, false when Menu Expander is absent or the call fails, so the
     * caller can fall back.
     */
    static boolean openPage(ServerPlayer p, String title, List<Line> lines) {
        // Returns false without touching Pages when the mod is absent, so the Pages class is never
        // loaded.
        if (!present()) return false;
        try {
            Pages.open(p, title, lines);
            // True only when the call returned without throwing.
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Kept in its own class, so the call out below sits behind
     * {@code openPage}'s guard.
     */
    private static final class Pages {
        static void open(ServerPlayer p, String title, List<Line> lines) {
            // Lines are converted one to one into Menu Expander's PageLine, keeping their order
            // and colors.
            ArrayList<net.zentetra.menuexpander.api.MenuExpanderApi.PageLine> out = new ArrayList<>();
            for (Line l : lines) out.add(new net.zentetra.menuexpander.api.MenuExpanderApi.PageLine(l.text(), l.color()));
            net.zentetra.menuexpander.api.MenuExpanderApi.openPage(p, title, out);
        }
    }

    /* ----------------------------------------------------------------- priorities */

    /** The villager's profession schema if it has a row with this id, else null. */
    private static SettingsSchema schema(NpcEntity npc, String id) {
        if (npc == null) return null;
        // A profession with no registered schema gives null here, and the method then returns
        // null.
        SettingsSchema s = SettingsSchemaRegistry.forProfession(npc.getProfession()).orElse(null);
        // Requiring the row to exist lets rowBool and rowInt use the fallback for ids a
        // profession's schema does not define, instead of reading a missing row.
        return (s != null && s.findRow(id).isPresent()) ? s : null;
    }

    /** A per-villager boolean, or {@code fallback} when there is no such row or the read fails. */
    public static boolean rowBool(NpcEntity npc, String id, boolean fallback) {
        try {
            SettingsSchema s = schema(npc, id);
            // Reads from this mod's own per-villager settings, not through Menu Expander. Reading
            // here does not require present().
            return s == null ? fallback : ProfessionSettings.of(npc, s).getBool(id);
        } catch (RuntimeException | LinkageError e) {
            return fallback;
        }
    }

    /** A per-villager integer, or {@code fallback} when there is no such row or the read fails. */
    public static int rowInt(NpcEntity npc, String id, int fallback) {
        try {
            SettingsSchema s = schema(npc, id);
            // A null npc also ends here as fallback, because schema() returns null for it.
            return s == null ? fallback : ProfessionSettings.of(npc, s).getInt(id);
        } catch (RuntimeException | LinkageError e) {
            return fallback;
        }
    }

    /**
     * A task's effective priority, clamped to 0..5: the village's value while the
     * villager follows the village ({@code prio.follow_village}, default on), else
     * the villager's own. {@code fallback} when Menu Expander is absent or no
     * value is set.
     */
    public static int priority(NpcEntity npc, VillageManager mgr, String job, String task, int fallback) {
        // Without Menu Expander the fallback is returned unclamped, so a fallback outside 0..5
        // passes through as is.
        if (!present()) return fallback;
        // The village key includes the job, while the villager key does not. With job "farmer" and
        // task "harvest", the keys read are "prio.farmer.harvest" and "prio.harvest". A villager
        // without the follow row counts as following the village.
        int v = rowBool(npc, "prio.follow_village", true)
                ? villageInt(mgr, "prio." + job + "." + task, fallback)
                : rowInt(npc, "prio." + task, fallback);
        // Clamping covers both stored values and the fallback. A village value of 8 becomes 5, and
        // a fallback of -1 becomes 0.
        return Math.max(0, Math.min(5, v));
    }

    /**
     * A private constructor, because the class holds only static helpers and is never
     * instantiated.
     */
    private MenuExpanderBridge() {}
}

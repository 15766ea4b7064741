/*
 * Decides whether a village's raid becomes a siege, and settles its reward. Per-village on/off
 * flags and the set of running sieges live in a SavedData on the overworld; isOn and set defer to
 * a menu rule whenever MenuExpanderBridge reports one. The expected order is: roll decides and
 * records; active, budget, withWarlord and announce shape the raid; won pays out and returns fame;
 * ended clears the flag. roll, active and ended catch runtime failures and answer as if there were
 * no siege.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;

/** Sieges: on or off per village (by rule menu when there is one, else a sidecar flag).
 *  A raid can escalate to a siege with the Warlord at the head of a bigger warband,
 *  scaled by config. Beat it and emeralds from the Warlord's war chest go into the
 *  village's Storage, plus fame for the village. Every hook falls back to the plain
 *  raid on any failure. */
public final class Sieges {

    /**
     * The rule key passed to MenuExpanderBridge.
     */
    static final String RULE = "additions.sieges";

    /** Sidecar on/off flags plus the active sieges, kept apart from the base save. */
    static final class Data extends net.minecraft.world.level.saveddata.SavedData {
        /**
         * on holds villages opted in without the menu, or not yet migrated to it; active holds
         * villages whose current raid was rolled as a siege.
         */
        final java.util.Set<java.util.UUID> on = new java.util.HashSet<>();
        final java.util.Set<java.util.UUID> active = new java.util.HashSet<>();

        static Data get(net.minecraft.server.MinecraftServer s) {
            // One shared instance is kept in the overworld's data storage under a fixed name; it
            // is loaded when saved before, otherwise created empty.
            return s.overworld().getDataStorage().computeIfAbsent(
                    new net.minecraft.world.level.saveddata.SavedData.Factory<>(
                            Data::new, Data::load, null), "zentetra_additions_sieges");
        }

        @Override public net.minecraft.nbt.CompoundTag save(
                net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider r) {
            // Both sets are stored as lists of UUID strings.
            tag.put("on", list(on));
            tag.put("active", list(active));
            return tag;
        }
        private static net.minecraft.nbt.ListTag list(java.util.Set<java.util.UUID> ids) {
            net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
            for (java.util.UUID id : ids) {
                l.add(net.minecraft.nbt.StringTag.valueOf(id.toString()));
            }
            return l;
        }
        static Data load(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider r) {
            Data d = new Data();
            // 8 is the NBT string tag type, so missing or differently typed lists read as empty.
            read(tag.getList("on", 8), d.on);
            read(tag.getList("active", 8), d.active);
            return d;
        }
        private static void read(net.minecraft.nbt.ListTag l, java.util.Set<java.util.UUID> into) {
            for (net.minecraft.nbt.Tag t : l) {
                // A malformed entry is skipped without dropping the others.
                try { into.add(java.util.UUID.fromString(t.getAsString())); }
                catch (IllegalArgumentException ignored) { }
            }
        }
    }

    /** Menu value wins, after a one-time migration of the sidecar flag; without the
     *  menu the sidecar flag decides. */
    static boolean isOn(net.minecraft.server.MinecraftServer s, java.util.UUID village) {
        Data d = Data.get(s);
        if (!MenuExpanderBridge.hasRule(RULE)) return d.on.contains(village);
        // With a menu, a leftover sidecar flag is moved into the menu as 1 and removed; marking
        // the data dirty saves the removal, so this happens only once.
        if (d.on.remove(village)) { // one-time import of a pre-menu choice
            MenuExpanderBridge.setVillage(s, village, RULE, 1);
            d.setDirty();
            return true;
        }
        return MenuExpanderBridge.villageBool(s, village, RULE, false);
    }

    static void set(net.minecraft.server.MinecraftServer s, java.util.UUID village,
                    boolean on) {
        Data d = Data.get(s);
        if (MenuExpanderBridge.hasRule(RULE)) {
            // The menu takes the choice, and any leftover sidecar flag is dropped so that isOn's
            // migration cannot later turn the village back on.
            MenuExpanderBridge.setVillage(s, village, RULE, on ? 1 : 0);
            if (d.on.remove(village)) d.setDirty();
            return;
        }
        // add and remove report a change, so the data is marked dirty only then; turning on a
        // village that is already on writes nothing.
        if (on ? d.on.add(village) : d.on.remove(village)) d.setDirty();
    }

    /** Rolls whether this raid is a siege and records the outcome:
     *  true = siege, false = plain raid as usual. */
    public static boolean roll(VillageManager mgr, java.util.random.RandomGenerator rng) {
        try {
            // Off by config or without a level means a plain raid, with the active flag left
            // untouched.
            if (!Config.on(Config.SIEGES_ON)
                    || mgr.getLevel() == null) return false;
            net.minecraft.server.MinecraftServer s = mgr.getLevel().getServer();
            Data d = Data.get(s);
            // isOn is checked first, so no random draw happens for a village that is off; with a
            // SIEGE_CHANCE of 0.25, about one raid in four becomes a siege.
            boolean siege = isOn(mgr.getLevel().getServer(), mgr.getVillageId())
                    && rng.nextDouble() < Config.SIEGE_CHANCE.get();
            // A plain raid also clears a stale active flag.
            if (siege ? d.active.add(mgr.getVillageId()) : d.active.remove(mgr.getVillageId())) {
                d.setDirty(); // persists across restarts
            }
            return siege;
        } catch (RuntimeException e) {
            // A failure is logged and falls back to a plain raid.
            Log.info("Siege roll failed: " + e);
            return false;
        }
    }

    /** True while a siege is underway for this village. */
    public static boolean active(VillageManager mgr) {
        // Any failure reads as no siege.
        try { return mgr.getLevel() != null && Data.get(mgr.getLevel().getServer()).active.contains(mgr.getVillageId()); }
        catch (RuntimeException e) { return false; }
    }

    /** Budget scaler: sieges field a bigger force. */
    public static int budget(int budget) {
        // Rounds half up: a budget of 7 at scale 1.5 gives 10.5, which becomes 11.
        return (int) Math.round(budget * Config.SIEGE_SCALE.get());
    }

    /** Warlord leads the last wave unless some wave already has him. Returns a new list
     *  when adding him; never mutates the caller's buckets. */
    public static java.util.List<java.util.List<com.alex.test.village.raid.RaiderKind>> withWarlord(
            java.util.List<java.util.List<com.alex.test.village.raid.RaiderKind>> waves) {
        // An empty wave list is returned as it is, without a Warlord.
        if (waves.isEmpty()) return waves;
        for (java.util.List<com.alex.test.village.raid.RaiderKind> w : waves) {
            if (w.contains(com.alex.test.village.raid.RaiderKind.WARLORD)) return waves;
        }
        java.util.ArrayList<java.util.List<com.alex.test.village.raid.RaiderKind>> copy
                = new java.util.ArrayList<>();
        for (java.util.List<com.alex.test.village.raid.RaiderKind> w : waves) {
            // Each inner list is copied so the caller's lists stay unchanged.
            copy.add(new java.util.ArrayList<>(w));
        }
        // The Warlord is placed at the front of the last wave.
        copy.get(copy.size() - 1).add(0, com.alex.test.village.raid.RaiderKind.WARLORD);
        return copy;
    }

    /** The loudest possible alarm for an active siege. */
    public static void announce(VillageManager mgr) {
        if (!active(mgr)) return;
        net.minecraft.network.chat.MutableComponent msg = net.minecraft.network.chat.Component
                .literal("SIEGE! ").withStyle(net.minecraft.ChatFormatting.DARK_RED,
                        net.minecraft.ChatFormatting.BOLD)
                .append(net.minecraft.network.chat.Component.literal("This is no ordinary raid: "
                        + "the Warlord himself is marching on " + VillageAudience.inName(mgr)
                        + " with a far bigger warband. Beat them for better spoils.")
                        .withStyle(s -> s.withColor(net.minecraft.ChatFormatting.RED)
                                .withBold(false)));
        // Sent as an urgent alert together with a plain-text line.
        VillageAudience.urgent(mgr.getLevel().getServer(), mgr, msg,
                "SIEGE! The Warlord is marching on the village with a big warband!");
        Log.info("Siege on " + VillageAudience.inName(mgr));
    }

    /** A siege repelled: emeralds from the Warlord's war chest in the village's own
     *  Storage (overflow by the bell) plus extra fame. Returns the fame. */
    public static int won(VillageManager mgr, net.minecraft.server.level.ServerLevel level) {
        // Without an active siege there is no payout and no fame.
        if (!active(mgr)) return 0;
        int emeralds = Config.SIEGE_EMERALDS.get();
        int left = 0;
        while (emeralds > 0) {
            // The emeralds go out in stacks of at most 64: 150 gives 64, 64 and 22.
            int n = Math.min(64, emeralds); emeralds -= n;
            // Each stack passes through VillageItemOwnership.produce and then VillageStock.put,
            // which returns whatever did not fit.
            net.minecraft.world.item.ItemStack rest = VillageStock.put(level, mgr,
                    com.alex.test.village.tokens.VillageItemOwnership.produce(
                            new net.minecraft.world.item.ItemStack(
                                    net.minecraft.world.item.Items.EMERALD, n), mgr));
            // left only changes the wording of the message.
            left += rest.getCount();
            // A remainder is dropped above the bell when the village has one.
            if (!rest.isEmpty() && mgr.getBellPos() != null) {
                net.minecraft.world.level.block.Block.popResource(level,
                        mgr.getBellPos().above(), rest);
            }
        }
        net.minecraft.network.chat.MutableComponent msg = net.minecraft.network.chat.Component
                .literal("The siege is broken! ").withStyle(net.minecraft.ChatFormatting.GOLD,
                        net.minecraft.ChatFormatting.BOLD)
                .append(net.minecraft.network.chat.Component.literal(Config.SIEGE_EMERALDS.get()
                        + " emeralds from the Warlord's war chest went into "
                        + VillageAudience.inName(mgr) + "'s Storage"
                        + (left > 0 ? " (Storage was full: the rest is by the bell)" : "")
                        + ", and the village's fame grew.")
                        .withStyle(s -> s.withColor(net.minecraft.ChatFormatting.YELLOW)
                                .withBold(false)));
        VillageAudience.routine(level.getServer(), mgr, msg);
        Log.info("Siege beaten at " + VillageAudience.inName(mgr));
        // The fame comes from config; won leaves the active flag set, and ended clears it.
        return Config.SIEGE_FAME.get();
    }

    /** Clears the village's active siege flag. */
    public static void ended(VillageManager mgr) {
        try {
            Data d = Data.get(mgr.getLevel().getServer());
            // The data is marked dirty only when a flag was actually removed.
            if (d.active.remove(mgr.getVillageId())) d.setDirty();
        } catch (RuntimeException ignored) { }
    }

    /**
     * No instances: the class has only static members.
     */
    private Sieges() { }
}

/*
 * Keeps a per-village standing score for each player, stored in server saved data keyed by village
 * id and then player UUID. Event hooks for damage, deaths, block placement, raid ends, rescues,
 * cures and Merchant dealings pick a Source and call change. change clips the amount to that
 * source's daily cap in the player's Rec and passes a signed delta to apply. apply clamps the
 * score, saves it and messages the player. A once-a-minute tick fades idle scores, and the
 * /village standing commands read the same records through points.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.claims.VillageClaim;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * How a village sees you — per village, never global. Titles come from
 * {@code standingLevels}; points are earned doing things FOR the village and
 * shrink when you hurt it. Idle days fade points, but never below the start
 * of the level already reached.
 */
public final class Standing {
    /** Every way standing moves. Amounts and daily caps are themselves config. */
    public enum Source {
        /** The villagers fought and won. */
        RAID_WON("raid_won", 40, 80, true, "helped win the raid"),
        /** A captive was pulled out of the kidnapper's camp. */
        CAPTIVE_FREED("captive_freed", 30, 60, true, "freed a villager from the kidnappers"),
        /** A monster died inside the village. */
        MONSTER_KILLED("monster_killed", 2, 20, true, "killed a monster in the village"),
        /** The monster that died was after one of the village's villagers. */
        VILLAGER_SAVED("villager_saved", 5, 25, true, "saved a villager from a monster"),
        /** A Champion fell near the village. */
        CHAMPION_KILLED("champion_killed", 40, 80, true, "slew a Champion near the village"),
        /** A zombie villager was cured. */
        VILLAGER_CURED("villager_cured", 25, 50, true, "cured a zombie villager"),
        /** Monster damage was put back. */
        DAMAGE_REPAIRED("damage_repaired", 1, 20, true, "repaired monster damage"),
        /** You handed the Merchant what he asked for. */
        MERCHANT_REQUEST("merchant_request", 25, 50, true, "handed the Merchant his request"),
        /** A normal trade with the Merchant — a thank-you. */
        MERCHANT_TRADE("merchant_trade", 1, 10, true, "traded with the Merchant"),
        /** A bounty delivered. */
        BOUNTY_DONE("bounty_done", 20, 200, true, "finished a bounty"),
        /** A bounty given up. */
        BOUNTY_DROPPED("bounty_dropped", 5, 15, false, "dropped a bounty"),
        /**
         * Losses start here: gain is false, so change negates the amount before apply. onDamage
         * only reaches VILLAGER_HURT after it has already warned the player once that day.
         */
        VILLAGER_HURT("villager_hurt", 5, 30, false, "hurt a villager"),
        /**
         * With the defaults, each kill costs 150 and the cap is 450, so the fourth kill in a day
         * costs nothing more.
         */
        VILLAGER_KILLED("villager_killed", 150, 450, false, "killed a villager"),
        /**
         * Charged only to non-members inside the village, for animals that PetSafety counts as
         * livestock but not as a pet.
         */
        LIVESTOCK_KILLED("livestock_killed", 10, 60, false, "killed the village's livestock"),
        /**
         * Only golems that are not player-created count, and only inside a village the player does
         * not belong to.
         */
        GOLEM_KILLED("golem_killed", 30, 90, false, "killed the village's iron golem");

        /**
         * Key under which the day's running total is kept in Rec.today and in saved data, so
         * existing daily counts follow this string.
         */
        final String key;
        final String reason;
        /**
         * Built-in defaults only; the amount() and cap() accessors prefer config. A cap of zero or
         * less means no daily limit.
         */
        final int amount, cap;
        /**
         * Chooses the sign: change passes +n for gains and -n for losses.
         */
        final boolean gain;

        Source(String key, int amount, int cap, boolean gain, String reason) {
            this.key = key; this.amount = amount; this.cap = cap; this.gain = gain;
            this.reason = reason;
        }

        /** Configured amount, or the built-in default before the config boots. */
        int amount() {
            // A source with no config entry gets a null and falls back to the default; an
            // IllegalStateException from an unloaded config does the same.
            try { var v = Config.STANDING_AMOUNT.get(this); return v == null ? amount : v.get(); }
            catch (IllegalStateException early) { return amount; }
        }

        /** Configured daily cap, or the built-in default before the config boots. */
        int cap() {
            // A configured cap of 0 switches the daily limit off rather than blocking the source.
            try { var v = Config.STANDING_CAP.get(this); return v == null ? cap : v.get(); }
            catch (IllegalStateException early) { return cap; }
        }
    }

    /**
     * Static members only; never instantiated.
     */
    private Standing() {}

    /** Master switch — read live, so toggling it takes effect for the next shove. */
    static boolean on() { return Config.on(Config.STANDING_ON); }

    /**
     * A title and the point threshold at which it begins.
     */
    record Level(String name, int at) {}

    /** The configured ladder, cheapest first. A bad line is skipped. */
    private static List<Level> levels() {
        // Config is parsed again on every call, so edits to the ladder take effect without a
        // restart.
        List<Level> out = new ArrayList<>();
        try {
            for (String s : Config.STANDING_LEVELS.get()) {
                // The last whitespace-separated token is the threshold and the rest, rejoined with
                // single spaces, is the name: "Good Neighbour 200" becomes the name "Good
                // Neighbour" at 200.
                String[] p = s.trim().split("\\s+");
                // A line with only one token has no name or no number, so it is skipped.
                if (p.length < 2) continue;
                try {
                    out.add(new Level(String.join(" ", Arrays.copyOf(p, p.length - 1)),
                        Integer.parseInt(p[p.length - 1])));
                } catch (NumberFormatException bad) { /* skip the line */ }
            }
        } catch (IllegalStateException early) {}
        // The built-in ladder is used only when no valid line survives, which includes the case
        // where config has not loaded yet.
        if (out.isEmpty()) out.addAll(List.of(new Level("Stranger", 0), new Level("Known", 100),
            new Level("Friend", 300), new Level("Trusted", 700), new Level("Hero", 1500)));
        // Ascending order is what levelIndex and nextLevel rely on; List.sort is stable, so equal
        // thresholds keep their config order.
        out.sort((a, b) -> Integer.compare(a.at(), b.at()));
        return out;
    }

    /** Index of the highest level these points reach; 0 when they reach none. */
    public static int levelIndex(int points) {
        List<Level> ls = levels();
        int i = 0;
        // Because the list is ascending, the last index whose threshold is met is the highest.
        // With the default ladder, 350 points gives index 2 (Friend). Points below every threshold
        // still give 0, so the first title is reported.
        for (int k = 0; k < ls.size(); k++) if (points >= ls.get(k).at()) i = k;
        return i;
    }

    public static String levelName(int points) { return levels().get(levelIndex(points)).name(); }

    /** The level index for a name, or -1. */
    static int levelIndexOf(String name) {
        List<Level> ls = levels();
        // Case-insensitive, and the first match wins if two levels share a name.
        for (int i = 0; i < ls.size(); i++) if (ls.get(i).name().equalsIgnoreCase(name)) return i;
        return -1;
    }

    /** How much more of this source could be earned today with this village. Integer.MAX_VALUE when uncapped, off or unknown. */
    static int leftToday(VillageManager mgr, ServerPlayer p, Source src) {
        // Callers treat Integer.MAX_VALUE as no limit, so a disabled cap or a disabled system
        // never blocks them.
        int cap = src.cap();
        if (cap <= 0 || !on()) return Integer.MAX_VALUE;
        // rec creates an empty record for a new player and village pair as a side effect.
        Rec r = rec(mgr, p);
        if (r == null) return Integer.MAX_VALUE;
        // Counts from an earlier day are ignored without being cleared. For example, a cap of 20
        // with 18 already banked today leaves 2.
        int used = r.day == today() ? r.today.getOrDefault(src.key, 0) : 0;
        return Math.max(0, cap - used);
    }

    /** One player with one village — the only row that ever changes. */
    static final class Rec {
        int points;
        long lastGain, lastFade, day, greeted, gift;
        boolean warned;
        final Map<String, Integer> today = new HashMap<>();   // source -> points banked this day
    }

    /**
     * Returns null when ServerLifecycleHooks reports no running server, so every caller checks for
     * null.
     */
    static Data data() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        return s == null ? null : Data.get(s);
    }

    /**
     * Unlike points(), this creates the record if it is missing.
     */
    static Rec rec(VillageManager mgr, ServerPlayer p) {
        Data d = data();
        return (d == null || mgr == null || p == null) ? null : d.rec(mgr.getVillageId(), p.getUUID());
    }

    /**
     * Marks the saved data for writing on the next save.
     */
    static void dirty() { Data d = data(); if (d != null) d.setDirty(); }

    /**
     * The threshold of the level already reached. Fading never goes below it.
     */
    private static int levelStart(int points) { return levels().get(levelIndex(points)).at(); }

    /**
     * Null at the top of the ladder, which describe and bar show as no next goal.
     */
    private static Level nextLevel(int points) {
        List<Level> ls = levels();
        int i = levelIndex(points);
        return i + 1 < ls.size() ? ls.get(i + 1) : null;
    }

    /** Points a leader's standing can never fall below. */
    private static int floorPoints() {
        // The config names a level rather than a number. The name is matched case-insensitively,
        // and an unknown name gives 0, which means no floor.
        String want;
        // Before config loads the floor is "Friend", which is 300 on the built-in ladder.
        try { want = Config.STANDING_MEMBER_FLOOR.get().trim(); } catch (IllegalStateException early) { want = "Friend"; }
        for (Level l : levels()) if (l.name().equalsIgnoreCase(want)) return l.at();
        return 0;
    }

    /** The village's owner or an officer. */
    static boolean leader(VillageManager mgr, UUID player) {
        // A claim with no owner has no leaders, so nobody gets the floor there.
        VillageClaim claim = mgr.claim();
        if (claim == null || !claim.hasOwner()) return false;
        ClaimRank r = claim.rankOf(player);
        return r == ClaimRank.OWNER || r == ClaimRank.OFFICER;
    }

    /** Family if this village took them in. Same test raids use, so the rules agree. */
    static boolean member(VillageManager mgr, ServerPlayer p) {
        // Uses the same test as RaidPresence, so standing and raids agree on who belongs.
        return RaidPresence.belongs(mgr, p);
    }

    // ===== reading standing =====

    public static int points(UUID village, UUID player) {
        // Reads without creating a record, so looking up a stranger leaves no row behind.
        Data d = data();
        if (d == null || village == null || player == null) return 0;
        Map<UUID, Rec> m = d.villages.get(village);
        Rec r = m == null ? null : m.get(player);
        int pts = r == null ? 0 : r.points;
        // Owners and officers never fall below the member floor.
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        // The village may no longer be in the registry; in that case no leader floor applies.
        VillageManager mgr = s == null ? null : com.alex.test.village.VillageManagerRegistry.get(s).get(village);
        // The floor is applied only on read and the stored value is not raised. An officer with 40
        // stored points reads as 300 under the default floor.
        if (mgr != null && leader(mgr, player)) pts = Math.max(pts, floorPoints());
        return pts;
    }

    public static String levelName(UUID village, UUID player) { return levelName(points(village, player)); }

    // ===== changing standing =====

    /** Apply one unit of a source's change. */
    static void change(VillageManager mgr, ServerPlayer p, Source src) { change(mgr, p, src, 1); }

    /** While set, changes add up in quietShown instead of messaging the player. */
    private static boolean quiet;
    private static int quietShown;

    /** Apply a standing change but show one combined message instead of many. */
    static int changeQuietly(VillageManager mgr, ServerPlayer p, Source src, int times) {
        // The total is reset first so it reflects only this call. The finally block clears the
        // flag so that an exception cannot silence every later message. Level-change messages from
        // apply still go out while quiet.
        quiet = true; quietShown = 0;
        try { change(mgr, p, src, times); return quietShown; }
        finally { quiet = false; }
    }

    /** Apply a change, honouring the daily cap. */
    static void change(VillageManager mgr, ServerPlayer p, Source src, int times) {
        // Fake players, such as machines that act as players, never earn or lose standing.
        if (!on() || mgr == null || p == null || p instanceof FakePlayer) return;
        // A times value below 1 counts as 1. For example, an amount of 2 with times 5 gives 10.
        int n = src.amount() * Math.max(1, times);
        // A configured amount of zero or less switches the source off.
        if (n <= 0) return;
        Data d = data();
        if (d == null) return;
        Rec r = d.rec(mgr.getVillageId(), p.getUUID());
        long today = today();
        // The first change on a new day wipes the per-source totals and the hurt warning.
        if (r.day != today) { r.day = today; r.today.clear(); r.warned = false; }
        int used = r.today.getOrDefault(src.key, 0);
        int cap = src.cap();
        // Clipped to what is left today. With MONSTER_KILLED capped at 20 and 16 used, a 10-point
        // batch becomes 4.
        if (cap > 0) n = Math.min(n, cap - used);
        if (n <= 0) return;       // this well is dry for today
        // The clipped raw amount is banked before apply, so the cap counts it even if apply's
        // clamps show less.
        r.today.put(src.key, used + n);
        // Losses also bank positive totals, so a loss source's cap limits how much can be taken in
        // a day.
        apply(mgr, p, r, src.gain ? n : -n, src.reason, today);
    }

    /** Raw amount with no cap — for callers that already did their own math. */
    public static void add(VillageManager mgr, ServerPlayer p, int n, String reason) {
        // Skips the daily totals and the day rollover entirely, and n may be negative.
        if (!on() || mgr == null || p == null || n == 0) return;
        Data d = data();
        if (d == null) return;
        apply(mgr, p, d.rec(mgr.getVillageId(), p.getUUID()), n, reason, today());
    }

    /**
     * This is the only place points move apart from fading and the set command.
     */
    private static void apply(VillageManager mgr, ServerPlayer p, Rec r, int delta, String reason, long today) {
        // Leaders never drop below the floor, and everyone else never drops below zero.
        int floor = leader(mgr, p.getUUID()) ? floorPoints() : 0;
        // A stored value below the floor is treated as the floor first. A leader with 40 stored
        // points and +10 goes from 300 to 310, showing +10. A non-leader with 20 points and -30
        // ends at 0, showing -20.
        int before = Math.max(r.points, floor), after = Math.max(floor, Math.max(0, before + delta));
        // Only gains move lastGain, and tick waits the grace period after lastGain before fading.
        if (delta > 0) r.lastGain = today;   // a gain buys another day off fading
        r.points = after;
        data().setDirty();
        // The shown amount is the real change after clamps, not the requested delta.
        int shown = after - before;
        // A change fully absorbed by a clamp is silent and does not notify or log.
        if (shown == 0) return;
        String village = VillageAudience.inName(mgr);
        int lvBefore = levelIndex(before), lvAfter = levelIndex(after);
        Component line = Component.literal((shown > 0 ? "+" : "") + shown + " standing with " + village + ": " + reason)
            .withStyle(shown > 0 ? ChatFormatting.GREEN : ChatFormatting.RED);
        // Small swings go to the action bar so a big night isn't forty chat lines — a level change always goes to chat.
        boolean small = Math.abs(shown) < smallAt();
        if (lvAfter != lvBefore) small = false;
        // Quiet mode only folds the points line into the total; the level messages below still go
        // out.
        if (quiet) quietShown += shown;
        else if (small) p.displayClientMessage(line, true);
        else p.sendSystemMessage(line);
        if (lvAfter > lvBefore) {
            p.sendSystemMessage(Component.literal(village + " now sees you as " + article(levelName(after)) + ".")
                .withStyle(ChatFormatting.GOLD));
            var coming = new java.util.ArrayList<String>();
            // Climbing from index 1 to 3 lists the perks of levels 2 and 3 together.
            for (int l = lvBefore + 1; l <= lvAfter; l++) coming.addAll(Perks.at(l));   // perks of every level climbed
            if (!coming.isEmpty()) p.sendSystemMessage(Component.literal("  New: "
                + String.join(", ", coming) + ".").withStyle(ChatFormatting.YELLOW));
        } else if (lvAfter < lvBefore)
            p.sendSystemMessage(Component.literal(village + " now only sees you as " + article(levelName(after)) + ".")
                .withStyle(ChatFormatting.RED));
        Log.info("Standing: " + p.getGameProfile().getName() + " " + (shown > 0 ? "+" : "") + shown + " with "
            + village + " (" + reason + "), now " + after + " (" + levelName(after) + ")");
    }

    /** Standing changes smaller than this travel the action bar (0 = always chat). */
    private static int smallAt() {
        // The default is 5. A value of 0 sends everything to chat, because no absolute value is
        // below 0.
        try { return Config.STANDING_SMALL.get(); } catch (IllegalStateException early) { return 5; }
    }

    /** "Trusted" → "a Trusted", so the name reads as an impression, not a label pasted on. */
    private static String article(String level) {
        // An empty name is returned unchanged, because charAt(0) would throw.
        if (level.isEmpty()) return level;
        char c = Character.toLowerCase(level.charAt(0));
        // Only the first letter is tested, so "Hero" becomes "a Hero" and "Outcast" becomes "an
        // Outcast".
        return ("aeiou".indexOf(c) >= 0 ? "an " : "a ") + level;
    }

    /**
     * Uses the server's local calendar date, so daily caps and fading roll over at local midnight.
     */
    private static long today() { return java.time.LocalDate.now().toEpochDay(); }

    // ===== fading =====

    private static int ticks;

    static void tick(MinecraftServer server) {
        // The counter is static and shared, and at 20 ticks a second 1200 ticks is one minute.
        if (!on() || ++ticks < 1200) return;     // once a minute is plenty
        ticks = 0;
        // per is the number of points lost per idle day, and after is the number of grace days
        // after the last gain. These reads are not guarded against an unloaded config.
        int per = Config.STANDING_FADE.get(), after = Config.STANDING_FADE_AFTER.get();
        if (per <= 0) return;
        Data d = Data.get(server);
        long today = today();
        boolean changed = false;
        for (Map<UUID, Rec> v : d.villages.values()) for (Rec r : v.values()) {
            // Empty records have nothing to fade.
            if (r.points <= 0) continue;
            // Fading counts from whichever is later, the last fade or the end of the grace period.
            // With lastGain on day 100, after 3 and lastFade 0, from is 103, so day 105 fades 2 ×
            // per.
            long from = Math.max(r.lastFade, r.lastGain + after);
            // A record already faded today is skipped, so the many passes within a day do not
            // compound.
            if (today <= from) continue;
            int start = levelStart(r.points);
            // The multiplication is capped at Integer.MAX_VALUE before the cast, and the result
            // stops at the current level's start. For example, 350 points with a Friend threshold
            // of 300, per 10 and 10 idle days gives 250, clamped to 300.
            int faded = Math.max(start, r.points - (int) Math.min(Integer.MAX_VALUE, (today - from) * per));
            // Stamping today makes the next pass measure only days after this one.
            r.lastFade = today;
            if (faded != r.points) {
                r.points = faded;
            }
            changed = true;
        }
        if (changed) d.setDirty();
    }

    // ===== event hooks =====

    static void onDamage(LivingDamageEvent.Post e) {
        // Runs before the on() check, so raid helpers are still recorded for Bounties when
        // standing is switched off.
        if (e.getEntity() instanceof Mob raider && !(raider instanceof NpcEntity)
            && e.getNewDamage() > 0 && raider.level() instanceof ServerLevel rl) raidKill(rl, raider, e.getSource().getEntity());
        if (!on() || !(e.getEntity() instanceof NpcEntity npc) || e.getNewDamage() <= 0) return;
        // Creative players never lose standing for hurting villagers.
        if (!(e.getSource().getEntity() instanceof ServerPlayer p) || p.isCreative()) return;
        VillageManager mgr = SkillTrees.villageOf(npc);
        // This is the post-damage event, so a fatal hit sees a dead NPC here and is left to
        // onDeath.
        if (mgr == null || !npc.isAlive()) return;             // death has its own rule below
        // Members are exempt from hurt penalties unless config turns that on.
        if (member(mgr, p) && !Config.on(Config.STANDING_MEMBERS_HURT)) return;
        if (Source.VILLAGER_HURT.amount() <= 0) return;        // switched off in config
        Data d = data(); if (d == null) return;
        Rec r = d.rec(mgr.getVillageId(), p.getUUID());
        long today = today();
        // The day must roll over here before warned is read, otherwise yesterday's warning would
        // still count.
        if (r.day != today) { r.day = today; r.today.clear(); r.warned = false; }
        if (!r.warned) {
            // One shove reads as an accident. Warn first; count the second.
            r.warned = true;
            p.sendSystemMessage(Component.literal("Careful: " + npc.getName().getString()
                + " lives in " + VillageAudience.inName(mgr) + ". Hurting its villagers costs you standing there.")
                .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // From the second hit on, each hit costs one unit, up to the daily cap.
        change(mgr, p, Source.VILLAGER_HURT);
    }

    static void onDeath(LivingDeathEvent e) {
        // Only server-side deaths are handled.
        if (!(e.getEntity().level() instanceof ServerLevel level)) return;
        Entity dead = e.getEntity();
        Entity by = e.getSource().getEntity();
        // Runs before the on() check, for the same reason as in onDamage.
        if (dead instanceof net.minecraft.world.entity.Mob rm) raidKill(level, rm, by);
        if (!on()) return;
        if (!(by instanceof ServerPlayer p) || p instanceof FakePlayer) return;
        if (dead instanceof NpcEntity npc) {
            VillageManager mgr = SkillTrees.villageOf(npc);
            if (mgr == null) return;
            // Members are exempt from kill penalties unless config turns that on.
            if (member(mgr, p) && !Config.on(Config.STANDING_MEMBERS_KILL)) return;
            // Returns early so a villager never also counts as a monster or livestock below.
            change(mgr, p, Source.VILLAGER_KILLED);
            return;
        }
        // Champions are checked first; a Champion that is also a monster earns both.
        VillageManager here = VillageManagerRegistry.get(level.getServer()).findVillageAt(level, dead.blockPosition());
        // Champions are recognised by the persistent-data key "ttchamp".
        if (dead.getPersistentData().contains("ttchamp")) {
            // Outside any village, the nearest one in range gets the credit.
            VillageManager near = here != null ? here : nearVillage(level, dead, Config.STANDING_NEAR.get());
            if (near != null) change(near, p, Source.CHAMPION_KILLED);
        }
        // Monster kills count only inside a village, but a monster that is also a Champion still
        // got credit above.
        if (dead instanceof Enemy) {
            if (here != null) {
                change(here, p, Source.MONSTER_KILLED);
                // The monster was after one of this village's villagers.
                if (dead instanceof net.minecraft.world.entity.Mob m
                    && m.getTarget() instanceof NpcEntity target
                    && here.getVillageId().equals(villageId(target)))
                    change(here, p, Source.VILLAGER_SAVED);
            }
            // Monsters never fall through to the golem and livestock penalties.
            return;
        }
        // Members, creative players and kills outside any village carry no penalty.
        if (here == null || member(here, p) || p.isCreative()) return;
        if (dead instanceof IronGolem g && !g.isPlayerCreated()) change(here, p, Source.GOLEM_KILLED);
        else if (PetSafety.isLivestock(dead) && !PetSafety.isPet(dead)) change(here, p, Source.LIVESTOCK_KILLED);
    }

    /** The village an NPC is bound to, or null — null is a normal answer. */
    private static UUID villageId(NpcEntity npc) {
        // Any runtime or linkage failure is read as unbound.
        try {
            VillagerVillageLink link = npc.getVillageLink();
            return link == null ? null : link.villageId();
        } catch (RuntimeException | LinkageError none) { return null; }
    }

    /** The closest village in this level whose border or bell lies within {@code blocks} of the entity. */
    private static VillageManager nearVillage(ServerLevel level, Entity e, int blocks) {
        // A village with a border is matched against its bounds, and one without a border is
        // matched against its bell.
        VillageManager best = null;
        double bestD = Double.MAX_VALUE;
        for (VillageManager mgr : VillageManagerRegistry.get(level.getServer()).all()) {
            // Compared by identity, so only villages in this same level are considered.
            if (mgr.getLevel() != level) continue;
            AABB box = mgr.borderBounds();
            double dist;
            if (box != null) {
                // The box grows by the range horizontally and by a fixed 64 vertically, and
                // candidates are ranked by squared distance to the box centre.
                if (!box.inflate(blocks, 64.0, blocks).contains(e.position())) continue;
                dist = box.getCenter().distanceToSqr(e.position());
            } else {
                BlockPos bell = mgr.getBellPos();
                if (bell == null) continue;
                dist = bell.distSqr(e.blockPosition());
                // Squared distances are compared: with a range of 32, a bell 20 blocks away
                // sideways and 10 up gives 500, which is within 1024.
                if (dist > (double) blocks * blocks) continue;
            }
            if (dist < bestD) { bestD = dist; best = mgr; }
        }
        return best;
    }

    // ===== raid helpers =====

    /** Players who fought in each village's current raid, by village id. */
    private static final java.util.Map<java.util.UUID, java.util.Set<java.util.UUID>> raidHelpers = new java.util.HashMap<>();

    /**
     * Remember a player who hit or killed a raider, so they can be rewarded
     * when the raid ends.
     */
    private static void raidKill(ServerLevel level, Mob raider, Entity by) {
        // Fake players are never recorded as helpers.
        if (!(by instanceof ServerPlayer p) || p instanceof FakePlayer) return;
        VillageManager mgr = null;
        try {
            // The spawner's tag names the village directly when the raider has one.
            com.alex.test.village.raid.RaidSpawner.Tagged tag =
                com.alex.test.village.raid.RaidSpawner.tagOf(raider);
            if (tag != null)
                mgr = VillageManagerRegistry.get(level.getServer()).get(tag.villageId());
        } catch (RuntimeException | LinkageError ignored) {}
        if (mgr == null) {
            // Without a tag, the first village whose in-progress raid claims this raider is used.
            for (VillageManager m : VillageManagerRegistry.get(level.getServer()).all()) {
                var raids = m.raids();
                if (raids != null && raids.inProgress() && raids.isRaider(raider)) { mgr = m; break; }
            }
        }
        if (mgr == null) return;
        var raids = mgr.raids();
        // Hits are recorded while the raid is in progress or active, and helper sets live only in
        // memory.
        if (raids == null || !(raids.inProgress() || raids.isActive())) return;
        raidHelpers.computeIfAbsent(mgr.getVillageId(), k -> new java.util.HashSet<>()).add(p.getUUID());
    }

    public static void raidOver(VillageManager mgr, com.alex.test.village.raid.RaidResult result) {
        // Reward the helpers of a won raid; any failure here only logs.
        try {
        // Removing the set means each raid starts with no helpers, and the set for a lost raid is
        // discarded as well.
        java.util.Set<java.util.UUID> helpers = raidHelpers.remove(mgr.getVillageId());
        // Bounties hear about every raid's end, won or lost.
        try { Bounties.raidOver(mgr,
            result != null && result.isWin(), helpers); }
        catch (RuntimeException ex) { Log.info("Bounties: " + ex); }
        // Only a won raid with recorded helpers pays out.
        if (!on() || helpers == null || result == null || !result.isWin()) return;
        net.minecraft.server.MinecraftServer s =
            ServerLifecycleHooks.getCurrentServer();
        if (s == null) return;
        for (java.util.UUID id : helpers) {
            // Helpers who are offline when the raid ends get nothing.
            ServerPlayer p = s.getPlayerList().getPlayer(id);
            if (p != null) change(mgr, p, Source.RAID_WON);
        }
        } catch (RuntimeException | LinkageError ex) {
            Log.info("Standing: couldn't reward a raid: " + ex);
        }
    }

    /** A captive was freed: the rescuer counts as a raid helper and gains standing. */
    public static void captiveFreed(VillageManager mgr, ServerPlayer p) {
        try {
            if (!on()) return;
            // The rescuer becomes a helper, so a later win also pays RAID_WON and Bounties counts
            // them.
            raidHelpers.computeIfAbsent(mgr.getVillageId(), k -> new java.util.HashSet<>()).add(p.getUUID());
            change(mgr, p, Source.CAPTIVE_FREED);
        } catch (RuntimeException | LinkageError ex) {
            Log.info("Standing: couldn't reward a rescue: " + ex);
        }
    }

    /** The cure lands well after the healer walks off, so read who it was from the zombie itself. */
    static void cured(VillageManager mgr, net.minecraft.world.entity.monster.ZombieVillager z) {
        // The healer is read from the zombie's saved NBT rather than from the event.
        if (!on()) return;
        try {
            // ConversionPlayer is the vanilla save key for the player who started the cure.
            net.minecraft.nbt.CompoundTag t = z.saveWithoutId(new net.minecraft.nbt.CompoundTag());
            if (!t.hasUUID("ConversionPlayer")) return;
            net.minecraft.server.MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
            // A healer who is offline when the cure completes gets nothing.
            ServerPlayer p = s == null ? null : s.getPlayerList().getPlayer(t.getUUID("ConversionPlayer"));
            if (p != null) change(mgr, p, Source.VILLAGER_CURED);
        } catch (RuntimeException ex) { Log.info("Standing: couldn't reward a cure: " + ex); }
    }

    /** Put something back where something else was taken, as the player who bothered. */
    static void onPlace(net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent e) {
        // Switching the source off in config also stops repair bounties, because of this early
        // return.
        if (!on() || Source.DAMAGE_REPAIRED.amount() <= 0) return;
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        RepairLog log = RepairLog.get(level);
        String dim = level.dimension().location().toString();
        // Keys are built as dimension|packed position, which gives a quick miss before the entry
        // scan below.
        if (!log.keys().contains(dim + "|" + e.getPos().asLong())) return;   // no logged damage at this spot

        net.minecraft.world.level.block.state.BlockState placed = e.getPlacedBlock();
        // Loops over a copy of the entries, so whatever log.done does to the list cannot affect
        // the loop.
        for (RepairLog.Entry x : new java.util.ArrayList<>(log.entries)) {
            if (!x.dim().equals(dim) || !x.pos().equals(e.getPos())) continue;
            // The first entry at this spot decides; placing the wrong block ends the check without
            // any credit.
            if (!RepairLog.putsBack(x.state(), placed)) return;   // not what was there before
            log.done(x);
            VillageManager mgr = VillageManagerRegistry.get(level.getServer()).get(x.village());
            // Only one entry is settled per placement.
            if (mgr != null) change(mgr, p, Source.DAMAGE_REPAIRED);
            if (mgr != null) { try { Bounties.repaired(mgr, p); }
                catch (RuntimeException exx) { Log.info("Bounties: " + exx); } }
            return;
        }
    }

    /**
     * One unit of MERCHANT_REQUEST, subject to its daily cap.
     */
    static void merchantRequest(VillageManager mgr, ServerPlayer p) { change(mgr, p, Source.MERCHANT_REQUEST); }

    /**
     * One unit of MERCHANT_TRADE, subject to its daily cap.
     */
    static void merchantTrade(VillageManager mgr, ServerPlayer p) { change(mgr, p, Source.MERCHANT_TRADE); }

    // ===== commands =====

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // The bare command shows your own standing, and list shows everyone's. set needs
        // permission level 2 and accepts 0 to 1,000,000 points.
        d.register(Commands.literal("village")
            .then(Commands.literal("standing")
                .executes(c -> show(c.getSource()))
                .then(Commands.literal("list").executes(c -> list(c.getSource())))
                .then(Commands.literal("set").requires(s -> s.hasPermission(2))
                    .then(Commands.argument("player", GameProfileArgument.gameProfile())
                        .then(Commands.argument("points", IntegerArgumentType.integer(0, 1_000_000))
                            .executes(c -> set(c.getSource(),
                                GameProfileArgument.getGameProfiles(c, "player"),
                                IntegerArgumentType.getInteger(c, "points"))))))));
    }

    /** The village this player is standing in — the one the commands answer for. */
    private static VillageManager villageHere(ServerPlayer p) {
        // Null when the player stands outside every village, and each command handles that case
        // itself.
        return VillageManagerRegistry.get(p.server).findVillageAt(p.serverLevel(), p.blockPosition());
    }

    /** Describe a standing score the way {@code /village standing} does. */
    static String describeFor(int pts) { return describe(pts); }

    /**
     * With the default ladder, 350 reads as "Friend (350 / 700 to Trusted)". At the top level the
     * goal part is left out.
     */
    private static String describe(int pts) {
        Level next = nextLevel(pts);
        return levelName(pts) + " (" + pts
            + (next == null ? "" : " / " + next.at() + " to " + next.name()) + ")";
    }

    /**
     * Returns 0 when run by a non-player or with standing off, and 1 otherwise.
     */
    private static int show(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        if (!on()) {
            p.sendSystemMessage(Component.literal("Village standing is switched off on this server.")
                .withStyle(ChatFormatting.GRAY));
            return 0;
        }
        VillageManager here = villageHere(p);
        if (here != null) {
            // Goes through points(), so a leader here sees the floored score.
            int pts = points(here.getVillageId(), p.getUUID());
            p.sendSystemMessage(Component.literal("Your standing with " + VillageAudience.inName(here)
                + ": " + describe(pts)).withStyle(ChatFormatting.GOLD));

            // The title is the label; the perks are the reason anyone walks to the square at all.
            List<String> have = new ArrayList<>();
            // Perks.of lists what this player has here, and an empty list prints nothing.
            for (Perks.Perk perk : Perks.of(here.getVillageId(), p.getUUID()).values()) have.add(perk.text());
            if (!have.isEmpty()) p.sendSystemMessage(Component.literal("  Perks: "
                + String.join(", ", have) + ".").withStyle(ChatFormatting.YELLOW));
            Level next = nextLevel(pts);
            if (next != null) {
                // The next level is looked up by name, so with duplicate names this is the first
                // one with that name.
                List<String> coming = Perks.at(levelIndexOf(next.name()));
                if (!coming.isEmpty()) p.sendSystemMessage(Component.literal("  At " + next.name() + ": "
                    + String.join(", ", coming) + ".").withStyle(ChatFormatting.GRAY));
            }
        }
        // Other villages where this player has any standing.
        Data d = data();
        List<String> others = new ArrayList<>();
        // Skips records with no stored points even if a leader floor would raise them, and skips
        // villages missing from the registry.
        if (d != null) for (Map.Entry<UUID, Map<UUID, Rec>> v : d.villages.entrySet()) {
            if (here != null && v.getKey().equals(here.getVillageId())) continue;
            Rec r = v.getValue().get(p.getUUID());
            if (r == null || r.points <= 0) continue;
            VillageManager mgr = com.alex.test.village.VillageManagerRegistry.get(p.server).get(v.getKey());
            if (mgr != null) others.add(VillageAudience.name(mgr) + ": " + describe(points(v.getKey(), p.getUUID())));
        }
        // The hint appears only when the player is outside any village and has standing nowhere
        // else.
        if (here == null && others.isEmpty()) p.sendSystemMessage(Component.literal(
            "You haven't earned standing with any village yet. Help one out: fight off its "
            + "monsters and raids, cure its zombie villagers, trade with its Merchant.")
            .withStyle(ChatFormatting.GRAY));
        for (String o : others) p.sendSystemMessage(Component.literal("  " + o).withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    private static int list(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        if (p == null) return 0;
        VillageManager here = villageHere(p);
        if (here == null) {
            p.sendSystemMessage(Component.literal("Stand in a village to see who has standing there.")
                .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Other players' standing is not public information.
        if (!VillagerPanels.mayManage(p, here)) {
            p.sendSystemMessage(Component.literal("Only " + VillageAudience.inName(here)
                + "'s owner and officers can see everyone's standing.").withStyle(ChatFormatting.RED));
            return 0;
        }
        Data d = data();
        Map<UUID, Rec> m = d == null ? null : d.villages.get(here.getVillageId());
        if (m == null || m.isEmpty()) {
            p.sendSystemMessage(Component.literal("Nobody has standing with "
                + VillageAudience.inName(here) + " yet.").withStyle(ChatFormatting.GRAY));
            return 1;
        }
        List<Map.Entry<UUID, Rec>> rows = new ArrayList<>(m.entrySet());
        // Sorted by stored points, highest first, while the displayed value may be raised by the
        // leader floor.
        rows.sort((a, b) -> Integer.compare(b.getValue().points, a.getValue().points));
        p.sendSystemMessage(Component.literal("Standing with " + VillageAudience.inName(here) + ":")
            .withStyle(ChatFormatting.GOLD));
        int shown = 0;
        for (Map.Entry<UUID, Rec> row : rows) {
            // At most 20 rows are shown.
            if (shown++ >= 20) break;
            // Players missing from the profile cache are shown by the first 8 characters of their
            // UUID.
            String name = p.server.getProfileCache() == null ? null
                : p.server.getProfileCache().get(row.getKey())
                    .map(com.mojang.authlib.GameProfile::getName).orElse(null);
            p.sendSystemMessage(Component.literal("  "
                + (name == null ? row.getKey().toString().substring(0, 8) : name) + ": "
                + describe(points(here.getVillageId(), row.getKey()))).withStyle(ChatFormatting.YELLOW));
        }
        return 1;
    }

    private static int set(CommandSourceStack src, Collection<com.mojang.authlib.GameProfile> who, int pts) {
        ServerPlayer p = src.getPlayer();
        // A console source has no position, so set only works for a player standing in a village.
        VillageManager here = p == null ? null : villageHere(p);
        if (here == null) {
            src.sendFailure(Component.literal("Stand in the village to set standing there."));
            return 0;
        }
        Data d = data();
        if (d == null) return 0;
        for (com.mojang.authlib.GameProfile g : who) {
            Rec r = d.rec(here.getVillageId(), g.getId());
            // The stored value is written as given, with no clamp, message, log or daily count. A
            // leader set below the floor still reads as the floor.
            r.points = pts;
            r.lastGain = today();   // fading starts over from today
            src.sendSuccess(() -> Component.literal(g.getName() + "'s standing with "
                + VillageAudience.inName(here) + " is now " + describe(pts)), true);
        }
        d.setDirty();
        // Returns the number of profiles changed.
        return who.size();
    }

    // ===== persistence =====

    static final class Data extends SavedData {
        /**
         * Village id maps to player UUID, which maps to that player's record.
         */
        final Map<UUID, Map<UUID, Rec>> villages = new HashMap<>();

        /**
         * Stored once per server in the overworld's data storage under this name.
         */
        static Data get(MinecraftServer s) {
            return s.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(Data::new, Data::load, null), "zentetra_additions_standing");
        }

        /**
         * A new record's lastGain is today, so a first loss does not fade until the grace period
         * has passed.
         */
        Rec rec(UUID village, UUID player) {
            return villages.computeIfAbsent(village, k -> new HashMap<>())
                .computeIfAbsent(player, k -> { Rec r = new Rec(); r.lastGain = Standing.today(); return r; });
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            ListTag list = new ListTag();
            for (Map.Entry<UUID, Map<UUID, Rec>> v : villages.entrySet())
                for (Map.Entry<UUID, Rec> e : v.getValue().entrySet()) {
                    Rec r = e.getValue();
                    CompoundTag t = new CompoundTag();
                    t.putUUID("v", v.getKey()); t.putUUID("p", e.getKey());
                    t.putInt("pts", r.points); t.putLong("gain", r.lastGain); t.putLong("fade", r.lastFade);
                    t.putLong("day", r.day);
                    t.putBoolean("warned", r.warned); t.putLong("greeted", r.greeted);
                    t.putLong("gift", r.gift);
                    CompoundTag today = new CompoundTag();
                    for (Map.Entry<String, Integer> x : r.today.entrySet()) today.putInt(x.getKey(), x.getValue());
                    t.put("today", today);
                    list.add(t);
                }
            tag.put("standing", list);
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider reg) {
            Data d = new Data();
            // Type 10 is the NBT compound type, so entries of any other type are not read.
            for (net.minecraft.nbt.Tag x : tag.getList("standing", 10)) {
                try {
                    CompoundTag t = (CompoundTag) x;
                    Rec r = new Rec();
                    // Missing fields read as 0 or false.
                    r.points = t.getInt("pts"); r.lastGain = t.getLong("gain"); r.lastFade = t.getLong("fade");
                    r.day = t.getLong("day");
                    r.warned = t.getBoolean("warned"); r.greeted = t.getLong("greeted"); r.gift = t.getLong("gift");
                    CompoundTag today = t.getCompound("today");
                    for (String k : today.getAllKeys()) r.today.put(k, today.getInt(k));
                    // A row whose ids cannot be read throws here and is dropped on its own.
                    d.villages.computeIfAbsent(t.getUUID("v"), k -> new HashMap<>()).put(t.getUUID("p"), r);
                } catch (RuntimeException bad) { /* one broken row must not eat the rest */ }
            }
            return d;
        }
    }

    /** A standing score as the Bounty Board's progress bar sees it. */
    static net.zentetra.menuexpander.api.BountySource.Standing bar(int pts) {
        Level next = nextLevel(pts);
        return new net.zentetra.menuexpander.api.BountySource.Standing(levelName(pts), pts,
            levelStart(pts), next == null ? -1 : next.at(), next == null ? "" : next.name());
    }
}

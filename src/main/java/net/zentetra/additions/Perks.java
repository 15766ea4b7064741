/*
 * Parses the standing-perk config lines into Perk records and works out which of them a player has
 * earned at a village, then applies the perks that act on their own. all() parses and caches the
 * list, re-parsing only when the config list changes; of() keeps, for each Kind, the best perk at
 * or below the player's standing level; value(), at() and merchantDiscount() read from those two.
 * tick() runs every 100 server passes and, for each player standing in a village, hands out the
 * greeting, the weekly gift and, every 6000 passes, worker mood. Shared state is the parse cache,
 * the pass counter and each player's last village; the greeting and gift dates live in
 * Standing.Rec and are saved through Standing.dirty().
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.core.Profession;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Standing perks, tied to the levels of {@link Standing}.
 *
 * <p>Each config line reads {@code "<Level> <kind> <args...>"}; the level name is matched by
 * {@link Standing#levelIndexOf}. All perks of every level you have reached apply; for two perks of the same {@code Kind}
 * the higher level wins, and on the same level the higher value. Kinds, and what their args mean:
 * <ul>
 *   <li>{@code merchant_discount PERCENT} — off at that village's Merchant.</li>
 *   <li>{@code bounty_pay PERCENT} — more from bounties.</li>
 *   <li>{@code bounty_slots N} — extra bounties at once.</li>
 *   <li>{@code greeting} — a nearby villager greets you when you enter the village, at most once a day.</li>
 *   <li>{@code worker_mood NUMBER} — working villagers near you gain that much wellbeing.</li>
 *   <li>{@code weekly_gift ITEM [COUNT]} — an item gift, at most once every 7 days.</li>
 * </ul>
 */
public final class Perks {
    private Perks() {}

    /** What a perk does. The string in config is the lowercase name. */
    enum Kind { MERCHANT_DISCOUNT, BOUNTY_PAY, BOUNTY_SLOTS, GREETING, WORKER_MOOD, WEEKLY_GIFT }

    /** One config line, parsed. */
    record Perk(int level, String levelName, Kind kind, int value, Item item) {
        /** Human-readable description. */
        String text() {
            // The count changes the wording: value 1 gives "1 more bounty at once", and value 3
            // gives "3 more bounties at once".
            return switch (kind) {
                case MERCHANT_DISCOUNT -> value + "% off at the Merchant";
                case BOUNTY_PAY        -> value + "% more from bounties";
                case BOUNTY_SLOTS      -> value + " more bount" + (value == 1 ? "y" : "ies") + " at once";
                case GREETING          -> "villagers greet you";
                case WORKER_MOOD       -> "workers near you are happier";
                // all() only builds WEEKLY_GIFT perks with an item taken from the item registry,
                // so item is set whenever this branch runs.
                case WEEKLY_GIFT       -> "a weekly gift (" + value + " " + new ItemStack(item).getHoverName().getString() + ")";
            };
        }
    }

    /**
     * The raw config list that was last parsed, kept as a copy; it is null until the first parse,
     * so the first call to all() always parses.
     */
    private static List<String> read;
    /**
     * The result of the last parse, returned as it is while the config list still equals read.
     */
    private static List<Perk> perks = List.of();
    /**
     * Pass counter shared by tick(); it goes back to 0 once it reaches 6000, so it stays small.
     */
    private static int ticks;

    /** Parsed config, cached while the list is unchanged. A bad line is ignored with a log, never a crash. */
    static List<Perk> all() {
        List<? extends String> raw;
        // Before the config has loaded, get() throws; the empty result is not cached, so the first
        // call after loading parses normally.
        try { raw = Config.STANDING_PERKS.get(); } catch (IllegalStateException notLoadedYet) { return List.of(); }
        // List equality compares element by element, so an edited list is parsed again, while an
        // identical one returns the cached perks.
        if (raw.equals(read)) return perks;
        List<Perk> out = new ArrayList<>();
        for (String line : raw) {
            // Runs of whitespace split fields, so "  Friend   bounty_slots 2" gives [Friend,
            // bounty_slots, 2]; a blank line gives one empty field and is rejected.
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 2) { bad(line, "use: Friend merchant_discount 5"); continue; }
            int level = Standing.levelIndexOf(parts[0]);
            if (level < 0) { bad(line, "no level called " + parts[0]); continue; }
            Kind kind;
            // Locale.ROOT makes "merchant_discount" map to MERCHANT_DISCOUNT whatever the server's
            // default locale is.
            try { kind = Kind.valueOf(parts[1].toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException noKind) { bad(line, "no perk called " + parts[1]); continue; }
            int value = 0;
            Item item = null;
            try {
                switch (kind) {
                    // A greeting takes no arguments: its value stays 0, and any extra fields are
                    // ignored.
                    case GREETING -> { }
                    case WEEKLY_GIFT -> {
                        // tryParse gives null for a badly formed id, and containsKey rejects an id
                        // that no item uses; either way the continue skips to the next config
                        // line.
                        ResourceLocation id = parts.length > 2 ? ResourceLocation.tryParse(parts[2]) : null;
                        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) { bad(line, "needs an item, e.g. minecraft:diamond 1"); continue; }
                        item = BuiltInRegistries.ITEM.get(id);
                        // The count is optional and defaults to 1; "minecraft:bread 3" gives 3.
                        value = parts.length > 3 ? Integer.parseInt(parts[3]) : 1;
                    }
                    default -> {
                        // Inside a switch rule, continue moves the enclosing for loop on, so the
                        // line is never added.
                        if (parts.length < 3) { bad(line, "needs a number"); continue; }
                        value = Integer.parseInt(parts[2]);
                    }
                }
            } catch (NumberFormatException notANumber) { bad(line, "not a number"); continue; }
            // A negative value becomes 0, so "-5" stores 0; the level name is kept exactly as
            // typed, for display.
            out.add(new Perk(level, parts[0], kind, Math.max(0, value), item));
        }
        // The cache is updated after every parse, even when some lines were bad, so each bad line
        // is logged once per change of the list and not on every call.
        read = new ArrayList<>(raw);
        return perks = out;
    }

    private static void bad(String line, String why) { Log.info("Standing perks: ignored \"" + line + "\" (" + why + ")"); }

    // ────────────────────────────────────────────────────────────────────────
    //  Who has what
    // ────────────────────────────────────────────────────────────────────────

    /** Every perk you have reached with {@code player} at {@code village}, keyed by {@link Kind}. Empty — not null — when off. */
    static Map<Kind, Perk> of(UUID village, UUID player) {
        // A new map on each call, so a caller can change it without touching the cached perks.
        Map<Kind, Perk> out = new HashMap<>();
        // Standing switched off, or a missing id, gives the empty map callers expect; it is never
        // null.
        if (!Standing.on() || village == null || player == null) return out;
        List<Perk> list = all();
        if (list.isEmpty()) return out;
        // The player's points become a level index, which is compared with each perk's index.
        int level = Standing.levelIndex(Standing.points(village, player));
        for (Perk p : list) {
            if (p.level > level) continue;
            Perk had = out.get(p.kind);
            // Level beats value: with perks at level 1 (value 5), level 1 (value 8) and level 2
            // (value 3), a level-2 player gets 3 and a level-1 player gets 8.
            if (had == null || p.level > had.level || (p.level == had.level && p.value > had.value)) out.put(p.kind, p);
        }
        return out;
    }

    /** The value of {@code kind} you have earned at {@code village}, or 0. */
    static int value(UUID village, UUID player, Kind kind) {
        // The whole map is built for this one lookup, so the level rules match of() exactly.
        Perk p = of(village, player).get(kind);
        return p == null ? 0 : p.value;
    }

    /** Descriptions of the perks configured for exactly {@code level}. */
    static List<String> at(int level) {
        List<String> out = new ArrayList<>();
        // Only perks at exactly this level, not the lower levels also in force, in config order.
        for (Perk p : all()) if (p.level == level) out.add(p.text());
        return out;
    }

    /** The Merchant discount percent {@code player} has earned at {@code mgr}'s village, or 0. */
    static int merchantDiscount(VillageManager mgr, ServerPlayer player) {
        // A null manager or player gives 0, which means no discount.
        return mgr == null || player == null ? 0 : value(mgr.getVillageId(), player.getUUID(), Kind.MERCHANT_DISCOUNT);
    }

    // ────────────────────────────────────────────────────────────────────────
    //  The perks that happen to a player standing somewhere: greetings, mood, gifts
    // ────────────────────────────────────────────────────────────────────────

    /** Where each player was last seen, by village — a greeting is for crossing into a village, not for staying inside it. */
    private static final Map<UUID, UUID> lastVillage = new HashMap<>();

    /** Runs every 100 ticks; worker mood only every 6000 ticks. */
    static void tick(MinecraftServer server) {
        // While Standing is off, the counter does not move either.
        if (!Standing.on()) return;
        // The counter moves on every call, so work runs on passes 100, 200 and so on; with no
        // perks configured, the pass just counts.
        if (++ticks % 100 != 0 || all().isEmpty()) return;
        // True on the pass where the counter reaches 6000, which is every 60th working pass; the
        // reset that follows starts the next cycle.
        boolean moodPass = (ticks % 6000) == 0;
        if (ticks >= 6000) ticks = 0;
        VillageManagerRegistry reg = VillageManagerRegistry.get(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isSpectator()) continue;
            VillageManager mgr = reg.findVillageAt(p.serverLevel(), p.blockPosition());
            // put returns the previous village, so stepping outside records null and walking back
            // in counts as a new crossing; the record is made before the checks, so it happens for
            // players with no perks too.
            UUID before = lastVillage.put(p.getUUID(), mgr == null ? null : mgr.getVillageId());
            if (mgr == null) continue;
            Map<Kind, Perk> mine = of(mgr.getVillageId(), p.getUUID());
            if (mine.isEmpty()) continue;
            // The greeting is only tried when the village differs from the one recorded on the
            // previous pass.
            if (mine.containsKey(Kind.GREETING) && !mgr.getVillageId().equals(before)) greet(p, mgr);
            Perk gift = mine.get(Kind.WEEKLY_GIFT);
            // The gift is tried on every working pass; gift() applies its own 7-day limit.
            if (gift != null) gift(p, mgr, gift);
            Perk mood = mine.get(Kind.WORKER_MOOD);
            // Mood is only applied on the 6000th pass, and only with a positive amount.
            if (moodPass && mood != null && mood.value > 0) cheer(p, mgr, mood.value);
        }
    }

    /** A villager near you greets you on arrival — once a day per village, so a border you walk back and forth costs nothing. */
    private static void greet(ServerPlayer p, VillageManager mgr) {
        // The Rec is kept per village and player and holds the last greeting and gift days;
        // without one, nothing happens.
        Standing.Rec rec = Standing.rec(mgr, p);
        if (rec == null) return;
        // Days are counted on the server clock's calendar as epoch days, so a greeting is allowed
        // again once the date changes, not 24 hours later.
        long today = LocalDate.now().toEpochDay();
        if (rec.greeted == today) return;
        // Looks in a box 24 blocks wider than the player on each side; mayors, children and NPCs
        // linked elsewhere or unlinked (villageId gives null, which fails equals) are left out.
        List<NpcEntity> near = p.serverLevel().getEntitiesOfClass(NpcEntity.class, p.getBoundingBox().inflate(24.0),
                npc -> npc.isAlive() && !(npc instanceof MayorEntity)
                        && npc.getProfession() != Profession.CHILD
                        && mgr.getVillageId().equals(villageId(npc)));
        if (near.isEmpty()) return;     // nobody nearby to greet; the day's greeting is not used up
        rec.greeted = today;
        // Marks the standing data changed so the new greeting day is saved.
        Standing.dirty();
        NpcEntity v = near.get(p.getRandom().nextInt(near.size()));
        // Each phrase has one %s, which is replaced by the player's profile name.
        String line = String.format(HELLOS[p.getRandom().nextInt(HELLOS.length)], p.getGameProfile().getName());
        p.sendSystemMessage(Component.literal("<" + v.getName().getString() + "> ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(line).withStyle(ChatFormatting.WHITE)));
        lastVillage.put(p.getUUID(), mgr.getVillageId());
    }

    /**
     * Greeting phrases, picked at random; each holds exactly one %s for String.format.
     */
    private static final String[] HELLOS = {
            "Good to see you again, %s!", "Welcome back, %s.", "Oh, it's %s! Hello!", "Morning, %s. Or is it afternoon?" };

    /** The village an NPC is linked to, or null. */
    private static UUID villageId(NpcEntity npc) {
        // Any runtime or linkage failure while reading the link counts as "no village", so that
        // NPC is left out of the greeting.
        try {
            VillagerVillageLink link = npc.getVillageLink();
            return link == null ? null : link.villageId();
        } catch (RuntimeException | LinkageError e) { return null; }
    }

    /** The weekly gift: at most once every 7 days, produced through {@link VillageItemOwnership}, into your inventory, else dropped. */
    private static void gift(ServerPlayer p, VillageManager mgr, Perk perk) {
        Standing.Rec rec = Standing.rec(mgr, p);
        // No record, no item, or a count of 0 or less (clamped values can be 0) means no gift.
        if (rec == null || perk.item == null || perk.value <= 0) return;
        long today = LocalDate.now().toEpochDay();
        // A stored 0 means no gift yet; after a gift on day 100, the next is due on day 107, since
        // 107 minus 100 is not below 7.
        if (rec.gift != 0 && today - rec.gift < 7) return;
        // The day is stamped and marked for saving before the item is made and handed over.
        rec.gift = today;
        Standing.dirty();
        // The plain stack goes through VillageItemOwnership.produce for this village, and the
        // stack it returns is the one given.
        ItemStack stack = VillageItemOwnership.produce(new ItemStack(perk.item, perk.value), mgr);
        // The text is built before the stack goes into the inventory, because Inventory.add uses
        // up the stack's count as it places it.
        String what = perk.value + " " + stack.getHoverName().getString();
        // add returns false when not everything fit; what is left is dropped at the player, and an
        // emptied stack is not dropped.
        if (!p.getInventory().add(stack) && !stack.isEmpty()) p.drop(stack, false);
        p.sendSystemMessage(Component.literal(VillageAudience.startName(mgr) + " gives you a gift for all you do: " + what + ".")
                .withStyle(ChatFormatting.GOLD));
        Log.info("Standing perks: weekly gift of " + what + " to " + p.getGameProfile().getName()
                + " from " + VillageAudience.inName(mgr));
    }

    /** Wellbeing for the working villagers within 16 blocks of you. */
    private static void cheer(ServerPlayer p, VillageManager mgr, int points) {
        // Distances are compared squared (256), so no square root is needed for the 16-block
        // radius.
        double r2 = 16.0 * 16.0;
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity npc = m.puppet();
            // A villager without a live entity or without a brain has no needs to raise.
            if (npc == null || !npc.isAlive() || m.brain() == null) continue;
            // The same level object is needed as well as distance, since coordinates in another
            // dimension would mean nothing here.
            if (npc.level() != p.level() || npc.distanceToSqr(p) > r2) continue;
            // Only villagers with a real profession count as working; none and children are
            // skipped.
            if (npc.getProfession() == null || npc.getProfession() == Profession.NONE || npc.getProfession() == Profession.CHILD) continue;
            // A failure in one villager's needs is ignored, so the rest still get their wellbeing.
            try { m.brain().needs().addWellbeing(points); } catch (RuntimeException | LinkageError ignore) { }
        }
    }

    /** Forget where a player was last seen. */
    static void forget(UUID player) { lastVillage.remove(player); }
}

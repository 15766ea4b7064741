/*
 * Runs the village bounty board. A server tick reads each village's shortages into a Needs
 * snapshot, posts matching bounties on that village's Board, and removes the ones that ended,
 * expired or are no longer needed. Players accept, hand in, drop or march through the /village
 * bounties commands, villager talk, the board block or boardAct from the board menu. Progress from
 * kills, repairs, Ranch pens, building counts and hand-ins ends in pay, which gives emeralds, an
 * item and standing. All state lives in one Data object per server and must be marked dirty after
 * each change, while the static fields last and viewer carry a message or the current viewer
 * from one call to its caller.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.village.VillageDays;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.KitchenBuilding;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.claims.ClaimLock;
import com.alex.test.village.raid.RaidManager;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.tokens.VillageTokenBinding;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.guard.behavior.GuardPostRegistry;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.zentetra.menuexpander.api.BountySource;

/**
 * The village's bounty board: tasks players take for a village, paid in emeralds,
 * an item from its storage, and standing.
 */
public final class Bounties {

    /**
     * Holds only static members and is never instantiated.
     */
    private Bounties() {}

    // --- The task kinds ---

    enum Kind {
        /**
         * Saved bounties store the constant's name and are read back with valueOf, so renaming a
         * constant makes load skip saved bounties of that kind. The switches over Kind in
         * describe, why, met, stillNeeded, effort, reward, kindName, details, icon and the talk
         * lines are exhaustive, so a new constant needs a case in each.
         */
        SUPPLY,   // bring wood/stone/fuel/iron: done by handing it in
        FOOD,     // bring food: done by handing it in
        TOOL,     // bring the tool a villager is missing
        HOMES,    // build another house: done by beds
        BUILDING, // build a missing one (Storage, Kitchen, ...): done by the village
        HUNT,     // kill monsters in the village at night, or a Champion
        DEFENCE,  // help win the coming raid
        REPAIR,   // put back blocks monsters broke
        RESCUE,   // bring animals to a Ranch with room
        POSTS,    // set up guard posts for the defenders
        ELITE     // elite hunt (EliteBounties)
    }

    /** Items and food are delivered; everything else you do in the world. */
    static boolean handsIn(Kind k) {
        // These three kinds finish only by moving items into Storage through handIn and takeFrom.
        // Every other kind counts in the world or finishes from village state. accept, boardView
        // and details treat !handsIn as "building" when choosing expiry days and wording.
        return k == Kind.SUPPLY || k == Kind.FOOD || k == Kind.TOOL;
    }

    /** Bounties whose progress counts from what you do in the world. */
    static boolean action(Kind k) {
        // Action kinds get their progress from progress(), the Ranch pen check or raidOver, never
        // from hand-ins, and they are the only kinds update can end as "over". HOMES, BUILDING and
        // POSTS are neither hand-in nor action: they finish when Needs.met turns true.
        return k == Kind.HUNT || k == Kind.DEFENCE || k == Kind.REPAIR
                || k == Kind.RESCUE || k == Kind.ELITE;
    }

    /**
     * Master switch. tick, onDeath, repaired, raidOver, the click and talk handlers and withPlayer
     * all check it first.
     */
    static boolean on() { return Config.on(Config.BOUNTIES_ON); }

    /** Food that never counts for a food bounty. */
    private static final java.util.Set<net.minecraft.world.item.Item> NOT_FOOD = java.util.Set.of(
            net.minecraft.world.item.Items.ROTTEN_FLESH, net.minecraft.world.item.Items.SPIDER_EYE,
            net.minecraft.world.item.Items.POISONOUS_POTATO, net.minecraft.world.item.Items.PUFFERFISH,
            net.minecraft.world.item.Items.SUSPICIOUS_STEW);

    /** Food worth handing in: at least 2 nutrition, and not on the list above. */
    static boolean goodFood(ItemStack s) {
        // Reads the FOOD data component, so an item without it is never food. The nutrition floor
        // means an item with nutrition 1 fails even when it is not on NOT_FOOD.
        var f = s.get(net.minecraft.core.component.DataComponents.FOOD);
        return f != null && f.nutrition() >= 2 && !NOT_FOOD.contains(s.getItem());
    }

    /** Does this stack count toward this hand-in bounty? */
    static boolean counts(Bounty b, ItemStack s) {
        // Empty slots never count. SUPPLY uses supplyOf's item test for its key, FOOD uses
        // goodFood, and TOOL checks the item tag. Every other kind returns false, so takeFrom
        // moves nothing for bounties that aren't hand-ins, and reward's "wanted" check ignores
        // them.
        if (s.isEmpty()) return false;
        return switch (b.kind) {
            case SUPPLY -> supplyOf(b.what).test(s.getItem());
            case FOOD -> goodFood(s);
            case TOOL -> {
                // The "lead" key is special-cased because a lead bounty stores no tag id in what.
                if (b.what.equals("lead")) yield s.is(Items.LEAD);
                ResourceLocation id = ResourceLocation.tryParse(b.what);
                // TagKey.create does not need the tag to exist, so an unknown tag id simply
                // matches nothing. An unparseable id yields false.
                yield id != null && s.is(TagKey.create(Registries.ITEM, id)) && upToIron(s);
            }
            default -> false;
        };
    }

    /** Tools and armour no better than iron: no diamond, no netherite. */
    static boolean upToIron(ItemStack s) {
        // Tiered items are refused when their tier is diamond or netherite, or when the tier has
        // more uses than iron, so a tier that outlasts iron fails on durability alone. Armour is
        // refused when its material's registry path mentions diamond or netherite, or when its
        // toughness is above zero. Anything else, such as a lead or a bow, passes.
        Item i = s.getItem();
        if (i instanceof TieredItem t) {
            Tier tier = t.getTier();
            return tier != Tiers.DIAMOND && tier != Tiers.NETHERITE && tier.getUses() <= Tiers.IRON.getUses();
        }
        if (i instanceof ArmorItem a) {
            // A material with no registry key becomes the empty string, which contains neither
            // word, so only its toughness decides.
            String m = a.getMaterial().unwrapKey().map(k -> k.location().getPath()).orElse("");
            return !m.contains("diamond") && !m.contains("netherite") && a.getToughness() <= 0.0F;
        }
        return true;
    }

    /**
     * Maps a SUPPLY key to its item test. Any key other than wood, fuel or iron falls through to
     * stone, the same default that describe, why and icon use, so the text and the test always
     * agree.
     */
    static Predicate<Item> supplyOf(String what) {
        return switch (what) {
            case "wood" -> Dashboard.WOOD.what();
            case "fuel" -> FUEL;
            case "iron" -> IRON;
            default -> Dashboard.STONE.what();
        };
    }

    /**
     * Anything in the vanilla coals item tag counts as fuel.
     */
    static final Predicate<Item> FUEL = i -> i.builtInRegistryHolder().is(ItemTags.COALS);
    /**
     * Only ingots and raw iron count; nuggets and blocks of iron do not.
     */
    static final Predicate<Item> IRON = i -> i == Items.IRON_INGOT || i == Items.RAW_IRON;
    /** Days between two iron bounties on one board. */
    static final long IRON_EVERY_DAYS = 14L;

    /** Whether a Mine at height y reaches this ore's level. */
    static boolean mineAt(String ore, int y) {
        // Coal needs a mine mouth at y 48 or higher, and any other ore name uses the iron band, y
        // 0 to 24 inclusive. For example, y 20 reaches iron only, y 50 coal only, and y 30
        // neither.
        return ore.equals("coal") ? y >= 48 : y >= 0 && y <= 24;
    }

    /**
     * Builds the one-line task text used in chat, on the board, in messages and in the log. For
     * TOOL with need 1 and label "axe", article gives "an ", capital makes "An axe for
     * <villager>", and tiered adds " (wood to iron)". With label "arrows" and need 32 it reads
     * "Bring 32 arrows for <villager>".
     */
    static String describe(Bounty b) {
        return switch (b.kind) {
            case SUPPLY -> {
                String what = switch (b.what) {
                    case "wood" -> "wood (logs or planks)";
                    case "fuel" -> "coal or charcoal";
                    case "iron" -> "iron (ingots or raw iron)";
                    default -> "stone";
                };
                yield "Bring " + b.need + " " + what;
            }
            case FOOD -> "Bring " + b.need + " food";
            case TOOL -> (b.need > 1
                    ? "Bring " + b.need + " " + toolName(b.label) + " for " + b.npcName
                    : capital(article(toolName(b.label)) + toolName(b.label)) + " for " + b.npcName)
                    + (tiered(b.label) ? " (wood to iron)" : "");
            case HOMES -> "Build a house for " + b.need;
            case BUILDING -> "Build a " + b.label;
            // Champion hunts are keyed "champion:" plus the mob's UUID, and their label is the
            // mob's display name from readWorld.
            case HUNT -> b.what.startsWith("champion:") ? "Slay " + b.label
                    : "Kill " + b.need + " monsters in the village tonight";
            case DEFENCE -> "Help win the coming raid";
            case REPAIR -> "Repair " + b.need + " blocks the monsters broke";
            // The plural is a bare "s": need 1 gives "Bring 1 <animal> to the Ranch", and need 3
            // gives "<animal>s".
            case RESCUE -> "Bring " + b.need + " " + b.label + (b.need == 1 ? "" : "s") + " to the Ranch";
            case POSTS -> b.need == 1 ? "Set up a guard post" : "Set up " + b.need + " more guard posts";
            case ELITE -> EliteBounties.describe(b.what);
        };
    }

    /**
     * Gives the reason text, shown as the hover line in the chat list and as the note body on the
     * board view. Building bounties from config rules carry the reason post() set. Kitchen and
     * storage use fixed wording. REPAIR names a place only when reason holds RepairLog.where text.
     */
    static String why(Bounty b) {
        return switch (b.kind) {
            case SUPPLY -> b.what.equals("fuel") ? "The Cooks and the Blacksmith are running out of fuel."
                    : b.what.equals("iron") ? "The Blacksmith has no iron for armour and tools."
                    : "Storage is low on " + b.what + ".";
            case FOOD -> b.urgent ? "Villagers are starving." : "Storage is running low on food.";
            case TOOL -> b.need > 1 ? b.npcName + " has run out of " + toolName(b.label) + "."
                    : b.npcName + " can't work without one.";
            // Picks singular or plural wording: need 1 gives "1 villager has nowhere to sleep",
            // and need 3 gives "3 villagers have nowhere to sleep".
            case HOMES -> b.need + " villager" + (b.need == 1 ? " has" : "s have") + " nowhere to sleep.";
            case BUILDING -> b.what.equals("kitchen") ? "The village has nowhere to cook or eat."
                    : b.what.equals("storage") ? "The village has nowhere to keep things."
                    : b.reason != null ? b.reason : "The village needs one.";
            case HUNT -> b.what.startsWith("champion:") ? "A Champion is prowling near the village."
                    : "Monsters are loose in the village.";
            case DEFENCE -> "Raiders have made camp near the village.";
            case REPAIR -> b.reason != null && !b.reason.isEmpty()
                    ? "Monsters smashed part of the village at " + b.reason
                    + ". Put back what they broke, block for block: take this and a beam marks each spot, with each missing block shown in its gap."
                    : "Monsters smashed part of the village. Put back what they broke, block for block.";
            case RESCUE -> "The Ranch has room for more. Lead them into its pen.";
            case POSTS -> "Defenders keep watch at guard posts (a Guard Post token in an item frame, from the Mayor). Without them they wander in and out of buildings.";
            case ELITE -> EliteBounties.why(b.what);
        };
    }

    // --- Model ---

    static final class Bounty {
        /**
         * Numbered per board from Board.next, and commands and buttons address a bounty by it.
         * drop searches every board, or only the given village's board, and acts on the first
         * match the player has taken.
         */
        int id;
        Kind kind;
        String what;       // tag id (or "lead") for TOOL, the entity type for RESCUE, a key otherwise
        /**
         * Hand-ins never push got past need, because takeFrom moves at most need minus got, and
         * progress() clamps to need.
         */
        int need;          // how many it takes
        int got;           // how many are in yet
        int emeralds;      // reward
        String label;      // tool the villager wants, a building's name, an animal or a Champion
        UUID npc;          // for TOOL: the villager who asked
        String npcName;
        /**
         * Null means the bounty is open. A new day removes every bounty with no taker, and a taker
         * who turns hostile is cleared, which leaves the bounty open again.
         */
        UUID taker;        // who accepted it (one at a time)
        String takerName;  // for the board, so everyone can see who took it
        /** Defence bounties: players in the village during the raid, for whom it counts without taking it. */
        final java.util.Map<UUID, String> defenders = new java.util.LinkedHashMap<>();
        boolean urgent;    // listed first
        long created;      // in-game day posted
        /**
         * Compared with the board's day for expiry in update and for the days-left text in
         * details.
         */
        long takenDay;     // in-game day accepted
        /**
         * Not saved, so after a reload it is 0 and held() is false until the bounty is taken
         * again.
         */
        long takenTick;    // game time when accepted
        /** REPAIR: where the damage is. BUILDING: why the village wants it. */
        String reason;
        /**
         * For HOMES, met needs at least base beds. For POSTS, met needs at least base posts. For
         * RESCUE, got is the pen count minus base.
         */
        int base;          // HOMES/POSTS: the count that finishes it; RESCUE: the pen's count when taken
        /** The item part of the reward, picked from what the village has plenty of. */
        Item rewardItem;
        /**
         * Scaled by urgency in reward and by the bounty pay perk in pay, and shown only when
         * rewardItem is set and the count is above zero.
         */
        int rewardCount;

        Bounty() {}

        /**
         * Most fields keep their defaults until post() or load fills them; id and reward are set
         * only when the bounty is actually added to a board.
         */
        Bounty(Kind kind, String what) {
            this.kind = kind;
            this.what = what;
        }

        /** Identity on a board: one of each key posted a day. */
        String key() { return kind + "|" + what + "|" + (npc == null ? "" : npc); }
    }

    /** One village's board, refreshed once a day. */
    static final class Board {
        /**
         * MIN_VALUE never equals a real day, so the first update, and refresh, run the new-day
         * reset.
         */
        long day = Long.MIN_VALUE;
        /**
         * The last id handed out. Ids start at 1, never reset, and are saved, so they stay unique
         * on this board across restarts.
         */
        int next;
        /** The day the board last posted an iron bounty. */
        long ironDay = Long.MIN_VALUE;
        /** The day the board last posted an elite bounty. */
        long eliteDay = Long.MIN_VALUE;
        /**
         * Taken and open bounties share this list. post() moves urgent bounties to the front each
         * time it adds any.
         */
        final java.util.List<Bounty> list = new java.util.ArrayList<>();
        /**
         * Holds the keys posted since the day began. post() skips a key found here, so a bounty
         * finished or removed today is not posted again until the next day's reset.
         */
        final java.util.Set<String> posted = new java.util.HashSet<>();
        /** villager to the in-game day its last tool bounty was paid. */
        final java.util.Map<UUID, Long> toolPaid = new java.util.HashMap<>();

        /**
         * Linear search by id; returns null when the bounty has been removed.
         */
        Bounty find(int id) {
            for (var b : list) if (b.id == id) return b;
            return null;
        }
    }

    /**
     * Holds all bounty state for the server, stored as SavedData under a fixed name in the
     * overworld's data storage, so villages in every dimension share it. Any code that changes a
     * field must call setDirty, or the change is not written at save.
     */
    static final class Data extends SavedData {

        /**
         * Maps each village UUID to its board. Boards are created on first access and are never
         * removed here.
         */
        final java.util.Map<UUID, Board> boards = new java.util.HashMap<>();
        /**
         * Maps each player UUID to the number of bounties they have finished, raised by one in
         * pay.
         */
        final java.util.Map<UUID, Integer> done = new java.util.HashMap<>();
        /** Most guard posts a village has had at once. */
        final java.util.Map<UUID, Integer> postsHigh = new java.util.HashMap<>();
        /** Villages whose leaders were told about their first defender. */
        final java.util.Set<UUID> postsTold = new java.util.HashSet<>();
        /** Most beds a village has had at once. */
        final java.util.Map<UUID, Integer> bedsHigh = new java.util.HashMap<>();
        /** Building types each village has ever had, so a lost one isn't asked for again. */
        final java.util.Map<UUID, java.util.Set<String>> built = new java.util.HashMap<>();
        /** Most animals of a kind a village's Ranches have held at once ("village|type"). */
        final java.util.Map<String, Integer> penHigh = new java.util.HashMap<>();
        /** Used by BoardGift. */
        final java.util.Set<UUID> boardGiven = new java.util.HashSet<>();

        /**
         * Loads the data on first access or creates it empty. The null third argument to Factory
         * means no data-fixer type is applied.
         */
        static Data get(net.minecraft.server.MinecraftServer s) {
            return s.overworld().getDataStorage().computeIfAbsent(
                    new Factory<>(Data::new, Data::load, null), "zentetra_additions_bounties");
        }

        /**
         * Creates an empty board on first look, so callers never get null. A new board is only
         * saved once something else marks the data dirty.
         */
        Board board(UUID village) { return boards.computeIfAbsent(village, k -> new Board()); }

        /**
         * Writes each board with its bounties, then the per-village and per-player marks. Optional
         * fields are written only when set. npc and taker each write a fallback name with their
         * UUID, so load always finds the name alongside.
         */
        @Override
        public CompoundTag save(CompoundTag tag, net.minecraft.core.HolderLookup.Provider reg) {
            var list = new net.minecraft.nbt.ListTag();
            for (var e : boards.entrySet()) {
                var bd = e.getValue();
                var t = new CompoundTag();
                t.putUUID("village", e.getKey());
                t.putLong("day", bd.day);
                t.putInt("next", bd.next);
                t.putLong("iron_day", bd.ironDay);
                t.putLong("elite_day", bd.eliteDay);
                var posted = new net.minecraft.nbt.ListTag();
                for (String k : bd.posted) posted.add(StringTag.valueOf(k));
                t.put("posted", posted);
                var tp = new CompoundTag();
                // UUID keys are stored as their string form, and load parses them back and skips
                // any that fail.
                for (var paidEntry : bd.toolPaid.entrySet()) tp.putLong(paidEntry.getKey().toString(), paidEntry.getValue());
                t.put("tool_paid", tp);
                var bs = new net.minecraft.nbt.ListTag();
                for (Bounty b : bd.list) {
                    var x = new CompoundTag();
                    x.putInt("id", b.id);
                    x.putString("kind", b.kind.name());
                    x.putString("what", b.what);
                    x.putInt("need", b.need);
                    x.putInt("got", b.got);
                    x.putInt("em", b.emeralds);
                    x.putBoolean("urgent", b.urgent);
                    x.putLong("created", b.created);
                    x.putLong("taken", b.takenDay);
                    // Only base is kept of the progress bookkeeping; takenTick is not written, so
                    // the hold window starts again only on a new accept.
                    x.putInt("base", b.base);
                    if (b.label != null) x.putString("label", b.label);
                    if (b.reason != null) x.putString("reason", b.reason);
                    if (b.npc != null) {
                        x.putUUID("npc", b.npc);
                        x.putString("npcName", b.npcName == null ? "a villager" : b.npcName);
                    }
                    if (b.taker != null) {
                        x.putUUID("taker", b.taker);
                        x.putString("takerName", b.takerName == null ? "?" : b.takerName);
                    }
                    if (!b.defenders.isEmpty()) {
                        var df = new net.minecraft.nbt.ListTag();
                        for (var defEntry : b.defenders.entrySet()) {
                            var o = new CompoundTag();
                            o.putUUID("id", defEntry.getKey());
                            o.putString("name", defEntry.getValue());
                            df.add(o);
                        }
                        x.put("defenders", df);
                    }
                    // The reward item is stored by its registry id so it survives a restart. load
                    // drops it if that id is no longer registered.
                    if (b.rewardItem != null) {
                        x.putString("item", net.minecraft.core.registries.BuiltInRegistries.ITEM
                                .getKey(b.rewardItem).toString());
                        x.putInt("itemCount", b.rewardCount);
                    }
                    bs.add(x);
                }
                t.put("bounties", bs);
                list.add(t);
            }
            tag.put("boards", list);
            var dn = new CompoundTag();
            for (var e : done.entrySet()) dn.putInt(e.getKey().toString(), e.getValue());
            tag.put("done", dn);
            var ph = new CompoundTag();
            for (var e : postsHigh.entrySet()) ph.putInt(e.getKey().toString(), e.getValue());
            tag.put("postsHigh", ph);
            var pt = new net.minecraft.nbt.ListTag();
            for (UUID u : postsTold) pt.add(StringTag.valueOf(u.toString()));
            tag.put("postsTold", pt);
            var bh = new CompoundTag();
            for (var e : bedsHigh.entrySet()) bh.putInt(e.getKey().toString(), e.getValue());
            tag.put("bedsHigh", bh);
            var bt = new CompoundTag();
            for (var e : built.entrySet()) {
                var l = new net.minecraft.nbt.ListTag();
                for (String t : e.getValue()) l.add(StringTag.valueOf(t));
                bt.put(e.getKey().toString(), l);
            }
            tag.put("built", bt);
            var pn = new CompoundTag();
            // penHigh keys are already "village|type" strings, so they are written as they are.
            for (var e : penHigh.entrySet()) pn.putInt(e.getKey(), e.getValue());
            tag.put("penHigh", pn);
            var bg = new net.minecraft.nbt.ListTag();
            for (UUID u : boardGiven) bg.add(StringTag.valueOf(u.toString()));
            tag.put("boardGiven", bg);
            return tag;
        }

        /**
         * Reads each section on its own. A malformed UUID key, a broken bounty or a broken board
         * is skipped, not fatal to the whole load. Missing sections read as empty, because
         * getCompound and getList return empty tags.
         */
        static Data load(CompoundTag tag, net.minecraft.core.HolderLookup.Provider reg) {
            Data d = new Data();
            var dn = tag.getCompound("done");
            for (String k : dn.getAllKeys()) {
                try { d.done.put(UUID.fromString(k), dn.getInt(k)); } catch (IllegalArgumentException ignored) {}
            }
            var ph = tag.getCompound("postsHigh");
            for (String k : ph.getAllKeys()) {
                try { d.postsHigh.put(UUID.fromString(k), ph.getInt(k)); } catch (IllegalArgumentException ignored) {}
            }
            // Type 8 is the NBT string tag id and type 10 below is compound, so entries of another
            // type are left out of the lists.
            for (Tag x : tag.getList("postsTold", 8)) {
                try { d.postsTold.add(UUID.fromString(x.getAsString())); } catch (IllegalArgumentException ignored) {}
            }
            for (Tag x : tag.getList("boardGiven", 8)) {
                try { d.boardGiven.add(UUID.fromString(x.getAsString())); } catch (IllegalArgumentException ignored) {}
            }
            var bh = tag.getCompound("bedsHigh");
            for (String k : bh.getAllKeys()) {
                try { d.bedsHigh.put(UUID.fromString(k), bh.getInt(k)); } catch (IllegalArgumentException ignored) {}
            }
            var pn = tag.getCompound("penHigh");
            for (String k : pn.getAllKeys()) d.penHigh.put(k, pn.getInt(k));
            var bt = tag.getCompound("built");
            for (String k : bt.getAllKeys()) {
                try {
                    java.util.Set<String> set = new java.util.HashSet<>();
                    for (Tag x : bt.getList(k, 8)) set.add(x.getAsString());
                    d.built.put(UUID.fromString(k), set);
                } catch (IllegalArgumentException ignored) {}
            }
            for (Tag y : tag.getList("boards", 10)) {
                try {
                    var t = (CompoundTag) y;
                    var bd = new Board();
                    bd.day = t.getLong("day");
                    bd.next = t.getInt("next");
                    // Boards saved without these keys get MIN_VALUE, which post() reads as "never
                    // posted", so the first iron bounty is not delayed.
                    bd.ironDay = t.contains("iron_day") ? t.getLong("iron_day") : Long.MIN_VALUE;
                    bd.eliteDay = t.contains("elite_day") ? t.getLong("elite_day") : Long.MIN_VALUE;
                    for (Tag k : t.getList("posted", 8)) bd.posted.add(k.getAsString());
                    var tp = t.getCompound("tool_paid");
                    for (String k : tp.getAllKeys()) {
                        try { bd.toolPaid.put(UUID.fromString(k), tp.getLong(k)); } catch (IllegalArgumentException ignored) {}
                    }
                    for (Tag z : t.getList("bounties", 10)) {
                        try {
                            var x = (CompoundTag) z;
                            // valueOf throws for an unknown kind name, and the catch below then
                            // drops just this bounty.
                            var b = new Bounty(Kind.valueOf(x.getString("kind")), x.getString("what"));
                            b.id = x.getInt("id");
                            b.need = x.getInt("need");
                            b.got = x.getInt("got");
                            b.emeralds = x.getInt("em");
                            b.urgent = x.getBoolean("urgent");
                            b.created = x.getLong("created");
                            b.takenDay = x.getLong("taken");
                            b.base = x.getInt("base");
                            if (x.contains("label")) b.label = x.getString("label");
                            if (x.contains("reason")) b.reason = x.getString("reason");
                            // The name is read together with the UUID because save always writes
                            // the two as a pair.
                            if (x.hasUUID("npc")) { b.npc = x.getUUID("npc"); b.npcName = x.getString("npcName"); }
                            if (x.hasUUID("taker")) { b.taker = x.getUUID("taker"); b.takerName = x.getString("takerName"); }
                            for (Tag o : x.getList("defenders", 10)) {
                                if (o instanceof CompoundTag c && c.hasUUID("id")) {
                                    b.defenders.put(c.getUUID("id"), c.getString("name"));
                                }
                            }
                            // An id that no longer resolves leaves the bounty with no item reward;
                            // its emeralds still stand.
                            if (x.contains("item")) {
                                var id = net.minecraft.resources.ResourceLocation.tryParse(x.getString("item"));
                                if (id != null && net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id)) {
                                    b.rewardItem = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id);
                                    b.rewardCount = x.getInt("itemCount");
                                }
                            }
                            bd.list.add(b);
                        } catch (RuntimeException ignored) {}
                    }
                    d.boards.put(t.getUUID("village"), bd);
                } catch (RuntimeException ignored) {}
            }
            return d;
        }
    }

    // --- Posting ---

    /** Ticks since the boards were last updated. */
    private static int ticks;

    /** How long after being taken a bounty stays, even once it is over or no longer needed. */
    static final long HOLD_TICKS = 20L * 60 * 5;

    /** Updates every village's board every 600 ticks. */
    static void tick(MinecraftServer server) {
        // Counts server ticks and runs the full pass every 600, which is 30 seconds at 20 ticks a
        // second. While bounties are off the counter does not advance, so the first pass comes 600
        // ticks after they are switched on. Each village updates inside its own try, so a failing
        // village is logged and the others still update.
        if (!on() || ++ticks < 600) return;
        ticks = 0;
        Data d = Data.get(server);
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            try {
                update(server, d, mgr);
            } catch (RuntimeException | LinkageError e) {
                Log.info("Bounties: couldn't update " + VillageAudience.name(mgr) + ": " + e);
            }
        }
    }

    /**
     * True for 6000 game ticks (20 × 60 × 5, five minutes) after acceptance. During the hold,
     * update keeps an "over" action bounty or a taken bounty that is no longer needed, so the next
     * pass cannot undo a fresh accept. A takenTick of 0, never set or not reloaded, is never held.
     */
    static boolean held(Bounty b, ServerLevel level) {
        return b.taker != null && b.takenTick > 0L && level.getGameTime() - b.takenTick < HOLD_TICKS;
    }

    /**
     * One pass over one village: new-day reset, ending of hunts and defence, rescue progress,
     * completion of build-type bounties, hostility, need and expiry checks, repair places, then
     * posting, raid defenders and the board gift. Removals run before post(), so the space they
     * free counts toward Config.BOUNTY_MAX. Every branch that changes something sets changed, and
     * setDirty is called once at the end.
     */
    private static void update(MinecraftServer server, Data d, VillageManager mgr) {
        // A village whose level isn't a ServerLevel has no world to read, so the pass does nothing
        // for it.
        if (!(mgr.getLevel() instanceof ServerLevel level)) return;
        Board board = d.board(mgr.getVillageId());
        // Converts day time into the in-game day number that all day arithmetic here, such as
        // expiry and cooldowns, compares against.
        long day = VillageDays.dayIndex(level.getDayTime());
        boolean changed = false;
        // A new day clears what nobody took.
        if (board.day != day) {
            board.day = day;
            board.posted.clear();
            changed |= board.list.removeIf(x -> x.taker == null);
        }
        // Read once and used by every check below; reading it also raises the bed, post and pen
        // high marks in Data.
        Needs needs = needs(level, mgr);
        // Hunts end at sunrise or with their Champion, defence with the raid.
        for (var it = board.list.iterator(); it.hasNext(); ) {
            Bounty b = it.next();
            // Nothing is ended while the village's stock can't be read, so a partly unloaded
            // village keeps its action bounties.
            if (!action(b.kind) || !needs.loaded) continue;
            // A night hunt is over once it is day, defence once no raid is camped or attacking,
            // and a Champion hunt once that Champion is no longer seen near the village. REPAIR,
            // RESCUE and ELITE are never over here.
            boolean over = b.kind == Kind.HUNT && !b.what.startsWith("champion:") && level.isDay()
                    || b.kind == Kind.DEFENCE && !needs.raid
                    || b.kind == Kind.HUNT && b.what.startsWith("champion:") && !needs.champions.containsKey(b.what);
            // Held bounties wait out their hold. An offline taker loses the bounty without a
            // message, and no standing is taken either way.
            if (over && !held(b, level)) {
                it.remove();
                changed = true;
                ServerPlayer p = b.taker == null ? null : server.getPlayerList().getPlayer(b.taker);
                if (p != null) {
                    p.sendSystemMessage(Component.literal("That one's over: " + describe(b) + " (no harm done).")
                            .withStyle(ChatFormatting.GRAY));
                }
            }
        }
        // Rescue progress is what the pens gained since it was taken.
        for (var it = board.list.iterator(); it.hasNext(); ) {
            Bounty b = it.next();
            if (b.kind != Kind.RESCUE || b.taker == null) continue;
            // got is what the pens gained over base, the high mark recorded at accept. For
            // example, base 5 and 7 now gives got 2. A drop below base clamps got to 0.
            int now = penCount(level, mgr, b.what);
            if (now - b.base != b.got) {
                b.got = Math.max(0, now - b.base);
                changed = true;
            }
            // Paying needs the taker online, so a finished rescue stays until a later pass finds
            // them.
            if (b.got < b.need) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(b.taker);
            if (p == null) continue;
            it.remove();
            changed = true;
            pay(mgr, level, p, b, board);
        }
        int expire = Config.BOUNTY_EXPIRE_DAYS.get();
        int expireBuild = Config.BOUNTY_BUILD_EXPIRE_DAYS.get();
        for (var it = board.list.iterator(); it.hasNext(); ) {
            Bounty b = it.next();
            boolean building = b.kind == Kind.HOMES || b.kind == Kind.BUILDING || b.kind == Kind.POSTS;
            // HOMES, BUILDING and POSTS finish when Needs.met holds. An offline taker's finished
            // bounty stays, and continue skips every other check for it, so it cannot expire while
            // it waits.
            if (b.taker != null && building && needs.met(b)) {
                ServerPlayer p = server.getPlayerList().getPlayer(b.taker);
                if (p == null) continue;
                it.remove();
                changed = true;
                pay(mgr, level, p, b, board);
                continue;
            }
            // A taker the village has since declared hostile loses the bounty. It stays on the
            // board as an open bounty, and no standing is taken.
            if (b.taker != null) {
                ServerPlayer taker = server.getPlayerList().getPlayer(b.taker);
                if (taker != null && hostile(mgr, taker)) {
                    b.taker = null;
                    b.takerName = null;
                    changed = true;
                    taker.sendSystemMessage(Component.literal(hostileText(mgr) + " The one you had is off: "
                            + describe(b) + ".").withStyle(ChatFormatting.RED));
                }
            }
            // Open bounties vanish as soon as the shortage is gone, but only when stocks were
            // read, so a Storage that isn't loaded does not wipe the board.
            if (b.taker == null && needs.loaded && !needs.stillNeeded(b)) {
                it.remove();
                changed = true;
                continue;
            }
            // A taken bounty with nothing done yet is dropped once it is no longer needed and its
            // hold has passed. Hunts and defence are left to the "over" check above. Once any
            // progress exists, the bounty stays until it is finished or expires.
            if (b.taker != null && b.got == 0 && needs.loaded && !needs.stillNeeded(b) && b.kind != Kind.HUNT
                    && b.kind != Kind.DEFENCE && !held(b, level)) {
                it.remove();
                changed = true;
                ServerPlayer p = server.getPlayerList().getPlayer(b.taker);
                if (p != null) {
                    p.sendSystemMessage(Component.literal(VillageAudience.startName(mgr)
                            + " doesn't need this any more, so your bounty is off (no harm done): " + describe(b))
                            .withStyle(ChatFormatting.GRAY));
                }
                continue;
            }
            // Expiry counts whole days since acceptance. Taken on day 10 with 3 expire days, it
            // goes on the first pass where the day is 13. Every kind that isn't a hand-in uses the
            // separate build limit. An offline taker loses it silently and without the standing
            // penalty.
            if (b.taker != null && day - b.takenDay >= (!handsIn(b.kind) ? expireBuild : expire)) {
                it.remove();
                changed = true;
                ServerPlayer p = server.getPlayerList().getPlayer(b.taker);
                if (p != null) {
                    p.sendSystemMessage(Component.literal("Your bounty for " + VillageAudience.inName(mgr)
                            + " ran out: " + describe(b)).withStyle(ChatFormatting.RED));
                    Standing.change(mgr, p, Standing.Source.BOUNTY_DROPPED);
                }
            }
        }
        // The repair place follows RepairLog on every pass, so the board's "At ..." text tracks
        // the current damage.
        for (Bounty b : board.list) {
            if (b.kind == Kind.REPAIR && !Objects.equals(b.reason, needs.repairsWhere)) {
                b.reason = needs.repairsWhere;
                changed = true;
            }
        }
        // Posting needs loaded stock, since most shortages are read from it.
        if (needs.loaded) changed |= post(level, mgr, board, needs);
        // Defenders are enrolled only while the raid is in its assault stage; a camped raid only
        // posts the bounty.
        if (needs.loaded && needs.assault) changed |= defenders(server, level, mgr, board);
        // A BoardGift failure is logged, so it can neither abort the pass nor lose the changes
        // already flagged.
        try {
            changed |= BoardGift.check(level, mgr, d);
        } catch (RuntimeException | LinkageError e) {
            Log.info("Bounties: couldn't give a board: " + e);
        }
        if (changed) d.setDirty();
    }

    /** During the assault everyone near the village defends it, without taking the bounty. */
    private static boolean defenders(MinecraftServer server, ServerLevel level, VillageManager mgr, Board board) {
        // When defence bounties are switched off, nobody is enrolled and no bounty is created.
        if (!Config.on(Config.BOUNTY_DEFENCE)) return false;
        boolean changed = false;
        Bounty b = null;
        for (Bounty x : board.list) {
            if (x.kind == Kind.DEFENCE) { b = x; break; }
        }
        if (b == null) {
            b = new Bounty(Kind.DEFENCE, "raid");
            b.need = 1;
            b.urgent = true;
            b.id = ++board.next;
            b.created = board.day;
            // The reward is set before the bounty joins the list, and it skips items any listed
            // bounty already wants.
            reward(level, mgr, b, board);
            board.list.add(0, b);
            board.posted.add(b.key());
            changed = true;
        }
        String village = VillageAudience.inName(mgr);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // A defender must be on the same level, not spectating, near the village by
            // VillageAudience.near, and allowed by mayTake, which leaves out hostile players and,
            // when visitors are off, non-members.
            if (p.level() == level && !p.isSpectator() && VillageAudience.near(p, mgr) && !p.getUUID().equals(b.taker)
                    && !b.defenders.containsKey(p.getUUID()) && mayTake(mgr, p, b)) {
                b.defenders.put(p.getUUID(), p.getGameProfile().getName());
                changed = true;
                p.sendSystemMessage(BriefLine.of("The raid has begun: you're defending " + village + ".",
                        ChatFormatting.GOLD,
                        "Everyone in the village during a raid has its defence bounty, without taking it.",
                        "Fight, and you're paid when the raid is won: " + rewardText(b) + "."));
            }
        }
        return changed;
    }

    /** One reading of what a village is short of. */
    static final class Needs {
        /**
         * Whether VillageStock could read the village's storage. When false the stock fields stay
         * -1, which the checks treat as unknown rather than empty.
         */
        boolean loaded;
        // Stores. -1 = not read (the storage isn't loaded).
        int wood = -1, stone = -1;
        /**
         * The low marks from LowStock; a bounty is wanted when the count is below its mark.
         */
        int woodAt, stoneAt;   // low marks (LowStock)
        int food = -1, foodAt;
        /**
         * Villagers minus the most beds the village has ever had, not minus its current beds.
         */
        int homeless;          // villagers short of a bed
        int starving;          // villagers whose hunger is critical
        int villagers;
        /**
         * Counts are -1 when unread. The marks stay 0 unless the village has both a Miner and a
         * Blacksmith.
         */
        int fuel = -1, fuelAt; // coal/charcoal, wanted only where a Miner and a Blacksmith work
        int iron = -1, ironAt; // iron/raw iron, likewise
        boolean kitchen;
        boolean storage;
        final java.util.Set<String> buildings = new java.util.HashSet<>();
        final java.util.Map<Profession, Integer> jobs = new java.util.HashMap<>();
        int children;
        /** villager to the tools it is missing, by label. */
        final java.util.Map<UUID, java.util.Map<String, net.minecraft.tags.TagKey<Item>>> tools = new java.util.HashMap<>();
        final java.util.Map<UUID, String> names = new java.util.HashMap<>();
        final java.util.Map<UUID, Boolean> lead = new java.util.HashMap<>();
        int monsters;               // monsters in the village at night
        int repairs;                // logged blocks to repair
        /**
         * posts stays -1 until guardPosts reads the registry, and every POSTS check needs it to be
         * at least 0. postsHigh is the all-time high kept in Data.
         */
        int posts = -1, postsWanted, postsHigh, defenders;
        int builtCount;             // valid buildings
        int bedsNow;
        /**
         * Starts true, so a pass where readWorld stops early still allows repair bounties; repairs
         * is 0 then anyway.
         */
        boolean grief = true;       // whether monsters break blocks
        String repairsWhere = "";
        /**
         * The same set object that Data.built stores, so anything added to it changes saved data.
         */
        java.util.Set<String> everBuilt = new java.util.HashSet<>(); // building types the village has ever had
        boolean raid;               // raiders camped or attacking
        boolean assault;            // raiders attacking
        /** Champions near the village: bounty key to display name. */
        final java.util.Map<String, String> champions = new java.util.HashMap<>();
        /**
         * Maps an entity type id to the free spaces summed over loaded Ranches that already keep
         * that type; ranchNames holds each type's display name.
         */
        final java.util.Map<String, Integer> ranchRoom = new java.util.HashMap<>();
        final java.util.Map<String, String> ranchNames = new java.util.HashMap<>();

        /** Is this build-type bounty done? */
        boolean met(Bounty b) {
            return switch (b.kind) {
                case HOMES -> b.base > 0 ? bedsNow >= b.base : homeless == 0;
                case BUILDING -> buildings.contains(b.what);
                case POSTS -> posts >= 0 && posts >= b.base;
                case SUPPLY, FOOD, TOOL, HUNT, DEFENCE,
                        REPAIR, RESCUE, ELITE -> false;
            };
        }

        /**
         * Decides whether a posted or taken bounty still matters. Stock kinds need a reading (0 or
         * more) below the low mark. With no Miner and Blacksmith, fuelAt and ironAt are 0, so fuel
         * and iron bounties are never needed and get removed.
         */
        boolean stillNeeded(Bounty b) {
            return switch (b.kind) {
                case SUPPLY -> switch (b.what) {
                    case "wood" -> wood >= 0 && wood < woodAt;
                    case "fuel" -> fuel >= 0 && fuel < fuelAt;
                    case "iron" -> iron >= 0 && iron < ironAt;
                    default -> stone >= 0 && stone < stoneAt;
                };
                case FOOD -> food >= 0 && (food < foodAt || starving > 0);
                // A villager not seen at all keeps a taken bounty.
                case TOOL -> {
                    // A villager seen with missing tools needs the bounty while that label is
                    // still missing. A villager seen with none missing does not. A villager not
                    // found among the living puppets keeps only a taken bounty.
                    var t = tools.get(b.npc);
                    yield t == null ? (!names.containsKey(b.npc) && b.taker != null)
                            : t.containsKey(b.label);
                }
                case HOMES -> homeless > 0;
                case BUILDING -> !met(b);
                // Needs at least one free space summed across the Ranches that keep this type.
                case RESCUE -> ranchRoom.getOrDefault(b.what, 0) > 0;
                // Measured against the high mark, so posts lost after the wanted number was once
                // reached do not raise the need again.
                case POSTS -> posts >= 0 && postsHigh < postsWanted;
                case HUNT -> b.what.startsWith("champion:")
                        ? champions.containsKey(b.what) : monsters > 0;
                case DEFENCE -> raid;
                case REPAIR -> repairs > 0 && grief;
                // Never ended by this check; elite bounties leave only through expiry, completion
                // or a drop.
                case ELITE -> true;
            };
        }
    }

    /**
     * Builds a Needs snapshot: buildings and mine levels, stock counts when loaded, the homeless
     * count from the bed high mark, every building type ever had, readWorld's world readings, and
     * each villager's hunger, job, name and missing tools. guardPosts runs last because it needs
     * the job counts. The marks and building types it records in Data are side effects of reading.
     */
    static Needs needs(ServerLevel level, VillageManager mgr) {
        var n = new Needs();
        n.loaded = VillageStock.loaded(level, mgr);
        n.villagers = mgr.getVillagers().size();
        // Only valid buildings count toward types, the kitchen and storage flags and the mine
        // levels.
        for (Building b : mgr.getBuildings()) {
            if (!b.isValid()) continue;
            if (b instanceof KitchenBuilding) n.kitchen = true;
            if (b instanceof StorageBuilding) n.storage = true;
            n.buildings.add(typeOf(b));
            // A Mine also counts as reaching the ore levels its mouth is at.
            if (b instanceof com.alex.test.village.building.MineBuilding mine) {
                // The height of the mine mouth decides which ore levels it reaches, so a Mine adds
                // "mine_coal", "mine_iron", both or neither.
                int y = mine.mouth().getY();
                if (mineAt("coal", y)) n.buildings.add("mine_coal");
                if (mineAt("iron", y)) n.buildings.add("mine_iron");
            }
        }
        if (n.loaded) {
            n.wood = VillageStock.count(level, mgr, Dashboard.WOOD.what(), true);
            n.stone = VillageStock.count(level, mgr, Dashboard.STONE.what(), true);
            n.woodAt = LowStock.wood(mgr);
            n.stoneAt = LowStock.stone(mgr);
            n.fuel = VillageStock.count(level, mgr, FUEL, true);
            n.iron = VillageStock.count(level, mgr, IRON, true);
            n.food = HungerAlerts.storedFood(mgr);
            // The food mark is the per-villager amount times the villager count, with at least one
            // villager. For example, 8 per villager and 5 villagers gives 40.
            n.foodAt = LowStock.foodPer(mgr) * Math.max(1, n.villagers);
        }
        // Beds: homeless counts against the most beds the village has ever had.
        try {
            int raw = Census.homeless(mgr);
            int free = Census.freeBeds(mgr).size();
            // Beds now is the villagers who have a bed plus the free beds. For example, 10
            // villagers with 2 homeless and 3 free beds gives 11.
            n.bedsNow = Math.max(0, n.villagers - raw) + free;
            var d = Data.get(level.getServer());
            int high = d.bedsHigh.getOrDefault(mgr.getVillageId(), 0);
            if (n.bedsNow > high) { high = n.bedsNow; d.bedsHigh.put(mgr.getVillageId(), high); d.setDirty(); }
            // Counts against the highest bedsNow ever seen, so beds lost since the peak don't
            // raise a homes bounty. For example, with a peak of 11 and 12 villagers, homeless is
            // 1.
            n.homeless = Math.max(0, n.villagers - high);
        } catch (RuntimeException ignored) {
            // If a census read fails, nobody counts as homeless, so no homes bounty is posted or
            // kept for this pass.
            n.homeless = 0;
        }
        // What this village has had: lets post() tell "never built" from "built, then lost".
        var d = Data.get(level.getServer());
        var ever = d.built.computeIfAbsent(mgr.getVillageId(), k -> new java.util.HashSet<>());
        // addAll is true only when a new type was added, so the data is marked dirty only then.
        if (ever.addAll(n.buildings)) d.setDirty();
        n.everBuilt = ever;
        // A failure in readWorld is logged and leaves its fields at their defaults (no monsters,
        // raid, repairs or Ranch room).
        try { readWorld(level, mgr, n); } catch (RuntimeException | LinkageError e) {
            Log.info("Bounties: " + e);
        }

        // Hunger is counted for every villager that has a brain, but jobs, names and tools only
        // for living puppets. A villager without a loaded puppet therefore adds to starving but
        // not to jobs.
        for (var model : mgr.getVillagers()) {
            try {
                if (model.brain() != null
                        && model.brain().needs().hungerRules().isCritical(model.brain().needs())) {
                    n.starving++;
                }
            } catch (RuntimeException ignored) { /* no brain: skip */ }
            var npc = model.puppet();
            if (npc == null || !npc.isAlive()) continue;
            var job = npc.getProfession();
            // Children are counted apart from jobs, and only config rules with "children" read the
            // count.
            if (job == Profession.CHILD) n.children++;
            else if (job != null) n.jobs.merge(job, 1, Integer::sum);
            n.names.put(npc.getNpcId(), npc.getName().getString());
            var t = ToolAlerts.missingTags(npc);
            if (!t.isEmpty()) n.tools.put(npc.getNpcId(), t);
        }
        // Fuel and iron are wanted only where a Miner and a Blacksmith work.
        boolean mining = n.jobs.getOrDefault(Profession.MINER, 0) > 0
                && n.jobs.getOrDefault(Profession.BLACKSMITH, 0) > 0;
        // Without both a Miner and a Blacksmith the marks are 0, and no count can be below 0.
        n.fuelAt = mining ? Config.BOUNTY_FUEL_LOW.get() : 0;
        n.ironAt = mining ? Config.BOUNTY_IRON_LOW.get() : 0;
        // Runs after the villager loop because the number of defenders comes from the job counts.
        try { guardPosts(level, mgr, n); }
        catch (RuntimeException | LinkageError e) {
            Log.info("Bounties: " + e);
        }
        return n;
    }

    /** Posts what the village needs that isn't on its board yet. True if anything was posted. */
    private static boolean post(ServerLevel level, VillageManager mgr, Board board, Needs n) {
        int max = Config.BOUNTY_MAX.get();
        var fresh = new java.util.ArrayList<Bounty>();
        // Hand-in bounties need a Storage with a door to put things in.
        boolean storage = n.storage && VillageStock.door(mgr) != null;

        if (Config.on(Config.BOUNTY_FOOD) && storage && n.food >= 0
                && (n.food < n.foodAt || n.starving > 0)) {
            Bounty b = new Bounty(Kind.FOOD, "food");
            // The shortfall, clamped to 16–64 and rounded up to a multiple of 16. For example,
            // mark 80 and 30 stored gives 50, which rounds to 64; mark 40 and 35 stored gives 5,
            // which becomes 16.
            b.need = round16(Math.max(16, Math.min(64, n.foodAt - n.food)));
            // Any starving villager makes the food bounty urgent and lifts its reward by
            // Config.BOUNTY_URGENT.
            b.urgent = n.starving > 0;
            fresh.add(b);
        }
        // Storage and Kitchen, unless the village has had one before.
        if (Config.on(Config.BOUNTY_BUILDINGS) && !n.storage
                && !n.everBuilt.contains("storage") && n.villagers >= 2) {
            // A storage room is asked for from 2 villagers and a kitchen from 3, and only if the
            // village never had one.
            Bounty b = new Bounty(Kind.BUILDING, "storage");
            b.label = "Storage room"; b.need = 1; fresh.add(b);
        }
        if (Config.on(Config.BOUNTY_BUILDINGS) && !n.kitchen
                && !n.everBuilt.contains("kitchen") && n.villagers >= 3) {
            Bounty b = new Bounty(Kind.BUILDING, "kitchen");
            b.label = "Kitchen"; b.need = 1; fresh.add(b);
        }
        // Then the configured building rules, a few open at once.
        if (Config.on(Config.BOUNTY_BUILDINGS)) {
            // Config-rule building bounties already on the board, taken or not, use up the at-once
            // allowance. Kitchen and storage are left out because they are posted separately
            // above.
            var asked = new java.util.HashSet<String>();
            for (Bounty o : board.list) {
                if (o.kind == Kind.BUILDING && !o.what.equals("kitchen") && !o.what.equals("storage")) {
                    asked.add(o.what);
                }
            }
            // Room can already be 0 or less, in which case the loop posts nothing.
            int room = Config.BOUNTY_BUILDINGS_AT_ONCE.get() - asked.size();
            // Rules are tried in config order, so earlier lines take the limited room first.
            for (var r : buildingRules()) {
                if (room <= 0) break;
                if (asked.contains(r.type()) || n.buildings.contains(r.type())) continue;
                if (n.everBuilt.contains(r.type())) continue;
                if (r.type().equals("kitchen") || r.type().equals("storage")) continue;   // handled just above
                if (!r.reached(n)) continue;
                // A rule with "after" waits until that building exists now or has ever existed.
                if (r.after() != null && !n.buildings.contains(r.after())
                        && !n.everBuilt.contains(r.after())) continue;   // waits for the building it comes after
                Bounty b = new Bounty(Kind.BUILDING, r.type());
                b.label = r.name(); b.need = 1; b.reason = r.reason();
                fresh.add(b); asked.add(r.type()); room--;
            }
        }
        // Beds: base is the bed count that finishes it.
        if (Config.on(Config.BOUNTY_HOMES) && n.homeless > 0) {
            // base is the villager count, so met needs beds for everyone, while need shows only
            // the current homeless.
            var b = new Bounty(Kind.HOMES, "homes");
            b.need = n.homeless;
            b.base = n.villagers;
            fresh.add(b);
        }
        // One missing tool per villager, not again until Config.BOUNTY_TOOL_EVERY_DAYS after the last was paid.
        if (Config.on(Config.BOUNTY_TOOLS) && storage) {
            // Asks for one tool per villager: the first label the map yields.
            for (var e : n.tools.entrySet()) {
                var paidDay = board.toolPaid.get(e.getKey());
                // Tool cooldown: with the last tool paid on day 20 and an interval of 3, no new
                // tool bounty is posted for that villager before day 23.
                if (paidDay != null && board.day - paidDay < Config.BOUNTY_TOOL_EVERY_DAYS.get()) continue;
                var it = e.getValue().entrySet().iterator();
                if (it.hasNext()) {
                    var t = it.next();
                    // what holds the tool's item tag id. A lead is stored as "lead", which
                    // counts() and toolIcon handle on their own.
                    var b = new Bounty(Kind.TOOL, t.getValue().location().toString());
                    if (t.getKey().equals("lead")) b.what = "lead";
                    b.label = t.getKey(); b.npc = e.getKey();
                    // Arrows ask for ARROWS_WANTED, every other tool for one.
                    b.npcName = n.names.get(e.getKey()); b.need = toolAmount(b.label);
                    fresh.add(b);
                }
            }
        }

        if (Config.on(Config.BOUNTY_SUPPLY) && storage) {
            if (n.wood >= 0 && n.wood < n.woodAt) {
                Bounty b = new Bounty(Kind.SUPPLY, "wood");
                // Wood and stone clamp to 16–128 before rounding. For example, mark 200 and 10
                // stored gives 190, which becomes 128.
                b.need = round16(Math.max(16, Math.min(128, n.woodAt - n.wood)));
                fresh.add(b);
            }
            if (n.stone >= 0 && n.stone < n.stoneAt) {
                Bounty b = new Bounty(Kind.SUPPLY, "stone");
                b.need = round16(Math.max(16, Math.min(128, n.stoneAt - n.stone)));
                fresh.add(b);
            }
            if (n.fuel >= 0 && n.fuel < n.fuelAt) {
                Bounty b = new Bounty(Kind.SUPPLY, "fuel");
                b.need = round16(Math.max(16, Math.min(64, n.fuelAt - n.fuel)));
                fresh.add(b);
            }
            // Iron at most every IRON_EVERY_DAYS days.
            if (n.iron >= 0 && n.iron < n.ironAt
                    && (board.ironDay == Long.MIN_VALUE || board.day - board.ironDay >= IRON_EVERY_DAYS)) {
                // Iron asks for 8 when short by 8 or less, otherwise 16; for example, short by 5
                // gives 8 and short by 12 gives 16. ironDay is recorded only when the bounty is
                // actually added below, so a bounty refused for lack of room does not start the
                // 14-day wait.
                Bounty b = new Bounty(Kind.SUPPLY, "iron");
                b.need = n.ironAt - n.iron > 8 ? 16 : 8;
                fresh.add(b);
            }
        }

        // Short of coal or iron with no Mine at that level: ask for one.
        if (Config.on(Config.BOUNTY_BUILDINGS) && Config.on(Config.BOUNTY_MINES)
                && storage && n.buildings.contains("mine")) {
            // Mine bounties need an existing Mine of some height ("mine" type). They use the
            // "mine_coal" and "mine_iron" keys, the same tags needs() adds, so met() sees them
            // once a Mine is at the right height.
            if (n.fuel >= 0 && n.fuel < n.fuelAt && !n.everBuilt.contains("mine_coal")) {
                Bounty b = new Bounty(Kind.BUILDING, "mine_coal");
                b.label = "Mine at coal level (y 48 or higher)";
                b.need = 1;
                b.reason = "Storage is short of coal and no Mine is high enough. Coal is most common from y 64 up.";
                fresh.add(b);
            }
            if (n.iron >= 0 && n.iron < n.ironAt && !n.everBuilt.contains("mine_iron")) {
                Bounty b = new Bounty(Kind.BUILDING, "mine_iron");
                b.label = "Mine at iron level (y 0 to 24)";
                b.need = 1;
                b.reason = "Storage is short of iron and no Mine is deep enough. Iron is most common around y 16.";
                fresh.add(b);
            }
        }

        // Wanted only when there are defenders and the high mark is below the wanted number.
        if (Config.on(Config.BOUNTY_POSTS) && n.posts >= 0 && n.defenders > 0 && n.postsHigh < n.postsWanted) {
            Bounty b = new Bounty(Kind.POSTS, "posts");
            // For example, 3 wanted and a high mark of 1 asks for 2 more, and met then needs 3
            // posts counted at once.
            b.need = n.postsWanted - n.postsHigh;
            b.base = n.postsWanted;
            fresh.add(b);
        }

        if (Config.on(Config.BOUNTY_HUNT)) {
            // Every Champion near the village gets its own urgent hunt at the head of fresh.
            for (var c : n.champions.entrySet()) {
                var b = new Bounty(Kind.HUNT, c.getKey());
                b.label = c.getValue();
                b.need = 1;
                b.urgent = true;
                fresh.add(0, b);
            }
            // A night hunt needs at least 3 monsters in the village and asks for at most 8 kills.
            if (n.monsters >= 3) {
                Bounty b = new Bounty(Kind.HUNT, "monsters");
                b.need = Math.min(8, n.monsters);
                fresh.add(b);
            }
        }

        try {
            // An elite bounty may be rolled on any pass; a failure in rolling one is logged and
            // the other bounties are still posted.
            var elite = EliteBounties.roll(level, mgr, board, n.villagers);
            if (elite != null) fresh.add(elite);
        } catch (RuntimeException | LinkageError e) {
            Log.info("Elite bounty: " + e);
        }

        // Defence goes to the head of fresh, ahead of the Champions added earlier.
        if (Config.on(Config.BOUNTY_DEFENCE) && n.raid) {
            var b = new Bounty(Kind.DEFENCE, "raid");
            b.need = 1; b.urgent = true;
            fresh.add(0, b);
        }
        // Needs at least 6 logged blocks while monsters break blocks, and asks for at most 32.
        if (Config.on(Config.BOUNTY_REPAIR) && n.repairs >= 6 && n.grief) {
            var b = new Bounty(Kind.REPAIR, "repair");
            b.need = Math.min(32, n.repairs);
            b.reason = n.repairsWhere;
            fresh.add(b);
        }
        if (Config.on(Config.BOUNTY_RESCUE)) {
            // Only one rescue is posted per pass: the first type with room whose pens are at their
            // high mark.
            for (var r : n.ranchRoom.entrySet()) {
                if (r.getValue() < 1) continue;
                // Not while the pens hold fewer than they have before.
                if (penCount(level, mgr, r.getKey()) >= penHighest(level, mgr, r.getKey())) {
                    var b = new Bounty(Kind.RESCUE, r.getKey());
                    b.label = n.ranchNames.getOrDefault(r.getKey(), "animal");
                    b.need = Math.min(4, r.getValue());
                    fresh.add(b);
                    break; // one at a time
                }
            }
        }

        boolean any = false;
        for (var b : fresh) {
            // The board's size counts taken bounties too, so a board full of taken work gets
            // nothing new.
            if (board.list.size() >= max) break;
            String key = b.key();
            // A key already posted today is skipped even if that bounty has since left the board.
            if (board.posted.contains(key)) continue;
            boolean dup = false; // already an open task of this kind
            // An identical open or taken bounty blocks a second one; TOOL keys include the
            // villager, so each villager can have its own.
            for (var o : board.list) if (o.key().equals(key)) dup = true;
            if (dup) continue;
            b.id = ++board.next;
            b.created = board.day;
            // Recorded at the moment the bounty is added, which is what the 14-day iron wait and
            // the elite spacing count from.
            if (b.kind == Kind.SUPPLY && b.what.equals("iron")) board.ironDay = board.day;
            if (b.kind == Kind.ELITE) board.eliteDay = board.day;
            reward(level, mgr, b, board);
            board.list.add(b);
            board.posted.add(key);
            // With building news switched on, the village's audience is told what is needed and
            // why.
            if (b.kind == Kind.BUILDING && Config.on(Config.BOUNTY_BUILDING_NEWS)) {
                VillageAudience.routine(level.getServer(), mgr,
                        Component.literal((VillageAudience.startName(mgr)) + " needs a " + b.label + ": " + why(b) + " ")
                                .withStyle(ChatFormatting.GOLD)
                                .append(button("[Bounties]", "/village bounties", ChatFormatting.AQUA)));
            }
            any = true;
        }
        // Urgent ones first.
        if (any) board.list.sort((x, y) -> Boolean.compare(y.urgent, x.urgent));
        return any;
    }

    /** Drops untaken tool bounties whose villager no longer misses the tool. */
    private static void dropStaleTools(net.minecraft.server.MinecraftServer server, Board board) {
        // Searches every level for the villager's entity. An open tool bounty is dropped once that
        // villager no longer misses the tool. A villager not loaded anywhere, or an error while
        // reading, keeps the bounty. Talk and the board view call this so their offers are current
        // between update passes.
        boolean changed = board.list.removeIf(b -> {
            if (b.kind != Kind.TOOL || b.taker != null || b.npc == null) return false;
            for (var lv : server.getAllLevels()) {
                var found = lv.getEntity(b.npc);
                if (found instanceof NpcEntity npc && npc.isAlive()) {
                    try { return !ToolAlerts.missingTags(npc).containsKey(b.label); }
                    catch (RuntimeException | LinkageError e) { return false; }
                }
            }
            return false; // villager not found: keep it
        });
        if (changed) Data.get(server).setDirty();
    }

    /** Reads defenders and guard posts, and tells the leaders once when the first defender arrives. */
    private static void guardPosts(ServerLevel level, VillageManager mgr, Needs n) {
        // Guards, archers and captains count as defenders.
        n.defenders = n.jobs.getOrDefault(Profession.GUARD, 0)
                + n.jobs.getOrDefault(Profession.ARCHER, 0)
                + n.jobs.getOrDefault(Profession.CAPTAIN, 0);
        for (var b : mgr.getBuildings()) if (b.isValid()) n.builtCount++;
        n.posts = GuardPostRegistry.get(level).countValidPosts(level, mgr);
        // Wanted posts are min(6, valid buildings, (villagers + 3) / 4), each at least 1. For
        // example, 10 villagers and 5 buildings give min(5, 3) = 3.
        n.postsWanted = Math.min(Math.min(6, Math.max(1, n.builtCount)), Math.max(1, (n.villagers + 3) / 4));
        var d = Data.get(level.getServer());
        UUID id = mgr.getVillageId();
        int high = d.postsHigh.getOrDefault(id, 0);
        // The high mark only rises, so later losses never lower it.
        if (n.posts > high) { high = n.posts; d.postsHigh.put(id, high); d.setDirty(); }
        n.postsHigh = high;

        // postsTold.add returns false once the village is recorded, so the leaders get the tip
        // only once, and only while the village has never had a post.
        if (n.defenders > 0 && high == 0 && Config.on(Config.BOUNTY_POSTS) && d.postsTold.add(id)) {
            d.setDirty();
            var msg = Component.literal(VillageAudience.startName(mgr)
                    + " has its first defender. Set up a guard post where they should keep watch: put a Guard Post token (from the Mayor) in an item frame on a wall or post outdoors. ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(button("[Bounties]", "/village bounties", ChatFormatting.AQUA));
            for (var p : level.getServer().getPlayerList().getPlayers()) {
                if (Standing.leader(mgr, p.getUUID())) p.sendSystemMessage(msg);
            }
        }
    }

    /** The village's border, 32 blocks above and below the bell; a 64x32 box around the bell if
     * the border can't be read. */
    static AABB villageBox(VillageManager mgr, BlockPos bell) {
        // Uses the border's X and Z extent with a band from 32 below the bell to 33 above. If the
        // border can't be read, it uses a box reaching 64 blocks out and 32 up and down from the
        // bell block.
        AABB box = null;
        try { box = mgr.borderBounds(); } catch (RuntimeException | LinkageError ignored) {}
        if (box == null) {
            return new AABB(bell).inflate(64, 32, 64);
        }
        return new AABB(box.minX, bell.getY() - 32, box.minZ,
                         box.maxX, bell.getY() + 33, box.maxZ);
    }

    /** Monsters, Champions, raids, repairs and Ranch room. */
    private static void readWorld(ServerLevel level, VillageManager mgr, Needs n) {
        // Fills monsters, Champions, raid state, repairs and Ranch room. If the bell is unknown or
        // not loaded, every one of these keeps its default for this pass.
        BlockPos bell = mgr.getBellPos();
        if (bell == null || !level.isLoaded(bell)) return;
        AABB land = villageBox(mgr, bell);
        // Monsters are counted only at night, inside the box and inside the village as
        // mgr.contains decides.
        if (level.isNight()) {
            n.monsters = level.getEntitiesOfClass(net.minecraft.world.entity.monster.Monster.class, land,
                    m -> m.isAlive() && mgr.contains(m.blockPosition())).size();
        }
        // Champions within Config.STANDING_NEAR of the village, at any height.
        {
            // The Champion search widens the box by STANDING_NEAR on each side and spans the
            // level's whole build height, so Champions above or below the village are found.
            int near = Config.STANDING_NEAR.get();
            var around = land.inflate(near, 0, near);
            around = new AABB(around.minX, level.getMinBuildHeight(), around.minZ,
                    around.maxX, level.getMaxBuildHeight(), around.maxZ);
            for (Mob m : level.getEntitiesOfClass(Mob.class, around,
                    m -> m.isAlive() && m.getPersistentData().contains("ttchamp"))) {
                // Uses the same "champion:" plus UUID key that onDeath builds, so a kill finds its
                // bounty.
                n.champions.put("champion:" + m.getUUID(), m.getName().getString());
            }
        }
        var raids = mgr.raids();
        // Counts as a raid in both the CAMP and ASSAULT stages, which is what keeps the defence
        // bounty alive.
        n.raid = raids != null && (raids.stage() == com.alex.test.village.raid.RaidManager.Stage.CAMP
                || raids.stage() == com.alex.test.village.raid.RaidManager.Stage.ASSAULT);
        n.assault = raids != null && raids.stage() == com.alex.test.village.raid.RaidManager.Stage.ASSAULT;
        // The repair count and place come from the RepairLog entries for this village.
        var logged = RepairLog.get(level).forVillage(level, mgr.getVillageId());
        n.repairs = logged.size();
        n.repairsWhere = RepairLog.where(logged);
        n.grief = RepairLog.monstersGrief(level);
        // Room in each loaded Ranch for the kinds it already keeps.
        long now = level.getGameTime();
        // Only valid Ranches whose door chunk is loaded are read, so unloaded pens add no room.
        for (var b : mgr.getBuildings()) {
            if (!(b instanceof com.alex.test.village.building.RanchBuilding r)
                    || !b.isValid() || b.getDoorPos() == null || !level.isLoaded(b.getDoorPos())) continue;
            var keeps = new java.util.HashSet<net.minecraft.world.entity.EntityType<?>>();
            // Only the types already inside a pen count, so a Ranch is never asked for an animal
            // it doesn't keep.
            for (var a : r.animalsInside(level)) keeps.add(a.getType());
            var room = com.alex.test.village.villagers.rancher.RanchRoundUp.roomIn(
                    level, r, new UUID(0, 0), now);
            for (var t : keeps) {
                String id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(t).toString();
                // Room for a type is summed across Ranches, and negative readings are clamped to
                // 0.
                n.ranchRoom.merge(id, Math.max(0, room.getOrDefault(t, 0)), Integer::sum);
                n.ranchNames.put(id, t.getDescription().getString());
                // Keeps the pen's high mark up to date.
                penHighest(level, mgr, id);
            }
        }
    }

    /** The most of a kind the village's Ranches have held at once, updated from the count now. */
    static int penHighest(ServerLevel level, VillageManager mgr, String typeId) {
        // Keys the mark by "village|type", raises it to the live count when that is higher, and
        // returns the highest count ever seen.
        var d = Data.get(level.getServer());
        String key = mgr.getVillageId() + "|" + typeId;
        int now = penCount(level, mgr, typeId);
        int high = d.penHigh.getOrDefault(key, 0);
        if (now > high) { high = now; d.penHigh.put(key, high); d.setDirty(); }
        return high;
    }

    /** How many of a kind the village's loaded Ranches hold right now. */
    static int penCount(ServerLevel level, VillageManager mgr, String typeId) {
        // Counts animals whose type id matches, in valid Ranches with a loaded door; unloaded
        // Ranches count as holding none.
        int c = 0;
        for (var b : mgr.getBuildings()) {
            if (!(b instanceof com.alex.test.village.building.RanchBuilding r)
                    || !b.isValid() || b.getDoorPos() == null || !level.isLoaded(b.getDoorPos())) continue;
            for (var a : r.animalsInside(level))
                if (net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(a.getType()).toString().equals(typeId)) c++;
        }
        return c;
    }

    /** Counts progress on the first of the player's taken bounties on this board that matches. */
    private static void progress(ServerPlayer p, VillageManager mgr, java.util.function.Predicate<Bounty> which, int by) {
        // Only the first matching bounty the player has taken on that board advances. The loop
        // iterates a copy, so removing the bounty before pay is safe. got is clamped to need.
        // Reaching need removes the bounty and pays it; otherwise an action-bar line shows the
        // progress.
        var d = Data.get(p.server);
        Board board = d.board(mgr.getVillageId());
        for (var b : new java.util.ArrayList<>(board.list)) {
            if (!p.getUUID().equals(b.taker) || !which.test(b)) continue;
            b.got = Math.min(b.need, b.got + by);
            d.setDirty();
            if (b.got >= b.need && mgr.getLevel() instanceof ServerLevel level) {
                board.list.remove(b);
                pay(mgr, level, p, b, board);
            } else {
                p.displayClientMessage(Component.literal(describe(b) + ": " + b.got + " / " + b.need)
                        .withStyle(ChatFormatting.YELLOW), true);
            }
            return;
        }
    }

    /** Kills by a player: a Champion counts on every board, other monsters on the village they died in. */
    static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) {
        // getSource().getEntity() is the responsible entity rather than the direct one, so a
        // player's arrow kill counts as the player's.
        if (!on() || !(e.getEntity().level() instanceof ServerLevel level)
                || !(e.getSource().getEntity() instanceof ServerPlayer p)) return;
        if (e.getEntity().getPersistentData().contains("ttchamp")) {
            String key = "champion:" + e.getEntity().getUUID();
            // A Champion kill is checked against every village's board, because Champions are
            // tracked by their own UUID key.
            for (var mgr : com.alex.test.village.VillageManagerRegistry.get(p.server).all()) {
                progress(p, mgr, b -> b.kind == Kind.HUNT && b.what.equals(key), 1);
            }
        } else if (e.getEntity() instanceof net.minecraft.world.entity.monster.Enemy
                && !DefenderTokens.farmed(e.getEntity())) {
            // Farmed monsters don't count.
            var here = com.alex.test.village.VillageManagerRegistry.get(p.server)
                    .findVillageAt(level, e.getEntity().blockPosition());
            // Other monsters count for the village they died in, by day or night, as long as the
            // player has taken a monster hunt there.
            if (here != null) {
                progress(p, here, b -> b.kind == Kind.HUNT && b.what.equals("monsters"), 1);
            }
        }
    }

    /** A broken block was put back: counts toward the player's repair bounty. */
    static void repaired(VillageManager mgr, ServerPlayer p) {
        // Each repaired block adds 1 to the player's first taken repair bounty on that village's
        // board.
        if (on()) progress(p, mgr, b -> b.kind == Kind.REPAIR, 1);
    }

    /** The raid ended: closes the defence bounty, paying each taker or defender who fought if it was won. */
    static void raidOver(VillageManager mgr, boolean won, java.util.Set<UUID> fought) {
        // Removes every DEFENCE bounty from the village's board. When the raid was won, it pays
        // each taker and enrolled defender who is online and in fought. The rest are told the
        // bounty is off, and offline players get neither pay nor a message.
        if (!on()) return;
        var s = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (s == null) return;
        var d = Data.get(s);
        Board board = d.board(mgr.getVillageId());
        for (var b : new java.util.ArrayList<>(board.list)) {
            if (b.kind != Kind.DEFENCE) continue;
            board.list.remove(b);
            d.setDirty();
            java.util.Set<UUID> who = new java.util.LinkedHashSet<>();
            if (b.taker != null) who.add(b.taker);
            who.addAll(b.defenders.keySet());
            // pay scales the bounty's emeralds and item count by each player's perk and changes
            // the bounty itself, so the base values are restored before every payout. For example,
            // 10 emeralds with a +20% perk pays 12 to one player without raising the next player's
            // 10.
            int emeralds = b.emeralds, count = b.rewardCount;
            for (UUID id : who) {
                ServerPlayer p = s.getPlayerList().getPlayer(id);
                if (p == null) continue;
                b.emeralds = emeralds;    // each gets the whole reward, not a share
                b.rewardCount = count;
                // A raid counts only for players in fought; a null fought pays nobody.
                if (won && fought != null && fought.contains(id) && mgr.getLevel() instanceof ServerLevel level) {
                    pay(mgr, level, p, b, board);
                    continue;
                }
                p.sendSystemMessage(Component.literal(won
                        ? "The raid was won, but you weren't in the fight, so the defence bounty is off (no harm done)."
                        : "The raid was lost. The defence bounty is off (no harm done).")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /** The building's class name, lowercased, without "Building" ("KitchenBuilding" to "kitchen"). */
    static String typeOf(Building b) {
        // The class's simple name, minus a trailing "Building" and lowercased, so "MineBuilding"
        // gives "mine". Config rule types must match this form.
        String s = b.getClass().getSimpleName();
        if (s.endsWith("Building")) s = s.substring(0, s.length() - 8);
        return s.toLowerCase(java.util.Locale.ROOT);
    }

    // --- Rewards ---

    /** One rule from Config.BOUNTY_BUILDING_RULES: ask for the building once 'what' (villagers,
     * children, or the listed jobs summed) reaches 'at', every "and" clause in 'also' is met,
     * and the 'after' building has been built. */
    record BuildingRule(String type, String name, String what, int at,
                        java.util.Set<Profession> jobs, String after,
                        BuildingRule also) {
        /**
         * Checks the chain of "and" clauses in turn, so every clause must reach its own count.
         */
        boolean reached(Needs n) {
            return count(n) >= at && (also == null || also.reached(n));
        }

        /**
         * Job rules sum their professions; for "guard+archer" with 2 guards and 1 archer the count
         * is 3.
         */
        int count(Needs n) {
            if (what.equals("villagers")) return n.villagers;
            if (what.equals("children")) return n.children;
            int c = 0;
            for (var j : jobs) c += n.jobs.getOrDefault(j, 0);
            return c;
        }

        /**
         * For job rules, each job is capitalised and pluralised; "guard+archer" with name
         * "Barracks" gives "The village's Guards and Archers need a Barracks."
         */
        String reason() {
            if (what.equals("villagers")) return "The village has grown to " + at + "+ villagers and has no " + name + ".";
            if (what.equals("children")) return "The village's children need a " + name + ".";
            var names = new java.util.ArrayList<String>();
            for (String j : what.split("\\+"))
                if (!j.isBlank())
                    names.add(Character.toUpperCase(j.charAt(0))
                            + j.substring(1).toLowerCase(java.util.Locale.ROOT) + "s");
            // One name stands alone, two become "A and B", and three become "A, B and C".
            String list = names.size() <= 1
                    ? String.join("", names)
                    : String.join(", ", names.subList(0, names.size() - 1)) + " and " + names.get(names.size() - 1);
            return "The village's " + list + " need a " + name + ".";
        }
    }

    /** The rules parsed from the config lines in rulesRead. */
    private static List<BuildingRule> rules = List.of();
    /**
     * The raw lines last parsed; compared with equals so the rules are parsed again only when the
     * config text changes.
     */
    private static List<String> rulesRead;

    /** How many arrows a bounty for arrows asks for. */
    static final int ARROWS_WANTED = 32;

    /** What the current hand-in left with the player: items bound to the village, and items kept back. */
    private static int boundSkipped;
    /**
     * Reset at the start of each handIn and raised by takeFrom, so handIn can explain why nothing
     * moved.
     */
    private static int keptSkipped;

    /** How many of a tool a bounty asks for: arrows come in bulk. */
    static int toolAmount(String label) {
        // Arrows come in bulk, so a bounty for arrows asks for ARROWS_WANTED; any other tool asks
        // for one.
        return "arrows".equals(label) ? ARROWS_WANTED : 1;
    }

    /** Tools whose bounty takes any tier from wood to iron. */
    static boolean tiered(String label) {
        // Plain substring matching, so "pickaxe" contains "axe" and counts as tiered too.
        if (label == null) return false;
        var l = label.toLowerCase(java.util.Locale.ROOT);
        return l.contains("axe") || l.contains("shovel") || l.contains("hoe") || l.contains("sword");
    }

    /** A bow request also takes a crossbow when ArcherWeapons is on. */
    static String toolName(String label) {
        // Only the wording changes here; which items a bow bounty accepts is decided by counts()
        // and the tag.
        return "bow".equals(label) && ArcherWeapons.on() ? "bow or crossbow" : label;
    }

    /** Parses Config.BOUNTY_BUILDING_RULES, again only when its lines change. Nothing while the
     * config isn't loaded. */
    static List<BuildingRule> buildingRules() {
        // Grammar: name words, "when", WHAT, N, then any number of "and WHAT N" and an optional
        // "after Building". "ArcheryRange when villagers 22 and archer 1" gives type
        // "archeryrange", name "Archery Range", 22 villagers, and a chained rule needing at least
        // 1 archer. Bad lines are logged and skipped.
        List<? extends String> raw;
        // While the config isn't loaded this returns an empty list without caching, so the next
        // call tries again.
        try { raw = Config.BOUNTY_BUILDING_RULES.get(); }
        catch (IllegalStateException e) { return List.of(); }
        if (raw.equals(rulesRead)) return rules;
        var out = new java.util.ArrayList<BuildingRule>();
        for (String line : raw) {
            String[] p = line.trim().split("\\s+");
            // The last "when" splits the name from the condition: "Barracks when guard+archer 1".
            int when = -1;
            // The last "when" wins, so a name that itself contains the word still parses.
            for (int i = 0; i < p.length; i++) if (p[i].equalsIgnoreCase("when")) when = i;
            String after = null;
            var ands = new java.util.ArrayList<String[]>(); // {word, number} pairs in order
            // A line is bad when "when" is missing or first (leaving no name), or fewer than two
            // words follow it.
            boolean bad = when < 1 || p.length < when + 3;
            // After the count: any number of "and WHAT N", then an optional "after Building".
            for (int i = when + 3; !bad && i < p.length; ) {
                if (p[i].equalsIgnoreCase("and") && i + 2 < p.length) {
                    ands.add(new String[]{p[i + 1], p[i + 2]});
                    i += 3;
                } else if (p[i].equalsIgnoreCase("after") && i + 1 < p.length) {
                    // "after" takes every remaining word, joined without spaces and lowercased:
                    // "after Trade Hall" gives "tradehall", matching a typeOf result.
                    after = String.join("", java.util.Arrays.copyOfRange(p, i + 1, p.length)).toLowerCase(java.util.Locale.ROOT); i = p.length;
                } else bad = true;
            }
            if (bad) {
                Log.info("Bounties: ignored building rule \"" + line
                        + "\" (use: Barracks when guard+archer 1, ArcheryRange when villagers 22 and archer 1, or Tavern when villagers 15 after Library)");
                continue;
            }
            // A space is inserted wherever a lowercase letter meets an uppercase one, so
            // "ArcheryRange" displays as "Archery Range".
            String name = String.join(" ", java.util.Arrays.copyOf(p, when))
                    .replaceAll("(?<=[a-z])(?=[A-Z])", " ");
            String what = p[when + 1].toLowerCase(java.util.Locale.ROOT);
            int at;
            try { at = Integer.parseInt(p[when + 2]); }
            catch (NumberFormatException e) {
                Log.info("Bounties: ignored building rule \"" + line + "\" (not a number)");
                continue;
            }
            var jobs = new java.util.HashSet<Profession>();
            // "villagers" and "children" rules keep an empty job set; anything else must name
            // known professions joined by "+".
            if (!(what.equals("villagers") || what.equals("children"))) {
                boolean ok = true;
                for (String j : what.split("\\+")) {
                    try { jobs.add(Profession.valueOf(j.toUpperCase(java.util.Locale.ROOT))); }
                    catch (IllegalArgumentException e) { ok = false; }
                }
                if (!ok) {
                    Log.info("Bounties: ignored building rule \"" + line + "\" (unknown job)");
                    continue;
                }
            }
            // Chain the "and" clauses, the first one outermost.
            BuildingRule also = null;
            boolean andOk = true;
            // Built from the last clause to the first, so the first clause ends up outermost;
            // reached() still checks all of them.
            for (int k = ands.size() - 1; k >= 0; k--) {
                String w = ands.get(k)[0].toLowerCase(java.util.Locale.ROOT);
                int a;
                try { a = Integer.parseInt(ands.get(k)[1]); }
                catch (NumberFormatException e) { andOk = false; break; }
                var js = new java.util.HashSet<Profession>();
                if (!(w.equals("villagers") || w.equals("children"))) {
                    for (String j : w.split("\\+")) {
                        try { js.add(Profession.valueOf(j.toUpperCase(java.util.Locale.ROOT))); }
                        catch (IllegalArgumentException e) { andOk = false; }
                    }
                }
                // Chained rules have an empty type and no "after"; they are never posted
                // themselves, only checked.
                also = new BuildingRule("", name, w, Math.max(1, a), js, null, also);
            }
            if (!andOk) {
                Log.info("Bounties: ignored building rule \"" + line
                        + "\" (its \"and\" part has an unknown job or no number)");
                continue;
            }
            // The type is the name without spaces, lowercased. A count of 0 or less becomes 1.
            out.add(new BuildingRule(name.replace(" ", "").toLowerCase(java.util.Locale.ROOT), name, what, Math.max(1, at), jobs, after, also));
        }
        // The cache is stored only after the whole list parses, bad lines included, so those lines
        // are logged again only when the config changes.
        rulesRead = new java.util.ArrayList<>(raw);
        rules = out; return out;
    }

    /** Rounds a need up to the next 16, at least 16. */
    private static int round16(int n) { return Math.max(16, ((n + 15) / 16) * 16); }

    /** How much work a bounty is; 10 is one ordinary job. */
    static int effort(Bounty b) {
        // Ten means one ordinary job. SUPPLY 64 gives 10 and SUPPLY 16 gives max(3, 2) = 3; FOOD
        // 32 gives 10; a night hunt for 8 gives 10; REPAIR 32 gives 20. It sizes action pay, the
        // reward item and the standing gain.
        return switch (b.kind) {
            case SUPPLY -> Math.max(3, b.need * 10 / 64);
            case FOOD -> Math.max(5, b.need * 10 / 32);
            case TOOL -> 10;
            case HOMES -> 10 * Math.max(1, b.need);
            case BUILDING -> 30;
            case HUNT -> b.what.startsWith("champion:") ? 30 : Math.max(5, b.need * 10 / 8);
            case DEFENCE -> 40;
            case REPAIR -> Math.max(5, b.need * 10 / 16);
            case RESCUE -> 5 * Math.max(1, b.need);
            case POSTS -> 10 * Math.max(1, b.need);
            case ELITE -> 50;
        };
    }

    /**
     * Sets the emeralds (per Config.BOUNTY_PAY_*, scaled by how much was asked for) and picks a
     * reward item from Config.BOUNTY_REWARD_ITEMS that the village has plenty of.
     */
    private static void reward(ServerLevel level, VillageManager mgr, Bounty b, Board board) {
        // Hand-in pay scales with the amount asked: SUPPLY is pay × need / 64, and iron pays four
        // times as much. With pay 4, 16 iron gives 4 × 16 × 4 / 64 = 4. Action kinds scale by
        // effort / 10.
        int base = switch (b.kind) {
            case SUPPLY -> Math.max(1, Config.BOUNTY_PAY_SUPPLY.get() * b.need
                    * (b.what.equals("iron") ? 4 : 1) / 64);
            case FOOD -> Math.max(1, Config.BOUNTY_PAY_FOOD.get() * b.need / 32);
            case TOOL -> Config.BOUNTY_PAY_TOOL.get();
            case HOMES -> Config.BOUNTY_PAY_HOME.get() * Math.max(1, b.need);
            case BUILDING -> Config.BOUNTY_PAY_BUILDING.get();
            case HUNT, DEFENCE, REPAIR, RESCUE, POSTS, ELITE -> Math.max(1, Config.BOUNTY_PAY_ACTION.get() * effort(b) / 10);
        };
        int em = base;
        // The urgent percent applies first, then one is added to anything above 1. For example, 6
        // with 150% gives 9, then 10; a base of 1 stays 1.
        if (b.urgent) em = em * Config.BOUNTY_URGENT.get() / 100;
        if (em > 1) em++;
        b.emeralds = Math.max(0, em);

        // The item the village has most of relative to its count, but nothing a bounty asks for.
        int plenty = Config.BOUNTY_PLENTY.get();
        Item best = null; int bestCount = 0; double bestShare = 0.0;
        for (String line : Config.BOUNTY_REWARD_ITEMS.get()) {
            // Each line is an item id with an optional count (default 1); a line with an unknown
            // id or a bad count is skipped.
            String[] p = line.trim().split("\\s+");
            var id = net.minecraft.resources.ResourceLocation.tryParse(p[0]);
            if (id == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id)) continue;
            var item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id);
            int count; try { count = p.length > 1 ? Integer.parseInt(p[1]) : 1; } catch (NumberFormatException e) { continue; }
            var probe = new ItemStack(item);
            // Skips items this bounty or any listed bounty would accept, and any good food when
            // this is a food bounty, so a reward can't be handed straight back in.
            boolean wanted = counts(b, probe);
            for (var o : board.list)
                if (counts(o, probe)) wanted = true;
            if (wanted || (b.kind == Kind.FOOD && goodFood(probe))) continue;
            int have = VillageStock.count(level, mgr, item);
            if (have < Math.max(plenty, count)) continue;
            // Picks the item with the most stock per listed count; for example, 200 bread listed
            // as 6 (33.3) beats 100 arrows listed as 16 (6.25).
            double share = (double) have / count;
            if (share > bestShare) { bestShare = share; best = item; bestCount = count; }
        }
        if (best != null) {
            b.rewardItem = best;
            // 1.5 times the listed count per ordinary job, from half a job's worth to four.
            double size = Math.max(0.5, Math.min(4.0, effort(b) / 10.0)) * 1.5;
            int n = (int) Math.round(bestCount * size);
            // Urgency scales the item count by the same percent as the emeralds, with at least one
            // item given.
            if (b.urgent) n = n * Config.BOUNTY_URGENT.get() / 100;
            b.rewardCount = Math.max(1, n);
        }
    }

    /** Pays out a bounty: the emeralds, the item, the standing. */
    static void pay(VillageManager mgr, ServerLevel level, ServerPlayer p, Bounty b, Board board) {
        // Does not remove the bounty; callers remove it first. It scales the bounty by the
        // player's perk, records the tool cooldown, and gives the emeralds and the item through
        // VillageItemOwnership.produce. It then stores the last message, plays a sound, counts the
        // finish, tells Founding, adds standing, and informs the player and the village's
        // audience.
        var got = new java.util.ArrayList<String>();
        // The bounty pay perk adds its percent to emeralds and item.
        int more = Perks.value(mgr.getVillageId(), p.getUUID(), Perks.Kind.BOUNTY_PAY);
        if (more > 0) {
            // Integer maths rounds down; for example, 7 emeralds with +20% gives 7 × 120 / 100 =
            // 8.
            b.emeralds = b.emeralds * (100 + more) / 100;
            b.rewardCount = b.rewardCount * (100 + more) / 100;
        }
        // Starts this villager's wait before its next tool bounty.
        if (b.kind == Kind.TOOL && b.npc != null && board != null) board.toolPaid.put(b.npc, board.day);
        if (b.emeralds > 0) {
            give(p, VillageItemOwnership.produce(new ItemStack(Items.EMERALD, b.emeralds), mgr));
            got.add(b.emeralds + " emerald" + (b.emeralds == 1 ? "" : "s"));
        }
        if (b.rewardItem != null && b.rewardCount > 0) {
            give(p, VillageItemOwnership.produce(new ItemStack(b.rewardItem, b.rewardCount), mgr));
            got.add(b.rewardCount + " " + new ItemStack(b.rewardItem).getHoverName().getString());
        }
        // Saved in last for boardAct, which returns it as the menu's reply.
        last = "Bounty done!" + (got.isEmpty() ? "" : " You got " + String.join(" and ", got) + ".");
        level.playSound(null, p.blockPosition(), SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 1f, 1f);
        Data.get(p.server).done.merge(p.getUUID(), 1, Integer::sum);
        Data.get(p.server).setDirty();
        try { Founding.bountyDone(p.server, mgr); } catch (RuntimeException e) { Log.info("Founding: " + e); }
        // Standing is max(1, round(effort / 10)) steps, plus one if urgent; the return value is
        // what actually changed and may be 0.
        int standing = Standing.changeQuietly(mgr, p, Standing.Source.BOUNTY_DONE,
                Math.max(1, Math.round(effort(b) / 10f)) + (b.urgent ? 1 : 0));
        var paid = new java.util.ArrayList<>(got);
        if (standing != 0) paid.add((standing > 0 ? "+" : "") + standing + " standing");
        String village = VillageAudience.inName(mgr);
        p.sendSystemMessage(BriefLine.of("Bounty done: " + describe(b)
                        + (paid.isEmpty() ? "." : " (" + String.join(", ", paid) + ")"),
                ChatFormatting.GREEN,
                "For " + village + ": " + describe(b) + ".",
                got.isEmpty() ? "" : "You got " + String.join(" and ", got) + ".",
                standing == 0 ? "" : (standing > 0 ? "+" : "") + standing + " standing with " + village + " for finishing a bounty.",
                more > 0 ? "Includes your +" + more + "% bounty pay perk." : ""));
        // Routine news for the village's audience, leaving out the player.
        VillageAudience.routine(p.server, mgr,
                BriefLine.of(p.getGameProfile().getName() + " finished a bounty", ChatFormatting.GREEN,
                        describe(b) + " (for " + village + ")."), p);
        Log.info("Bounties: " + p.getGameProfile().getName() + " finished \"" + describe(b)
                + "\" for " + VillageAudience.inName(mgr) + " (" + String.join(", ", got) + ")");
    }

    /**
     * Inventory.add shrinks the stack by what fit, and any remainder is dropped at the player's
     * feet.
     */
    private static void give(ServerPlayer p, ItemStack s) {
        if (s.isEmpty()) return;
        if (!p.getInventory().add(s) && !s.isEmpty()) p.drop(s, false);
    }

    /** Has the village declared this player hostile? */
    static boolean hostile(VillageManager mgr, ServerPlayer p) {
        // A null village is never hostile, so callers can pass the result of a failed village
        // lookup.
        return mgr != null
                && ClaimLock.isHostileIn(p, mgr);
    }

    static String hostileText(VillageManager mgr) {
        return VillageAudience.startName(mgr)
                + " has declared you hostile, so its bounties aren't open to you.";
    }

    /** The board's title: its generated name, or the village's name in a sentence, or the plain name. */
    static String boardTitle(VillageManager mgr) {
        // Tries the generated board name, then the village's in-sentence name, and falls back to
        // "<name>'s bounties" when both are null or blank.
        String named = NameStyles.villageName(mgr, "bounty_board", true);
        if (named == null) named = VillageNameHook.inSentence(mgr);
        return (named != null && !named.isBlank())
                ? "Bounty Board of " + named
                : VillageAudience.name(mgr) + "'s bounties";
    }

    /** May this player take this bounty? Never if hostile; visitors only when Config.BOUNTY_VISITORS
     * allows; repairs need build rights; building bounties are for members only. */
    static boolean mayTake(VillageManager mgr, ServerPlayer p, Bounty b) {
        // Hostility wins over everything. Non-members need Config.BOUNTY_VISITORS. Repairs need
        // build rights in the claim. HOMES, BUILDING and POSTS are for members only.
        if (hostile(mgr, p)) return false;
        boolean member = Standing.member(mgr, p);
        if (!member && !Config.on(Config.BOUNTY_VISITORS)) return false;
        if (b.kind == Kind.REPAIR && !ClaimLock.mayIn(p, mgr, ClaimLock.Act.BUILD)) return false;
        boolean building = b.kind == Kind.HOMES || b.kind == Kind.BUILDING || b.kind == Kind.POSTS;
        return !building || member;
    }

    /** How many bounties this player has taken, across every village. */
    private static int active(Data d, UUID player) {
        // Counts the bounties this player has taken across every village's board; accept and the
        // board view compare it with the slot limit.
        int n = 0;
        for (var bd : d.boards.values())
            for (var b : bd.list) if (player.equals(b.taker)) n++;
        return n;
    }

    /** The Champions this player has taken a hunt bounty on. */
    static Set<UUID> championsTaken(ServerPlayer p) {
        // The UUID is read after the 9-character "champion:" prefix, and malformed keys are
        // skipped.
        if (!on()) return Set.of();
        var out = new java.util.HashSet<UUID>();
        for (var board : Data.get(p.server).boards.values())
            for (var b : board.list)
                if (b.kind == Kind.HUNT && b.what.startsWith("champion:") && p.getUUID().equals(b.taker))
                    try { out.add(UUID.fromString(b.what.substring(9))); }
                    catch (IllegalArgumentException ignored) {}
        return out;
    }

    /** The villages where this player has taken a repair bounty. */
    static Set<UUID> repairsTaken(ServerPlayer p) {
        // Returns the village UUIDs, which are the keys of the boards holding the player's taken
        // repair bounties.
        if (!on()) return Set.of();
        var out = new java.util.HashSet<UUID>();
        for (var e : Data.get(p.server).boards.entrySet())
            for (var b : e.getValue().list)
                if (b.kind == Kind.REPAIR && p.getUUID().equals(b.taker)) out.add(e.getKey());
        return out;
    }


    /**
     * Uses the village the player stands in or is near.
     */
    private static int accept(ServerPlayer p, int id) { return accept(p, id, villageNear(p)); }

    /**
     * Checks run in order: a village exists, the player isn't hostile, the bounty is still there,
     * it isn't already the player's or being defended by them, it is open, the player may take it,
     * and a slot is free. Only then is the taker recorded.
     */
    private static int accept(ServerPlayer p, int id, VillageManager mgr) {
        if (mgr == null) return fail(p, "Go to the village to take its bounties.");
        if (hostile(mgr, p)) return fail(p, hostileText(mgr));
        Data d = Data.get(p.server);
        Board board = d.board(mgr.getVillageId());
        Bounty b = board.find(id);
        if (b == null) return fail(p, "That bounty isn't on " + VillageAudience.inName(mgr) + "'s board any more.");
        if (p.getUUID().equals(b.taker)) return fail(p, "You've already taken that one.");
        if (b.defenders.containsKey(p.getUUID()))
            return fail(p, "You're already defending: this raid's bounty counts for you without taking it.");
        if (b.taker != null) {
            return fail(p, "Someone else has already taken that one.");
        }
        if (!mayTake(mgr, p, b)) {
            return fail(p, b.kind == Kind.REPAIR && Config.on(Config.BOUNTY_VISITORS)
                    ? "Only people " + VillageAudience.inName(mgr) + " lets build there can take its repair bounties."
                    : (b.kind == Kind.HOMES || b.kind == Kind.BUILDING || b.kind == Kind.POSTS)
                            ? "Only " + VillageAudience.inName(mgr) + "'s own people can take building bounties."
                            : "Only " + VillageAudience.inName(mgr) + "'s own people can take its bounties.");
        }
        // The slot limit is Config.BOUNTY_ACTIVE plus the player's slot perk, counted against
        // bounties taken in every village.
        int max = Config.BOUNTY_ACTIVE.get() + Perks.value(mgr.getVillageId(), p.getUUID(), Perks.Kind.BOUNTY_SLOTS);
        if (active(d, p.getUUID()) >= max) {
            return fail(p, "You already have " + max + " bounties. Finish or drop one first (/village bounties).");
        }
        b.taker = p.getUUID();
        b.takerName = p.getGameProfile().getName();
        b.takenDay = board.day;
        // Starts the hold window that held() checks.
        if (mgr.getLevel() instanceof ServerLevel level) b.takenTick = level.getGameTime();
        // A rescue counts from the pens' high mark at this moment, so animals already there earn
        // nothing.
        if (b.kind == Kind.RESCUE && mgr.getLevel() instanceof ServerLevel lv)
            { b.base = penHighest(lv, mgr, b.what); b.got = 0; }
        // An elite bounty that can't start is given back.
        if (b.kind == Kind.ELITE) {
            // If the elite bounty can't start, the taker is cleared again before anything is
            // marked dirty, and the returned reason is shown.
            String why = EliteBounties.start(p, mgr, b);
            if (why != null) { b.taker = null; b.takerName = null; return fail(p, why); }
        }
        d.setDirty();
        // Every kind that isn't a hand-in uses the build expiry days; timeLeft gives hunts,
        // defence and elite their own wording instead.
        boolean building = !handsIn(b.kind);
        int days = building ? Config.BOUNTY_BUILD_EXPIRE_DAYS.get() : Config.BOUNTY_EXPIRE_DAYS.get();
        last = "Bounty taken: " + describe(b) + ".";
        p.sendSystemMessage(Component.literal("Bounty taken: " + describe(b) + ". ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(action(b.kind)
                                ? "It counts as you go. "
                                : (building
                                    ? "It finishes on its own once the village has it. "
                                    : "Bring it to the village and hand it in. "))
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal(timeLeft(b, days)).withStyle(ChatFormatting.GRAY))
                .append(b.kind == Kind.REPAIR && b.reason != null && !b.reason.isEmpty()
                        ? Component.literal(" The damage is at " + b.reason
                                + "; a beam marks each spot, and each missing block shows in its gap (dirt does for grass).")
                                .withStyle(ChatFormatting.YELLOW)
                        : Component.empty())
                .append(building ? Component.empty() : Component.literal(" ")
                        .append(button("[Hand in]", "/village bounties handin " + b.id, ChatFormatting.GREEN))));
        return 1;
    }
    /**
     * A null id hands items in to every hand-in bounty the player has on that board.
     */
    private static int handIn(ServerPlayer p, Integer id) { return handIn(p, id, villageNear(p)); }

    /**
     * Needs a village the player isn't hostile to, with loaded stock and a Storage door. It then
     * feeds each of the player's hand-in bounties from their inventory, paying those that fill.
     * When nothing moved, the message depends on the skip tallies takeFrom gathered.
     */
    private static int handIn(ServerPlayer p, Integer id, VillageManager mgr) {
        if (mgr == null) return fail(p, "Hand bounties in at the village.");
        if (hostile(mgr, p)) return fail(p, hostileText(mgr));
        if (!(mgr.getLevel() instanceof ServerLevel level)
                || !VillageStock.loaded(level, mgr) || VillageStock.door(mgr) == null) {
            return fail(p, VillageAudience.startName(mgr) + " needs a working Storage room to take things in.");
        }
        Data d = Data.get(p.server);
        Board board = d.board(mgr.getVillageId());
        int done = 0, moved = 0;
        // The skip counters are static and shared, so they are reset before this hand-in tallies.
        boundSkipped = 0; keptSkipped = 0;
        for (var b : new java.util.ArrayList<>(board.list)) {
            if (!p.getUUID().equals(b.taker)) continue;
            // With an id, only that bounty is fed; the other bounties keep the player's items.
            if (id != null && b.id != id) continue;
            if (!handsIn(b.kind)) continue;
            int took = takeFrom(p, level, mgr, b);
            moved += took;
            // A bounty that took nothing is left unchanged and gets no message.
            if (took == 0) continue;
            b.got += took;
            if (b.got >= b.need) {
                board.list.remove(b);
                pay(mgr, level, p, b, board);
                done++;
            } else {
                last = "Handed in " + took + ": " + b.got + " of " + b.need + ".";
                p.sendSystemMessage(Component.literal("Handed in " + took + ": " + b.got + " of "
                        + b.need + " for \"" + describe(b) + "\".").withStyle(ChatFormatting.YELLOW));
            }
        }
        d.setDirty();
        // Kept-back items are explained only when nothing moved and no village-bound items were
        // found; bound items take priority in the message below.
        if (moved == 0 && keptSkipped > 0 && boundSkipped == 0) {
            return fail(p, "Bounties don't take anything enchanted, named, worn, rare or one-of-a-kind, so the "
                    + keptSkipped + " you're carrying stay with you. Bring ordinary ones.");
        }
        if (moved == 0 && boundSkipped > 0) {
            return fail(p, "The " + boundSkipped + " you're carrying already belong to "
                    + VillageAudience.inName(mgr) + " (they came from its Storage), so they can't be handed in here. "
                    + "Bring your own, or some from another village.");
        }
        if (moved == 0) {
            return fail(p, "You aren't carrying anything your bounties here ask for"
                    + (id == null ? "." : " (bounty " + id + ")."));
        }
        // Returns the number of bounties finished, or 1 when items moved without finishing one,
        // since 0 is the failure result.
        return Math.max(1, done);
    }

    /** Items bounties never take: enchanted, named, damaged, not common, unstackable food, or on
     * Config.BOUNTY_NEVER_HAND_IN. */
    static boolean keptBack(Bounty b, ItemStack s) {
        // Refuses anything enchanted, renamed, damaged or of a rarity other than common, and
        // unstackable items for food bounties. Config entries are item ids, or tags with a leading
        // "#".
        if (s.isEnchanted()) return true;
        if (s.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) return true;
        if (s.isDamaged()) return true;
        if (s.getRarity() != Rarity.COMMON) return true;
        // Unstackable food, such as stews, is never taken for food bounties.
        if (b.kind == Kind.FOOD && s.getMaxStackSize() <= 1) return true;
        // Item ids, or tags with a leading "#".
        try {
            for (var e : Config.BOUNTY_NEVER_HAND_IN.get()) {
                var t = e.trim();
                if (t.startsWith("#")) {
                    var id = net.minecraft.resources.ResourceLocation.tryParse(t.substring(1));
                    if (id != null && s.is(net.minecraft.tags.TagKey.create(
                            net.minecraft.core.registries.Registries.ITEM, id))) return true;
                } else {
                    var id = net.minecraft.resources.ResourceLocation.tryParse(t);
                    if (id != null && net.minecraft.core.registries.BuiltInRegistries.ITEM
                            .getKey(s.getItem()).equals(id)) return true;
                }
            }
        } catch (IllegalStateException ignored) {} // config not loaded yet
        return false;
    }

    /** Moves what the bounty still needs from the player's inventory into the village's storage;
     * returns how many went in. Items bound to this village and kept-back items are skipped and tallied. */
    private static int takeFrom(ServerPlayer p, ServerLevel level, VillageManager mgr, Bounty b) {
        // Walks the inventory slots in order until the bounty's remaining need is met. It skips
        // stacks that don't count, stacks bound to this village and kept-back stacks, tallying the
        // last two. Each usable stack is offered to storage and shrunk by what went in.
        int want = b.need - b.got, moved = 0;
        var inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize() && moved < want; i++) {
            var s = inv.getItem(i);
            if (!counts(b, s)) continue;
            // Items that came from this village's own Storage can't be handed back to it.
            if (VillageTokenBinding.matches(s, mgr)) { boundSkipped += s.getCount(); continue; }
            if (keptBack(b, s)) { keptSkipped += s.getCount(); continue; }
            int n = Math.min(want - moved, s.getCount());
            var part = s.copyWithCount(n);
            // put returns what didn't fit, so the amount moved is n minus that.
            var left = VillageStock.put(level, mgr, part);
            int in = n - left.getCount();
            s.shrink(in);
            moved += in;
            // Any leftover means storage is full, so the walk stops after telling the player.
            if (!left.isEmpty()) {               // storage full: stop
                p.sendSystemMessage(Component.literal(VillageAudience.startName(mgr)
                        + "'s Storage is full.").withStyle(ChatFormatting.RED));
                break;
            }
        }
        // Marks the inventory changed after the stacks were shrunk in place.
        inv.setChanged();
        return moved;
    }

    /**
     * Searches every board for a bounty with this id taken by the player. The bounty stays listed
     * as open, and standing is lost only when its village is still registered.
     */
    private static int drop(ServerPlayer p, int id) { return drop(p, id, null); }

    /**
     * Like drop, but a non-null village limits the search to that village's board.
     */
    private static int drop(ServerPlayer p, int id, UUID village) {
        Data d = Data.get(p.server);
        for (var e : d.boards.entrySet()) {
            if (village != null && !village.equals(e.getKey())) continue;
            Bounty b = e.getValue().find(id);
            if (b != null && p.getUUID().equals(b.taker)) {
                VillageManager mgr = com.alex.test.village.VillageManagerRegistry.get(p.server).get(e.getKey());
                b.taker = null;
                b.takerName = null;
                d.setDirty();
                last = "You dropped the bounty.";
                p.sendSystemMessage(Component.literal("You dropped the bounty: " + describe(b) + ".")
                        .withStyle(ChatFormatting.YELLOW));
                // Dropping a taken bounty costs standing.
                if (mgr != null) Standing.change(mgr, p, Standing.Source.BOUNTY_DROPPED);
                return 1;
            }
        }
        return fail(p, "You haven't taken a bounty with that number.");
    }

    // --- The board block ---

    private static final net.minecraft.resources.ResourceLocation BOARD =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("zentetra_menu_expander", "bounty_board");

    /** Right-clicking the board block: refused to hostile players, otherwise opened even where
     * the click was cancelled or block use denied. */
    static void onBoardClick(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock e) {
        // Only the main hand counts, so one click is handled once.
        if (e.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
        if (!(e.getEntity() instanceof ServerPlayer p) || p.isSpectator() || !on()) return;
        // Sneaking with an item in hand is left alone.
        if (p.isSecondaryUseActive()
                && !e.getItemStack().isEmpty()) return;
        var state = e.getLevel().getBlockState(e.getPos());
        // Reacts only to the board block, matched by registry id.
        if (!BOARD.equals(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()))) return;
        // Hostility is checked for the village at the block; a block outside any village has no
        // village and never refuses.
        var mgr = com.alex.test.village.VillageManagerRegistry.get(p.server).findVillageAt(p.serverLevel(), e.getPos());
        if (hostile(mgr, p)) {
            p.sendSystemMessage(Component.literal(hostileText(mgr))
                    .withStyle(ChatFormatting.RED));
            e.setCanceled(true);
            e.setCancellationResult(net.minecraft.world.InteractionResult.FAIL);
            return;
        }
        // Left to the block's own use unless something blocked it.
        if (!e.isCanceled() && e.getUseBlock() != net.neoforged.neoforge.common.util.TriState.FALSE) return;
        // Opens the board as if used with an empty hand, then cancels the event so nothing else
        // acts on it.
        state.useWithoutItem(e.getLevel(), p, e.getHitVec());
        e.setCanceled(true);
        e.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
    }

    // --- Talking to a villager ---

    /** When each player was last offered a bounty by talking. */
    private static final Map<UUID, Long> offeredAt = new HashMap<>();
    /** The last message a board action gave, for boardAct. */
    private static String last;
    /** Who is viewing the board while boardView builds it. */
    private static Viewer viewer;
    /** Whether Menu Expander has BountySource.Details; null until checked. */
    private static Boolean rich;

    /** Talking to a villager offers a bounty: its own tool first, then food if it's hungry, then any open one. */
    static void onInteract(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract e) {
        // Requires bounties on, talk offers on, the main hand and no sneaking. The Mayor and
        // children never offer.
        if (!on() || !Config.on(Config.BOUNTY_TALK)) return;
        if (e.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
        if (!(e.getEntity() instanceof ServerPlayer p) || p.isShiftKeyDown()) return;
        if (!(e.getTarget() instanceof NpcEntity npc)) return;
        // Not the Mayor and not a child.
        if (npc instanceof MayorEntity || npc.getProfession() == Profession.CHILD) return;
        long now = p.server.getTickCount();
        // At most one offer per player every 600 server ticks; a player never offered defaults to
        // -10000 and passes.
        if (now - offeredAt.getOrDefault(p.getUUID(), -10000L) < 600) return; // once per 30 seconds
        VillageManager mgr = SkillTrees.villageOf(npc);
        if (mgr == null || hostile(mgr, p)) return;
        // A founding step comes before bounties.
        if (Founding.onTalk(p, npc, mgr)) { offeredAt.put(p.getUUID(), now); return; }
        Board board = Data.get(p.server).board(mgr.getVillageId());
        // Removes outdated tool requests first, so this villager isn't offered for a tool it now
        // has.
        dropStaleTools(p.server, board);
        Bounty pick = null;
        // This villager's own tool request comes first, when it is open or already the player's.
        for (var b : board.list) {
            if (b.kind == Kind.TOOL && npc.getNpcId().equals(b.npc)
                    && (b.taker == null || p.getUUID().equals(b.taker))) { pick = b; break; }
        }
        boolean hungry = false;
        // Finds this villager's model to read its hunger; a failed read leaves it not hungry.
        try {
            for (var m : mgr.getVillagers()) {
                if (m.puppet() == npc && m.brain() != null) {
                    var stats = m.brain().needs();
                        hungry = stats.hungerRules().isLow(stats)
                            || stats.hungerRules().isCritical(stats);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {}
        if (pick == null && hungry) {
            for (var b : board.list)
                if (b.kind == Kind.FOOD && b.taker == null) { pick = b; break; }
        }
        // Otherwise the first open bounty the player may take, in board order, so urgent ones come
        // first.
        if (pick == null) {
            for (var b : board.list)
                if (b.taker == null && mayTake(mgr, p, b)) { pick = b; break; }
        }
        if (pick == null) return;
        // The cooldown starts only when an offer is actually made.
        offeredAt.put(p.getUUID(), now);

        String line;
        if (p.getUUID().equals(pick.taker)) {
            line = "Have you got it yet? " + describe(pick) + ".";
        } else {
            line = switch (pick.kind) {
                case SUPPLY -> "We're short of " + pick.what + ". Could you bring " + pick.need + "?";
                case FOOD -> pick.urgent
                        ? "Please, we're starving. Could you bring us some food?"
                        : "We're running low on food. Could you bring some?";
                case TOOL -> pick.need > 1
                        ? "I've run out of " + toolName(pick.label) + ". Could you bring me " + pick.need
                        + "? We'd make it worth your while."
                        : "I can't do my work without "
                                + article(toolName(pick.label)) + toolName(pick.label)
                                + ". Could you bring me one? We'd make it worth your while.";
                case HOMES -> "Some of us have nowhere to sleep. Could you build another house?";
                case BUILDING -> "We really need a " + pick.label + ". Could you build one?";
                case HUNT -> pick.what.startsWith("champion:")
                        ? "There's a Champion out there, " + pick.label
                        + ". Nobody's safe while it's around."
                        : "There are monsters in the village! Could you drive them off?";
                case DEFENCE -> "Raiders have made camp nearby. Will you stand with us when they come?";
                case REPAIR -> "The monsters smashed the place up. Could you help put it back together?";
                case RESCUE -> "Our Ranch has room for a few more " + pick.label + "s. Could you bring some in?";
                case POSTS -> "We've got defenders now, but nowhere for them to keep watch. Could you set up a guard post?";
                case ELITE -> "Something's stirring out past the border. Could you deal with it before it comes for us?";
            };
        }
        var msg = Component.literal("<" + npc.getName().getString() + "> ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(line + " ").withStyle(ChatFormatting.WHITE));
        // An open bounty gets Accept, a taken hand-in bounty gets Hand in, and the full list link
        // is always added.
        if (pick.taker == null) {
            msg.append(button("[Accept]", "/village bounties accept " + pick.id, ChatFormatting.GREEN))
                    .append(Component.literal(" "));
        } else if (handsIn(pick.kind)) {
            msg.append(button("[Hand in]", "/village bounties handin " + pick.id, ChatFormatting.GREEN))
                    .append(Component.literal(" "));
        }
        msg.append(button("[All bounties]", "/village bounties", ChatFormatting.AQUA));
        p.sendSystemMessage(msg);
    }

    // --- Wording ---

    private static String timeLeft(Bounty b, int days) {
        // Hunts, defence and elite name their own end; every other kind shows the day limit passed
        // in.
        if (b.kind == Kind.HUNT && !b.what.startsWith("champion:")) return "It ends at sunrise.";
        if (b.kind == Kind.HUNT) return "It lasts while the Champion is around.";
        if (b.kind == Kind.DEFENCE) return "It ends with the raid.";
        if (b.kind == Kind.ELITE) return "Clear its horde, then its leader.";
        return "You have " + days + " day" + (days == 1 ? "" : "s") + ".";
    }

    /**
     * Capitalises the first character; an empty string is returned unchanged.
     */
    private static String capital(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Words ending in "s", such as "arrows", get no article. Others get "an" before a vowel and
     * "a" otherwise, so "axe" gives "an " and "hoe" gives "a ".
     */
    private static String article(String s) {
        if (s.endsWith("s")) return "";
        return "aeiou".indexOf(Character.toLowerCase(s.charAt(0))) >= 0 ? "an " : "a ";
    }

    // --- Commands ---

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Player subcommands go through withPlayer. Accept, hand-in with an id, drop and march
        // take ids of at least 1. refresh, giveboard and showcase need permission level 2.
        d.register(Commands.literal("village").then(Commands.literal("bounties")
                .executes(c -> list(c.getSource()))
                .then(Commands.literal("accept")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(c -> withPlayer(c.getSource(),
                                        p -> accept(p, IntegerArgumentType.getInteger(c, "id"))))))
                .then(Commands.literal("handin")
                        .executes(c -> withPlayer(c.getSource(), p -> handIn(p, null)))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(c -> withPlayer(c.getSource(),
                                        p -> handIn(p, IntegerArgumentType.getInteger(c, "id"))))))
                .then(Commands.literal("drop")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(c -> withPlayer(c.getSource(),
                                        p -> drop(p, IntegerArgumentType.getInteger(c, "id"))))
                                .then(Commands.argument("village", UuidArgument.uuid())
                                        .executes(c -> withPlayer(c.getSource(),
                                                p -> drop(p, IntegerArgumentType.getInteger(c, "id"),
                                                        UuidArgument.getUuid(c, "village")))))))
                .then(Commands.literal("march")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(c -> withPlayer(c.getSource(),
                                        p -> march(p, IntegerArgumentType.getInteger(c, "id"), villageNear(p))))))
                // Ops only from here on.
                .then(Commands.literal("refresh").requires(s -> s.hasPermission(2))
                        .executes(c -> withPlayer(c.getSource(), Bounties::refresh)))
                .then(Commands.literal("giveboard").requires(s -> s.hasPermission(2))
                        .executes(c -> withPlayer(c.getSource(), BoardGift::recheck)))
                .then(Commands.literal("showcase").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .executes(c -> EliteBounties.showcase(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "x"),
                                                IntegerArgumentType.getInteger(c, "z"))))))));
    }

    /**
     * Returns 0 without running f for non-player sources or when bounties are switched off.
     */
    private static int withPlayer(CommandSourceStack src, java.util.function.ToIntFunction<ServerPlayer> f) {
        ServerPlayer p = src.getPlayer();
        if (p == null) { src.sendFailure(Component.literal("Players only.")); return 0; }
        if (!on()) {
            p.sendSystemMessage(Component.literal("Village bounties are switched off on this server.")
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }
        return f.applyAsInt(p);
    }

    /**
     * Shows the player's own bounties from every village with their buttons, then the board of the
     * village they are in or near. There, others' taken bounties are grey, open ones show reward,
     * reason hover and Accept, and a note appears when none are open.
     */
    private static int list(CommandSourceStack src) {
        return withPlayer(src, p -> {
            Data d = Data.get(p.server);
            VillageManager mgr = villageNear(p);

            // The player's own bounties first, from every village.
            var mine = new java.util.ArrayList<MutableComponent>();
            for (var e : d.boards.entrySet()) {
                for (Bounty b : e.getValue().list) {
                    if (!p.getUUID().equals(b.taker)) continue;
                    var v = com.alex.test.village.VillageManagerRegistry.get(p.server).get(e.getKey());
                    var line = Component.literal("  #" + b.id + " " + describe(b)
                                    + (b.got > 0 ? " (" + b.got + "/" + b.need + ")" : "")
                                    + " \u00b7 " + (v == null ? "?" : (VillageAudience.name(v))) + " ")
                            .withStyle(ChatFormatting.YELLOW);
                    if (handsIn(b.kind)) {
                        line.append(button("[Hand in]", "/village bounties handin " + b.id, ChatFormatting.GREEN))
                                .append(" ");
                    }
                    if (b.kind == Kind.ELITE && v != null && EliteBounties.mayMarch(v, p, b.id)) {
                        line.append(button("[March on it]", "/village bounties march " + b.id, ChatFormatting.AQUA))
                                .append(" ");
                    }
                    line.append(button("[Drop]", "/village bounties drop " + b.id + " " + e.getKey(), ChatFormatting.RED));
                    mine.add(line);
                }
            }
            if (!mine.isEmpty()) {
                p.sendSystemMessage(Component.literal("Your bounties:").withStyle(ChatFormatting.GOLD));
                mine.forEach(p::sendSystemMessage);
            }

            if (mgr == null) {
                if (mine.isEmpty()) {
                    p.sendSystemMessage(Component.literal("Go to a village to see its bounties, or talk to its villagers.")
                            .withStyle(ChatFormatting.GRAY));
                }
                return 1;
            }
            if (hostile(mgr, p)) {
                p.sendSystemMessage(Component.literal(hostileText(mgr))
                        .withStyle(ChatFormatting.RED));
                return 1;
            }
            Board board = d.board(mgr.getVillageId());
            int standing = Standing.points(mgr.getVillageId(), p.getUUID());
            p.sendSystemMessage(Component.literal(boardTitle(mgr))
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                    .append(Component.literal("  your standing: " + Standing.levelName(standing))
                            .withStyle(s -> s.withColor(ChatFormatting.GRAY).withBold(false))));
            var founding = Founding.listLine(mgr, p);
            if (founding != null) p.sendSystemMessage(founding);
            int open = 0;
            for (Bounty b : board.list) {
                if (b.taker != null && !b.taker.equals(p.getUUID())) {
                    p.sendSystemMessage(Component.literal("  #" + b.id + " " + describe(b)
                            + " (taken by " + b.takerName + ")").withStyle(ChatFormatting.DARK_GRAY));
                    continue;
                }
                // The player's own bounties were already listed at the top with their buttons.
                if (b.taker != null) continue;   // shown above as yours
                open++;
                var line = Component.literal("  #" + b.id + " ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal((b.urgent ? "URGENT " : "") + describe(b))
                                .withStyle(b.urgent ? ChatFormatting.RED : ChatFormatting.WHITE))
                        .append(Component.literal(" \u00b7 " + rewardText(b) + " ")
                                .withStyle(ChatFormatting.GREEN));
                line.withStyle(s -> s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal(why(b)))));
                // Shows Accept only when mayTake allows; otherwise the line says members only.
                if (mayTake(mgr, p, b)) {
                    line.append(button("[Accept]", "/village bounties accept " + b.id, ChatFormatting.GREEN));
                } else {
                    line.append(Component.literal("(its own people only)").withStyle(ChatFormatting.DARK_GRAY));
                }
                p.sendSystemMessage(line);
            }
            if (open == 0) {
                p.sendSystemMessage(Component.literal("  Nothing open right now. New bounties go up each morning, and when the village runs short.")
                        .withStyle(ChatFormatting.GRAY));
            }
            return 1;
        });
    }

    /** The reward for display: emeralds, the item, and the standing. */
    static String rewardText(Bounty b) {
        // Lists emeralds, then the item, then standing. The standing figure comes from
        // standingGain, so it is capped for the viewer only during boardView.
        var r = new java.util.ArrayList<String>();
        if (b.emeralds > 0) r.add(b.emeralds + " emerald" + (b.emeralds == 1 ? "" : "s"));
        if (b.rewardItem != null && b.rewardCount > 0) r.add(b.rewardCount + " " + new ItemStack(b.rewardItem).getHoverName().getString());
        r.add("+" + standingGain(b) + " standing");
        return String.join(", ", r);
    }

    /** The standing finishing this gives; while a board is being viewed, no more than the viewer
     * can still gain today. */
    static int standingGain(Bounty b) {
        // The same step count as pay, times the standing each step gives. While boardView runs,
        // viewer holds who is viewing, and the gain is capped at what they can still earn today.
        int lots = Math.max(1, Math.round(effort(b) / 10f)) + (b.urgent ? 1 : 0);
        int gain = lots * Standing.Source.BOUNTY_DONE.amount();
        if (viewer != null) try {
            gain = Math.min(gain, Standing.leftToday(
                    viewer.mgr(), viewer.player(), Standing.Source.BOUNTY_DONE));
        } catch (RuntimeException ignored) {}
        return gain;
    }

    /** Redoes the nearby village's board now, as if a new day had begun. */
    private static int refresh(ServerPlayer p) {
        // Sets the day to MIN_VALUE, so update runs the new-day reset: open bounties go, posted
        // keys clear, and shortages post again at once.
        VillageManager mgr = villageNear(p);
        if (mgr == null) return fail(p, "Stand in a village.");
        Data d = Data.get(p.server);
        Board board = d.board(mgr.getVillageId());
        board.day = Long.MIN_VALUE;
        update(p.server, d, mgr);
        p.sendSystemMessage(Component.literal("Redid " + VillageAudience.inName(mgr)
                + "'s board: " + board.list.size() + " bounties.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /** Clickable text that runs a command. */
    private static MutableComponent button(String text, String cmd, ChatFormatting colour) {
        // The hover shows the exact command the click will run.
        return Component.literal(text).withStyle(s -> s.withColor(colour)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(cmd))));
    }

    /**
     * Saves the message for boardAct and returns 0, the command failure result.
     */
    private static int fail(ServerPlayer p, String why) {
        last = why;
        p.sendSystemMessage(Component.literal(why).withStyle(ChatFormatting.RED));
        return 0;
    }

    // --- The Menu Expander board ---

    private static String kindName(Kind k) {
        // The category heading shown for each note on the board menu.
        return switch (k) {
            case SUPPLY -> "Supply";
            case FOOD -> "Food";
            case TOOL -> "Tools";
            case HOMES -> "Homes";
            case BUILDING -> "Buildings";
            case HUNT -> "Hunt";
            case DEFENCE -> "Defence";
            case REPAIR -> "Repair";
            case RESCUE -> "Rescue";
            case POSTS -> "Guard posts";
            case ELITE -> "Elite hunt";
        };
    }

    /** The board as Menu Expander shows it: the founding step, then the player's own bounties, then the rest. */
    static BountySource.View boardView(VillageManager mgr, ServerPlayer p) {
        // Builds the board menu for the player. It drops outdated tool requests, enrols the viewer
        // as a defender during an assault, and lists the founding step first. Then it lists the
        // player's own or defended bounties in a first pass and the rest in a second. viewer is
        // set while notes are built so rewardText and details can read the viewer, and it is
        // cleared in finally.
        Data d = Data.get(p.server);
        Board board = d.board(mgr.getVillageId());
        dropStaleTools(p.server, board);
        // Opening the board during an assault makes the player a defender.
        try {
            RaidManager raids = mgr.raids();
            if (raids != null && raids.stage() == RaidManager.Stage.ASSAULT
                    && mgr.getLevel() instanceof ServerLevel level && defenders(p.server, level, mgr, board)) {
                d.setDirty();
            }
        } catch (RuntimeException | LinkageError e) {
            Log.info("Bounties: couldn't add raid defenders: " + e);
        }
        List<BountySource.Note> notes = new ArrayList<>();
        viewer = new Viewer(mgr, p);
        try {
            Founding.Step fs = Founding.openFor(mgr, p);
            if (fs != null) {
                notes.add(!richBoard()
                        ? new BountySource.Note(-1, "Founding", Founding.taskText(mgr, fs), fs.ask(),
                                Founding.rewardText(fs), 5, false, "")
                        : new BountySource.Note(-1, "Founding", Founding.taskText(mgr, fs), fs.ask(),
                                Founding.rewardText(fs), 5, false, "",
                                new BountySource.Details(3, false, "minecraft:bell", -1, -1, Founding.rewardEmeralds(),
                                        Founding.rewardItem(fs), Founding.rewardCount(fs), 0, "", "", "")));
            }
            // Pass 0 takes the player's own and defended bounties and pass 1 takes the rest, so
            // theirs are listed first.
            for (int pass = 0; pass < 2; pass++) {
                for (Bounty b : board.list) {
                    boolean mine = p.getUUID().equals(b.taker);
                    boolean defending = !mine && b.defenders.containsKey(p.getUUID());
                    if ((pass == 0) != (mine || defending)) continue;
                    boolean building = !handsIn(b.kind);
                    // State codes: 0 open and takeable, 1 the player's hand-in, 2 the player's
                    // other kind, 3 taken by someone else or being defended, 4 open but not
                    // allowed.
                    int state = mine ? (building ? 2 : 1)
                            : !defending && b.taker == null ? (mayTake(mgr, p, b) ? 0 : 4) : 3;
                    String progress = mine
                            ? (action(b.kind) ? "Yours: " + b.got + " / " + b.need + " done"
                                    : building ? "Yours: finishes once it's built"
                                    : "Yours: " + b.got + " / " + b.need + " handed in")
                            : defending ? "You're defending" : b.taker != null ? "Taken by " + b.takerName : "";
                    notes.add(!richBoard()
                            ? new BountySource.Note(b.id, kindName(b.kind), describe(b), why(b), rewardText(b), state,
                                    b.urgent, progress)
                            : new BountySource.Note(b.id, kindName(b.kind), describe(b), why(b), rewardText(b), state,
                                    b.urgent, progress, details(b, board, mine)));
                }
            }
        } finally {
            // Cleared even on an exception, so later chat listings don't cap standing for a stale
            // viewer.
            viewer = null;
        }
        int pts = Standing.points(mgr.getVillageId(), p.getUUID());
        String standing = Standing.on() ? "Your standing: " + Standing.describeFor(pts) : "";
        int taken = active(d, p.getUUID());
        int max = Config.BOUNTY_ACTIVE.get() + Perks.value(mgr.getVillageId(), p.getUUID(), Perks.Kind.BOUNTY_SLOTS);
        String note = "You have " + taken + " of " + max + " bounties taken";
        if (!richBoard()) {
            return new BountySource.View(boardTitle(mgr), standing, note, notes);
        }
        return new BountySource.View(boardTitle(mgr), standing, note, notes,
                Standing.on() ? Standing.bar(pts) : BountySource.Standing.NONE, taken, max);
    }

    private record Viewer(VillageManager mgr, ServerPlayer player) {}

    /**
     * Success is read from the word "marching" in EliteBounties' reply, which decides the colour
     * and the result.
     */
    private static int march(ServerPlayer p, int id, VillageManager mgr) {
        if (mgr == null) return fail(p, "Go to the village to send its soldiers.");
        String said = EliteBounties.march(p, mgr, id);
        boolean ok = said.contains("marching");
        last = said;
        p.sendSystemMessage(Component.literal(said).withStyle(ok ? ChatFormatting.GOLD : ChatFormatting.RED));
        return ok ? 1 : 0;
    }

    /** Whether the installed Menu Expander can show the detailed board. */
    private static boolean richBoard() {
        // Probes once for the Details class and caches the answer, so each later board view uses
        // the same note form.
        if (rich == null) {
            try {
                Class.forName("net.zentetra.menuexpander.api.BountySource$Details");
                rich = true;
            } catch (ClassNotFoundException | LinkageError e) {
                rich = false;
                Log.info("Bounties: Menu Expander is older than 0.7.3, so the board shows text only");
            }
        }
        return rich;
    }

    /**
     * Groups: 0 for hand-ins, 1 for fights and rescue, 2 for building-like work. got and need are
     * shown only for counted kinds; the others send -1.
     */
    private static BountySource.Details details(Bounty b, Board board, boolean mine) {
        int group = switch (b.kind) {
            case SUPPLY, FOOD, TOOL -> 0;
            case HOMES, BUILDING, REPAIR, POSTS -> 2;
            case HUNT, DEFENCE, RESCUE, ELITE -> 1;
        };
        boolean members = b.kind == Kind.HOMES || b.kind == Kind.BUILDING || b.kind == Kind.POSTS;
        boolean counted = handsIn(b.kind) || action(b.kind);
        String ends = "";
        if (b.kind == Kind.HUNT) {
            ends = b.what.startsWith("champion:") ? "While the Champion is around" : "Ends at sunrise";
        } else if (b.kind == Kind.DEFENCE) {
            ends = "Ends with the raid";
        } else if (b.kind == Kind.ELITE) {
            ends = mine ? "Stay near it" : "Past the border";
        } else if (mine) {
            int days;
            try {
                days = handsIn(b.kind) ? Config.BOUNTY_EXPIRE_DAYS.get() : Config.BOUNTY_BUILD_EXPIRE_DAYS.get();
            } catch (IllegalStateException e) {
                days = 0;
            }
            // Days left on the player's own bounty: with 3 days, taken on day 10, day 11 shows "2
            // days left" and day 12 "Last day"; on day 13 update removes it.
            long left = days - (board.day - b.takenDay);
            if (days > 0 && left > 0L) ends = left == 1L ? "Last day" : left + " days left";
        }
        // Only repairs, and elite bounties the player has taken, show a place, and only when
        // reason is set.
        String where = b.kind != Kind.REPAIR && (b.kind != Kind.ELITE || !mine) || b.reason == null
                || b.reason.isEmpty() ? "" : "At " + b.reason;
        return new BountySource.Details(group, members, icon(b), counted ? b.got : -1, counted ? b.need : -1,
                b.emeralds, b.rewardItem == null ? "" : BuiltInRegistries.ITEM.getKey(b.rewardItem).toString(),
                b.rewardItem == null ? 0 : b.rewardCount, standingGain(b), ends, where,
                b.taker != null && b.takerName != null ? b.takerName : "",
                mine && b.kind == Kind.ELITE && viewer != null
                        && EliteBounties.mayMarch(viewer.mgr(), viewer.player(), b.id) ? "march" : "",
                "MARCH ON IT");
    }

    /**
     * The item id shown as each note's icon; SUPPLY uses the same stone default as supplyOf.
     */
    private static String icon(Bounty b) {
        return switch (b.kind) {
            case SUPPLY -> switch (b.what) {
                case "wood" -> "minecraft:oak_log";
                case "fuel" -> "minecraft:coal";
                case "iron" -> "minecraft:iron_ingot";
                default -> "minecraft:cobblestone";
            };
            case FOOD -> "minecraft:bread";
            case TOOL -> toolIcon(b.what);
            case HOMES -> "minecraft:red_bed";
            case BUILDING -> "minecraft:bricks";
            case HUNT -> b.what.startsWith("champion:") ? "minecraft:golden_sword" : "minecraft:iron_sword";
            case DEFENCE -> "minecraft:shield";
            case REPAIR -> "minecraft:stone_bricks";
            case RESCUE -> "minecraft:lead";
            case POSTS -> "minecraft:lantern";
            case ELITE -> EliteBounties.icon(b.what);
        };
    }

    /** An item from the tool's tag: the iron one if there is one, else the first. */
    private static String toolIcon(String what) {
        // A lead maps straight to its item. Otherwise the tag's first iron item is used, or its
        // first item, or "" when the tag is unknown or empty.
        if (what.equals("lead")) return "minecraft:lead";
        try {
            ResourceLocation id = ResourceLocation.tryParse(what);
            if (id == null) return "";
            Optional<HolderSet.Named<Item>> tag = BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, id));
            if (tag.isEmpty()) return "";
            String first = "";
            for (Holder<Item> h : tag.get()) {
                String key = BuiltInRegistries.ITEM.getKey(h.value()).toString();
                if (first.isEmpty()) first = key;
                if (key.startsWith("minecraft:iron_")) return key;
            }
            return first;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Runs a board button and returns the message it gave. */
    static String boardAct(VillageManager mgr, ServerPlayer p, int id, String action) {
        // Runs the board button's action on the given village and returns the message the action
        // stored in last, or null for an unknown action.
        last = null;
        switch (action) {
            case "accept" -> accept(p, id, mgr);
            case "handin" -> handIn(p, id, mgr);
            case "drop" -> drop(p, id, mgr == null ? null : mgr.getVillageId());
            case "march" -> march(p, id, mgr);
            default -> { }
        }
        return last;
    }

    /** The village the player stands in, or else one they are near. */
    static VillageManager villageNear(ServerPlayer p) {
        // The village the player stands in comes first; otherwise the first village on the same
        // level that VillageAudience.near accepts.
        VillageManager here = VillageManagerRegistry.get(p.server).findVillageAt(p.serverLevel(), p.blockPosition());
        if (here != null) return here;
        for (VillageManager mgr : VillageManagerRegistry.get(p.server).all()) {
            if (mgr.getLevel() == p.level() && VillageAudience.near(p, mgr)) return mgr;
        }
        return null;
    }

    /** How many bounties on a village's board nobody has taken. */
    public static int openCount(UUID village) {
        // Counts untaken bounties; with no server running it returns 0, and an unknown village
        // gets an empty board created.
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) return 0;
        int n = 0;
        for (Bounty b : Data.get(s).board(village).list) {
            if (b.taker == null) n++;
        }
        return n;
    }
}

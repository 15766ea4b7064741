/*
 * Runs each new village through a fixed series of founding tasks and pays a one-time item reward
 * as each task is met. All progress lives in one saved-data object (`Data`) that holds a `Rec` per
 * village id, plus sets of step ids already paid per village and per player. A record is created
 * by `founded` or the start command. After that, `tick` calls `update` every 600 server ticks, and
 * `update` pays any owed rewards, tests the current step with `met`, and then either thanks the
 * leaders and pays, or announces the step once. The bounty and merchant hooks feed counters that
 * `met` reads. The commands let leaders view, start, stop or jump through the tasks, and
 * `placeBoard` puts a Bounty Board beside a new village's chest.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.claims.VillageClaim;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.core.Profession;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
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
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Founding tasks: a sequence of steps a new village works through before its
 * ordinary bounties (see {@link Bounties}) take over. Each step is checked
 * against what the village has; once it is met, a settler thanks the village's
 * leaders and the reward is paid once.
 */
public final class Founding {

    /**
     * Holds only static members and is never instantiated.
     */
    private Founding() {}

    /** One step: its id, its task line, what a settler says while it is open
     *  ({@code ask}) and once it is done ({@code thanks}), and its reward
     *  items as "item_id count". */
    record Step(String id, String task, String ask, String thanks,
            String... reward) {}

    /** Every step there is. */
    static final List<Step> ALL = List.of(
            new Step("house", "Build a House",
                    "We can't expect people to join us without a roof over their heads, right?",
                    "A real roof over our heads. Thank you!", "minecraft:white_bed 2"),
            new Step("storage", "Build a Storage room",
                    "Our things are piling up in the dirt. A Storage room with a few chests would keep it all together.",
                    "Everything has its place now.", "minecraft:chest 4"),
            new Step("bounty", "Finish a bounty from the Bounty Board",
                    "Folks around here could use a hand. Have a look at the Bounty Board and help someone out.",
                    "Word gets around. People will remember that.", "minecraft:bread 8"),
            new Step("lumberjack", "Give a villager the Lumberjack job",
                    "We'll need wood for everything we build. One of us should take up the axe.",
                    "The sound of chopping already. Here's a good axe to go with it.", "minecraft:iron_axe 1"),
            new Step("logs", "Get 64 logs into Storage",
                    "Our Lumberjack has an axe now. Let's get a good stock of wood into Storage. 64 logs should do.",
                    "That's a fine woodpile. Here are some saplings to keep the trees coming.", "minecraft:oak_sapling 8"),
            new Step("field", "Till your first field (9 farmland in the village)",
                    "Bread doesn't grow on trees. Let's till a field near the village and plant something.",
                    "Our first field! Here are some seeds for it.", "minecraft:wheat_seeds 16"),
            new Step("farmer", "Give a villager the Farmer job",
                    "That field won't tend itself. Could one of us become a Farmer?",
                    "Someone to look after the crops. Take this hoe for them.", "minecraft:iron_hoe 1"),
            new Step("crop", "Get 64 of one crop into Storage",
                    "Let's see that farm pay off. Get 64 of whatever we're growing into Storage: wheat, carrots, potatoes, anything.",
                    "A proper harvest! Some bone meal for the next one.", "minecraft:bone_meal 16"),
            new Step("guard", "Give a villager the Guard job",
                    "Monsters come out at night. We'd all sleep better with a Guard on watch.",
                    "We'll sleep soundly tonight. Here's a sword for our Guard.", "minecraft:iron_sword 1"),
            new Step("merchant", "Earn 12 emeralds selling to the Merchant",
                    "When the Merchant comes by, sell him what we can spare. Let's make 12 emeralds from trading.",
                    "Emeralds in the coffers! Here's a little extra.", "minecraft:iron_ingot 4"),
            new Step("kitchen", "Build a Kitchen",
                    "Raw wheat and cold meat won't keep us going for long. We need a Kitchen.",
                    "A warm Kitchen! Now we just need someone to cook in it.", "minecraft:coal 16"),
            new Step("cook", "Give a villager the Cook job",
                    "Someone needs to do the cooking. Could one of us become the Cook?",
                    "Hot meals at last. Here are some bowls for the stews.", "minecraft:bowl 16"),
            new Step("pen", "Build an animal pen (an Enclosure or a Ranch)",
                    "A few animals would give us wool, milk and meat. Could you build a pen for them?",
                    "Now we just need some animals to fill it.", "minecraft:lead 2", "minecraft:wheat 16")
    );
    /** The default step order. */
    static final List<String> DEFAULT_ORDER = List.of(
            "house", "storage", "lumberjack", "field", "farmer", "bounty", "logs", "crop",
            "merchant", "guard", "kitchen", "cook", "pen");
    /**
     * Counts server ticks between founding checks; it lives only in memory and is shared with
     * `start` and `jump`, which set it to 560 so the next check comes 40 ticks later.
     */
    private static int ticks;

    /**
     * Founding runs only when the bounty system is on and the founding config flag is set.
     */
    static boolean on() {
        return Bounties.on() && Config.on(Config.FOUNDING_ON);
    }

    /** The active order: the config's sequence (unknown ids ignored), or
     * every step when the config isn't reachable yet. */
    static List<Step> steps() {
        // Each configured id is matched case-insensitively after trimming, and the list is built
        // in config order. For example, ["house", " Storage ", "foo", "house"] gives [house,
        // storage]: the unknown id is skipped and the repeat is dropped by the contains check. An
        // empty config gives an empty list, so `current` returns null and every open village
        // finishes on its next check.
        List<Step> out = new ArrayList<>();
        List<? extends String> ids;
        try {
            ids = Config.FOUNDING_STEPS.get();
        } catch (IllegalStateException e) {
            return ALL; // before config load: every step in declaration order
        }
        for (String id : ids) {
            for (Step s : ALL) {
                if (s.id.equalsIgnoreCase(id.trim()) && !out.contains(s)) out.add(s);
            }
        }
        return out;
    }

    /** A village just came into being: start its founding tasks. */
    public static void founded(ServerLevel level, VillageManager mgr) {
        // Does nothing when an existing record is present, so a village's progress is never reset
        // by being founded again.
        if (!on() || mgr == null) return;
        Data d = Data.get(level.getServer());
        if (d.recs.containsKey(mgr.getVillageId())) return;
        d.recs.put(mgr.getVillageId(), new Rec());
        d.setDirty();
        Log.info("Founding: tasks started for " + VillageAudience.inName(mgr));
    }

    /** Every 600 ticks: update each village whose founding tasks are still
     * open. */
    static void tick(MinecraftServer server) {
        // The pre-increment lets 599 calls return early and runs the check on the 600th; while
        // founding is off the counter does not advance at all.
        if (!on() || ++ticks < 600) return;
        ticks = 0;
        Data d = Data.get(server);
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            Rec r = d.recs.get(mgr.getVillageId());
            // Skips villages with no record, finished records with nothing owed, and managers that
            // have no level to check against.
            if (r == null || (r.finished && r.owed.isEmpty()) || mgr.getLevel() == null) continue;
            try {
                update(server, d, mgr, r);
            } catch (RuntimeException | LinkageError e) {
                // one village's failure must not take the tick down
                Log.info("Founding: couldn't update " + VillageAudience.name(mgr) + ": " + e);
            }
        }
    }

    private static void update(MinecraftServer server, Data d, VillageManager mgr, Rec r) {
        // Null when the village has no owner or the owner is not online, which is what routes
        // rewards into `owed`.
        ServerPlayer owner = owner(server, mgr);

        // pay rewards owed to the owner now that they are online
        if (owner != null && !r.owed.isEmpty()) {
            // Iterates a copy and clears afterwards. Ids resolve against every declared step, so
            // owed rewards for steps dropped from the config still pay, and `give` skips any step
            // this player has already been paid for.
            for (String id : new ArrayList<>(r.owed)) {
                Step s = byId(id);
                if (s != null) give(owner, mgr, s);
            }
            r.owed.clear();
            d.setDirty();
        }

        Step cur = current(r);
        // Covers records left with no open step, for example after the config order was shortened.
        if (cur == null) { if (!r.finished) finish(server, d, mgr, r, owner); return; }

        // One needs snapshot serves the building and job checks for this update.
        Bounties.Needs n = Bounties.needs(mgr.getLevel(), mgr);
        // At most one step completes per update because of the return below, so a village that
        // already meets several steps advances one step every 600 ticks.
        if (met(mgr, n, cur)) {
            r.done.add(cur.id);
            r.announced = null; // next complaint is about the next step
            // Rewards are paid once per village and once per owner.
            boolean pays = !paidBefore(d, mgr, cur);
            if (pays) d.villagePaid.computeIfAbsent(mgr.getVillageId(), k -> new LinkedHashSet<>()).add(cur.id);
            d.setDirty();
            String who = settler(mgr);
            MutableComponent line = Component.literal("<" + who + "> ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(cur.thanks).withStyle(ChatFormatting.WHITE));
            if (pays) line.append(Component.literal("  (" + rewardText(cur) + ")")
                    .withStyle(ChatFormatting.GREEN));
            tell(server, mgr, line);
            if (pays) {
                // The village is already marked paid at this point, so a reward queued for an
                // offline owner is still paid only once, on a later update when they are online.
                if (owner != null) give(owner, mgr, cur); else r.owed.add(cur.id);
            }
            Log.info("Founding: " + VillageAudience.name(mgr) + " finished \"" + cur.task + "\"");
            // Finishes at once on the last step instead of waiting another 600 ticks.
            if (current(r) == null) finish(server, d, mgr, r, owner);
            return;
        }
        // The announced id is persisted, so a restart does not repeat the request, and clearing it
        // on completion lets the next step be announced.
        if (!cur.id.equals(r.announced)) {
            r.announced = cur.id;
            d.setDirty();
            tell(server, mgr, askLine(mgr, r, cur, settler(mgr)));
        }
    }

    /**
     * Marks the record finished so `current` skips it and `tick` only pays what is still owed.
     * The closing line names the online owner, otherwise the claim's owner name, otherwise
     * "everyone".
     */
    private static void finish(MinecraftServer server, Data d, VillageManager mgr, Rec r,
            ServerPlayer owner) {
        r.finished = true;
        d.setDirty();
        String name = owner != null ? owner.getGameProfile().getName()
                : (mgr.claim() != null && mgr.claim().hasOwner() ? mgr.claim().ownerName() : "everyone");
        tell(server, mgr, Component.literal("<" + settler(mgr) + "> ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("Look at us now: homes, food, trade and someone on watch. "
                        + "This is a real village. Thank you, " + name + ".").withStyle(ChatFormatting.WHITE)));
        tell(server, mgr, Component.literal(VillageAudience.startName(mgr)
                + " is up and running. From now on its bounties come from what it needs as it grows.")
                .withStyle(ChatFormatting.GOLD));
        Log.info("Founding: " + VillageAudience.name(mgr) + " finished all its founding tasks");
    }

    /** The task the village is on now, or {@code null} when finished. */
    static Step current(Rec r) {
        // Returns the first step in the active order that is not in `done`. Done ids that are not
        // in the active order have no effect.
        if (r == null || r.finished) return null;
        for (Step s : steps()) if (!r.done.contains(s.id)) return s;
        return null;
    }

    /**
     * Searches every declared step rather than the active order, so ids stored before a config
     * change still resolve.
     */
    private static Step byId(String id) {
        for (Step s : ALL) if (s.id.equals(id)) return s;
        return null;
    }

    /**
     * Buildings, storage, kitchen and jobs come from the needs snapshot. Farmland, logs and crops
     * are counted live from the world and storage. The bounty and merchant steps read counters
     * kept in the stored record. Unknown ids never count as met.
     */
    static boolean met(VillageManager mgr, Bounties.Needs n, Step s) {
        return switch (s.id) {
            case "house" -> n.buildings.contains("house");
            case "storage" -> n.storage;
            case "kitchen" -> n.kitchen;
            case "pen" -> n.buildings.contains("enclosure") || n.buildings.contains("ranch");
            case "lumberjack" -> n.jobs.getOrDefault(Profession.LUMBERJACK, 0) > 0;
            case "farmer" -> n.jobs.getOrDefault(Profession.FARMER, 0) > 0;
            case "cook" -> n.jobs.getOrDefault(Profession.COOK, 0) > 0;
            case "guard" -> n.jobs.getOrDefault(Profession.GUARD, 0) > 0;
            case "field" -> farmland(mgr) >= 9;
            case "logs" -> logs(mgr) >= 64;
            case "crop" -> bestCrop(mgr) >= 64;
            // `rec` falls back to an empty record, so a village with no stored record reads zero
            // here.
            case "bounty" -> rec(mgr).bounties > 0;
            case "merchant" -> rec(mgr).earned >= 12;
            default -> false;
        };
    }

    /** Whether this step's reward was already paid to the village or to its
     * owner. */
    private static boolean paidBefore(Data d, VillageManager mgr, Step s) {
        // The village's own paid set is checked first; the owner's set is consulted only when the
        // claim has an owner.
        if (d.villagePaid.getOrDefault(mgr.getVillageId(), Set.of()).contains(s.id)) return true;
        VillageClaim claim = mgr.claim();
        return claim != null && claim.hasOwner()
                && d.playerPaid.getOrDefault(claim.ownerId(), Set.of()).contains(s.id);
    }

    /**
     * When there is no server or no stored record, this returns a fresh `Rec` that is not stored,
     * so changes made to it are not saved.
     */
    private static Rec rec(VillageManager mgr) {
        MinecraftServer s = mgr.getLevel() == null ? null : mgr.getLevel().getServer();
        Rec r = s == null ? null : Data.get(s).recs.get(mgr.getVillageId());
        return r == null ? new Rec() : r;
    }

    private static int logs(VillageManager mgr) {
        if (mgr.getLevel() == null) return 0;
        // The predicate accepts any item whose holder is in the vanilla logs item tag.
        return VillageStock.count(mgr.getLevel(), mgr,
                i -> i.builtInRegistryHolder().is(ItemTags.LOGS), true);
    }

    /**
     * The shared item tag for crops; `bestCrop` counts only items in it.
     */
    private static final TagKey<Item> CROPS =
            TagKey.create(Registries.ITEM, ResourceLocation.parse("c:crops"));

    /** The largest stored count of any single crop. */
    private static int bestCrop(VillageManager mgr) {
        // Each crop is counted on its own and the largest count is kept, so 40 wheat and 30
        // carrots give 40, not 70. An empty tag gives 0.
        if (mgr.getLevel() == null) return 0;
        int best = 0;
        for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(CROPS)) {
            Item item = h.value();
            best = Math.max(best, VillageStock.count(mgr.getLevel(), mgr, i -> i == item, true));
        }
        return best;
    }

    /** Counts a finished bounty towards the village's open founding tasks. */
    static void bountyDone(MinecraftServer server, VillageManager mgr) {
        // Counts only while the village's record exists and is open; bounties finished before a
        // record exists, or after it finishes, are not counted.
        Data d = Data.get(server);
        Rec r = d.recs.get(mgr.getVillageId());
        if (r != null && !r.finished) { r.bounties++; d.setDirty(); }
    }

    /** Counts emeralds the village earned selling to the Merchant. */
    public static void merchantPaid(UUID village, int emeralds) {
        // Uses the running server from the lifecycle hooks; non-positive amounts, a null id, or a
        // missing or finished record are ignored. `earned` accumulates past 12.
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null || village == null || emeralds <= 0) return;
        Data d = Data.get(s);
        Rec r = d.recs.get(village);
        if (r == null || r.finished) return;
        r.earned += emeralds;
        d.setDirty();
    }

    /** The task's line, progress included. */
    static String taskText(VillageManager mgr, Step s) {
        // Progress is clamped to the goal, so 70 logs shows "(64 / 64)". Any runtime failure while
        // counting falls back to the plain task line.
        try {
            return switch (s.id) {
                case "logs" -> s.task + " (" + Math.min(64, logs(mgr)) + " / 64)";
                case "crop" -> s.task + " (" + Math.min(64, bestCrop(mgr)) + " / 64)";
                case "merchant" -> s.task + " (" + Math.min(12, rec(mgr).earned) + " / 12)";
                default -> s.task;
            };
        } catch (RuntimeException e) {
            return s.task;
        }
    }

    /** Farmland inside the village's land, counted up to 9. Sections whose
     * palette has no farmland are skipped. */
    private static int farmland(VillageManager mgr) {
        // The land array is read as min chunk x, min chunk z, max chunk x, max chunk z, with both
        // ends inclusive. A failing or short array counts as no land.
        ServerLevel level = mgr.getLevel();
        if (level == null) return 0;
        int[] land;
        try { land = mgr.landChunks(); } catch (RuntimeException | LinkageError e) { land = null; }
        if (land == null || land.length < 4) return 0;
        int n = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int cx = land[0]; cx <= land[2]; cx++) for (int cz = land[1]; cz <= land[3]; cz++) {
            // Only loaded chunks are scanned, so farmland in unloaded chunks is not counted until
            // they load.
            if (!level.hasChunk(cx, cz)) continue;
            LevelChunk chunk = level.getChunk(cx, cz);
            LevelChunkSection[] sections = chunk.getSections();
            for (int si = 0; si < sections.length; si++) {
                LevelChunkSection sec = sections[si];
                // `maybeHas` checks the section's palette, so only sections that may contain
                // farmland are walked block by block.
                if (sec == null || sec.hasOnlyAir()
                        || !sec.getStates().maybeHas(s -> s.is(Blocks.FARMLAND))) continue;
                // Converts the section index to a section y and then to a block y (times 16).
                int baseY = level.getSectionYFromSectionIndex(si) << 4;
                for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                    if (!sec.getBlockState(x, y, z).is(Blocks.FARMLAND)) continue;
                    // Turns chunk coordinates plus the in-section offset into world block
                    // coordinates.
                    p.set((cx << 4) + x, baseY + y, (cz << 4) + z);
                    // The chunk bounds are only a rectangle around the village, so each block is
                    // also tested against the village's own land. Counting stops at 9 because that
                    // is all the "field" step needs.
                    if (mgr.contains(p) && ++n >= 9) return n;
                }
            }
        }
        return n;
    }

    /**
     * Adding the step id to the player's paid set doubles as the check: if it was already there,
     * nothing is given. Emeralds come first, then each "id count" reward line. Ids that do not
     * resolve come back as air and are skipped.
     */
    private static void give(ServerPlayer p, VillageManager mgr, Step s) {
        Data d = Data.get(p.server);
        if (!d.playerPaid.computeIfAbsent(p.getUUID(), k -> new LinkedHashSet<>()).add(s.id)) return;
        d.setDirty();
        int em = Config.FOUNDING_EMERALDS.get();
        if (em > 0) hand(p, VillageItemOwnership.produce(new ItemStack(Items.EMERALD, em), mgr));
        for (String line : s.reward) {
            String[] parts = line.split(" ");
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(parts[0]));
            if (item != Items.AIR) hand(p, VillageItemOwnership.produce(
                    new ItemStack(item, Integer.parseInt(parts[1])), mgr));
        }
    }

    private static void hand(ServerPlayer p, ItemStack s) {
        if (s.isEmpty()) return;
        // Inventory `add` leaves behind whatever does not fit and returns false; that remainder is
        // dropped at the player.
        if (!p.getInventory().add(s)) p.drop(s, false);
    }

    /**
     * Negative config values read as 0; before the config loads this reports 1.
     */
    static int rewardEmeralds() {
        try { return Math.max(0, Config.FOUNDING_EMERALDS.get()); } catch (IllegalStateException e) { return 1; }
    }

    /** The first reward item's id ("" if none). */
    static String rewardItem(Step s) {
        // Example: "minecraft:lead 2" gives "minecraft:lead".
        return s.reward.length == 0 ? "" : s.reward[0].split(" ")[0];
    }

    /** The first reward item's count (0 if none). */
    static int rewardCount(Step s) {
        if (s.reward.length == 0) return 0;
        // A missing or malformed count falls back to 0.
        try { return Integer.parseInt(s.reward[0].split(" ")[1]); }
        catch (RuntimeException e) { return 0; }
    }

    /** The reward as text: the emeralds, then each item with its count. */
    static String rewardText(Step s) {
        // Example with one emerald configured, for "pen": "1 emerald, 2 " then the lead's display
        // name, then ", 16 " and the wheat's display name. Only the emerald is pluralised; the
        // item counts are copied from the reward strings.
        List<String> out = new ArrayList<>();
        // Defaults to 1 when the config is not loaded yet, matching `rewardEmeralds`.
        int em = 1;
        try { em = Config.FOUNDING_EMERALDS.get(); } catch (IllegalStateException ignored) {}
        if (em > 0) out.add(em + " emerald" + (em == 1 ? "" : "s"));
        for (String line : s.reward) {
            String[] parts = line.split(" ");
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(parts[0]));
            if (item != Items.AIR) out.add(parts[1] + " " + new ItemStack(item).getHoverName().getString());
        }
        return String.join(", ", out);
    }

    /** A settler to do the talking: the first living adult's name. */
    static String settler(VillageManager mgr) {
        // Goes in the manager's villager order and skips models with no live entity, dead entities
        // and children.
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity npc = m.puppet();
            if (npc != null && npc.isAlive() && npc.getProfession() != Profession.CHILD)
                return npc.getName().getString();
        }
        return "The settlers";
    }

    /**
     * Looks up the claim owner among online players only.
     */
    private static ServerPlayer owner(MinecraftServer server, VillageManager mgr) {
        VillageClaim claim = mgr.claim();
        return claim != null && claim.hasOwner() ? server.getPlayerList().getPlayer(claim.ownerId()) : null;
    }

    /** Speak to the people the village speaks to: its leaders. */
    private static void tell(MinecraftServer server, VillageManager mgr, Component msg) {
        // Only online players who are leaders of this village receive the message.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (Standing.leader(mgr, p.getUUID())) p.sendSystemMessage(msg);
        }
    }

    /**
     * The step's 1-based position in the active order, or 0 when it is not in that order.
     */
    static int stepNo(Rec r, Step s) { return steps().indexOf(s) + 1; }

    /** The settler's request, then the task line, which runs
     * /village founding when clicked and shows the reward on hover. */
    private static MutableComponent askLine(VillageManager mgr, Rec r, Step s, String who) {
        // The bracketed task line runs the command that shows the full list when clicked.
        return Component.literal("<" + who + "> ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(s.ask + " ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal("[Founding task " + stepNo(r, s) + " of " + steps().size()
                        + ": " + taskText(mgr, s) + "]")
                        .withStyle(st -> st.withColor(ChatFormatting.GOLD)
                                .withClickEvent(new ClickEvent(
                                        ClickEvent.Action.RUN_COMMAND,
                                        "/village founding"))
                                .withHoverEvent(new HoverEvent(
                                        HoverEvent.Action.SHOW_TEXT,
                                        Component.literal("Reward: " + rewardText(s)
                                                + "\nIt finishes on its own once the village has it.")))));
    }

    /** The open task, but only for the village's leaders. {@code null} =
     * nothing to say. */
    static Step openFor(VillageManager mgr, ServerPlayer p) {
        // Null when founding is off, there is no village, the player is not a leader, or the
        // village has no open record.
        if (!on() || mgr == null || !Standing.leader(mgr, p.getUUID())) return null;
        return current(Data.get(p.server).recs.get(mgr.getVillageId()));
    }

    /** "Founding task N of M", or "" when there is no open task. */
    static String progress(VillageManager mgr, ServerPlayer p) {
        Step s = openFor(mgr, p);
        return s == null ? "" : "Founding task " + stepNo(null, s) + " of " + steps().size();
    }

    /**
     * Last talk tick per player, kept only in memory and shared across all villages.
     */
    private static final Map<UUID, Long> saidAt = new HashMap<>();

    /** Talking to a settler: the current step's line, at most once every 600
     * ticks per player. Returns whether the talk was consumed. */
    static boolean onTalk(ServerPlayer p, NpcEntity npc, VillageManager mgr) {
        Step s = openFor(mgr, p);
        if (s == null) return false;
        long now = p.server.getTickCount();
        // The default of -10000 lets a first talk through. Example: a talk at tick 1000 is
        // followed by one at 1500; the gap of 500 is under 600, so false is returned and the talk
        // goes on to other handling.
        if (now - saidAt.getOrDefault(p.getUUID(), -10000L) < 600) return false;
        saidAt.put(p.getUUID(), now);
        // The stored record is looked up again only to pass to `askLine`.
        p.sendSystemMessage(askLine(mgr, Data.get(p.server).recs.get(mgr.getVillageId()),
                s, npc.getName().getString()));
        return true;
    }

    /** The status view's line: what to do next, with its reward, or
     * {@code null} when finished/off. */
    static MutableComponent listLine(VillageManager mgr, ServerPlayer p) {
        // Null whenever `openFor` finds nothing for this player.
        Step s = openFor(mgr, p);
        if (s == null) return null;
        return Component.literal("  Founding task " + stepNo(null, s) + " of " + steps().size()
                + ": " + taskText(mgr, s) + " · " + rewardText(s))
                .withStyle(ChatFormatting.GOLD);
    }

    // -------------------------------------------------------------------
    // The Bounty Board, placed beside a new village's storage chest.

    /** Place a Bounty Board next to the chest, if the board block exists. */
    public static void placeBoard(ServerLevel level, BlockPos chest, BlockPos door, Direction inward) {
        // Needs a chest position, the bounty system on, and the board config flag set.
        if (chest == null || !Bounties.on() || !Config.on(Config.FOUNDING_BOARD)) return;
        // A block id that is not registered resolves to air, which ends the placement.
        Block board = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(
                "zentetra_menu_expander", "bounty_board"));
        if (board == Blocks.AIR) return; // block not registered
        BlockState cs = level.getBlockState(chest);
        // The board faces outward, opposite the door's inward direction. Without a horizontal
        // inward direction it copies the chest's facing, and failing that it faces north.
        Direction face = inward != null && inward.getAxis().isHorizontal() ? inward.getOpposite()
                : cs.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? cs.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        // The board is tried on the chest's sides first, then behind it, then in front. For
        // example, face NORTH tries east, west, south, then north.
        for (Direction side : new Direction[]{face.getClockWise(), face.getCounterClockWise(),
                face.getOpposite(), face}) {
            BlockPos at = chest.relative(side);
            if (inDoorway(at, door, inward)) continue;
            // The spot must be replaceable and stand on a block with a sturdy top face; the first
            // spot that passes gets the board and ends the method.
            if (!level.getBlockState(at).canBeReplaced()) continue;
            if (!level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)) continue;
            BlockState s = board.defaultBlockState();
            if (s.hasProperty(HorizontalDirectionalBlock.FACING)) s = s.setValue(HorizontalDirectionalBlock.FACING, face);
            // 8 note variants, picked deterministically from the board's own spot
            if (s.getBlock().getStateDefinition().getProperty("notes") instanceof IntegerProperty np) {
                // `floorMod` keeps the result in 0..7 even when the position seed is negative, and
                // the same position always gets the same variant.
                s = s.setValue(np, (int) Math.floorMod(Mth.getSeed(
                        at.getX(), at.getY(), at.getZ()) >> 7, 8L));
            }
            // Adjusts shape-dependent state to the neighbours before the block is set.
            s = Block.updateFromNeighbourShapes(s, level, at);
            level.setBlockAndUpdate(at, s);
            Log.info("Founding: placed a Bounty Board at " + at.toShortString());
            return;
        }
    }

    /** Whether {@code at} lies on the doorway's line, from one block inside
     * to three blocks out. */
    static boolean inDoorway(BlockPos at, BlockPos door, Direction inward) {
        // The offset from the door is projected onto the outward axis and the axis beside it.
        // Example: door at (0,64,0), inward SOUTH so outward is NORTH. At (0,64,-2), dz is -2,
        // forward is (-2)(-1) = 2 and lateral is 0, so it is inside. At (0,64,2) forward is -2, so
        // it is outside. Height is ignored.
        if (door == null || inward == null || !inward.getAxis().isHorizontal()) return false;
        Direction out = inward.getOpposite();
        int dx = at.getX() - door.getX(), dz = at.getZ() - door.getZ();
        int forward = dx * out.getStepX() + dz * out.getStepZ();
        int lateral = dx * out.getClockWise().getStepX() + dz * out.getClockWise().getStepZ();
        return lateral == 0 && forward >= -1 && forward <= 3;
    }

    // -------------------------------------------------------------------
    // Commands: /village founding.

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // The bare command shows the list, and "start" and "stop" are open to leaders. "goto" also
        // needs permission level 2 and takes a step number from 1 to 50, which `jump` checks again
        // against the active order.
        d.register(Commands.literal("village")
                .then(Commands.literal("founding").executes(c -> show(c.getSource()))
                        .then(Commands.literal("start").executes(c -> start(c.getSource())))
                        .then(Commands.literal("stop").executes(c -> stop(c.getSource())))
                        .then(Commands.literal("goto").requires(s -> s.hasPermission(2))
                                .then(Commands.argument("step", IntegerArgumentType.integer(1, 50))
                                        .executes(c -> jump(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "step")))))));
    }

    /**
     * Shared gate for every subcommand: it messages the player and returns null on failure.
     * Permission level 2 lets operators act on villages they do not lead.
     */
    private static VillageManager leaderVillage(CommandSourceStack src) {
        ServerPlayer p = src.getPlayer();
        if (p == null) { src.sendFailure(Component.literal("Players only.")); return null; }
        if (!on()) {
            p.sendSystemMessage(Component.literal("Founding tasks are switched off on this server.")
                    .withStyle(ChatFormatting.GRAY));
            return null;
        }
        VillageManager mgr = Bounties.villageNear(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("Stand in your village.").withStyle(ChatFormatting.YELLOW));
            return null;
        }
        if (!Standing.leader(mgr, p.getUUID()) && !src.hasPermission(2)) {
            p.sendSystemMessage(Component.literal("Only the village's owner and officers can do that.")
                    .withStyle(ChatFormatting.RED));
            return null;
        }
        return mgr;
    }

    private static int show(CommandSourceStack src) {
        VillageManager mgr = leaderVillage(src);
        if (mgr == null) return 0;
        ServerPlayer p = src.getPlayer();
        Rec r = Data.get(p.server).recs.get(mgr.getVillageId());
        // A village with no record gets a clickable prompt that runs the start subcommand.
        if (r == null) {
            p.sendSystemMessage(Component.literal(VillageAudience.startName(mgr) + " has no founding tasks. ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("[Start them]")
                            .withStyle(st -> st.withColor(ChatFormatting.GREEN).withUnderlined(true)
                                    .withClickEvent(new ClickEvent(
                                            ClickEvent.Action.RUN_COMMAND,
                                            "/village founding start")))));
            return 1;
        }
        p.sendSystemMessage(Component.literal(VillageAudience.startName(mgr) + "'s founding tasks")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        Step cur = current(r);
        int i = 1;
        for (Step s : steps()) {
            boolean done = r.done.contains(s.id);
            // Done steps are dark green, the current step yellow, and later steps dark grey; only
            // the current line shows progress and reward.
            ChatFormatting c = done ? ChatFormatting.DARK_GREEN : s == cur ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY;
            p.sendSystemMessage(Component.literal("  " + (done ? "✔ " : s == cur ? "➜ " : "  ") + i++ + ". "
                    + (s == cur ? taskText(mgr, s) + " · " + rewardText(s) : s.task)).withStyle(c));
        }
        if (r.finished) p.sendSystemMessage(Component.literal("All done.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Replaces any existing record, including a finished one, so counters, owed rewards and
     * announcements start over. Steps already met are credited without paying or marking them
     * paid. `met` runs before the new record is stored, so the bounty and merchant checks read the
     * old record's counters, or zero if there is none.
     */
    private static int start(CommandSourceStack src) {
        VillageManager mgr = leaderVillage(src);
        if (mgr == null) return 0;
        ServerPlayer p = src.getPlayer();
        Data d = Data.get(p.server);
        Rec r = new Rec();
        // A village that's already well along doesn't need steps re-done:
        // pre-credit whatever it already has.
        Bounties.Needs n = Bounties.needs(mgr.getLevel(), mgr);
        for (Step s : steps()) if (met(mgr, n, s)) r.done.add(s.id);
        d.recs.put(mgr.getVillageId(), r);
        d.setDirty();
        // 600 minus 560 gives a check within 40 ticks.
        ticks = 560; // check within 40 ticks
        p.sendSystemMessage(Component.literal("Founding tasks started for " + VillageAudience.inName(mgr)
                + " (" + r.done.size() + " of " + steps().size() + " already done).")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /** Testing: set the open task to step N. Steps before N are marked done
     * without rewards; steps from N on go through the normal check again. */
    private static int jump(CommandSourceStack src, int n) {
        // Steps before N are marked done without payment. From N on, the paid markers are removed
        // for the village and for the player running the command, not for the owner.
        // `getOrDefault` with a fresh set means nothing is removed when no set exists.
        VillageManager mgr = leaderVillage(src);
        if (mgr == null) return 0;
        ServerPlayer p = src.getPlayer();
        List<Step> all = steps();
        if (n > all.size()) {
            p.sendSystemMessage(Component.literal("There are only " + all.size() + " steps.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        Data d = Data.get(p.server);
        Rec r = d.recs.computeIfAbsent(mgr.getVillageId(), k -> new Rec());
        r.done.clear();
        r.owed.clear();
        for (int i = 0; i < n - 1; i++) r.done.add(all.get(i).id);
        // un-pay from the marker on, so testing actually exercises the rewards
        for (int i = n - 1; i < all.size(); i++) {
            d.villagePaid.getOrDefault(mgr.getVillageId(), new LinkedHashSet<>()).remove(all.get(i).id);
            d.playerPaid.getOrDefault(p.getUUID(), new LinkedHashSet<>()).remove(all.get(i).id);
        }
        // Counters are reset only when their own step is still open, so those steps must be earned
        // again.
        if (!r.done.contains("bounty")) r.bounties = 0;
        if (!r.done.contains("merchant")) r.earned = 0;
        r.announced = null;
        r.finished = false;
        d.setDirty();
        ticks = 560;
        p.sendSystemMessage(Component.literal("Founding tasks for " + VillageAudience.inName(mgr)
                + " set to step " + n + ": " + all.get(n - 1).task
                + ". (Testing: a step the village already has finishes again on the next check.)")
                .withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * Stopping only sets `finished`, so `openFor` ignores the village and `tick` only pays owed
     * rewards until the start command builds a new record.
     */
    private static int stop(CommandSourceStack src) {
        VillageManager mgr = leaderVillage(src);
        if (mgr == null) return 0;
        ServerPlayer p = src.getPlayer();
        Data d = Data.get(p.server);
        Rec r = d.recs.get(mgr.getVillageId());
        if (r == null || r.finished) {
            p.sendSystemMessage(Component.literal("There are no founding tasks running here.")
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }
        r.finished = true;
        d.setDirty();
        p.sendSystemMessage(Component.literal("Founding tasks stopped for " + VillageAudience.inName(mgr) + ".")
                .withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    // -------------------------------------------------------------------

    static final class Rec {
        /**
         * `done` keeps completion order. `bounties` and `earned` are the counters read by `met`.
         * `announced` holds the id of the step whose request was last sent. `finished` removes the
         * record from every check.
         */
        final Set<String> done = new LinkedHashSet<>();
        /** Completed while the owner was offline - paid once they are online. */
        final Set<String> owed = new LinkedHashSet<>();
        int bounties;
        int earned;
        String announced;
        boolean finished;
    }

    /**
     * One instance per server, kept in the overworld's data storage under a fixed name; every
     * method goes through `get` and calls `setDirty` after each change so it is saved.
     */
    static final class Data extends SavedData {
        final Map<UUID, Rec> recs = new HashMap<>();
        /** Villages that have collected each step's reward - first time only. */
        final Map<UUID, Set<String>> villagePaid = new HashMap<>();
        /** The same, per player. */
        final Map<UUID, Set<String>> playerPaid = new HashMap<>();

        static Data get(MinecraftServer s) {
            // The factory creates a fresh instance or loads the stored one; no data-fixer type is
            // given.
            return s.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Data::new, Data::load, null), "zentetra_additions_founding");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            CompoundTag all = new CompoundTag();
            for (Map.Entry<UUID, Rec> e : recs.entrySet()) {
                Rec r = e.getValue();
                CompoundTag t = new CompoundTag();
                ListTag done = new ListTag();
                for (String s : r.done) done.add(StringTag.valueOf(s));
                t.put("done", done);
                ListTag owed = new ListTag();
                for (String s : r.owed) owed.add(StringTag.valueOf(s));
                t.put("owed", owed);
                if (r.announced != null) t.putString("announced", r.announced);
                t.putBoolean("finished", r.finished);
                t.putInt("bounties", r.bounties);
                t.putInt("earned", r.earned);
                all.put(e.getKey().toString(), t);
            }
            tag.put("villages", all);
            tag.put("village_paid", paidTag(villagePaid));
            tag.put("player_paid", paidTag(playerPaid));
            return tag;
        }

        /**
         * A record whose key is not a valid UUID, or that fails to read, is skipped alone. 8 is
         * the NBT string tag type, so non-string list entries are not read.
         */
        static Data load(CompoundTag tag, HolderLookup.Provider reg) {
            Data d = new Data();
            CompoundTag all = tag.getCompound("villages");
            for (String k : all.getAllKeys()) {
                try {
                    CompoundTag t = all.getCompound(k);
                    Rec r = new Rec();
                    for (Tag x : t.getList("done", 8)) r.done.add(x.getAsString());
                    for (Tag x : t.getList("owed", 8)) r.owed.add(x.getAsString());
                    if (t.contains("announced")) r.announced = t.getString("announced");
                    r.finished = t.getBoolean("finished");
                    r.bounties = t.getInt("bounties");
                    r.earned = t.getInt("earned");
                    d.recs.put(UUID.fromString(k), r);
                } catch (RuntimeException ignored) {}
            }
            paidLoad(tag.getCompound("village_paid"), d.villagePaid);
            paidLoad(tag.getCompound("player_paid"), d.playerPaid);
            // Saves without village payment records: every step already done
            // counts as paid for its village.
            if (!tag.contains("village_paid")) {
                for (Map.Entry<UUID, Rec> e : d.recs.entrySet()) {
                    if (!e.getValue().done.isEmpty())
                        d.villagePaid.put(e.getKey(), new LinkedHashSet<>(e.getValue().done));
                }
            }
            return d;
        }

        /**
         * Writes each UUID's set as a list of string tags in insertion order.
         */
        private static CompoundTag paidTag(Map<UUID, Set<String>> m) {
            CompoundTag t = new CompoundTag();
            for (Map.Entry<UUID, Set<String>> e : m.entrySet()) {
                ListTag l = new ListTag();
                for (String s : e.getValue()) l.add(StringTag.valueOf(s));
                t.put(e.getKey().toString(), l);
            }
            return t;
        }

        /**
         * Keys that are not valid UUIDs are skipped; the rest replace any set already in the map.
         */
        private static void paidLoad(CompoundTag t, Map<UUID, Set<String>> into) {
            for (String k : t.getAllKeys()) {
                try {
                    Set<String> set = new LinkedHashSet<>();
                    for (Tag x : t.getList(k, 8)) set.add(x.getAsString());
                    into.put(UUID.fromString(k), set);
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }
}

/*
 * Implements a server command that lists dead village villagers and spawns them again on request.
 * Each villager's full entity NBT is recorded when it dies and kept in world saved data. At menu
 * time the recorded villagers are merged with villagers read from region files placed in the
 * world's resurrect-from folder, and anyone currently alive in a village is dropped. A paged
 * 54-slot chest menu shows the merged list with filters by text, village and gone villages. A
 * click rebuilds the entity from its tag, places it near the player, re-links it to a village and
 * removes its record.
 */
package net.zentetra.additions;

import com.alex.test.DynamicVillages;
import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.entity.mayor.MayorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.VillagerVillageLink;
import com.alex.test.village.claims.VillageClaim;
import com.alex.test.village.villagers.core.Profession;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** /villager resurrect revives dead villagers: from ZenteTra's own list (written as they die) and from a backup placed in resurrect-from */
public final class Resurrect {
    private Resurrect() {}

    /** dead villagers remembered here from the moment they die, oldest pruned after a while */
    static final class Fallen extends SavedData {
        /**
         * Kept in append order, so index 0 is always the oldest death; prune() and list() both
         * rely on that order.
         */
        final List<CompoundTag> records = new ArrayList<>();

        static Fallen get(MinecraftServer s) {
            // Fallen::new creates an empty store and Fallen::load reads a saved one; no data-fixer
            // type is given.
            SavedData.Factory<Fallen> factory = new SavedData.Factory<>(Fallen::new, Fallen::load, null);
            // Stored on the overworld under one fixed name, so every dimension shares a single
            // list.
            return s.overworld().getDataStorage().computeIfAbsent(factory, "zentetra_additions_fallen");
        }

        static Fallen load(CompoundTag tag, HolderLookup.Provider p) {
            Fallen f = new Fallen();
            // Type 10 is the NBT compound tag id, so entries of any other type are never returned
            // by getList here.
            for (Tag t : tag.getList("records", 10)) f.records.add((CompoundTag) t);
            return f;
        }

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider p) {
            ListTag l = new ListTag();
            l.addAll(records);
            tag.put("records", l);
            return tag;
        }

        /** drop anyone remembered longer than RESURRECT_KEEP_DAYS, and the oldest beyond a safety cap */
        void prune() {
            // Days are converted to milliseconds; with a keep setting of 7 the cutoff is now minus
            // 604800000 ms.
            long cutoff = System.currentTimeMillis() - Config.RESURRECT_KEEP_DAYS.get() * 86400000L;
            boolean changed = records.removeIf(r -> r.getLong("died") < cutoff);
            // Because records stay in death order, removing index 0 always drops the oldest until
            // at most 500 remain.
            while (records.size() > 500) {
                records.remove(0); // oldest first
                changed = true;
            }
            // Saved data is only written back when something was actually removed.
            if (changed) setDirty();
        }
    }

    /** on a villager's death, remember it whole if it belongs to a village */
    static void onDeath(LivingDeathEvent e) {
        if (!Config.on(Config.RESURRECT_ON)) return;
        // Mayors are never recorded, so they can't be brought back through this menu.
        if (!(e.getEntity() instanceof NpcEntity npc) || npc instanceof MayorEntity) return;
        if (!(npc.level() instanceof ServerLevel level)) return;
        VillagerVillageLink link = npc.getVillageLink();
        if (link == null) return; // not a ZenteTra villager
        CompoundTag body = new CompoundTag();
        // If the entity declines to save, no record is kept at all.
        if (!npc.save(body)) return; // nothing to save
        CompoundTag r = new CompoundTag();
        r.putUUID("npc", npc.getNpcId());
        r.putString("name", npc.getDisplayName().getString());
        r.putString("job", job(npc));
        r.putUUID("village", link.villageId());
        // The owner name is captured now, so it can still be shown after the village itself has
        // been removed.
        r.putString("owner", ownerName(VillageManagerRegistry.get(level.getServer()).get(link.villageId())));
        r.putLong("died", System.currentTimeMillis());
        r.putString("where", npc.blockPosition().toShortString());
        r.put("body", body);
        Fallen f = Fallen.get(level.getServer());
        // At most one record per villager: an earlier death of the same npc id is dropped before
        // the new one is appended at the end.
        f.records.removeIf(x -> x.hasUUID("npc") && x.getUUID("npc").equals(npc.getNpcId())); // the latest death replaces
        f.records.add(r);
        f.prune();
        // Marked dirty unconditionally, since a record was just added even when prune() removed
        // nothing.
        f.setDirty();
    }

    /** one dead villager, from our list or the backup */
    record Entry(UUID npc, String name, String job, UUID village, String villageName, String owner,
                 boolean gone, long died, boolean backup, CompoundTag body) {}

    /**
     * The menu's filter state: free text, an optional picked village, whether villagers from gone
     * villages are shown, and a zero-based page.
     */
    record View(String text, UUID village, boolean showGone, int page) {
        View page(int p) { return new View(text, village, showGone, p); }
        boolean matches(Entry e) {
            // Entries from gone villages are hidden unless showGone is set, whatever the text or
            // village pick.
            if (e.gone() && !showGone) return false;
            if (village != null && !village.equals(e.village())) return false;
            if (text != null && !text.isBlank()) {
                // Text matches only the village name or the owner name, case-insensitive and as a
                // substring, never the villager's own name.
                String t = text.toLowerCase(Locale.ROOT).trim();
                return e.villageName().toLowerCase(Locale.ROOT).contains(t)
                    || e.owner().toLowerCase(Locale.ROOT).contains(t);
            }
            return true;
        }
    }

    /** a village's owner from the manager's claim, or "" when it has none */
    private static String ownerName(VillageManager m) {
        if (m == null) return "";
        try {
            VillageClaim claim = m.claim();
            // Any exception from the claim lookup is swallowed and treated as having no owner.
            return claim != null && claim.hasOwner() && claim.ownerName() != null ? claim.ownerName() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** our list first then the backup, each dead villager once, skipping anyone alive now */
    static List<Entry> list(MinecraftServer server) {
        // Ids of every villager currently registered in any village; these are excluded from both
        // sources.
        Set<UUID> alive = new HashSet<>();
        VillageManagerRegistry registry = VillageManagerRegistry.get(server);
        for (VillageManager m : registry.all())
            for (VillagerModel v : m.getVillagers()) alive.add(v.npcId);
        List<Entry> out = new ArrayList<>();
        Set<UUID> listed = new HashSet<>();
        Fallen f = Fallen.get(server);
        // Pruned before listing, so expired records never reach the menu.
        f.prune();
        for (int i = f.records.size() - 1; i >= 0; i--) { // newest first
            CompoundTag r = f.records.get(i);
            if (!r.hasUUID("npc") || !r.hasUUID("village")) continue;
            UUID id = r.getUUID("npc");
            // listed.add fails on a second record for the same id, so only the newest one is kept.
            if (alive.contains(id) || !listed.add(id)) continue;
            UUID vid = r.getUUID("village");
            VillageManager m = registry.get(vid);
            // A village that still exists shows its current owner; a removed one shows the name
            // recorded at death.
            String owner = m != null ? ownerName(m) : r.getString("owner"); // gone: remember it as it was
            out.add(new Entry(id, r.getString("name"), r.getString("job"), vid,
                    villageName(registry, vid), owner, m == null, r.getLong("died"), false, r.getCompound("body")));
        }
        // Backup entries come after the recorded ones and are skipped when that id was already
        // listed, so a recorded death wins over the backup copy.
        for (Entry e : fromBackup(server, alive))
            if (listed.add(e.npc())) out.add(e);
        return out;
    }

    private static String villageName(VillageManagerRegistry registry, UUID id) {
        VillageManager m = registry.get(id);
        // A missing manager yields a fixed placeholder name, which the text filter can match as
        // well.
        return m == null ? "a village that's gone" : VillageAudience.name(m);
    }

    /** a villager's profession, capitalised, or "Jobless" */
    private static String job(NpcEntity npc) {
        try {
            Profession p = npc.getProfession();
            if (p == null) return "Jobless";
            String w = p.name().toLowerCase(Locale.ROOT);
            // The enum name is lowercased and its first letter raised, so FARMER becomes Farmer,
            // and NONE becomes Jobless.
            return w.equals("none") ? "Jobless" : Character.toUpperCase(w.charAt(0)) + w.substring(1);
        } catch (RuntimeException e) {
            // Any exception while reading the profession shows the job as a question mark instead.
            return "?";
        }
    }

    /** every village villager in the backup's region files that isn't alive now */
    static List<Entry> fromBackup(MinecraftServer server, Set<UUID> alive) {
        List<Entry> out = new ArrayList<>();
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("resurrect-from");
        // Without the folder no backup entries are returned, and the caller's recorded list stands
        // alone.
        if (!Files.isDirectory(dir)) return out;
        // The registry key of the NPC entity type, compared with each tag's id so other entities
        // are skipped before any of them is created.
        String npcType = BuiltInRegistries.ENTITY_TYPE.getKey(DynamicVillages.NPC.get()).toString();
        ServerLevel level = server.overworld();
        VillageManagerRegistry registry = VillageManagerRegistry.get(server);
        Set<UUID> seen = new HashSet<>();
        try (Stream<Path> files = Files.walk(dir)) {
            // Walks the folder recursively, so region files in any subfolder are read too.
            for (Path p : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".mca"))::iterator) {
                for (CompoundTag body : entitiesIn(p)) {
                    if (!npcType.equals(body.getString("id"))) continue;
                    // A throwaway entity is created only to read its village link, npc id, name
                    // and profession; it is never added to the level.
                    Entity e = EntityType.create(body, level).orElse(null);
                    if (!(e instanceof NpcEntity npc) || npc instanceof MayorEntity) continue;
                    VillagerVillageLink link = npc.getVillageLink();
                    UUID id = npc.getNpcId();
                    // seen keeps the first copy of each id found across all region files, so
                    // duplicates in older files are ignored.
                    if (link == null || id == null || alive.contains(id) || !seen.add(id)) continue;
                    VillageManager m = registry.get(link.villageId());
                    out.add(new Entry(id, npc.getDisplayName().getString(), job(npc),
                            link.villageId(), villageName(registry, link.villageId()), ownerName(m), m == null, 0L, true, body));
                }
            }
        } catch (Exception ex) {
            // Any failure while walking the folder ends the scan early and keeps the entries
            // already found.
            Log.info("Resurrect: couldn't read the backup in " + dir + ": " + ex);
        }
        return out;
    }

    /** the entity NBT in one region file; anything unreadable yields what was got (often nothing), never a crash */
    static List<CompoundTag> entitiesIn(Path file) {
        List<CompoundTag> out = new ArrayList<>();
        byte[] all;
        try { all = Files.readAllBytes(file); } catch (Exception e) { return out; }
        // A region file starts with two 4096-byte tables, chunk locations then timestamps;
        // anything shorter holds no chunks.
        if (all.length < 8192) return out;
        for (int i = 0; i < 1024; i++) {
            // Each of the 1024 location entries takes 4 bytes: a 3-byte offset counted in
            // 4096-byte sectors, then a sector count that is not used here.
            int off = ((all[4 * i] & 255) << 16) | ((all[4 * i + 1] & 255) << 8) | (all[4 * i + 2] & 255);
            if (off == 0) continue;
            // An offset of 2, for example, places the chunk at byte 8192, right after the two
            // tables.
            int pos = off * 4096;
            if (pos + 5 > all.length) continue;
            // The chunk begins with a big-endian 4-byte length that counts the compression byte
            // plus the payload.
            int len = ((all[pos] & 255) << 24) | ((all[pos + 1] & 255) << 16)
                    | ((all[pos + 2] & 255) << 8) | (all[pos + 3] & 255);
            int type = all[pos + 4];
            // Lengths that are too small or run past the end of the file are skipped instead of
            // read.
            if (len <= 1 || pos + 4 + len > all.length) continue;
            try {
                // The payload starts after the length and compression byte, and its size is len
                // minus that byte.
                InputStream raw = new ByteArrayInputStream(all, pos + 5, len - 1);
                // The standard region compression ids: 1 is gzip, 2 is zlib and 3 is uncompressed.
                InputStream in = switch (type) {
                    case 1 -> new GZIPInputStream(raw);
                    case 2 -> new InflaterInputStream(raw);
                    case 3 -> raw;
                    default -> null; // other compressions: skip the chunk
                };
                if (in == null) continue;
                CompoundTag chunk = NbtIo.read(new DataInputStream(new BufferedInputStream(in)),
                        NbtAccounter.unlimitedHeap());
                // Only the chunk's Entities list is read, so this expects entity region files
                // rather than block chunk data.
                for (Tag t : chunk.getList("Entities", 10)) out.add((CompoundTag) t);
            } catch (Exception e) {
                // corrupt chunk; keep what's elsewhere
            }
        }
        return out;
    }

    /** the nearest standable spot at or below the given position (up to 64 down), else up to 4 above it */
    static BlockPos floorNear(ServerLevel level, BlockPos from) {
        // A spot is standable when the block below has a sturdy top face, the spot and the block
        // above it have no collision shape, and the spot holds no fluid.
        Predicate<BlockPos> standable = candidate ->
                level.getBlockState(candidate.below()).isFaceSturdy(level, candidate.below(), Direction.UP)
                        && level.getBlockState(candidate).getCollisionShape(level, candidate).isEmpty()
                        && level.getBlockState(candidate.above()).getCollisionShape(level, candidate.above()).isEmpty()
                        && level.getFluidState(candidate).isEmpty();
        // Searches downward first from the player's own block, stopping at 64 blocks or just above
        // the minimum build height.
        for (int d = 0; d <= 64 && from.getY() - d > level.getMinBuildHeight(); d++)
            if (standable.test(from.below(d))) return from.below(d);
        // Only if nothing is found below are up to four blocks above tried; null means no spot was
        // found.
        for (int d = 1; d <= 4; d++)
            if (standable.test(from.above(d))) return from.above(d);
        return null;
    }

    /** spawn the villager where the player stands and hand it to the village again */
    static boolean revive(ServerPlayer p, Entry entry) {
        ServerLevel level = p.serverLevel();
        VillageManagerRegistry registry = VillageManagerRegistry.get(level.getServer());
        // the village it was in, else the one you're standing in
        VillageManager village = registry.get(entry.village());
        // For a gone village the village the player stands in is used, so the villager can join a
        // different village.
        if (village == null) village = registry.findVillageAt(level, p.blockPosition());
        if (village == null) {
            p.sendSystemMessage(Component.literal(
                    "Its village is gone. Stand in a village to bring it back there.").withStyle(ChatFormatting.RED));
            return false;
        }
        // Guards against a second copy when the villager was registered again after the menu was
        // built.
        for (VillagerModel v : village.getVillagers())
            if (entry.npc().equals(v.npcId)) {
                p.sendSystemMessage(Component.literal(entry.name() + " is already alive.").withStyle(ChatFormatting.YELLOW));
                return false;
            }
        // Works on a copy so the Entry's stored body, and the saved record behind it, stay
        // unchanged if the revive fails.
        CompoundTag body = entry.body().copy();
        body.putShort("DeathTime", (short) 0);
        body.putShort("HurtTime", (short) 0);
        // A positive health is written into the tag before the entity is created; full health is
        // set again further below.
        body.putFloat("Health", 1.0f);
        body.remove("Passengers"); // riders don't come back with it
        Entity e = EntityType.create(body, level).orElse(null);
        if (!(e instanceof NpcEntity npc)) {
            p.sendSystemMessage(Component.literal("Couldn't bring " + entry.name()
                    + " back (its saved copy couldn't be read).").withStyle(ChatFormatting.RED));
            return false;
        }
        // an entity with this UUID is still loaded: give the copy a new one
        if (level.getEntity(npc.getUUID()) != null) npc.setUUID(UUID.randomUUID());
        BlockPos floor = floorNear(level, p.blockPosition());
        // Uses the player's X and Z with the found floor's height, or the player's own height when
        // floorNear finds nothing.
        npc.moveTo(p.getX(), floor != null ? floor.getY() : p.getY(), p.getZ(), p.getYRot(), 0);
        npc.setDeltaMovement(0, 0, 0);
        npc.resetFallDistance();
        npc.clearFire();
        npc.removeAllEffects();
        npc.setHealth(npc.getMaxHealth());
        // With keep-items off every inventory slot and every equipment slot is emptied before the
        // villager is spawned.
        if (!Config.on(Config.RESURRECT_KEEP_ITEMS)) {
            InventoryManager inv = npc.getInventory();
            for (int i = 0; i < inv.getSlots().length; i++) inv.setSlot(i, ItemStack.EMPTY);
            for (EquipmentSlot s : EquipmentSlot.values()) npc.setItemSlot(s, ItemStack.EMPTY);
        }
        try {
            // The link is rebuilt for the chosen village, which may differ from the recorded one
            // when the old village is gone.
            npc.setVillageLink(new VillagerVillageLink(village.getVillageId(), level.dimension(),
                    village.getBellPos()));
            // Returns before registering when the level refuses the entity, so the village never
            // lists a villager that is not in the world.
            if (!level.addFreshEntity(npc)) {
                p.sendSystemMessage(Component.literal("Couldn't bring " + entry.name() + " back here.")
                        .withStyle(ChatFormatting.RED));
                return false;
            }
            village.registerVillager(npc);
        } catch (RuntimeException ex) {
            // leave no half-registered villager behind
            village.removeVillager(npc.getNpcId());
            npc.discard();
            Log.info("Resurrect failed for " + entry.name() + ": " + ex);
            p.sendSystemMessage(Component.literal("Couldn't bring " + entry.name() + " back: " + ex.getMessage())
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // come back with at least 80 hunger
        for (VillagerModel v : village.getVillagers())
            if (entry.npc().equals(v.npcId) && v.brain() != null) {
                v.brain().needs().hunger = Math.max(v.brain().needs().hunger, 80f);
                break;
            }
        // brought back: their record comes off the revive menu
        Fallen f = Fallen.get(level.getServer());
        // Every record with this npc id is removed, whether the entry came from the list or the
        // backup; backup entries only reappear while the backup file still holds them.
        if (f.records.removeIf(x -> x.hasUUID("npc") && x.getUUID("npc").equals(entry.npc())))
            f.setDirty();
        Log.info(p.getGameProfile().getName() + " brought " + entry.name() + " (" + entry.job()
                + ") back to life in " + VillageAudience.inName(village) + (entry.backup() ? " from a backup" : ""));
        // tell the village
        VillageAudience.routine(level.getServer(), village, Component.literal(
                "\u2728 " + entry.name() + " has been brought back to " + VillageAudience.inName(village) + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /**
     * Adds resurrect under the given villager command, with an optional free-text filter for
     * village or owner.
     */
    static void addTo(LiteralArgumentBuilder<CommandSourceStack> villager) {
        villager.then(Commands.literal("resurrect")
                .requires(s -> s.hasPermission(2) && Config.on(Config.RESURRECT_ON))
                .executes(c -> {
                    // Without text the menu opens unfiltered, with gone villages hidden, on the
                    // first page.
                    open(c.getSource().getPlayerOrException(), new View(null, null, false, 0));
                    return 1;
                })
                .then(Commands.argument("village or owner", StringArgumentType.greedyString())
                        .executes(c -> {
                            String text = StringArgumentType.getString(c, "village or owner");
                            open(c.getSource().getPlayerOrException(), new View(text, null, false, 0));
                            return 1;
                        })));
    }

    static void open(ServerPlayer p, View view) {
        // The whole list is rebuilt on every open, including after each menu click, so the menu
        // always reflects the current villages.
        List<Entry> all = list(p.server);
        if (all.isEmpty()) {
            p.sendSystemMessage(Component.literal("No dead villagers to bring back. Villagers are remembered "
                    + "from when they die (with this version of ZenteTra Additions). For ones who died "
                    + "before, put a backup's \"entities\" folder in the world's \"resurrect-from\" folder.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // A text filter with no match even among gone villages gives a chat message instead of an
        // empty menu.
        if (view.text() != null && !view.text().isBlank()
                && all.stream().noneMatch(e -> new View(view.text(), null, true, 0).matches(e))) {
            p.sendSystemMessage(Component.literal("No dead villagers from a village or owner matching \""
                    + view.text().trim() + "\".").withStyle(ChatFormatting.YELLOW));
            return;
        }
        List<Entry> shown = all.stream().filter(view::matches).toList();
        // Ceiling division by 45 slots, kept at least one: 46 entries give (46 + 44) / 45 = 2
        // pages, and 0 entries give one page.
        int pages = Math.max(1, (shown.size() + 44) / 45);
        // Clamps the requested page into range, so a Next click on the last page just reopens that
        // page.
        View v = view.page(Math.max(0, Math.min(view.page(), pages - 1)));
        String title = "Bring a villager back"
                + (v.text() != null && !v.text().isBlank() ? ": " + v.text().trim() : "")
                + (pages > 1 ? " (" + (v.page() + 1) + "/" + pages + ")" : "");
        // The menu keeps both lists: all for village cycling and counts, and shown for the icons
        // and clicks.
        p.openMenu(new SimpleMenuProvider((id, inv, pl) -> new Menu(id, inv, all, shown, v),
                Component.literal(title)));
    }

    /**
     * A read-only chest menu whose item slots act as buttons; every click is handled in clicked
     * and never moves items.
     */
    static final class Menu extends ChestMenu {
        private final List<Entry> all;
        private final List<Entry> shown;
        private final View view;
        /**
         * Villages in first-seen order over all entries, used as the cycle order for the compass
         * button.
         */
        private final List<UUID> villages = new ArrayList<>();
        Menu(int id, Inventory inv, List<Entry> all, List<Entry> shown, View view) {
            // A fresh 54-slot container each time, filled once here; a new menu is built whenever
            // the view changes.
            super(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(54), 6);
            this.all = all;
            this.shown = shown;
            this.view = view;
            // villages to cycle through: those matching the current filter, ignoring the village pick
            View any = new View(view.text(), null, view.showGone(), 0);
            // The cycle respects the text filter and the gone setting but ignores the current
            // pick, so every village stays reachable.
            for (Entry e : all) if (any.matches(e) && !villages.contains(e.village())) villages.add(e.village());
            fill(getContainer());
        }

        private Entry first(UUID village) {
            // Used for the compass label; null when no entry belongs to the picked village.
            for (Entry e : all) if (e.village().equals(village)) return e;
            return null;
        }

        private void fill(Container c) {
            // Slots 0 to 44 hold up to 45 entries; page 1 shows shown entries 45 to 89.
            for (int i = 0; i < 45; i++) {
                int at = view.page() * 45 + i;
                if (at >= shown.size()) break;
                Entry e = shown.get(at);
                // A player head marks an entry from the backup, a totem one recorded at death.
                ItemStack icon = new ItemStack(e.backup() ? Items.PLAYER_HEAD : Items.TOTEM_OF_UNDYING);
                icon.set(DataComponents.CUSTOM_NAME, Component.literal(e.name())
                        .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.WHITE)));
                List<Component> lore = new ArrayList<>();
                lore.add(Component.literal(e.job() + " · " + e.villageName())
                        .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GRAY)));
                if (!e.owner().isEmpty())
                    lore.add(Component.literal("Owner: " + e.owner())
                            .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GRAY)));
                lore.add(Component.literal(e.backup() ? "From the backup in resurrect-from"
                        : "Died " + ago(e.died()))
                        .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.DARK_GRAY)));
                lore.add(Component.literal(e.gone()
                        ? "Click: bring back to the village you're standing in"
                        : "Click: bring back here")
                        .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GREEN)));
                icon.set(DataComponents.LORE, new ItemLore(lore));
                c.setItem(i, icon);
            }
            // Same ceiling division as open(), so the arrows on slots 45 and 53 agree with the
            // page count in the title.
            int pages = Math.max(1, (shown.size() + 44) / 45);
            if (view.page() > 0) c.setItem(45, named(Items.ARROW, "Previous page"));
            if (view.page() < pages - 1) c.setItem(53, named(Items.ARROW, "Next page"));
            Entry picked = view.village() != null ? first(view.village()) : null;
            String label = picked == null ? "Village: all"
                    : "Village: " + picked.villageName() + (picked.owner().isEmpty() ? "" : " (" + picked.owner() + ")");
            ItemStack vb = named(Items.COMPASS, label);
            vb.set(DataComponents.LORE, new ItemLore(List.of(
                    grey(villages.size() + " village" + (villages.size() == 1 ? "" : "s") + " with dead villagers"),
                    grey("Left click: next village · Right click: back"),
                    grey("Or type /villager resurrect <village or owner>"))));
            c.setItem(47, vb);
            if (view.text() != null && !view.text().isBlank())
                c.setItem(48, named(Items.PAPER, "Clear the filter \"" + view.text().trim() + "\""));
            c.setItem(49, named(Items.BOOK, Config.on(Config.RESURRECT_KEEP_ITEMS)
                    ? "They come back with their things"
                    : "They come back without their things (those dropped where they died)"));
            // Counts gone-village entries that would match if gone ones were shown, for the toggle
            // label on slot 51.
            long gone = all.stream().filter(e -> e.gone()
                    && new View(view.text(), view.village(), true, 0).matches(e)).count();
            // The toggle appears when there are gone entries to show, or while they are shown so
            // they can be hidden again.
            if (gone > 0 || view.showGone()) {
                ItemStack gb = named(view.showGone() ? Items.ENDER_EYE : Items.ENDER_PEARL,
                        view.showGone() ? "Hide villagers from villages that are gone"
                                : "Show " + gone + " villager" + (gone == 1 ? "" : "s") + " from villages that are gone");
                gb.set(DataComponents.LORE, new ItemLore(List.of(
                        grey("Their village was destroyed. Bring them back while"),
                        grey("standing in another village to join it"))));
                c.setItem(51, gb);
            }
            // shown can be empty only when every match is from a gone village, since open()
            // returns earlier when nothing matches at all.
            if (shown.isEmpty())
                c.setItem(22, named(Items.BARRIER,
                        "Nobody here: every dead villager in this list is from a village that's gone"));
        }

        private static Component grey(String s) {
            return Component.literal(s).withStyle(st -> st.withItalic(false).withColor(ChatFormatting.GRAY));
        }

        private static ItemStack named(Item item, String name) {
            ItemStack s = new ItemStack(item);
            s.set(DataComponents.CUSTOM_NAME, Component.literal(name).withStyle(st -> st.withItalic(false)));
            return s;
        }

        private static String ago(long when) {
            // Negative ages, from a clock set back, are clamped to zero minutes.
            long m = Math.max(0, (System.currentTimeMillis() - when) / 60000);
            if (m < 60) return m + " min ago";
            // Hours are used below 2880 minutes, so up to 47 h; 3000 minutes is shown as 3000 /
            // 1440 = 2 days.
            if (m < 2880) return m / 60 + " h ago";
            return m / 1440 + " days ago";
        }

        @Override
        public void clicked(int slot, int button, ClickType type, Player player) {
            if (!(player instanceof ServerPlayer p)) return;
            // Only clicks on the menu's own 54 slots count; clicks in the player's inventory fall
            // through to the resync below.
            if (slot >= 0 && slot < 54) {
                if (slot == 45 && view.page() > 0) {
                    open(p, view.page(view.page() - 1));
                    return;
                }
                if (slot == 53) {
                    open(p, view.page(view.page() + 1));
                    return;
                }
                if (slot == 47 && !villages.isEmpty()) {
                    // At -1 when no village is picked, so a left click moves to the first village.
                    int at = view.village() == null ? -1 : villages.indexOf(view.village());
                    // Button 1 is a right click and steps back; stepping past either end gives a
                    // pick of null, shown as all villages.
                    int next = button == 1
                            ? (at < 0 ? villages.size() - 1 : at - 1)
                            : at + 1;
                    UUID pick = next >= 0 && next < villages.size() ? villages.get(next) : null;
                    open(p, new View(view.text(), pick, view.showGone(), 0));
                    return;
                }
                // Clearing the filter keeps the village pick and the gone setting and returns to
                // the first page.
                if (slot == 48 && view.text() != null) {
                    open(p, new View(null, view.village(), view.showGone(), 0));
                    return;
                }
                if (slot == 51) {
                    boolean show = !view.showGone();
                    // hiding gone villages while one of them is picked would show nothing, so drop the pick
                    UUID keep = view.village() != null && !show
                            && all.stream().anyMatch(e -> e.village().equals(view.village()) && e.gone())
                            ? null : view.village();
                    open(p, new View(view.text(), keep, show, 0));
                    return;
                }
                // Entry slots map to shown by page, matching fill(): slot 3 on page 2 is entry 48.
                int at = view.page() * 45 + slot;
                if (slot < 45 && at < shown.size()) {
                    // The menu is closed before reviving, so any chat reply is seen with the menu
                    // already closed.
                    p.closeContainer();
                    revive(p, shown.get(at));
                    return;
                }
            }
            // nothing caught it: resync the client so the menu stays unchanged
            sendAllDataToRemote();
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            // Shift-clicks never move a stack out of the menu.
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            // The menu has no block behind it, so it never closes by itself on distance.
            return true;
        }
    }
}

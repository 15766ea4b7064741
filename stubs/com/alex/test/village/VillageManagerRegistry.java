// Stand-in for the host villages mod: VillageManagerRegistry, the villages of a server (plain maps, saved as NBT with
// each village's record); told of block changes, so that a broken bed leaves its village and its walk graph follows,
// of right-clicks on blocks (a sell box tells what it holds) and of drops (its claim on its fights' drops); and the
// host's server tick handler that runs them, and once a second looks at each town hall's frame: without its token the
// village is paused; and at each building's frame: without a token the building doesn't count.
package com.alex.test.village;

import com.alex.test.DynamicVillages;
import com.alex.test.village.building.Building;
import com.alex.test.village.tokens.ItemFrameTokenRegistry;
import com.alex.test.village.villagers.archer.behavior.FieldPickup;
import com.alex.test.village.villagers.tradesman.SellBoxEvents;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class VillageManagerRegistry extends SavedData {
    public static final int DATA_VERSION = 1;
    private static final Map<MinecraftServer, VillageManagerRegistry> BY_SERVER = new WeakHashMap<>();

    private final Map<UUID, VillageManager> villages = new LinkedHashMap<>();
    /** Saved villages not yet built: their tags wait for their level. */
    private final List<CompoundTag> pending = new ArrayList<>();
    private final Set<UUID> townHallFrameVillages = new HashSet<>();
    private final Map<UUID, UUID> townHallFrameByVillage = new HashMap<>();
    private final Set<UUID> inactiveVillages = new HashSet<>();
    private final Map<UUID, Long> missingSince = new HashMap<>();
    private final Map<UUID, UUID> rememberedMayorByVillage = new HashMap<>();
    private final Map<UUID, Set<UUID>> rememberedVillagersByVillage = new HashMap<>();
    private final Map<UUID, Integer> townHallLoadGrace = new HashMap<>();
    private final Map<UUID, Integer> townHallTokenMissingTicks = new HashMap<>();
    private final Set<UUID> townHallTokenWarned = new HashSet<>();
    private final Map<UUID, Integer> townHallTokenGeneration = new HashMap<>();
    /** Players told each village's bounds. */
    private final Map<UUID, Set<UUID>> boundsSentTo = new HashMap<>();

    static {
        // the host hears of block changes on the game bus from the time it keeps villages
        NeoForge.EVENT_BUS.addListener(BlockEvent.NeighborNotifyEvent.class, VillageManagerRegistry::onBlockChanged);
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, SellBoxEvents::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(LivingDropsEvent.class, FieldPickup::claimFightDrops);
    }

    public VillageManagerRegistry() {}

    /** The server's registry, made on first use. */
    public static VillageManagerRegistry get(MinecraftServer server) {
        synchronized (BY_SERVER) {
            return BY_SERVER.computeIfAbsent(server, s -> new VillageManagerRegistry());
        }
    }

    /** The host's handler of each server tick (on the game bus): once a second the town halls' and the buildings' frames
     *  are looked at, and every active village of a level runs its tick. */
    public static void onServerTick(ServerTickEvent.Post e) {
        VillageManagerRegistry r = get(e.getServer());
        for (VillageManager v : new ArrayList<>(r.villages.values())) {
            UUID frame = r.townHallFrameByVillage.get(v.getVillageId());
            if (e.getServer().getTickCount() % 20 == 0 && v.getLevel() != null) {
                if (frame != null && v.getLevel().getEntity(frame) instanceof ItemFrame f) r.checkTownHall(v.getLevel(), v, f);
                checkBuildings(v);
            }
            if (v.getLevel() != null && !r.inactiveVillages.contains(v.getVillageId())) v.tick(v.getLevel());
        }
    }

    /** The frame of the village's town hall holds the town hall token: the village runs (a paused one wakes); else it is
     *  paused. */
    private void checkTownHall(ServerLevel level, VillageManager v, ItemFrame frame) {
        UUID id = v.getVillageId();
        boolean token = frame != null && frame.getItem().is(DynamicVillages.TOWN_HALL);
        if (!token && !inactiveVillages.contains(id)) markVillageInactive(level, id, Component.literal("The town hall token was taken."));
        else if (token && inactiveVillages.remove(id)) {
            missingSince.remove(id);
            v.resume();
            setDirty();
        }
    }

    /** Each building whose frame hangs in the level counts while the frame holds a building token (as a village runs while
     *  its town hall's holds its token), and not without one. */
    private static void checkBuildings(VillageManager v) {
        for (Building b : v.getBuildings())
            if (v.getLevel().getEntity(b.getItemFrameId()) instanceof ItemFrame f) b.setValid(ItemFrameTokenRegistry.isToken(f.getItem()));
    }

    public VillageManager get(UUID villageId) { return villageId == null ? null : villages.get(villageId); }

    public Collection<VillageManager> all() { return villages.values(); }

    /** Adds a village; its town hall frame, when given, is remembered. */
    public void add(VillageManager village, UUID townHallFrame) {
        villages.put(village.getVillageId(), village);
        if (townHallFrame != null) {
            townHallFrameVillages.add(village.getVillageId());
            townHallFrameByVillage.put(village.getVillageId(), townHallFrame);
        }
        setDirty();
    }

    public void remove(UUID villageId) {
        villages.remove(villageId);
        inactiveVillages.remove(villageId);
        townHallFrameVillages.remove(villageId);
        townHallFrameByVillage.remove(villageId);
        setDirty();
    }

    public UUID getTownHallFrameId(UUID villageId) { return townHallFrameByVillage.get(villageId); }

    public VillageManager findVillageAt(ServerLevel level, BlockPos pos) {
        for (VillageManager v : villages.values())
            if (v.getLevel() == level && v.contains(pos)) return v;
        return null;
    }

    /** The village whose bell is nearest, within range blocks. */
    public VillageManager findNearestVillage(ServerLevel level, BlockPos pos, int range) {
        VillageManager best = null;
        double bestD = (double) range * range;
        for (VillageManager v : villages.values()) {
            if (v.getLevel() != level) continue;
            double d = v.getBellPos().distSqr(pos);
            if (d <= bestD) { bestD = d; best = v; }
        }
        return best;
    }

    /** True when an active village's land would touch land of radius chunks around the bell. */
    public boolean overlapsActiveVillage(ServerLevel level, BlockPos bell, int radius) {
        int cx = bell.getX() >> 4, cz = bell.getZ() >> 4;
        for (VillageManager v : villages.values()) {
            if (v.getLevel() != level || inactiveVillages.contains(v.getVillageId())) continue;
            int[] l = v.landChunks();
            if (cx + radius >= l[0] && cx - radius <= l[2] && cz + radius >= l[1] && cz - radius <= l[3]) return true;
        }
        return false;
    }

    public boolean isVillageInactive(UUID villageId) { return inactiveVillages.contains(villageId); }

    public boolean isVillageDormantOrReconciling(UUID villageId) {
        VillageManager v = villages.get(villageId);
        return inactiveVillages.contains(villageId) || (v != null && v.isDormantOrReconciling());
    }

    /** Pauses a village whose town hall token went missing. */
    public void markVillageInactive(ServerLevel level, UUID villageId, Component why) {
        VillageManager v = villages.get(villageId);
        if (v == null) return;
        inactiveVillages.add(villageId);
        missingSince.putIfAbsent(villageId, level.getGameTime());
        v.pauseForMissingTownHall();
        setDirty();
    }

    /** A token left the frame at pos (or came back to it): a town hall frame there is looked at, and one that is gone or
     *  holds no town hall token pauses its village. */
    public void onFrameTokenLeaving(ServerLevel level, BlockPos framePos) {
        for (VillageManager v : new ArrayList<>(villages.values())) {
            UUID frame = townHallFrameByVillage.get(v.getVillageId());
            if (frame != null && framePos.equals(v.getTownHallFramePos(frame)))
                checkTownHall(level, v, level.getEntity(frame) instanceof ItemFrame f ? f : null);
        }
    }

    /** Tells the player the village bounds around them (kept per village). */
    public void sendCurrentBoundsTo(ServerPlayer player) {
        for (VillageManager v : villages.values())
            if (v.getLevel() == player.level()) boundsSentTo.computeIfAbsent(v.getVillageId(), k -> new HashSet<>()).add(player.getUUID());
    }

    /** A block changed in a level (NeoForge tells its neighbours): a village bed there that is no longer a bed is broken,
     *  and the walk graph of the village whose land it is on is marked to be looked at there. */
    public static void onBlockChanged(BlockEvent.NeighborNotifyEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        for (VillageManager v : get(level.getServer()).all()) {
            if (v.getLevel() != level) continue;
            if (!(e.getState().getBlock() instanceof BedBlock)) v.bedBroken(e.getPos());
            if (v.contains(e.getPos())) v.markNavigationDirtyAt(e.getPos());
        }
    }

    /** Builds the pending villages that belong to this level. */
    void initializePendingVillages(ServerLevel level) {
        String dim = level.dimension().location().toString();
        for (var it = pending.iterator(); it.hasNext(); ) {
            CompoundTag t = it.next();
            if (t.contains("dimension") && !dim.equals(t.getString("dimension"))) continue;
            it.remove();
            UUID id = t.getUUID("uuid");
            VillageManager v = new VillageManager(id, t.getString("name"), level,
                    BlockPos.of(t.getLong("bell")), t.getInt("radius"));
            v.load(t);
            villages.put(id, v);
            if (t.getBoolean("inactive")) inactiveVillages.add(id);
            if (t.hasUUID("townHallFrame")) {
                townHallFrameVillages.add(id);
                townHallFrameByVillage.put(id, t.getUUID("townHallFrame"));
            }
        }
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("dataVersion", DATA_VERSION);
        ListTag entries = new ListTag();
        for (VillageManager v : villages.values()) {
            CompoundTag e = v.save(new CompoundTag());
            e.putUUID("uuid", v.getVillageId());
            e.putString("name", v.getName() == null ? "" : v.getName());
            e.putLong("bell", v.getBellPos().asLong());
            e.putInt("radius", v.getGraphChunkRadius());
            if (v.getLevel() != null) e.putString("dimension", v.getLevel().dimension().location().toString());
            e.putBoolean("inactive", inactiveVillages.contains(v.getVillageId()));
            UUID frame = townHallFrameByVillage.get(v.getVillageId());
            if (frame != null) e.putUUID("townHallFrame", frame);
            entries.add(e);
        }
        for (CompoundTag p : pending) entries.add(p.copy());
        tag.put("entries", entries);
        return tag;
    }

    /** A registry whose villages wait, as pending entries, for their level. */
    public static VillageManagerRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        VillageManagerRegistry r = new VillageManagerRegistry();
        for (Tag t : tag.getList("entries", Tag.TAG_COMPOUND)) r.pending.add((CompoundTag) t);
        return r;
    }
}

// Stand-in for the host villages mod: VillageManager, one village (plain: its state held in fields, with the meals its
// villagers ate lately; its tick keeps its walk graph to the blocks changed on its land, runs its villagers' needs,
// brains and walks, keeps them inside its bounds, and runs the defenders' watch, the raid, the visitors and births by
// plain rules; while its owner is away, the butchers' and lumberjacks' away shifts at each dawn, and the away report
// when the owner is back).
package com.alex.test.village;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.breeding.BreedingManager;
import com.alex.test.village.building.BarracksBuilding;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.HouseBuilding;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.claims.VillageClaim;
import com.alex.test.village.economy.AwayReport;
import com.alex.test.village.economy.CatchUp;
import com.alex.test.village.economy.ReconciliationSummary;
import com.alex.test.village.economy.away.jobs.ButcherAway;
import com.alex.test.village.raid.RaidManager;
import com.alex.test.village.economy.away.jobs.LumberjackAway;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;
import com.alex.test.village.villagers.miner.MineSettings;
import com.alex.test.village.visitors.VisitorSpawnManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;

public class VillageManager {
    /** A villager's bed: the bed block and the building it is in. */
    public record SavedBedAssignment(UUID villager, UUID buildingId, BlockPos bedPos) {}

    private final UUID villageId;
    private String name;
    private ServerLevel level;
    private BlockPos bellPos;
    private int graphChunkRadius;
    private final VillageClaim claim = new VillageClaim();
    private final List<Building> buildings = new ArrayList<>();
    private final Map<UUID, VillagerModel> villagers = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new LinkedHashMap<>();
    private final Map<UUID, SavedBedAssignment> beds = new LinkedHashMap<>();
    /** The bed each villager last lost when it was broken, until it has a bed again (the bed report names it). */
    private final Map<UUID, BlockPos> lostBeds = new LinkedHashMap<>();
    private final Map<UUID, BlockPos> townHallFrames = new LinkedHashMap<>();
    private final Map<UUID, MineSettings.Shape> mineShapes = new LinkedHashMap<>();
    private final Set<BlockPos> dirtyNavigation = new LinkedHashSet<>();
    private final WorkClaims workClaims = new WorkClaims();
    private final VillageRules rules = new VillageRules();
    private NavGraph graph = new NavGraph();
    private final RaidManager raids;
    private final VisitorSpawnManager visitors;
    private final BreedingManager breeding;
    private long foundedDay;
    /** Meals eaten in the village by item: [day, eaten that day, eaten the day before]. */
    private final Map<Item, long[]> mealsEaten = new HashMap<>();
    private boolean paused;
    private boolean reconciling;
    private boolean tornDown;
    private long ownerAwaySince = -1;
    private final Map<String, Integer> awayMade = new LinkedHashMap<>();
    private final Map<String, Integer> awayUsed = new LinkedHashMap<>();

    /** A village around its bell; its land reaches graphChunkRadius chunks from the bell's chunk. */
    public VillageManager(UUID villageId, String name, ServerLevel level, BlockPos bellPos, int graphChunkRadius) {
        this.villageId = villageId;
        this.name = name;
        this.level = level;
        this.bellPos = bellPos.immutable();
        this.graphChunkRadius = graphChunkRadius;
        if (level != null) this.foundedDay = VillageDays.dayIndex(level.getDayTime());
        this.raids = new RaidManager(this);
        this.visitors = new VisitorSpawnManager(this);
        this.breeding = new BreedingManager(this);
    }

    public UUID getVillageId() { return villageId; }
    public String getName() { return name; }
    public ServerLevel getLevel() { return level; }
    public BlockPos getBellPos() { return bellPos; }
    public int getGraphChunkRadius() { return graphChunkRadius; }
    public long foundedDay() { return foundedDay; }
    public VillageClaim claim() { return claim; }
    public VillageRules rules() { return rules; }
    public WorkClaims getClaims() { return workClaims; }

    public RaidManager raids() { return raids; }
    public VisitorSpawnManager visitors() { return visitors; }
    public BreedingManager breeding() { return breeding; }

    // ---- land ----

    /** The claimed chunks as {minX, minZ, maxX, maxZ}, ends inclusive. */
    public int[] landChunks() {
        int cx = bellPos.getX() >> 4, cz = bellPos.getZ() >> 4;
        return new int[]{cx - graphChunkRadius, cz - graphChunkRadius, cx + graphChunkRadius, cz + graphChunkRadius};
    }

    /** The village's land as a box over the whole height of the level. */
    public AABB borderBounds() {
        int[] l = landChunks();
        return new AABB(l[0] << 4, -64, l[1] << 4, (l[2] + 1) << 4, 320, (l[3] + 1) << 4);
    }

    public boolean contains(BlockPos pos) {
        int[] l = landChunks();
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        return cx >= l[0] && cx <= l[2] && cz >= l[1] && cz <= l[3];
    }

    // ---- navigation ----

    public NavGraph getGraph() { return graph; }
    public NavGraph graph() { return graph; }
    public void markNavigationDirtyAt(BlockPos pos) { dirtyNavigation.add(pos.immutable()); }

    /** The walk graph looked at again where blocks changed: a cell a walker no longer fits in leaves it, and one it now
     *  fits in, beside a node, joins it. */
    private void rescanNavigation(ServerLevel level) {
        for (BlockPos p : dirtyNavigation)
            for (int dy = -1; dy <= 1; dy++) {
                BlockPos c = p.above(dy);
                NavNode n = graph.nodeAt(c.getX(), c.getY(), c.getZ());
                boolean fits = NavGraph.fits(level, c);
                if (n != null && !fits) graph.remove(n);
                else if (n == null && fits && !graph.neighbours(new NavNode(c.getX(), c.getY(), c.getZ(), null)).isEmpty())
                    graph.add(new NavNode(c.getX(), c.getY(), c.getZ(), level.getBlockState(c.below()).getBlock()));
            }
        dirtyNavigation.clear();
    }

    // ---- buildings ----

    public List<Building> getBuildings() { return buildings; }

    public void addBuilding(Building b) {
        buildings.add(b);
        b.setVillageId(villageId);
    }

    public Building getBuilding(UUID itemFrameId) {
        for (Building b : buildings) if (b.getItemFrameId().equals(itemFrameId)) return b;
        return null;
    }

    /** True when the block belongs to a valid building's room. */
    public boolean isProtectedRoomBlock(BlockPos pos) { return isProtectedRoomBlockExcept(pos, null); }

    public boolean isProtectedRoomBlockExcept(BlockPos pos, UUID except) {
        for (Building b : buildings)
            if (b.isValid() && !b.getItemFrameId().equals(except) && b.isInRoom(pos)) return true;
        return false;
    }

    public void setTownHallFrame(UUID frameId, BlockPos pos) { townHallFrames.put(frameId, pos.immutable()); }
    public BlockPos getTownHallFramePos(UUID frameId) { return townHallFrames.get(frameId); }

    /** The mine's shape as set, or the default shape for a mine whose shape was never changed. */
    public MineSettings.Shape mineShape(UUID mineId) { return mineShapes.getOrDefault(mineId, MineSettings.Shape.DEFAULT); }

    // ---- villagers ----

    public Collection<VillagerModel> getVillagers() { return villagers.values(); }
    public Set<UUID> getVillagerIds() { return villagers.keySet(); }
    public VillagerModel getModel(UUID npcId) { return villagers.get(npcId); }
    /** Every name the village has known its villagers by, the current ones up to date. */
    public Map<UUID, String> knownNames() {
        for (VillagerModel m : villagers.values()) knownNames.put(m.npcId, m.name());
        return knownNames;
    }

    /** Links the entity to this village and adds (or refreshes) its model. */
    public void bindVillager(NpcEntity npc) {
        npc.setVillageLink(new VillagerVillageLink(villageId, level == null ? null : level.dimension(), bellPos));
        registerVillager(npc);
    }

    /** Adds the villager's model, or attaches the entity to its existing model. */
    public VillagerModel registerVillager(NpcEntity npc) {
        VillagerModel m = villagers.get(npc.getNpcId());
        if (m == null) {
            m = new VillagerModel(npc);
            villagers.put(npc.getNpcId(), m);
        } else {
            m.attach(npc);
        }
        knownNames.put(npc.getNpcId(), m.name());
        return m;
    }

    public void removeVillager(UUID npcId) {
        villagers.remove(npcId);
        beds.remove(npcId);
        workClaims.releaseAll(npcId);
    }

    // ---- beds ----

    public Collection<SavedBedAssignment> getSavedBedAssignments() { return beds.values(); }
    public SavedBedAssignment bedClaimOf(UUID npcId) { return beds.get(npcId); }

    public List<SavedBedAssignment> buildingBedClaims(UUID buildingId) {
        List<SavedBedAssignment> out = new ArrayList<>();
        for (SavedBedAssignment a : beds.values()) if (a.buildingId().equals(buildingId)) out.add(a);
        return out;
    }

    public BlockPos getAssignedBed(UUID npcId) {
        SavedBedAssignment a = beds.get(npcId);
        return a == null ? null : a.bedPos();
    }

    public Building getAssignedBedBuilding(UUID npcId) {
        SavedBedAssignment a = beds.get(npcId);
        return a == null ? null : getBuilding(a.buildingId());
    }

    private boolean bedTaken(BlockPos bed) {
        for (SavedBedAssignment a : beds.values()) if (a.bedPos().equals(bed)) return true;
        return false;
    }

    public boolean assignBed(UUID npcId, Building building, BlockPos bed) {
        if (building == null || bed == null || bedTaken(bed)) return false;
        beds.put(npcId, new SavedBedAssignment(npcId, building.getItemFrameId(), bed.immutable()));
        lostBeds.remove(npcId);
        return true;
    }

    /** A player's choice of bed for a villager; false when the bed is taken. */
    public boolean assignBedByPlayer(UUID npcId, HouseBuilding house, BlockPos bed) {
        return assignBed(npcId, house, bed);
    }

    /** Gives the villager the first free house bed; returns its bed, or null. */
    public BlockPos requestBedFor(VillagerModel model) {
        BlockPos have = getAssignedBed(model.npcId);
        if (have != null) return have;
        for (Building b : buildings) {
            if (!(b instanceof HouseBuilding house) || !house.isValid()) continue;
            if (buildingBedClaims(house.getItemFrameId()).size() >= house.getCapacity()) continue;
            for (BlockPos bed : house.getBeds())
                if (assignBed(model.npcId, house, bed)) return bed;
        }
        return null;
    }

    public void releaseBedFor(UUID npcId) { beds.remove(npcId); }

    /** The bed block at pos was broken: the houses lose that bed, and whoever slept in it loses it too. */
    public void bedBroken(BlockPos pos) {
        for (Building b : buildings) if (b instanceof HouseBuilding h) h.removeBed(pos);
        for (SavedBedAssignment a : beds.values()) if (a.bedPos().equals(pos)) lostBeds.put(a.villager(), pos.immutable());
        beds.values().removeIf(a -> a.bedPos().equals(pos));
    }

    public boolean isSleepingInAssignedBed(VillagerModel model) {
        BlockPos bed = getAssignedBed(model.npcId);
        NpcEntity npc = model.puppet();
        return bed != null && npc != null && npc.isSleeping()
                && npc.getSleepingPos().map(bed::equals).orElse(false);
    }

    /** Why a villager has no bed, as the host's bed report words it: the villager's own state, then each house with its
     *  claims and each of its beds. */
    public List<String> explainNoBed(VillagerModel model) {
        List<String> why = new ArrayList<>();
        if (getAssignedBed(model.npcId) != null) return why;
        NpcEntity npc = model.puppet();
        if (npc == null) { why.add("villager not loaded"); return why; }
        BlockPos lost = lostBeds.get(model.npcId);
        if (lost != null) why.add("claimed bed is gone: " + lost.getX() + " " + lost.getY() + " " + lost.getZ());
        BlockPos at = npc.blockPosition();
        if (graph.nodeAt(at.getX(), at.getY(), at.getZ()) == null)
            why.add("villager at " + at.getX() + " " + at.getY() + " " + at.getZ() + " is not on the nav graph");
        boolean houses = false;
        for (Building b : buildings) {
            if (!(b instanceof HouseBuilding h)) continue;
            houses = true;
            BlockPos f = h.getItemFramePos();
            String house = h.getDisplayName() + " at " + f.getX() + ", " + f.getY() + ", " + f.getZ() + ": ";
            if (!h.isValid()) { why.add(house + "INVALID (room scan failed)"); continue; }
            List<SavedBedAssignment> claims = buildingBedClaims(h.getItemFrameId());
            List<String> held = new ArrayList<>();
            for (SavedBedAssignment a : claims) held.add(knownNames().getOrDefault(a.villager(), a.villager().toString()));
            why.add(house + (claims.size() >= h.getCapacity() ? "FULL, held by " + String.join(", ", held)
                    : "claims " + claims.size() + "/" + h.getCapacity()));
            for (BlockPos bed : h.getBeds()) {
                String by = null;
                for (SavedBedAssignment a : claims) if (a.bedPos().equals(bed)) by = knownNames().get(a.villager());
                why.add("bed " + bed.getX() + " " + bed.getY() + " " + bed.getZ() + ": " + (by == null ? "OK" : "claimed by " + by));
            }
        }
        if (!houses) why.add("no houses registered");
        return why;
    }

    /** The captain's bed is kept free while the barracks has no captain. */
    public boolean barracksNeedsCaptain(BarracksBuilding barracks) {
        for (VillagerModel m : villagers.values()) {
            NpcEntity npc = m.puppet();
            if (npc != null && npc.getProfession() == com.alex.test.village.villagers.core.Profession.CAPTAIN) return false;
        }
        return barracks.isValid();
    }

    // ---- saving ----

    /** The village's record as the host saves it (in its registry entry): owner and members, buildings, beds, frames. */
    public CompoundTag save(CompoundTag t) {
        if (claim.hasOwner()) { t.putUUID("owner", claim.ownerId()); t.putString("ownerName", claim.ownerName()); }
        ListTag list = new ListTag();
        claim.members().forEach((id, m) -> {
            CompoundTag c = new CompoundTag();
            c.putUUID("id", id); c.putString("name", m.name()); c.putString("rank", m.rank().name());
            list.add(c);
        });
        t.put("members", list);
        t.putLong("founded", foundedDay);
        ListTag rooms = new ListTag();
        for (Building b : buildings) rooms.add(b.save());
        t.put("buildings", rooms);
        ListTag bedList = new ListTag();
        for (SavedBedAssignment a : beds.values()) {
            CompoundTag c = new CompoundTag();
            c.putUUID("villager", a.villager()); c.putUUID("building", a.buildingId()); c.putLong("bed", a.bedPos().asLong());
            bedList.add(c);
        }
        t.put("beds", bedList);
        ListTag frames = new ListTag();
        townHallFrames.forEach((id, pos) -> {
            CompoundTag c = new CompoundTag();
            c.putUUID("id", id); c.putLong("pos", pos.asLong());
            frames.add(c);
        });
        t.put("townHallFrames", frames);
        return t;
    }

    /** Reads back what save wrote into a village just made from its entry. */
    public void load(CompoundTag t) {
        if (t.hasUUID("owner")) claim.setOwner(t.getUUID("owner"), t.getString("ownerName"));
        for (Tag m : t.getList("members", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) m;
            claim.members().put(c.getUUID("id"), new VillageClaim.Member(c.getString("name"), ClaimRank.valueOf(c.getString("rank"))));
        }
        foundedDay = t.getLong("founded");
        for (Tag b : t.getList("buildings", Tag.TAG_COMPOUND)) addBuilding(Building.load((CompoundTag) b));
        for (Tag b : t.getList("beds", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) b;
            beds.put(c.getUUID("villager"), new SavedBedAssignment(c.getUUID("villager"), c.getUUID("building"), BlockPos.of(c.getLong("bed"))));
        }
        for (Tag f : t.getList("townHallFrames", Tag.TAG_COMPOUND))
            townHallFrames.put(((CompoundTag) f).getUUID("id"), BlockPos.of(((CompoundTag) f).getLong("pos")));
    }

    // ---- the tick ----

    /**
     * One server tick of the village (the host's tick handler runs it): its walk graph follows the blocks changed on its
     * land; each loaded villager's hunger falls, its brain
     * ticks and it walks on (once a second it is held inside the village's bounds); once a second the defenders watch the
     * land, the raid moves on (a camped or attacking raid keeps the alarm up) and, at night, a birth is tried; the
     * visitors' day runs.
     */
    public void tick(ServerLevel level) {
        if (paused || reconciling || tornDown) return;
        if (!dirtyNavigation.isEmpty()) rescanNavigation(level);
        watchOwner(level);
        ButcherAway.dawn(this, level);
        LumberjackAway.dawn(this, level);
        for (VillagerModel m : new ArrayList<>(villagers.values())) {
            NpcEntity npc = m.puppet();
            if (npc == null || !npc.isAlive()) continue;
            m.brain().needs().tick();
            m.brain().tick(this, level);
            if (level.getGameTime() % 20 == 0) m.enforceVillageBounds(graph);
            m.tickMove(level, graph);
        }
        if (level.getGameTime() % 20 == 0) {
            GuardAlertSystem.watch(this, level);
            if (raids.inProgress()) raids.tick(level);
            if (raids.holdsAlarm()) GuardAlertSystem.soundAlarm(this, level);
            if (level.isNight()) breeding.tryBreedAt(level, level.getGameTime(), false);
        }
        visitors.tick(level);
    }

    /** A villager of the village ate a meal of the item. */
    public void mealEaten(Item item, long gameTime) {
        long day = gameTime / VillageDays.DAY_TICKS;
        long[] e = mealsEaten.computeIfAbsent(item, k -> new long[] {day, 0, 0});
        if (e[0] != day) { e[2] = e[0] == day - 1 ? e[1] : 0; e[1] = 0; e[0] = day; }
        e[1]++;
    }

    /** Meals of the item eaten today and yesterday. */
    public int mealsEatenLately(Item item, long gameTime) {
        long[] e = mealsEaten.get(item);
        long day = gameTime / VillageDays.DAY_TICKS;
        if (e == null || e[0] < day - 1) return 0;
        return (int) (e[0] == day ? e[1] + e[2] : e[1]);
    }

    /** The game time since which the owner has been away (offline or off the village's land), or -1 while here. */
    public long ownerAwaySince() { return ownerAwaySince; }

    /** What the away shifts made and used (item id -> count) since the owner left; reported when the owner is back. */
    public Map<String, Integer> awayMade() { return awayMade; }
    public Map<String, Integer> awayUsed() { return awayUsed; }

    /** Notes the owner leaving; when the owner is back after at least AwayReport.MIN_TICKS, the players in the village get
     *  the report of the time away. */
    private void watchOwner(ServerLevel level) {
        ServerPlayer owner = claim.ownerId() == null ? null : level.getServer().getPlayerList().getPlayer(claim.ownerId());
        boolean here = owner != null && owner.level() == level && contains(owner.blockPosition());
        long now = level.getGameTime();
        if (!here) {
            if (ownerAwaySince < 0) ownerAwaySince = now;
            return;
        }
        if (ownerAwaySince < 0) return;
        long away = now - ownerAwaySince;
        ownerAwaySince = -1;
        if (away >= AwayReport.MIN_TICKS)
            AwayReport.send(level, this, new CatchUp(villageId, away, new ReconciliationSummary(new LinkedHashMap<>(awayMade), new LinkedHashMap<>(awayUsed))));
        awayMade.clear();
        awayUsed.clear();
    }

    // ---- state ----

    /** The town hall's token is gone: the village sleeps until it is back. */
    public void pauseForMissingTownHall() { paused = true; }
    public void resume() { paused = false; }

    public boolean isDormantOrReconciling() { return paused || reconciling; }

    /** Lets go of everything the village holds in the world. */
    public void teardown() {
        tornDown = true;
        for (VillagerModel m : villagers.values()) m.detach();
        beds.clear();
        dirtyNavigation.clear();
    }
}

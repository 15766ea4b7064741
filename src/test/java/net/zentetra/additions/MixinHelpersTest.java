// The helpers that the mixins' handlers call, with contexts from the start's world; where a handler holds the rule,
// the hooked host method itself, so that the mixin applied at the start runs.
package net.zentetra.additions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.stats.VillagerSkills;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.economy.away.AwayXp;
import com.alex.test.village.villagers.farmer.FarmerWorkPolicy;
import com.alex.test.village.villagers.guard.behavior.GuardAlertSystem;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.zentetra.menuexpander.api.MenuExpanderApi;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MixinHelpersTest {
    @TempDir
    Path run;
    Main m;

    @BeforeEach
    void start() throws IOException {
        m = StartTest.started(run);
    }

    @AfterEach
    void stop() {
        String out = StartTest.stop(m);
        assertFalse(out.contains("A feature failed"), out);
    }

    String out() { return StartTest.printed(); }

    NpcEntity npc(String name) { return StartTest.npc(m, name); }

    Activity.Context ctx(String name) { return StartTest.ctx(m, name); }

    /** Calls a host method (package-private in the host's class) that a mixin hooks, so that the hook fires as in the game. */
    static Object host(Class<?> cls, String name, Object... args) {
        try {
            for (Method h : cls.getDeclaredMethods())
                if (h.getName().equals(name)) {
                    h.setAccessible(true);
                    return h.invoke(null, args);
                }
        } catch (InvocationTargetException e) {
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + cls.getSimpleName() + "." + name);
    }

    // ------------------------------------------------------------------ FoodHooks

    @Test
    void foodHooksFindEveryHostMemberTheirFixesNeed() {
        m.tick(1);
        for (FoodHooks.Group g : FoodHooks.Group.values()) {
            assertTrue(FoodHooks.ok(g), g.name());
            assertNull(FoodHooks.fallbackIfOff(g), g.name());
        }
        assertFalse(out().contains("ZenteTra changed something"), out());
        assertFalse(out().contains("Without the food rulebook"), out());
    }

    // ------------------------------------------------------------------ job priorities

    /** The host's choice (FarmerChoiceMixin hooks it), inside FarmerPriorityMixin's asking/done bracket around requestJob. */
    Object farmerChoice(NpcEntity farmer, boolean confirmed, int otherFarmers) {
        JobPriorities.farmerAsking(farmer, m.village);
        try {
            return hostChoice(confirmed, otherFarmers);
        } finally {
            JobPriorities.farmerDone();
        }
    }

    static Object hostChoice(boolean confirmed, int otherFarmers) {
        return host(FarmerWorkPolicy.class, "choose", confirmed, true, true, true, true, otherFarmers);
    }

    @Test
    void farmerPrioritiesPickTheLowestEnabledNumber() {
        // The village's farmer rules, as Menu Expander holds them (defaults: harvest 2, plant 2, till 3).
        UUID v = m.village.getVillageId();
        NpcEntity bram = npc("Bram");
        assertEquals(hostChoice(false, 0), farmerChoice(bram, false, 0));  // all at their defaults: the host's own policy
        MenuExpanderApi.setVillage(m.server, v, "prio.farmer.plant", 1);
        assertEquals(FarmerWorkPolicy.Choice.PLANT, farmerChoice(bram, false, 0));
        assertEquals(hostChoice(true, 0), farmerChoice(bram, true, 0));    // a confirmed restore is left to the host
        MenuExpanderApi.setVillage(m.server, v, "prio.farmer.plant", 0);   // 0 turns planting off
        MenuExpanderApi.setVillage(m.server, v, "prio.farmer.harvest", 3);
        // ties go to the first in list order: harvest before re-till for a lone farmer, re-till first with others
        assertEquals(FarmerWorkPolicy.Choice.HARVEST, farmerChoice(bram, false, 0));
        assertEquals(FarmerWorkPolicy.Choice.RETILL, farmerChoice(bram, false, 2));
        // no farmer asking (outside requestJob): the host's own policy
        assertEquals(FarmerWorkPolicy.Choice.HARVEST, hostChoice(false, 0));
    }

    @Test
    void minersFollowOreUnlessDiggingComesFirst() {
        UUID v = m.village.getVillageId();
        NpcEntity gus = npc("Gus");
        assertTrue(JobPriorities.minerFollowsOre(gus, m.village));   // a tie goes to ore
        MenuExpanderApi.setVillage(m.server, v, "prio.miner.dig", 1);
        assertFalse(JobPriorities.minerFollowsOre(gus, m.village));
        MenuExpanderApi.setVillage(m.server, v, "prio.miner.dig", 0);  // digging off: ore whatever its number
        MenuExpanderApi.setVillage(m.server, v, "prio.miner.ore", 5);
        assertTrue(JobPriorities.minerFollowsOre(gus, m.village));
        assertTrue(JobPriorities.minerLightsTunnels(gus, m.village));
        MenuExpanderApi.setVillage(m.server, v, "prio.miner.torches", 0);
        assertFalse(JobPriorities.minerLightsTunnels(gus, m.village));
    }

    // ------------------------------------------------------------------ fighting: out of reach, target spread

    Zombie zombie(int x, int z) { return StartTest.zombie(m, x, z); }

    @Test
    void aMonsterIsOutOfReachOnceTwoDefendersGiveUpWithinTwoMinutes() {
        Zombie zb = zombie(20, 20);
        Activity.Context cedric = ctx("Cedric");
        long now = m.overworld.getGameTime();
        UUID c = npc("Cedric").getUUID(), d = npc("Dora").getUUID();
        host(GuardAlertSystem.class, "giveUpUnreachable", cedric, c, zb, 40);
        host(GuardAlertSystem.class, "giveUpUnreachable", cedric, c, zb, 40);
        assertFalse(OutOfReach.blocked(zb, now));                  // the same defender twice counts once
        host(GuardAlertSystem.class, "giveUpUnreachable", ctx("Dora"), d, zb, 40);
        assertTrue(OutOfReach.blocked(zb, now));
        assertTrue(OutOfReach.blocked(zb, now + 2399));
        assertFalse(OutOfReach.blocked(zb, now + 2400));           // the verdict stands two minutes
        // a second defender after the two-minute window starts a fresh count
        Zombie late = zombie(20, -20);
        OutOfReach.gaveUp(c, late, 1000);
        OutOfReach.gaveUp(d, late, 3401);
        assertFalse(OutOfReach.blocked(late, 3401));
        // switched off: nothing counts as blocked
        OutOfReach.gaveUp(c, late, 3402);
        Config.STUCK_ALARMS.set(false);
        assertFalse(OutOfReach.blocked(late, 3402));
        Config.STUCK_ALARMS.set(true);
        assertTrue(OutOfReach.blocked(late, 3402));
    }

    @Test
    void fightersSpreadOverMonstersWhenOneIsCrowded() {
        NpcEntity cedric = npc("Cedric");                          // at 3,65,-1
        Zombie busy = zombie(10, -1), free = zombie(14, -1);
        long now = 100;
        for (String n : List.of("Anna", "Bram", "Emil")) TargetSpread.note(npc(n), busy, now);
        TargetSpread.note(cedric, busy, now);                      // its own claim is not counted
        assertEquals(3, TargetSpread.others(cedric, busy, now));
        assertTrue(TargetSpread.crowded(cedric, busy, now));
        assertSame(free, TargetSpread.freeNear(cedric, now, z -> true));
        assertNull(TargetSpread.freeNear(cedric, now, z -> z != free));
        // a crowded monster within 3 blocks is fought anyway
        Zombie close = zombie(4, 0);
        for (String n : List.of("Anna", "Bram", "Emil")) TargetSpread.note(npc(n), close, now);
        assertFalse(TargetSpread.crowded(cedric, close, now));
        // claims not renewed for 40 ticks expire
        assertEquals(3, TargetSpread.others(cedric, close, now + 40));
        assertEquals(0, TargetSpread.others(cedric, close, now + 41));
    }

    // ------------------------------------------------------------------ stations, stand spots, tree gap

    @Test
    void villagersTakeAFreeStationInsteadOfQueueing() {
        BlockPos furnace = new BlockPos(5, 65, 9), table = new BlockPos(6, 65, 9), far = new BlockPos(9, 65, 5);
        List<BlockPos> stations = List.of(furnace, table, far);
        assertEquals(furnace, StationShare.choose(ctx("Anna"), stations, furnace));
        assertEquals(table, StationShare.choose(ctx("Gus"), stations, furnace));    // held: the nearest free one
        assertEquals(furnace, StationShare.choose(ctx("Anna"), stations, table));   // keeps its own hold
        // a work claim by another villager counts as taken too
        m.village.getClaims().claim(far, npc("Emil").getNpcId());
        assertEquals(furnace, StationShare.choose(ctx("Bram"), stations, furnace)); // all taken: queue at the pick
        assertEquals(far, StationShare.choose(ctx("Emil"), stations, far));
        // one station, or the check off: the pick stands
        assertEquals(furnace, StationShare.choose(ctx("Bram"), List.of(furnace), furnace));
        Config.SHARE_STATIONS.set(false);
        assertEquals(furnace, StationShare.choose(ctx("Bram"), stations, furnace));
    }

    @Test
    void aStandSpotInsideAWallMovesToTheOpenFloorBesideTheChest() {
        var storage = m.village.getBuildings().stream().filter(b -> b instanceof com.alex.test.village.building.StorageBuilding).findFirst().orElseThrow();
        BlockPos chest = new BlockPos(5, 65, -7), inWall = new BlockPos(5, 65, -8), open = new BlockPos(5, 65, -6);
        assertEquals(open, StandSpots.fix(storage, chest, m.village.getGraph(), new BlockPos(7, 65, -2), inWall));
        assertEquals(open, StandSpots.fix(storage, chest, m.village.getGraph(), null, null));
        BlockPos fine = new BlockPos(7, 65, -5);
        assertEquals(fine, StandSpots.fix(storage, chest, m.village.getGraph(), null, fine));
        Config.COOK_FIXES_ON.set(false);
        assertEquals(inWall, StandSpots.fix(storage, chest, m.village.getGraph(), null, inWall));
    }

    @Test
    void lumberjacksLeaveSpotsNearBuildingsUnplanted() {
        // Storage shell x 4..10, y 64..68, z -8..-2; the ranch pen (x -14..-4, z 4..12) does not count.
        List<BlockPos> nearStorage = List.of(new BlockPos(13, 65, -5)), belowStorage = List.of(new BlockPos(12, 52, -5)),
                deepBelow = List.of(new BlockPos(12, 51, -5)), byRanch = List.of(new BlockPos(-16, 65, 8)),
                open = List.of(new BlockPos(20, 65, 20), new BlockPos(7, 65, -12));
        // TreeGapMixin's (instance) handler: plantSpot answers 0 when TreeGap.tooClose(ctx.mgr(), spot)
        assertTrue(TreeGap.tooClose(ctx("Emil").mgr(), nearStorage));     // a gap of 3 by default
        assertFalse(TreeGap.tooClose(m.village, open));
        assertTrue(TreeGap.tooClose(m.village, belowStorage));     // a tree there would grow up into it
        assertFalse(TreeGap.tooClose(m.village, deepBelow));
        assertFalse(TreeGap.tooClose(m.village, byRanch));
        assertEquals(List.of(open, byRanch), TreeGap.allowed(m.village, List.of(nearStorage, open, byRanch)));
        Config.TREE_BUILDING_GAP.set(0);                           // 0 = off
        assertFalse(TreeGap.tooClose(m.village, nearStorage));
    }

    // ------------------------------------------------------------------ skills: intelligence, favourite job, teacher

    @Test
    void intelligenceOutsideTheLibraryStopsAtItsCap() {
        VillagerSkills skills = m.village.getModel(npc("Emil").getNpcId()).brain().skills();
        float start = skills.intelligence(), cap = Intelligence.outsideLibraryCap();
        assertEquals(50f, cap);
        // away work adds 0.05 intelligence an hour through the host (IntelligenceCapMixin wraps that add)
        AwayXp.grant(skills, Profession.BUILDER, (cap - start - 5f) / AwayXp.INTELLIGENCE_PER_HOUR);
        AwayXp.grant(skills, Profession.BUILDER, 400f);
        assertEquals(cap, skills.intelligence(), 1e-3);            // the second add only fills the room left
        assertEquals(0f, Intelligence.addCapped(skills, 5f, cap));
        Config.INTEL_ON.set(false);                                // off: the host's own add
        AwayXp.grant(skills, Profession.BUILDER, 100f);
        assertEquals(cap + 5f, skills.intelligence(), 1e-3);
        // learning speed: 0.5x at 0 to 1.5x at 100 by default, clamped outside 0..100
        assertEquals(1.25f, Intelligence.learningSpeed(75f), 1e-6);
        assertEquals(1.5f, Intelligence.learningSpeed(400f), 1e-6);
        assertEquals("0.50x", Intelligence.describe(-10f));
    }

    @Test
    void theFavouriteJobBonusNeedsTheJobToBeCurrentAndFavourite() {
        NpcEntity bram = npc("Bram");
        float bonus = 1f + Config.SKILLS_FAVOURITE_BONUS.get() / 100f;
        assertEquals(1f, FavouriteJob.multiplier(bram, Profession.FARMER));
        bram.setSchoolFavouriteJob(Profession.FARMER);
        assertTrue(bonus > 1f);
        assertEquals(bonus, FavouriteJob.multiplier(bram, Profession.FARMER));
        assertEquals(1f, FavouriteJob.multiplier(bram, Profession.COOK));     // not the job it works
        bram.setSchoolFavouriteJob(Profession.COOK);
        bram.setProfession(Profession.COOK);
        assertEquals(bonus, FavouriteJob.multiplier(bram, Profession.COOK));
        Config.SKILLS_FAVOURITE_BONUS.set(0);
        assertEquals(1f, FavouriteJob.multiplier(bram, Profession.COOK));
    }

    @Test
    void aTeacherPassesOnItsBestJobToPupilsBelowIt() {
        Activity.Context teacher = ctx("Fiona");
        VillagerSkills own = teacher.brain().skills(), pupil = ctx("Hazel").brain().skills();
        own.setTeacherLevelAtLeast(9);                             // teaching itself is not passed on
        own.setCookLevelAtLeast(4);
        own.setMinerLevelAtLeast(6);
        TeacherSkills.learned(teacher, pupil, 10f);
        assertEquals((float) (10 * Config.TEACH_XP.get()), pupil.experience(Profession.MINER), 1e-4);
        assertEquals(0f, pupil.experience(Profession.COOK));
        pupil.setMinerLevelAtLeast(6);                             // as good as the teacher: nothing more
        float before = pupil.experience(Profession.MINER);
        TeacherSkills.learned(teacher, pupil, 10f);
        assertEquals(before, pupil.experience(Profession.MINER));
    }

    // ------------------------------------------------------------------ cook fuel

    @Test
    void cooksCountOnlyFuelTheyCanCarryOrReach() {
        Activity.Context anna = ctx("Anna");
        CookFuel.enter(anna);
        try {
            assertNull(CookFuel.coalScarce());                     // coal in the Storage chest
            anna.brain().markChestUnreachable(new BlockPos(8, 65, -7), m.overworld.getGameTime() + 100);
            assertEquals(Boolean.TRUE, CookFuel.coalScarce());     // ... but in a chest she can't reach
            anna.npc().getInventory().addItem(new ItemStack(Items.CHARCOAL, 4));
            assertNull(CookFuel.coalScarce());                     // charcoal in her own pack
        } finally {
            CookFuel.exit();
        }
        assertNull(CookFuel.coalScarce());                         // outside a cook's tick: the host decides
    }
}

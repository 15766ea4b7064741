// The villagers' work through the start: the host runs their needs and jobs on each tick and the start applies the
// mod's mixins, so the hooks into the host's villager behaviour fire during `tick N`; each test asserts what they did
// (chat, the log, the diaries, the food report, Storage, the world).
package net.zentetra.additions;

import static net.zentetra.additions.StartTest.lines;
import static net.zentetra.additions.StartTest.npc;
import static net.zentetra.additions.StartTest.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.economy.away.AwayXp;
import com.alex.test.village.stats.VillagerSkills;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.supplies.StorageSupplyRestocker;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// The mod keeps some state for as long as the JVM runs, and this class's tests share one, each on a world whose clock
// starts at 0: the idle builder's turns and the village's bone count (by game time), what the tool and low-stock warnings
// told (and their minutes), the `Fix active` lines (logged once a JVM) and the village's alarm (till a game time). So the
// tests that depend on them go first, the bone meal's and the builder's before any other has run the clock on, and the
// Cleric's and the Mage's loot before another soldier of theirs has collected or a fight has left the alarm on (an alarmed
// Mage keeps his loot).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VillagerWorkTest {
    @TempDir
    Path run;

    static final BlockPos FOOD_CHEST = new BlockPos(5, 65, -7);

    static boolean has(String out, String regex) { return Pattern.compile(regex).matcher(out).find(); }

    // ------------------------------------------------------------------ builder: idle work

    /** The idle Builder lights the village's dark spots (four at first) with the village's own torches from Storage. First:
     *  its short run leaves the builder's turns free for the haul. */
    @Test
    @Order(0)
    void anIdleBuilderLightsTheDarkSpotsWithTheVillagesOwnTorches() throws IOException {
        int[] lit = {0};
        play(run, m -> {
            lines(m, "tick 1200");
            for (BlockPos p : BlockPos.betweenClosed(-32, 64, -32, 47, 70, 47))
                if (m.overworld.getBlockState(p).is(Blocks.TORCH)) lit[0]++;
        });
        assertTrue(lit[0] >= 4, lit[0] + " torches");
    }

    @Test
    @Order(2)
    void anIdleBuilderHaulsWhatAMonsterKnockedDownToStorageAndPutsItBack() throws IOException {
        BlockPos wall = new BlockPos(4, 65, -5);
        StartTest.config(run, "soldier_loot", "everything", "false");   // else a Guard claims the fallen planks first
        String out = play(run, m -> {
            lines(m, "/village diary on", "summon minecraft:zombie 3 65 -3", "grief Zombie 4 65 -5", "attack Zombie 100");
            assertTrue(m.overworld.isEmptyBlock(wall));
            m.tick(6000);                                 // the builder's idle work comes in turns
            assertTrue(m.overworld.getBlockState(wall).is(Blocks.OAK_PLANKS));
        });
        assertTrue(has(out, "Idle Builder .+ \\(picking up \\d dropped item\\(s\\)\\): into Storage (.+, )?1x Oak Planks"), out);
        assertTrue(has(out, "\\(Builder\\): BUILDER idle job: repairing 1 block\\(s\\)"), out);
    }

    // ------------------------------------------------------------------ farmer: the village's field rules, tools, bone meal

    /** Oakbrook's rule sets none of its bones aside: the mod makes the spare bones in Storage urgent enough for the Farmer
     *  to spend them as bone meal (with Storage full of food, the host's own urgency is far below). Early, and longer than
     *  the test before it: the mod keeps each village's bone count for 200 ticks of game time, which a test that has run the
     *  clock on leaves stale until this world's clock is 200 ticks past it. */
    @Test
    @Order(1)
    void theFarmerSpendsTheVillagesSpareBonesAsBoneMeal() throws IOException {
        String out = StartTest.start(run, String.join("\n", "/village diary on", "interact Ivo", "click 11",
                "set additions.bonemeal_reserve 0", "close", "tick 2400", ""));
        assertTrue(out.contains("Fix active: Farmers use spare bones as bone meal"), out);
        assertTrue(has(out, "\\(Farmer\\): D1 [\\d:]+ FARMER used bone meal on the minecraft:wheat at -[2-5], 65, -1[34]\n"), out);
    }

    @Test
    @Order(4)
    void theFarmerTakesTheFieldWorkTheVillagesRulesPutFirstAndAsksForAHoe() throws IOException {
        BlockPos dirt = new BlockPos(-3, 64, 10);
        String out = play(run, m -> {
            // A field: farmland to plant (Steve tills it) beside dirt to till.
            lines(m, "give minecraft:wooden_hoe", "select 0", "use-block -2 64 10", "break -3 64 10", "give minecraft:dirt", "place minecraft:dirt -3 64 10", "tick 400");
            assertTrue(m.overworld.getBlockState(dirt).is(Blocks.DIRT));     // planting first: Bram has no seed to plant
            lines(m, "interact Ivo", "click 11", "set prio.farmer.till 1", "tick 400");
            assertTrue(m.overworld.getBlockState(dirt).is(Blocks.FARMLAND)); // tilling first
            lines(m, "set prio.farmer.plant 0", "close", "tick 12000");      // nothing left that is on: Bram waits
        });
        assertFalse(out.contains("Farmer priorities are off"), out);
        assertTrue(has(out, "Tool warning: Oakbrook has 1 villager who can't work without a tool: Farmer [^(]+ \\(hoe\\)\\."), out);
    }

    // ------------------------------------------------------------------ eating: starving, the food rules

    @Test
    @Order(6)
    void starvingVillagersRunToStorageOnceItHasFoodAgain() throws IOException {
        // the Merchant, in on the second morning, asks for no goods: his pick (by his own random id) may be the bread
        StartTest.config(run, "merchant", "requests", "false");
        // Steve takes the food chest's five stacks (chest slots 0-4 into his slots 27-31), later puts the bread back.
        String out = play(run, m -> lines(m, "use-block 5 65 -7", "click 0", "click 27", "click 1", "click 28", "click 2",
                "click 29", "click 3", "click 30", "click 4", "click 31", "close", "/village diary on",
                "tick 32000",                                                  // everyone is starving by now
                "use-block 5 65 -7", "click 27", "click 0", "close", "tick 1000"));
        assertTrue(out.contains("Fix active: Villagers starving to death leave shelter to get food"), out);
        assertTrue(has(out, "\\): D2 \\d\\d:\\d\\d FOOD starving to death: leaving shelter and running to Storage for food"), out);
        assertTrue(has(out, "\\): D2 \\d\\d:\\d\\d FOOD ate: no longer starving"), out);
    }

    /** The food rules the start turns on (FoodHooks finds every host member they need) share a short village's food.
     *  Before the starving test: the mod keeps its squads' and meals' state, by villager id, from one start to the next. */
    @Test
    @Order(5)
    void aDayOfMealsFollowsTheFoodRules() throws IOException {
        // (everyone tops up its food before bed, which leaves Storage empty by night: the Guard carries its own)
        String out = play(run, m -> lines(m, "/village diary on", "/villager giveitem Cedric minecraft:bread 8", "tick 30000", "/village food"));
        assertFalse(out.contains("ZenteTra changed"), out);
        assertTrue(out.contains("Rules: raw food last on, cooked meal when refused on, fair food sharing on"), out);
        assertTrue(out.contains("Status: SHORT (under 8 meals per villager): pockets capped at 8"), out);
        // a defender with food in its pack eats it while no monster is near
        assertTrue(has(out, "\\((Guard|Archer)\\): D\\d \\d\\d:\\d\\d DEFENDER eating while it's quiet \\(hunger=\\d"), out);
    }

    // ------------------------------------------------------------------ cleric: the village's duty rules

    @Test
    void theClericGoesOnRoundsOnlyWhileTheVillagesRulesLetHim() throws IOException {
        String out = play(run, m -> {
            Entity jonas = m.find("Jonas");
            BlockPos at = jonas.blockPosition();
            lines(m, "interact Ivo", "click 11", "set prio.cleric.rounds 0", "tick 1200");
            assertEquals(at, jonas.blockPosition());      // after the morning prayer nothing is left that is on
            lines(m, "set prio.cleric.rounds 1", "tick 200");
            assertNotEquals(at, jonas.blockPosition());   // rounds first: off to a building's door
        });
        assertFalse(out.contains("Cleric priorities switched off"), out);
    }

    /** The Cleric, the village's one defender, gives a villager who carries no food the bread he has beyond two, and
     *  then goes on to his other duties: he collects what the zombies killed near him dropped into Storage. */
    @Test
    @Order(7)
    void theClericHandsHisSpareBreadToAVillagerWithNoneAndThenCollectsLoot() throws IOException {
        String out = play(run, m -> {
            lines(m, "/villager level farmer 1 Cedric", "/villager job farmer Cedric", "/villager level farmer 1 Dora",
                    "/villager job farmer Dora", "/villager giveitem Jonas minecraft:bread 5", "tp Jonas 5 65 16");
            NpcEntity jonas = npc(m, "Jonas");   // (names may change: one may turn out an Aussie)
            List<NpcEntity> without = new ArrayList<>();
            for (String name : List.of("Anna", "Bram", "Cedric", "Dora", "Emil", "Fiona", "Gus", "Ivo"))
                if (StorageSupplyRestocker.countCarriedFood(StartTest.ctx(m, name)) == 0) without.add(npc(m, name));
            AABB around = zombiesKilledTillOneDrops(m, 12, 16);
            int dropped = dropped(m, around);
            m.perform("tick 1800");
            assertEquals(2, jonas.getInventory().count(Items.BREAD));
            assertTrue(without.stream().anyMatch(n -> n.getInventory().count(Items.BREAD) > 0));
            assertEquals(dropped, VillageStock.count(m.overworld, m.village, i -> i == Items.ROTTEN_FLESH, true));
        });
        assertTrue(out.contains("Fix active: soldiers collect monster loot (CLERIC)"), out);
    }

    // ------------------------------------------------------------------ teacher

    @Test
    void aTeacherPassesOnItsBestJobToTheChildItTeachesUntilTheChildIsAsGood() throws IOException {
        StartTest.config(run, "aussie_villagers", "enabled", "false");
        String out = play(run, m -> {
            lines(m, "/villager level cook 6 Fiona", "/villager level teacher 5 Fiona", "/villager job teacher Fiona");
            VillagerSkills hazel = m.village.getModel(npc(m, "Hazel").getNpcId()).brain().skills();
            m.tick(450);                                  // a lesson every 10 seconds
            assertTrue(hazel.experience(Profession.COOK) > 0f);
            assertEquals(0f, hazel.experience(Profession.TEACHER));   // teaching itself is not passed on
            m.perform("/villager level cook 6 Hazel");
            float asGood = hazel.experience(Profession.COOK);
            m.tick(450);
            assertEquals(asGood, hazel.experience(Profession.COOK));
        });
        assertTrue(out.contains("Fiona is now a Teacher (level 5)."), out);
    }

    // ------------------------------------------------------------------ rancher: the ranch's feathers

    @Test
    void ranchChickensShedFeathersIntoStorage() throws IOException {
        StartTest.config(run, "ranch_feathers", "minutes", "1");   // each chicken sheds a feather a minute on average
        play(run, m -> {
            m.tick(12000);                                // 40 rolls a chicken, one in four each
            assertTrue(VillageStock.count(m.overworld, m.village, i -> i == Items.FEATHER, true) > 0);
        });
    }

    // ------------------------------------------------------------------ butcher, away report

    /** Jonas, made a Butcher from the console, takes the old sword and a lead from Storage, sharpens the sword at the
     *  Butchery (the mod tops the repair up to 20 points; the host's own is 5 to 10), culls the cow waiting there and leads
     *  one spare cow of the ranch in: the ranch keeps three grown cows, the two a Butcher keeps and the mod's one extra. */
    @Test
    void aButcherSharpensItsSwordAndLeavesTheHerdItsExtraAdult() throws IOException {
        StartTest.config(run, "aussie_villagers", "enabled", "false");
        String out = play(run, m -> {
            lines(m, "/village diary on", "/villager level butcher 10 Jonas", "/villager job butcher Jonas", "tick 2400");
            RanchBuilding ranch = (RanchBuilding) m.village.getBuildings().stream().filter(b -> b instanceof RanchBuilding).findFirst().orElseThrow();
            assertEquals(3, m.overworld.getEntitiesOfClass(Cow.class, ranch.roomBox(), c -> !c.isBaby()).size());
        });
        assertTrue(has(out, "Jonas \\(Butcher\\): D1 [\\d:]+ BUTCHER sharpened the Iron Sword at the Butchery: 20 durability back\n"), out);
        assertEquals(2, out.split("BUTCHER culled a Cow: 1 Beef\n", -1).length - 1, out);
        assertFalse(out.contains("BUTCHER culled a Sheep"), out);
    }

    /** Under the iron sword cap (on by default) a new Butcher leaves the Diamond Sword Steve put in Storage for the old
     *  iron one. */
    @Test
    void aButcherTakesTheIronSwordFromStorageAndLeavesTheDiamondOne() throws IOException {
        StartTest.config(run, "aussie_villagers", "enabled", "false");
        String out = StartTest.start(run, String.join("\n", "/village diary on", "give minecraft:diamond_sword",
                "use-block 8 65 -7", "click 54", "click 9", "close", "/villager level butcher 10 Jonas", "/villager job butcher Jonas",
                "tick 1200", ""));
        assertTrue(has(out, "Jonas \\(Butcher\\): D1 [\\d:]+ took the Iron Sword from Storage\n"), out);
        assertFalse(out.contains("Diamond Sword from Storage"), out);
    }

    /** While Steve is away the Butcher leaves the herds to its away shift, which at dawn culls the ranch's spare cows
     *  (the sheep, no more than the three the mod keeps, are left alone); back on the land, Steve gets the report, its
     *  goods named by the mod. */
    @Test
    void theOwnerBackFromAwayHearsWhatTheButchersAwayShiftMade() throws IOException {
        StartTest.config(run, "aussie_villagers", "enabled", "false");
        String out = StartTest.start(run, String.join("\n", "/villager level butcher 10 Jonas", "/villager job butcher Jonas",
                "tp 400 65 0", "tick 24000", "tp 2 65 2", "tick 20", ""));
        assertTrue(has(out, "\\[to Steve] While you were away \\(1 day\\), the village kept working.\n"
                + "\\[to Steve] While you were away, the village made: [23] Beef\n"), out);
        assertFalse(out.contains("Mutton"), out);
    }

    // ------------------------------------------------------------------ rancher: strays, pets

    /** Kit brings the ranch's stray sheep back on a lead, and the calf that got into the Butchery, which the mod sends back
     *  to the ranch and lets be rounded up though it is a baby; Steve's pet cow Daisy, whom the ranch misses too, is left
     *  where she grazes. */
    @Test
    void theRancherBringsBackTheStraysButLeavesAPetAlone() throws IOException {
        StartTest.config(run, "aussie_villagers", "enabled", "false");
        String out = play(run, m -> {
            Entity daisy = m.find("Daisy");
            BlockPos grazing = daisy.blockPosition();
            lines(m, "/village diary on", "tick 2400");
            assertEquals(grazing, daisy.blockPosition());
        });
        assertTrue(has(out, "Kit \\(Rancher\\): D1 [\\d:]+ RANCHER brought a stray Sheep back to the Ranch\n"), out);
        assertTrue(has(out, "Kit \\(Rancher\\): D1 [\\d:]+ RANCHER brought a stray Cow back to the Ranch\n"), out);
    }

    // ------------------------------------------------------------------ defenders: loot

    /** A zombie Steve kills in the village drops rotten flesh, which the mod claims for the village (the host claims only
     *  its fights' drops): once it is quiet, the Guard picks it up and takes it to Storage with the flesh he had (rotten
     *  flesh is no lunch), and then walks his patrol again. */
    @Test
    void aGuardTakesWhatAKilledMonsterDroppedToStorageAndPatrolsAgain() throws IOException {
        play(run, m -> {
            lines(m, "/villager giveitem Cedric minecraft:rotten_flesh 20");
            int dropped = dropped(m, zombiesKilledTillOneDrops(m, 6, 0));
            m.perform("tick 300");
            assertEquals(20 + dropped, VillageStock.count(m.overworld, m.village, i -> i == Items.ROTTEN_FLESH, true));
            assertEquals(0, npc(m, "Cedric").getInventory().count(Items.ROTTEN_FLESH));
            List<BlockPos> walked = new ArrayList<>();
            for (int i = 0; i < 3; i++, m.perform("tick 100")) walked.add(npc(m, "Cedric").blockPosition());
            assertTrue(walked.stream().distinct().count() > 1, walked.toString());
        });
    }

    /** A Mage is a soldier too: with Jonas a Mage, zombies killed fourteen blocks from him (past 8 blocks, within 20) leave
     *  rotten flesh that is walked over to and taken to Storage. */
    @Test
    @Order(8)
    void aMageCollectsWhatKilledMonstersDroppedFourteenBlocksAwayIntoStorage() throws IOException {
        String out = play(run, m -> {
            lines(m, "/villager level mage 5 Jonas", "/villager job mage Jonas", "tp Jonas 5 65 16");
            AABB around = zombiesKilledTillOneDrops(m, 19, 16);
            int dropped = dropped(m, around);
            m.perform("tick 600");
            assertTrue(m.overworld.getEntitiesOfClass(ItemEntity.class, around).isEmpty());
            assertEquals(dropped, VillageStock.count(m.overworld, m.village, i -> i == Items.ROTTEN_FLESH, true));
        });
        assertTrue(out.contains("Fix active: soldiers collect monster loot (MAGE)"), out);
    }

    /** A squad member's trip to Storage that is cut short leaves what he carries loot to put away: Jonas, a Mage in Cedric's
     *  squad, picks up the flesh of zombies killed beside him and sets off for Storage; Cedric (who leaves loot to others) is
     *  sent 20 blocks off, and the escort walks Jonas back to him; he sets off again later, and the flesh reaches Storage. */
    @Test
    @Order(9)
    void aSquadMemberWalkedBackByTheEscortStillTakesHisLootToStorage() throws IOException {
        play(run, m -> {
            lines(m, "/villager level mage 5 Jonas", "/villager job mage Jonas", "interact Cedric", "click 10",
                    "set additions.collect_loot off", "close", "tick 100");
            NpcEntity jonas = npc(m, "Jonas");   // (he may turn out an Aussie)
            int dropped = dropped(m, zombiesKilledTillOneDrops(m, jonas.getBlockX(), jonas.getBlockZ()));
            for (int i = 0; i < 200 && jonas.getInventory().count(Items.ROTTEN_FLESH) < dropped; i++) m.perform("tick 1");
            lines(m, "tick 5", "tp Cedric -6 65 14");
            m.perform("tick 1800");
            assertEquals(0, jonas.getInventory().count(Items.ROTTEN_FLESH));
            assertEquals(dropped, VillageStock.count(m.overworld, m.village, i -> i == Items.ROTTEN_FLESH, true));
        });
    }

    /** A Guard walks to loot lying away from him: with Jonas a Farmer, Cedric is the only soldier who collects, and the
     *  flesh of zombies killed ten blocks from him reaches Storage (his patrol's stop leaves his walk to it, and his trip,
     *  to go on). */
    @Test
    @Order(10)
    void aGuardAloneWalksToLootLyingAwayFromHimAndTakesItToStorage() throws IOException {
        play(run, m -> {
            lines(m, "/villager level farmer 1 Jonas", "/villager job farmer Jonas", "tick 20");
            AABB around = zombiesKilledTillOneDrops(m, -2, 8);
            int dropped = dropped(m, around);
            m.perform("tick 1200");
            assertTrue(m.overworld.getEntitiesOfClass(ItemEntity.class, around).isEmpty());
            assertEquals(dropped, VillageStock.count(m.overworld, m.village, i -> i == Items.ROTTEN_FLESH, true));
        });
    }

    /** What a Guard carries into a fight is his to keep only while the fight lasts: Cedric picks up the flesh of zombies
     *  killed beside him, the defenders kill a zombie that sounds the alarm, and once the alarm is over (a minute after)
     *  the flesh is in Storage, not in his pack. Last: its alarm would outlast it into the next start (and an earlier
     *  test's alarm, kept till a later game time, may outlast the minute here: so it waits up to 10000 ticks). */
    @Test
    @Order(Integer.MAX_VALUE)
    void whatAGuardCarriedIntoAFightReachesStorageOnceTheAlarmIsOver() throws IOException {
        play(run, m -> {
            lines(m, "/villager level farmer 1 Jonas", "/villager job farmer Jonas");
            NpcEntity cedric = npc(m, "Cedric");
            int dropped = dropped(m, zombiesKilledTillOneDrops(m, cedric.getBlockX() + 1, cedric.getBlockZ()));
            for (int i = 0; i < 200 && cedric.getInventory().count(Items.ROTTEN_FLESH) < dropped; i++) m.perform("tick 1");
            assertEquals(dropped, cedric.getInventory().count(Items.ROTTEN_FLESH));
            lines(m, "summon minecraft:zombie 9 65 1", "tick 200");
            assertTrue(m.overworld.getEntitiesOfClass(Zombie.class, new AABB(BlockPos.ZERO).inflate(64)).isEmpty());
            for (int i = 0; i < 100 && cedric.getInventory().count(Items.ROTTEN_FLESH) > 0; i++) m.perform("tick 100");
            assertEquals(0, cedric.getInventory().count(Items.ROTTEN_FLESH));
            assertTrue(VillageStock.count(m.overworld, m.village, i -> i == Items.ROTTEN_FLESH, true) >= dropped);
        });
    }

    /** With `everything` off the soldiers collect only what the host claims, the arrows, string and bones of monsters the
     *  village's villagers kill: the defenders' skeletons' bones reach Storage, and a zombie Steve killed leaves its flesh
     *  lying. */
    @Test
    void withEverythingOffTheSoldiersCollectOnlyTheDropsOfTheDefendersOwnKills() throws IOException {
        StartTest.config(run, "soldier_loot", "everything", "false");
        play(run, m -> {
            AABB flesh = zombiesKilledTillOneDrops(m, 3, -3);
            int bones = VillageStock.count(m.overworld, m.village, i -> i == Items.BONE, true);
            lines(m, "summon minecraft:skeleton 5 65 5", "tick 600");
            assertFalse(m.overworld.getEntitiesOfClass(ItemEntity.class, flesh).isEmpty());
            // a skeleton drops 0 to 2 bones: with none, another, one at a time (three at once may beat the defenders)
            for (int i = 0; i < 9 && VillageStock.count(m.overworld, m.village, it -> it == Items.BONE, true) == bones; i++)
                lines(m, "summon minecraft:skeleton 5 65 5", "tick 600");
            assertTrue(VillageStock.count(m.overworld, m.village, i -> i == Items.BONE, true) > bones);
        });
    }

    /** Zombies summoned at x 65 z and killed until one drops something (a zombie drops 0 to 2); the box round the drops. */
    private static AABB zombiesKilledTillOneDrops(Main m, int x, int z) {
        AABB around = new AABB(new BlockPos(x, 65, z)).inflate(2);
        for (int i = 0; i < 20 && m.overworld.getEntitiesOfClass(ItemEntity.class, around).isEmpty(); i++)
            lines(m, "summon minecraft:zombie " + x + " 65 " + z, "attack Zombie 100");
        assertFalse(m.overworld.getEntitiesOfClass(ItemEntity.class, around).isEmpty());
        return around;
    }

    /** How many items lie in the box. */
    private static int dropped(Main m, AABB around) {
        return m.overworld.getEntitiesOfClass(ItemEntity.class, around).stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    // ------------------------------------------------------------------ miner: the Mine's wall ore, the rock

    @Test
    void minersFollowOreUnlessTheVillagePutsDiggingFirst() throws IOException {
        StartTest.config(run, "auto_mines", "enabled", "false");   // the village would refill its dug-out Mine with rock
        BlockPos wall = new BlockPos(15, 52, -14), deep = new BlockPos(17, 53, -14);   // an iron vein going east from the tunnel
        String out = play(run, m -> {
            lines(m, "interact Ivo", "click 11", "set prio.miner.dig 1", "close", "/villager level miner 1 Jonas", "/villager job miner Jonas",
                    "tick 800");                                                      // once along the tunnels
            assertTrue(m.overworld.getBlockState(wall).is(Blocks.IRON_ORE));          // digging first: the walls' ore stays
            lines(m, "interact Ivo", "click 11", "set prio.miner.dig 0", "close", "tick 1200");
            assertTrue(m.overworld.getBlockState(deep).isAir());                      // ore: the vein followed past the wall
            lines(m, "/villager craftcheck diamond");
        });
        assertTrue(out.contains("The village has 1 Diamond"), out);                   // the emerald ore beside the tunnel
    }

    @Test
    void withoutOreFollowingAMinerTakesOnlyTheOreInTheTunnelsWall() throws IOException {
        StartTest.config(run, "miner_ore", "follow_ore", "false", "auto_mines", "enabled", "false");
        play(run, m -> {
            lines(m, "/villager level miner 1 Jonas", "/villager job miner Jonas", "tick 600");
            assertTrue(m.overworld.getBlockState(new BlockPos(15, 52, -14)).isAir());
            assertTrue(m.overworld.getBlockState(new BlockPos(16, 52, -14)).is(Blocks.IRON_ORE));
        });
    }

    @Test
    void aMinerDiggingARefilledMineBringsCobblestoneHome() throws IOException {
        StartTest.config(run, "cobblestone", "miner_chance", "100");
        String out = play(run, m -> lines(m, "/village mine refill", "/villager level miner 1 Jonas", "/villager job miner Jonas",
                "tick 2400", "/villager craftcheck cobblestone 96"));
        assertTrue(has(out, "The village has (9[6-9]|1\\d\\d) Cobblestone: enough for 96"), out);   // 64 at the start
    }

    /** A Druid regrows the Mine's dug-out tunnels, and Storage's cobblestone pays for extra blocks (`druid_extra`). */
    @Test
    void aDruidRegrowsTheMineAndStoragesCobblestonePaysForExtraBlocks() throws IOException {
        StartTest.config(run, "auto_mines", "enabled", "false");   // the village would refill its dug-out Mine itself
        String out = play(run, m -> lines(m, "/village mine status", "/villager level druid 5 Jonas", "/villager job druid Jonas",
                "tick 3000", "/village mine status", "/villager craftcheck cobblestone"));
        assertTrue(out.contains("(64 of 64 tunnel blocks open)"), out);
        Matcher mine = Pattern.compile("\\((\\d+) of 64 tunnel blocks open\\).* Druid regrowing it, (\\d+) extra block").matcher(out);
        Matcher cobble = Pattern.compile("The village has (\\d+) Cobblestone").matcher(out);
        assertTrue(mine.find() && cobble.find(), out);
        int paid = Integer.parseInt(mine.group(2));
        assertTrue(Integer.parseInt(mine.group(1)) < 64 && paid > 0 && Integer.parseInt(cobble.group(1)) <= 64 - paid, out);
    }

    // ------------------------------------------------------------------ lumberjack: trees, the away shift

    @Test
    void lumberjacksLeaveSpotsNearBuildingsUnplanted() throws IOException {
        String out = play(run, m -> {
            lines(m, "/villager level lumberjack 1 Jonas", "/villager job lumberjack Jonas", "/villager giveitem Jonas minecraft:iron_axe",
                    "/villager giveitem Jonas minecraft:oak_sapling 2", "tick 600", "/villager craftcheck oak_log");
            assertTrue(m.overworld.getBlockState(new BlockPos(7, 65, -11)).isAir());              // 3 blocks from Storage
            assertTrue(m.overworld.getBlockState(new BlockPos(20, 65, 16)).is(Blocks.OAK_SAPLING)); // in the open
        });
        assertTrue(out.contains("The village has 56 Oak Log"), out);                             // 48 and the two trees'
    }

    @Test
    void whileItsOwnerIsAwayAVillagesLumberjackWorksAnAwayShiftThatLeavesSpotsNearBuildingsUnplanted() throws IOException {
        // Elmstead's owner, Alex, is offline: its Lumberjack's day is an away shift, worked at dawn.
        String out = play(run, m -> {
            lines(m, "tp 402 65 2", "/villager level lumberjack 1 Lena", "/villager job lumberjack Lena",
                    "/villager giveitem Lena minecraft:iron_axe", "/villager giveitem Lena minecraft:oak_sapling 2", "tick 23000");
            assertTrue(m.overworld.getBlockState(new BlockPos(395, 65, -11)).is(Blocks.OAK_LOG));   // no live work meanwhile
            lines(m, "tick 1000", "/villager craftcheck oak_log");
            assertTrue(m.overworld.getBlockState(new BlockPos(395, 65, -11)).isAir());               // beside Storage
            assertTrue(m.overworld.getBlockState(new BlockPos(390, 65, 12)).is(Blocks.OAK_SAPLING));  // in the open
        });
        assertTrue(out.contains("The village has 40 Oak Log"), out);                             // 32 and the two trees'
    }

    /** The logs wear a Mending axe, and the work's experience mends it as they come in. */
    @Test
    void aLumberjacksMendingAxeIsMendedAsTheLogsComeIn() throws IOException {
        String out = StartTest.start(run, String.join("\n", "/village diary on", "/villager level lumberjack 1 Jonas",
                "/villager job lumberjack Jonas", "/villager giveitem Jonas minecraft:iron_axe[enchantments={levels:{\"minecraft:mending\":1}}]",
                "tick 600"));
        assertTrue(has(out, "\\(Lumberjack\\): D1 [\\d:]+ MENDING repaired \\d+ durability \\(logs\\)"), out);
    }

    // ------------------------------------------------------------------ learning: the Library, intelligence, experience

    @Test
    void readingInTheLibraryPassesTheIntelligenceCapThatLessonsStopAt() throws IOException {
        String out = play(run, m -> {
            // Ivo, the jobless Mayor, reads in the Library by day; Fiona teaches Hazel.
            lines(m, "/villager intelligence 75 Emil", "/villager info Emil", "/villager level teacher 5 Fiona", "/villager job teacher Fiona",
                    "/villager intelligence 48 Hazel", "/villager intelligence 48 Ivo", "tick 1000");
            assertEquals(Intelligence.outsideLibraryCap(), m.village.getModel(npc(m, "Hazel").getNpcId()).brain().skills().intelligence(), 1e-3);
            assertTrue(m.village.getModel(npc(m, "Ivo").getNpcId()).brain().skills().intelligence() > 51f);  // 0.004 a tick uncapped
        });
        assertTrue(out.contains("Intelligence 75 (learns at 1.25x)"), out);
    }

    @Test
    void theFavouriteJobBonusNeedsTheJobToBeCurrentAndFavourite() throws IOException {
        StartTest.config(run, "aussie_villagers", "enabled", "false");
        play(run, m -> {
            lines(m, "/villager level lumberjack 1 Jonas", "/villager job lumberjack Jonas", "/villager giveitem Jonas minecraft:iron_axe",
                    "/villager favourite farmer Jonas", "tick 150");                  // the tree by Storage: not the favourite
            VillagerSkills jonas = m.village.getModel(npc(m, "Jonas").getNpcId()).brain().skills();
            float first = jonas.experience(Profession.LUMBERJACK);
            assertTrue(first > 0f);
            lines(m, "/villager favourite lumberjack Jonas", "tick 250");             // the other tree, as big: the favourite
            assertEquals(first * (1f + Config.SKILLS_FAVOURITE_BONUS.get() / 100f), jonas.experience(Profession.LUMBERJACK) - first, 1e-4);
        });
    }

    // ------------------------------------------------------------------ archer: its weapon's enchantments

    @Test
    void anArchersQuickChargeMultishotCrossbowLoosesSoonerAndThreeArrowsAtATime() throws IOException {
        String out = play(run, m -> {
            lines(m, "/villager level archer 1 Jonas", "/villager job archer Jonas", "/villager giveitem Jonas minecraft:arrow 16",
                    "/villager giveitem Jonas minecraft:crossbow[enchantments={levels:{\"minecraft:quick_charge\":3,\"minecraft:multishot\":1}}]",
                    "tp Jonas 10 65 -14", "summon minecraft:zombie 10 65 -24", "tick 45", "attack Zombie 0");
            // two draws of 8 ticks since the village saw the zombie (within its first second); a bare crossbow takes 19
            assertTrue(npc(m, "Jonas").getInventory().count(Items.ARROW) <= 14);
            boolean extra = false;                                                    // and each shot was three arrows
            for (Entity e : m.overworld.getAllEntities()) extra |= e instanceof AbstractArrow a && a.pickup == AbstractArrow.Pickup.CREATIVE_ONLY;
            assertTrue(extra);
        });
        assertFalse(out.contains("Zombie has 20.0 health left"), out);
    }

    /** The start's Archer restocks with the bow she starts with: with 40 arrows she makes arrows for the empty Storage, from
     *  the flint, sticks and feathers there. */
    @Test
    void theStartsArcherMakesArrowsForAnEmptyStorageWithHerOwnBow() throws IOException {
        StartTest.config(run, "aussie_villagers", "enabled", "false");
        String out = StartTest.start(run, String.join("\n", "/village diary on", "/give Steve minecraft:flint 16 c3f",
                "/give Steve minecraft:feather 16 c3f", "use-block 8 65 -7", "click 54", "click 9", "click 55", "click 10", "close",
                "/villager giveitem Dora minecraft:arrow 40", "tick 1200", "/villager craftcheck arrow", ""));
        assertTrue(has(out, "📖 Dora \\(Archer\\): D1 [\\d:]+ ARCHER Storage is low on arrows \\(0\\): making 64 for Storage\n"), out);
        assertTrue(out.contains("The village has 64 Arrow"), out);
    }

    /** Storage with half the flint and feathers her order needs and no sticks: she makes what its goods allow, with its
     *  planks for sticks. */
    @Test
    void theArcherMakesWhatArrowsStoragesGoodsAllowWithPlanksForSticks() throws IOException {
        String out = play(run, m -> {
            lines(m, "/village diary on", "use-block 6 65 -7", "click 2", "click 27", "close", "/give Steve minecraft:flint 8 c3f",
                    "/give Steve minecraft:feather 8 c3f", "use-block 8 65 -7", "click 54", "click 9", "click 55", "click 10", "close",
                    "/villager giveitem Dora minecraft:arrow 40", "tick 1200");
            assertEquals(32, VillageStock.count(m.overworld, m.village, i -> i == Items.ARROW, true));
        });
        assertTrue(has(out, "ARCHER Storage is low on arrows \\(0\\): making 64 for Storage\n"), out);
    }

    /** Below half a quiver, the Archer fetches what her quiver lacks from the village's arrows in Storage. */
    @Test
    void anArcherLowOnArrowsFetchesThemFromStorage() throws IOException {
        play(run, m -> {
            lines(m, "/give Steve minecraft:arrow 64 c3f", "use-block 8 65 -7", "click 54", "click 9", "close",
                    "/villager giveitem Dora minecraft:arrow 20", "tick 1200");
            assertEquals(64, npc(m, "Dora").getInventory().count(Items.ARROW));
            assertEquals(20, VillageStock.count(m.overworld, m.village, i -> i == Items.ARROW, true));
        });
    }

    /** Back at their jobs without their tools, workers take them from Storage into hand: Cedric the better of its swords,
     *  Bram the hoe Steve put there, and Dora, set to the crossbow, the village's crossbow rather than the bow she stowed
     *  (one bow: the hand held the pack's). */
    @Test
    void workersWithoutTheirToolsTakeThemFromStorage() throws IOException {
        StartTest.config(run, "aussie_villagers", "enabled", "false");
        String out = play(run, m -> {
            lines(m, "/villager level farmer 1 Cedric", "/villager job farmer Cedric", "/villager job guard Cedric",
                    "/villager level farmer 1 Dora", "/villager job farmer Dora", "/villager job archer Dora",
                    "interact Dora", "click 10", "set additions.archer_weapon 1", "close", "give minecraft:iron_hoe",
                    "/give Steve minecraft:crossbow 1 c3f", "use-block 8 65 -7", "click 54", "click 9", "click 55", "click 10", "close",
                    "tick 600");
            assertEquals(0, npc(m, "Cedric").getMainHandItem().getDamageValue());
            assertTrue(npc(m, "Cedric").getMainHandItem().is(Items.IRON_SWORD));
            assertTrue(npc(m, "Bram").getMainHandItem().is(Items.IRON_HOE));
            assertTrue(npc(m, "Dora").getMainHandItem().is(Items.CROSSBOW));
            assertEquals(1, VillageStock.count(m.overworld, m.village, i -> i == Items.BOW, true));
        });
        assertTrue(out.contains("Dora is now a Farmer (level 1). Took to Storage: Bow.\n"), out);
    }

    // ------------------------------------------------------------------ cook: fuel within reach

    /** Storage runs short of coal (four left, moved to the emerald chest) and that chest is walled in: the Cook's walk for
     *  coal fails, and she burns planks from a chest she can reach instead. */
    @Test
    void cooksCountOnlyFuelTheyCanCarryOrReach() throws IOException {
        StartTest.config(run, "aussie_villagers", "enabled", "false");
        List<String> in = new ArrayList<>(List.of("use-block 8 65 -7", "click 2", "click 45", "close",
                "use-block 9 65 -7", "click 45 right", "click 1 right", "click 1 right", "click 1 right", "click 1 right",
                "click 45", "close", "give minecraft:stone 8"));
        for (String xz : List.of("7 -7", "7 -6", "8 -6", "9 -6"))
            for (int y = 65; y <= 66; y++) in.add("place minecraft:stone " + xz.replace(" ", " " + y + " "));
        in.addAll(List.of("/village diary on", "tick 100"));
        String out = StartTest.start(run, String.join("\n", in));
        assertTrue(out.contains("Anna (Cook): D1 06:03 COOK can't get Coal: burning Oak Planks instead"), out);
    }

    /** Storage's coal taken out: the Cook burns planks for the charcoal she makes from its logs, and then bakes. */
    @Test
    void withNoCoalTheCookBurnsPlanksForCharcoalAndStillBakes() throws IOException {
        play(run, m -> {
            NpcEntity anna = npc(m, "Anna");
            lines(m, "use-block 8 65 -7", "click 2", "click 27", "close",
                    "interact Anna", "click 10", "set stock_target 48", "close", "tick 3000");
            assertEquals(8, anna.getInventory().count(Items.CHARCOAL));
            assertEquals(2, VillageStock.count(m.overworld, m.village, i -> i == Items.WHEAT, true));  // 18 of 20 baked
        });
    }

    /** No coal in Storage and 40 more of the village's logs: with nothing to forge, the Blacksmith burns spare logs to
     *  charcoal into Storage. (Jonas is made the smith: the mod keeps each smith's next charcoal check by game time for as
     *  long as the JVM runs, and Gus's idle days in the tests before leave his past this world's clock.) */
    @Test
    void withNothingToForgeTheBlacksmithBurnsSpareLogsToCharcoal() throws IOException {
        String out = StartTest.start(run, String.join("\n", "/villager level farmer 1 Gus", "/villager job farmer Gus",
                "/villager level blacksmith 1 Jonas", "/villager job blacksmith Jonas", "use-block 8 65 -7", "click 2", "click 27", "close",
                "/give Steve minecraft:oak_log 40 c3f", "use-block 6 65 -7", "click 54", "click 3", "close",
                "/village diary on", "tick 3600", "/villager craftcheck charcoal"));
        assertTrue(out.contains("(Blacksmith): BLACKSMITH made 6 charcoal from 8 logs"), out);   // (Jonas may be an Aussie now)
        assertTrue(out.contains("The village has 6 Charcoal"), out);
    }

    /** Two smiths with raw iron to smelt: the second takes the Forge's other furnace instead of queueing at the first. */
    @Test
    void smithsTakeAFreeFurnaceInsteadOfQueueing() throws IOException {
        String out = StartTest.start(run, String.join("\n", "/villager level blacksmith 1 Fiona", "/villager job blacksmith Fiona",
                "give minecraft:raw_iron 2", "use-block 8 65 -7", "click 54", "click 9", "close", "/village diary on", "tick 100"));
        // (either may have turned out an Aussie with a new name)
        Matcher smiths = Pattern.compile("(.+) \\(Blacksmith\\): D1 06:00 SMITH making Iron Ingot at (-?\\d+, 65, -15)").matcher(out);
        assertTrue(smiths.find(), out);
        String first = smiths.group(1), at = smiths.group(2);
        assertTrue(smiths.find(), out);
        assertNotEquals(first, smiths.group(1), out);
        assertNotEquals(at, smiths.group(2), out);
    }

    /** Two smiths recycling worn gear: each works at the Forge's anvil, not at one of its furnaces. */
    @Test
    void smithsRecycleAtTheAnvilNotAtAFurnace() throws IOException {
        String out = StartTest.start(run, String.join("\n", "/villager level blacksmith 1 Fiona", "/villager job blacksmith Fiona",
                "/village diary on", "tick 100"));
        Matcher smiths = Pattern.compile("\\(Blacksmith\\): D1 06:00 SMITH recycling .+ at (-?\\d+, 65, -15)").matcher(out);
        for (int i = 0; i < 2; i++) {
            assertTrue(smiths.find(), out);
            assertEquals("-10, 65, -15", smiths.group(1), out);
        }
    }

    /** The Blacksmith comes from the west for a sword's sticks: the Storage names the food chest beside the wood chest as his
     *  spot, and he stands on the open floor instead. */
    @Test
    void aSmithFetchingFromStorageStandsOnTheFloorNotInTheChestBeside() throws IOException {
        List<BlockPos> chests = List.of(FOOD_CHEST, new BlockPos(6, 65, -7), new BlockPos(8, 65, -7), new BlockPos(9, 65, -7));
        play(run, m -> {
            NpcEntity gus = npc(m, "Gus");
            boolean fetched = false;
            m.perform("stock minecraft:iron_sword 2");                // Storage's worn sword counts as one
            for (int t = 0; t < 300; t++) {
                m.tick(1);
                int tt = t;
                assertFalse(gus.getNavigation().isDone() && chests.contains(gus.blockPosition()), () -> "Gus stands in a chest at tick " + tt);
                fetched |= gus.getInventory().count(Items.STICK) > 0;
            }
            assertTrue(fetched);
        });
    }

    // ------------------------------------------------------------------ cook, torches, builder, smith, Storage

    /** With the Cook's stock target raised, she bakes from Storage's wheat though the village ate little bread (the full
     *  stock rule), and keeps the bread as her packed lunch. */
    @Test
    void theCookBakesUpToHerStockTargetAndKeepsHerLunch() throws IOException {
        play(run, m -> {
            NpcEntity anna = npc(m, "Anna");
            lines(m, "interact Anna", "click 10", "set stock_target 48", "close", "tick 1500");
            assertTrue(anna.getInventory().count(Items.BREAD) >= 6);
            assertEquals(2, VillageStock.count(m.overworld, m.village, i -> i == Items.WHEAT, true));  // 18 of 20 baked
            assertEquals(32, VillageStock.count(m.overworld, m.village, i -> i == Items.BREAD, true)); // none brought back
        });
    }

    /** Storage runs out of torches: the Builder makes more, burning saplings from Storage instead of planks. */
    @Test
    void theBuilderBurnsSaplingsFromStorageWhenMakingTorches() throws IOException {
        String out = StartTest.start(run, String.join("\n", "give minecraft:oak_sapling 16", "use-block 6 65 -7", "click 54", "click 10",
                "close", "use-block 8 65 -7", "click 4", "click 27", "close", "/village diary on", "tick 600", "use-block 6 65 -7"));
        assertTrue(out.contains("(Builder): TORCH burnt 8 saplings as fuel"), out);
        assertTrue(out.contains("slot 10: 8 x Oak Sapling"), out);
    }

    /** A tower too tall for a reach of 5: the Builder smelts the stone bricks it lacks from cobblestone and climbs
     *  scaffolding to finish it, never standing in the cell he builds. */
    @Test
    void theBuilderMakesTheTowersBricksAndClimbsScaffoldingToFinishIt() throws IOException {
        StartTest.config(run, "builder_reach", "blocks", "5");
        String out = play(run, m -> {
            lines(m, "build tower 0 65 -12", "tick 2400");
            assertTrue(m.overworld.getBlockState(new BlockPos(0, 72, -12)).is(Blocks.STONE_BRICKS));
            // the bricks' stone was smelted from cobblestone, not taken from Storage's stone
            assertEquals(32, VillageStock.count(m.overworld, m.village, i -> i == Items.STONE, true));
            assertTrue(VillageStock.count(m.overworld, m.village, i -> i == Items.COBBLESTONE, true) <= 56);
        });
        assertTrue(out.contains("Build project: tower at 0, 65, -12 (1x8x1) in Oakbrook"), out);
        assertTrue(out.contains("Builders put up scaffolding to reach high blocks"), out);
        assertFalse(out.contains("stuck inside a block"), out);
    }

    /** Two swords on the Stock tab: the Blacksmith leaves the first in Storage while there for the second one's iron. */
    @Test
    void theBlacksmithBanksFinishedWorkWhileFetchingForTheNextOrder() throws IOException {
        String out = play(run, m -> {
            lines(m, "stock minecraft:iron_sword 3", "tick 1500");               // Storage's worn sword counts as one
            assertEquals(3, VillageStock.count(m.overworld, m.village, i -> i == Items.IRON_SWORD, true));
        });
        assertTrue(out.contains("Stock tab: keep 3 Iron Sword"), out);
        assertTrue(has(out, "Blacksmith .+ left finished work in Storage while fetching: 1x Iron Sword"), out);
    }

    /** Each maker has its own rows on the Stock tab, and the Enchanter's page takes more than eight book orders. */
    @Test
    void stockRowsArePerMakerAndTheEnchanterTakesMoreBookOrders() throws IOException {
        StartTest.config(run, "stock_orders", "rows_per_maker", "1");
        StringBuilder in = new StringBuilder("/villager level enchanter 1 Kit\n/villager job enchanter Kit\n");
        for (int i = 1; i <= 9; i++) in.append("book-order minecraft:sharpness ").append(i).append(" 1\n");
        String out = StartTest.start(run, in + "stock minecraft:iron_sword 1\nstock minecraft:iron_axe 1\nstock minecraft:bread 16\n");
        assertTrue(out.contains("Book orders: 9 (1 x minecraft:sharpness 9 added)."), out);
        assertTrue(out.contains("Stock tab: no room for a row of Iron Axe."), out);
        assertTrue(out.contains("Stock tab: keep 1 Iron Sword; keep 16 Bread"), out);
    }

    /** The smith's ingots reach Storage, so the Merchant buys them: the Tradesman sells the sell box's to him, the
     *  market's payment shows in his ledger, and she takes it to Storage. */
    @Test
    void theTradesmanSellsTheVillagesOwnGoodsFromTheSellBoxToTheMerchantAndTakesThePayToStorage() throws IOException {
        // no request of his own: one for 16 Iron Ingot (picked by his random id) would take the box's ingots instead
        StartTest.config(run, "merchant", "requests", "false");
        String out = StartTest.start(run, String.join("\n", "give minecraft:raw_iron 1", "use-block 8 65 -7", "click 54", "click 9", "close",
                "give minecraft:iron_ingot 16", "use-block 13 65 -1", "click 54", "click 0", "close", "tick 30000", "use-block 13 65 -1",
                "close", "interact Merchant", "close", "/village supplies"));
        assertTrue(out.contains("Sell box: 0 items for the tradesman to sell."), out);
        assertTrue(has(out, "Merchant ledger: market paid \\d+ \\(asked \\d+\\) to Oakbrook"), out);
        Matcher sold = Pattern.compile("Sold: Iron Ingot x16 \\(\\+(\\d+) emeralds\\)").matcher(out);
        assertTrue(sold.find(), out);
        assertTrue(out.contains("Village emeralds in Storage: " + (24 + Integer.parseInt(sold.group(1))) + "\n"), out);   // 24 at the start
    }

    // ------------------------------------------------------------------ sleep

    @Test
    void aVillagerWithNoBedSleepsAgainstAWallOfTheTownHall() throws IOException {
        // Elmstead's Tradesman has no bed; she carries her supper, so she goes to bed from her stall at dusk
        String out = StartTest.start(run, "tp 402 65 2\n/village diary on\n/villager giveitem Lena minecraft:bread 4\ntick 13100\n"
                + "/villager Lena\n");
        // in the Town Hall, 8 to 12 blocks north of Steve, out of the 6 blocks a wall spot is looked for around her (the
        // claim is written in her diary when it is new, not when a start before in this JVM made it)
        assertTrue(has(out, "Lena is glowing for 60 seconds: ([89]|1[012]) blocks N\n"), out);
    }

    // ------------------------------------------------------------------ fighting: spread over monsters

    /** Four guards by two zombies that stay put: three go for the one in their midst, and the fourth, finding it crowded, for
     *  the other, which is fought while the first still stands. */
    @Test
    void fightersSpreadOverMonstersWhenOneIsCrowded() throws IOException {
        play(run, m -> {
            // (each with a sword: a guard without one would go for Storage's)
            lines(m, "/villager level guard 1 Anna", "/villager job guard Anna", "/villager level guard 1 Bram", "/villager job guard Bram",
                    "/villager level guard 1 Emil", "/villager job guard Emil", "/villager giveitem Anna minecraft:iron_sword",
                    "/villager giveitem Bram minecraft:iron_sword", "/villager giveitem Emil minecraft:iron_sword",
                    "tick 19",   // the watch counts monsters each second
                    "tp Anna 14 65 -4", "tp Bram 15 65 -4", "tp Cedric 16 65 -4", "tp Emil 15 65 3",
                    "summon minecraft:zombie 15 65 -1 {NoAI:1b}", "summon minecraft:zombie 15 65 9 {NoAI:1b}");
            List<Zombie> z = m.overworld.getEntitiesOfClass(Zombie.class, new AABB(10, 60, -10, 30, 70, 20));
            Zombie near = z.get(0).getZ() < 5 ? z.get(0) : z.get(1), far = near == z.get(0) ? z.get(1) : z.get(0);
            boolean both = false;
            for (int t = 0; t < 60 && !both; t++) {
                lines(m, "tick 1");
                both = near.isAlive() && far.getHealth() < far.getMaxHealth();
            }
            assertTrue(both, "the far zombie was fought only once the near one was dead");
        });
    }
}

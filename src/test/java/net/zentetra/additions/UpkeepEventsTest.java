// Village upkeep run from the server tick (Events.onTick, onEntityTick) and the mod's reactions to game events
// (damage, death, spawn, drops, explosions, conversions, block breaks and places), driven through the start.
package net.zentetra.additions;

import static net.zentetra.additions.StartTest.lines;
import static net.zentetra.additions.StartTest.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alex.test.entity.NpcEntity;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpkeepEventsTest {
    @TempDir
    Path run;

    /** Writes these lines as the run's config file before its first start; every value left out takes its default. */
    private void config(String... lines) throws IOException {
        Path file = run.resolve("world/serverconfig/zentetra_additions-server.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, String.join("\n", lines) + "\n");
    }

    /** What the start printed in answer to each time the line was played, in order. */
    private static List<String> replies(String out, String line) {
        List<String> all = new ArrayList<>();
        for (int at = out.indexOf("> " + line + "\n"); at >= 0; at = out.indexOf("> " + line + "\n", at + 1)) {
            String rest = out.substring(at + line.length() + 3);
            int next = rest.indexOf("\n> ");
            all.add(next < 0 ? rest : rest.substring(0, next + 1));
        }
        return all;
    }

    private static String group(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        assertTrue(m.find(), regex + " in\n" + out);
        return m.group(1);
    }

    private static int count(String out, String part) { return out.split(Pattern.quote(part), -1).length - 1; }

    // First in this JVM: the alert pacing per village is kept in memory across the starts of the class.
    @Test
    @Order(1)
    void aMonsterHittingAVillagerAlertsTheOwnerAwayButAMembersBlowDoesNot() throws IOException {
        config("[aussie_villagers]", "enabled = false");   // the villagers keep their names
        String out = StartTest.start(run, "summon minecraft:zombie 6 65 6\ntp 400 65 400\nattack Bram 1\ntick 60\n");
        assertFalse(replies(out, "attack Bram 1").get(0).contains("being attacked"), out);
        assertEquals(1, count(out, "[to Steve] [Oakbrook] Anna (Cook) is being attacked by Zombie!"), out);
    }

    @Test
    void villageTipsReachPlayersInAVillageOnly() throws IOException {
        config("[village_tips]", "every_minutes = 1");
        String out = StartTest.start(run, "tick 1200\ntp 200 65 200\ntick 2400\n");
        assertTrue(replies(out, "tick 1200").get(0).contains("[to Steve] Village tip: "), out);
        assertFalse(replies(out, "tick 2400").get(0).contains("Village tip"), out);
    }

    @Test
    void aCoupleAsleepAtHomeWithASpareBedHasABabyAndTheDashboardSaysWhyNoMore() throws IOException {
        String out = StartTest.start(run, "tick 14000\n/village dashboard\n");   // the start's house has one spare bed
        assertTrue(out.contains("Births: Oakbrook had a baby (0 spare house beds)"), out);
        assertTrue(out.contains("People: 12 villagers, 2 children."), out);
        assertTrue(out.contains("Why no babies: No spare house bed"), out);
    }

    /** A baby born in the village is given the house's spare bed as it is born. */
    @Test
    void aNewbornIsGivenAFreeHouseBed() throws IOException {
        String out = StartTest.start(run, "tick 14000\n/villager find homeless\n");
        assertTrue(out.contains("A baby villager was born"), out);
        assertTrue(replies(out, "/villager find homeless").get(0).contains("Every villager in Oakbrook has a bed."), out);
    }

    @Test
    void stuckVillagersAreSentBackToTheBellAtOnceWhenChokingElseAfterTheWait() throws IOException {
        config("[aussie_villagers]", "enabled = false");   // the villagers keep their names
        // A stone at Hazel's head: she chokes (the game's in-wall damage, each second) and is moved at once; Ivo (jobless) on
        // the Storage's roof sets off for the Library, stops at the roof's south edge (a drop of four) and is moved after the wait
        String out = StartTest.start(run, "give minecraft:stone\nplace minecraft:stone 1 66 2\ntp Ivo 7 69 -5\ntick 21\ntick 2600\n");
        String atOnce = replies(out, "tick 21").get(0);
        assertTrue(atOnce.contains("[to Steve] \u2714 Hazel was stuck inside a block, so it was moved back to the bell in Oakbrook."), out);
        assertTrue(out.contains("Ivo was stuck at 6, 69, -2 for 2 min (off the walkable map): sent back to the bell in Oakbrook"), out);
        assertEquals(1, count(out, " was stuck at "), out); // the others, on the village's walkable map, are left alone
    }

    @Test
    void catsAppearNearThePlayerUnlessTheVillageSwitchesThemOff() throws IOException {
        config("[village_cats]", "every_seconds = 10");
        String out = StartTest.start(run, "interact Ivo\nclick 11\nset additions.cats off\nclose\ntick 2000\nattack Cat 1\n"
                + "interact Ivo\nclick 11\nset additions.cats on\nclose\ntick 4000\nattack Cat 1\n");
        List<String> cat = replies(out, "attack Cat 1");
        assertTrue(cat.get(0).contains("No entity named Cat"), out);
        assertTrue(cat.get(1).contains("[server] Cat has "), out);
    }

    @Test
    void ironGolemsAppearByTheGatheredVillagersUnlessTheVillageSwitchesThemOff() throws IOException {
        config("[iron_golems]", "every_seconds = 5");
        String out = StartTest.start(run, "interact Ivo\nclick 11\nset additions.golems off\nclose\ntick 1200\nattack Iron Golem 1\n"
                + "interact Ivo\nclick 11\nset additions.golems on\nclose\ntick 1200\nattack Iron Golem 1\n");
        List<String> golem = replies(out, "attack Iron Golem 1");
        assertTrue(golem.get(0).contains("No entity named Iron Golem"), out);
        assertTrue(golem.get(1).contains("[server] Iron Golem has "), out);
    }

    @Test
    void villagersWalkFasterOnRoadsAndWearTheGroundTheyStandOn() throws IOException {
        config("[idle_builder]", "paths = true");   // path heat is kept for the Builder's paths
        play(run, m -> {
            lines(m, "give minecraft:cobblestone", "break -18 64 18", "place minecraft:cobblestone -18 64 18",
                    "tp Hazel -18 65 18", "tick 4");
            // Nothing prints a villager's speed or the ground's wear: both are read from the world and the mod here.
            NpcEntity hazel = (NpcEntity) m.find("Hazel");
            assertEquals(0.7 * 1.2, hazel.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9); // cobblestone: 20% faster
            lines(m, "tp Hazel -17 65 18", "tick 100");
            assertEquals(0.7, hazel.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);        // grass: no road
            var heat = PathHeat.heat.getOrDefault(m.village.getVillageId(), Map.of());
            assertTrue(heat.getOrDefault(new BlockPos(-17, 64, 18).asLong(), 0) >= 1, heat.toString());
            assertFalse(heat.containsKey(new BlockPos(-18, 64, 18).asLong()), heat.toString()); // cobblestone takes no track
        });
    }

    @Test
    void rightClickingABedReachesTheVillagerSleepingInIt() throws IOException {
        config("[aussie_villagers]", "enabled = false");   // Anna keeps her name
        String out = StartTest.start(run, "use-block -13 65 -6\ntick 14000\nuse-block -13 65 -6\n"); // the foot of Anna's bed
        List<String> bed = replies(out, "use-block -13 65 -6");
        assertFalse(bed.get(0).contains("(menu)"), out);                   // by day the bed is empty
        assertTrue(bed.get(1).contains("[to Steve] (menu) Anna: skills"), out);
    }

    @Test
    void aVillagerStuckInDeepWaterIsLiftedOntoDryLand() throws IOException {
        String out = play(run, m -> {
            // The start's world holds no water and no console line pours any: the pond is dug and filled here.
            for (int x = -20; x <= -18; x++)
                for (int z = 18; z <= 20; z++) m.overworld.setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.WATER.defaultBlockState());
            lines(m, "tp Hazel -19 64 19", "tick 200");
            assertTrue(m.find("Hazel").isInWater());
            m.perform("tick 120");
            assertFalse(m.find("Hazel").isInWater());
        });
        assertTrue(out.contains("Hazel couldn't get out of the water at -19, 64, 19: lifted out onto -21, 65, 19"), out);
    }

    @Test
    void aBookshelfBesideABedTeachesItsSleeperOnceANight() throws IOException {
        config("[aussie_villagers]", "enabled = false");   // Anna keeps her name
        String out = StartTest.start(run, "give minecraft:bookshelf\nplace minecraft:bookshelf -13 65 -5\n/village dashboard\n"
                + "/village diary on\ntick 18000\n");
        assertTrue(out.contains("[to Steve] Bedside bookshelves: 1 of 11 beds"), out);
        assertEquals(1, count(out, " read before bed: +0.10 intelligence"), out);
        assertTrue(out.contains("[to Steve] \uD83D\uDCD6 Anna (Cook): D1 "), out);
    }

    @Test
    void anAussieIsBoostedOnceAndAnswersAClickInItsOwnVoice() throws IOException {
        config("[aussie_villagers]", "boost_min = 15", "boost_max = 15");
        play(run, m -> {
            m.perform("tick 1200");
            String name = group(StartTest.printed(), "they're an Aussie! Call 'em (.+) from now on\\.");
            lines(m, "/villager info " + name, "interact " + name, "interact " + name, "tick 600", "interact " + name);
            String out = StartTest.printed();
            assertTrue(replies(out, "/villager info " + name).get(0).contains("  Intelligence 15 "), out);
            List<String> clicks = replies(out, "interact " + name);
            assertTrue(clicks.get(0).contains("[to Steve] <" + name + "> "), out);
            assertFalse(clicks.get(1).contains("<" + name + ">"), out);   // once every 30 seconds
            NpcEntity aussie = (NpcEntity) m.find(name);
            String first = name.split(" ")[0];
            assertTrue(Arrays.stream(AussieLines.lines(AussieLines.role(aussie.getProfession()), AussieLines.Action.CLICK))
                    .anyMatch(l -> clicks.get(2).contains("<" + name + "> " + l.replace("{n}", first).replace("{p}", "Steve"))), out);
        });
    }

    @Test
    void aRanchFetchesAWanderingAnimalOfAKindItKeeps() throws IOException {
        String out = StartTest.start(run, "summon minecraft:pig 7 65 0\ntick 600\nsummon minecraft:cow 8 65 0\ntick 600\n");
        String fetched = "Fix active: Ranchers bring in wandering animals near the buildings";
        assertFalse(replies(out, "tick 600").get(0).contains(fetched), out);   // the Ranch keeps no pigs
        assertTrue(replies(out, "tick 600").get(1).contains(fetched), out);
    }

    @Test
    void aCreepersBlastBecomesARepairBountyWhoseMarksFollowTheRepairs() throws IOException {
        String out = play(run, m -> {
            lines(m, "summon minecraft:creeper 3 65 -4", "explode Creeper 3 65 -4 3", "tick 1200", "/village bounties");
            String id = group(StartTest.printed(), "#(\\d+) Repair 32 blocks the monsters broke");
            lines(m, "/village bounties accept " + id, "tick 40", "give minecraft:oak_planks", "place minecraft:oak_planks 4 65 -5", "tick 40");
        });
        String marks = replies(out, "tick 40").get(0);
        assertTrue(marks.contains("[Menu Expander] repair marks for Steve\n  beam at 3, 62, -4\n"), out);
        assertTrue(marks.contains("\n  block at 4, 65, -5: minecraft:oak_planks\n"), out);
        String after = replies(out, "tick 40").get(1);
        assertTrue(after.contains("[Menu Expander] repair marks for Steve\n"), out);
        assertFalse(after.contains("block at 4, 65, -5"), out);   // put back
    }

    @Test
    void aMobsBreakIsCreditedWhenPutBackWithTheSameBlockAndThePlayersOwnBreaksAndTossesAreMarkedTheirs() throws IOException {
        String out = play(run, m -> {
            lines(m, "give minecraft:oak_planks 2", "give minecraft:cobblestone", "summon minecraft:zombie 3 65 -3",
                    "grief Zombie 4 65 -5", "tick 1", "place minecraft:cobblestone 4 65 -5", "break 4 65 -5",
                    "place minecraft:oak_planks 4 65 -5", "toss");
            List<ItemEntity> items = m.overworld.getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(0, 65, 0)).inflate(16));
            assertEquals(3, items.size(), items.toString());
            // the zombie's plank lies unmarked; the broken cobblestone and the tossed plank are the player's
            assertEquals(2, items.stream().filter(PlayerDrops::isPlayers).count(), items.toString());
            assertTrue(items.stream().anyMatch(i -> i.getItem().is(Items.COBBLESTONE) && PlayerDrops.isPlayers(i)), items.toString());
        });
        assertEquals(1, count(out, "+1 standing with Oakbrook: repaired monster damage"), out); // not for the cobblestone
        assertTrue(replies(out, "place minecraft:oak_planks 4 65 -5").get(0).contains("+1 standing with Oakbrook: repaired monster damage"), out);
    }

    @Test
    void aZombieVillagerCuredWithAGoldenAppleTurnsIntoAVillagerOfTheVillage() throws IOException {
        String out = play(run, m -> {
            lines(m, "summon minecraft:zombie_villager 2 65 -2", "give minecraft:golden_apple");
            m.find("Zombie Villager").setInvulnerable(true); // else the village's defenders kill it while it is cured
            lines(m, "cure Zombie Villager", "tick 6000", "/village dashboard");
        });
        assertTrue(out.contains("[to Steve] A cured villager has joined Oakbrook."), out);
        assertTrue(out.contains("People: 12 villagers"), out);
    }

    /** A cured villager's id is its entity's, so its death counts in the census as any villager's (the census before
     *  and after it: the zombie villager may have killed someone while it was cured). */
    @Test
    void aCuredVillagersDeathCountsInTheCensus() throws IOException {
        config("[aussie_villagers]", "enabled = false");   // the villagers keep their names
        String out = StartTest.start(run, "summon minecraft:zombie_villager 2 65 -2 {Invulnerable:1b}\ngive minecraft:golden_apple\n"
                + "cure Zombie Villager\ntick 6000\n/village census\nattack Nora 1000\n/village census\n");
        StartTest.has(out, "A cured villager has joined Oakbrook.", "[server] Nora died");
        Matcher m = Pattern.compile("    People: (\\d+)\n[\\s\\S]*?    Deaths: (\\d+)\n").matcher(out);
        assertTrue(m.find(), out);
        int people = Integer.parseInt(m.group(1)), deaths = Integer.parseInt(m.group(2));
        assertTrue(m.find(), out);
        assertEquals(people - 1, Integer.parseInt(m.group(1)), out);
        assertEquals(deaths + 1, Integer.parseInt(m.group(2)), out);
    }

    /** A villager cured in Oakbrook, which has no Aussie yet (none converted), gets its name as the village's Aussie. */
    @Test
    void aCuredVillagerIsNamedAsTheVillagesAussie() throws IOException {
        config("[aussie_villagers]", "convert_existing = false");
        String out = play(run, m -> {
            lines(m, "summon minecraft:zombie_villager 2 65 -2", "give minecraft:golden_apple");
            m.find("Zombie Villager").setInvulnerable(true); // else the village's defenders kill it while it is cured
            lines(m, "cure Zombie Villager", "tick 6000", "/villager find aussies");
        });
        String aussies = replies(out, "/villager find aussies").get(0);
        assertTrue(out.contains("[to Steve] A cured villager has joined Oakbrook.") && aussies.contains("1 of 1 Aussie in Oakbrook"), out);
        assertFalse(group(aussies, "\\[to Steve\\]   (.+?)  ").equals("Npc"), aussies);   // named the Aussie way, and boosted
        assertTrue(aussies.contains("  boosted\n"), aussies);
    }

    @Test
    void aNaturalSpawnCountsForTokensButASlimesSplitDoesNot() throws IOException {
        play(run, m -> {
            lines(m, "summon minecraft:zombie 5 65 5", "summon minecraft:slime 6 65 6");
            assertFalse(DefenderTokens.farmed(m.find("Zombie")));
            ((Slime) m.find("Slime")).setSize(4, true); // a summoned slime's size is random (1, 2 or 4): only a big one splits
            m.perform("attack Slime 100");
            List<Slime> children = m.overworld.getEntitiesOfClass(Slime.class, new AABB(new BlockPos(6, 65, 6)).inflate(2));
            assertFalse(children.isEmpty());
            assertTrue(children.stream().allMatch(s -> s.getSize() == 2 && DefenderTokens.farmed(s)));
        });
    }

    // ---- food upkeep: HayUnpacking ----

    @Test
    void hayBalesInStorageBecomeWheatWhenWheatRunsLow() throws IOException {
        // Steve takes the wheat (chest slot 3) out and puts 4 of the village's own bales in (from his hotbar, menu slot 54).
        String out = play(run, m -> lines(m, "/give Steve minecraft:hay_block 4 " + m.village.getVillageId(),
                "use-block 5 65 -7", "click 3", "click 27", "click 54", "click 20", "close", "tick 1200", "use-block 5 65 -7"));
        String chest = out.substring(out.lastIndexOf("> use-block 5 65 -7"));
        var wheat = java.util.regex.Pattern.compile("slot \\d+: (\\d+) x Wheat").matcher(chest);
        var hay = java.util.regex.Pattern.compile("slot 20: (\\d) x Hay Bale").matcher(chest);
        assertTrue(wheat.find(), chest);
        int w = Integer.parseInt(wheat.group(1)), bales = hay.find() ? Integer.parseInt(hay.group(1)) : 0;
        assertTrue(w > 0 && w % 9 == 0 && w / 9 + bales == 4, chest);    // bales opened into wheat, none lost
    }
}

// Rally horn, villager panels, raids and sieges, village alarms, defender squads, stray defenders, frozen foes,
// the defenders' kit and kills, and raw food last, each driven through the start with its console lines.
package net.zentetra.additions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// The host's alarms and threats and the mod's timers are static and keyed by game time, which starts again at 0 with
// each start in this JVM: the alarm tests run first, the tests that run a day last.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DefenceTest {
    private static final int LAST = Integer.MAX_VALUE;

    @TempDir
    Path run;

    /** The server config file before the first start: these lines (the start fills in every other value), and no
     *  Aussie renamed at random, so that villagers keep their names. */
    private void config(String toml) throws IOException {
        Path file = run.resolve("world/serverconfig/zentetra_additions-server.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[aussie_villagers]\nenabled = false\n" + toml);
    }

    /** A fresh start on the input lines; all it printed, with no feature failed. */
    private String start(String... lines) throws IOException {
        return StartTest.start(run, String.join("\n", lines) + "\n");
    }

    /** The first match of the pattern in the output (it must match). */
    private static Matcher find(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        assertTrue(m.find(), "no match for " + regex + "\n" + out);
        return m;
    }

    // ------------------------------------------------------------------ rally horn

    @Test
    void theRallyHornCallsOnlyItsOwnVillagesSoldiersAndSendsThemBack() throws IOException {
        config("");
        String out = start("use", "/village rallyhorn", "tp 500 65 500", "use", "tp 402 65 2", "use", "tp 2 65 2",
                "sneak-use", "use", "tick 200", "/villager Dora", "sneak-use");
        assertTrue(out.contains("> use\n> /village rallyhorn\n[to Steve] Gave a Rally Horn to Steve.\n[to Steve] (received) 1 x Rally Horn\n"), out);
        assertTrue(out.contains("> tp 500 65 500\n> use\n[to Steve] Blow the Rally Horn inside your village to call its soldiers.\n"), out);
        // Elmstead, where Steve is an officer: Oakbrook's soldiers don't answer there
        assertTrue(out.contains("> tp 402 65 2\n> use\n[to Steve] No soldiers answer: the village has no Guards, Captains, Archers, Mages or Clerics nearby.\n"), out);
        assertTrue(out.contains("> sneak-use\n[to Steve] No soldiers are following your Rally Horn.\n"), out);
        assertTrue(out.contains("[to Steve] Rally! 3 soldiers are coming to your side for 2 minutes."), out);
        // Dora walked from 6 blocks away to Steve's side
        assertTrue(Integer.parseInt(find(out, "Dora is glowing for 60 seconds: (\\d+) blocks?").group(1)) <= 3, out);
        assertTrue(out.contains("> sneak-use\n[to Steve] (action bar) Stand down! 3 soldiers go back to duty.\n"), out);
    }

    @Test
    void theSoldiersGoBackWhenTheVillagesRallyMinutesRunOut() throws IOException {
        config("");
        String out = start("interact Ivo", "click 11", "set additions.rally_minutes 1", "close", "/village rallyhorn", "use",
                "tick 1300", "sneak-use");
        assertTrue(out.contains("Rally! 3 soldiers are coming to your side for 1 minutes."), out);
        assertTrue(out.contains("> sneak-use\n[to Steve] No soldiers are following your Rally Horn.\n"), out);
    }

    /** Menu Expander holds the sieges switch (More rules), so a sneak-click at the Mayor opens his shop like a click. */
    @Test
    void theMayorsShopSellsTheRallyHornForTheVillagesEmeralds() throws IOException {
        String out = StartTest.play(run, m -> StartTest.lines(m, "sneak-interact Ivo", "interact Ivo", "click 1",
                "/give Steve minecraft:emerald 30 " + m.village.getVillageId().toString().substring(0, 8), "click 1"));
        assertFalse(out.contains("Village sieges:"), out);
        assertTrue(out.contains("> interact Ivo\n[to Steve] (menu) Oakbrook: the Mayor's shop\n    slot 0: 1 x Your village emeralds: 0\n"
                + "    slot 1: 1 x additions.rally_horn\n      | Price: 24 village emeralds\n      | Click to buy\n"
                + "    slot 9: 1 x Tab: Shop\n    slot 10: 1 x Tab: Customise\n    slot 11: 1 x Tab: More rules\n"), out);
        assertTrue(out.contains("> click 1\n[to Steve] (action bar) Needs 24 of Oakbrook's emeralds.\n"), out);
        assertTrue(out.contains("Rally Horn bought at the Mayor by Steve"), out);
        assertTrue(out.contains("    slot 0: 1 x Your village emeralds: 6\n"), out);
        assertTrue(out.contains("[to Steve] (received) 1 x Rally Horn"), out);
    }

    // ------------------------------------------------------------------ villager panels

    @Test
    void sneakClickOpensTheJobPanelAndTheJobIsSwitched() throws IOException {
        String out = start("sneak-interact Cedric", "/villager level farmer 3 Cedric", "sneak-interact Cedric",
                "/villager job wizard Cedric", "/villager job farmer Nobody", "/villager job cook Cedric",
                "/villager job guard Cedric", "/villager job farmer Cedric", "/village rallyhorn", "sneak-interact Cedric");
        assertTrue(out.contains("Cedric has no other job saved. A profession token adds one."), out);
        assertTrue(out.contains("Change Cedric's job: [Guard 1] [Farmer 3]"), out);   // his job now (no click), and the farmer's
        assertTrue(out.contains("Unknown job \"wizard\"."), out);
        assertTrue(out.contains("No villager called \"Nobody\" within 16 blocks."), out);
        assertTrue(out.contains("Cedric has no saved level as a Cook."), out);
        assertTrue(out.contains("Cedric already works as a Guard."), out);
        assertTrue(out.contains("Cedric is now a Farmer (level 3). Took to Storage: Iron Sword."), out);
        // With the horn in hand the sneak-click is an ordinary click: the villager screen, no panel.
        assertTrue(out.contains("> sneak-interact Cedric\n[to Steve] (menu) Cedric: skills\n"), out);
        assertEquals(out.indexOf("Change Cedric's job"), out.lastIndexOf("Change Cedric's job"), out);
    }

    /** The start's villagers have a saved level in the job they start with, so a villager can be switched back to it. */
    @Test
    void aStartVillagerSwitchedToAnotherJobCanBeSwitchedBack() throws IOException {
        String out = start("/villager level farmer 1 Cedric", "/villager job farmer Cedric", "/villager job guard Cedric");
        assertTrue(out.contains("> /villager job guard Cedric\n[to Steve] Cedric is now a Guard (level 1).\n"), out);
    }

    // ------------------------------------------------------------------ raids and sieges

    @Test
    void noRaidStartsInADimensionWhereRaidsAreBlocked() throws IOException {
        config("[no_raids]\ndimensions = [\"minecraft:*\"]\n");
        assertTrue(start("raid").contains("> raid\n[server] No raid starts on Oakbrook\n"));
    }

    @Test
    void aRaidIsCalledOffOnceNobodyFromTheVillageIsHome() throws IOException {
        config("");
        String out = start("raid", "raid", "tp 400 65 400", "tick 1300", "tp 2 65 2", "raid");
        String started = "[to Steve] Raiders have been seen near the village: they will come tomorrow.\n";
        assertTrue(out.contains("> raid\n" + started + "> raid\n[server] No raid starts on Oakbrook\n"), out);
        // a minute away (the grace) called it off: a new raid can start
        assertTrue(out.contains("> tp 2 65 2\n> raid\n" + started), out);
    }

    @Test
    @Order(LAST)
    void aRaidIsWarnedOfWhenItCampsAndWhenItAttacks() throws IOException {
        config("[sieges]\nchance = 1.0\n");
        String out = start("tick 20", "raid", "tick 24040");
        assertTrue(out.contains("[to Steve] Raid camp spotted: raiders have made camp to the east, 46 blocks away, near Oakbrook."
                + " They'll attack soon.\n"), out);
        assertTrue(out.indexOf("Raid camp spotted") < out.indexOf("[to Steve] Guard Cedric: \"Raiders to the east, 46 blocks away! "), out);
        find(out, "Guard Cedric: \"Raiders to the east, 46 blocks away! [^\"]+\" {2}\\(Oakbrook\\)\n");
        // the village hasn't turned sieges on: a plain raid, whatever the chance
        assertFalse(out.contains("SIEGE!"), out);
    }

    @Test
    @Order(LAST)
    void aSiegeIsAnnouncedFoughtAndPaidIntoTheVillagesStorage() throws IOException {
        config("[sieges]\nchance = 1.0\nemeralds = 30\n[warband_nerve]\nbreak_share = 0.1\n");
        String out = start("/village sieges nope on", "interact Ivo", "click 11", "set additions.sieges on", "close",
                "raid", "tick 24040", "attack Pillager 100", "attack Pillager 100", "attack Pillager 100", "attack Pillager 100",
                "tick 40", "/village dashboard");
        assertTrue(out.contains("> /village sieges nope on\n[to Steve] Unknown village.\n"), out);
        assertTrue(out.contains("    slot 8: 1 x additions.sieges: on\n"), out);
        assertTrue(out.contains("> raid\n[to Steve] Raiders have been seen near the village: they will come tomorrow.\n"
                + "[to Steve] SIEGE! This is no ordinary raid: the Warlord himself is marching on Oakbrook with a far bigger warband."), out);
        // Steve cuts down four of its 33 raiders at most: the warband breaks once a tenth of it is down (the file's
        // share), and the war chest is paid
        assertTrue(out.contains("[to Steve] The siege is broken! 30 emeralds from the Warlord's war chest went into Oakbrook's Storage,"
                + " and the village's fame grew.\n"), out);
        assertTrue(out.contains("[to Steve] The raiders break and run: the village is safe.\n"), out);
        assertTrue(out.contains("Emeralds 54 "), out);
    }

    @Test
    @Order(LAST)
    void aRaidSendsTheVillagersWhoDontFightHomeToShelter() throws IOException {
        config("");
        String out = start("/village diary on", "raid", "tick 24040");
        // the raiders make camp at dawn: Hazel runs home, the Guard stays out
        assertTrue(out.contains("Raid camp spotted"), out);
        find(out, "📖 Hazel \\(Child\\): D2 06:0\\d SHELTER running home to shelter\n");
        assertFalse(out.contains("Cedric (Guard): D2 06:00 SHELTER"), out);
    }

    // ------------------------------------------------------------------ alarms

    @Test
    @Order(1)
    void anAlarmKeptUpOnlyByAMonsterFarFromTownEnds() throws IOException {
        // Hazel sees a slime by her home (the alarm sounds), and it is taken far off, where it stays (a slime goes for
        // nobody); defenders don't chase it (8 blocks from town at most). A big one: a defender passing on patrol may hit
        // it before it is taken off, and a smaller one would die or split.
        config("[stuck_alarms]\nfar_from_town = 10\n[defenders_home]\nchase = 8\n");
        String out = start("summon minecraft:slime 1 65 5 {Size:3,Health:16f}", "tick 20", "tp Slime -28 65 -28", "tick 400");
        assertTrue(out.contains("[to Steve] 🔔 Oakbrook: all clear, back to work [1 far off]\n"), out);
        assertTrue(out.contains("Alarm ended in Oakbrook: only monsters far from town were left: Slime at -28, 65, -28"), out);
    }

    @Test
    @Order(2)
    void withNoGuardLeftTheVillageRaisesTheAlarmForFourMonstersByADoor() throws IOException {
        // The Guard takes another job; four zombies by the Mine's door, out of everyone's sight, known to the Archer who
        // watches: there is no Guard or Captain to ring the bell, so the village rings it.
        config("");
        String out = start("/villager level farmer 1 Cedric", "/villager job farmer Cedric", "summon minecraft:zombie 13 65 -30",
                "summon minecraft:zombie 14 65 -30", "summon minecraft:zombie 15 65 -30", "summon minecraft:zombie 16 65 -30",
                "tick 100");
        assertTrue(out.contains("[to Steve] [Oakbrook] The village raised the alarm: 4 monsters in town! Villagers are heading indoors."
                + " 4 hostile mobs are glowing.\n"), out);
    }

    /** In Elmstead, whose alarm and bell cooldown are its own (its alarm then lasts into the next start's first minute). */
    @Test
    @Order(LAST - 2)
    void aGuardFightingFourMonstersByADoorRingsTheBell() throws IOException {
        // Lena made Elmstead's Guard; four zombies by the Tavern's door, seen by nobody else, and she goes for them
        config("");
        String out = start("tp 402 65 2", "/villager level guard 1 Lena", "/villager job guard Lena", "tp 430 65 0",
                "summon minecraft:zombie 390 65 9", "summon minecraft:zombie 391 65 9", "summon minecraft:zombie 392 65 9",
                "summon minecraft:zombie 393 65 9", "tick 200");
        assertTrue(out.contains("[to Steve] [Elmstead] Lena raised the alarm: 4 monsters in town! Villagers are heading indoors."
                + " 4 hostile mobs are glowing.\n"), out);
    }

    // ------------------------------------------------------------------ defenders

    /** In Elmstead, where Steve is an officer and may change the villagers' settings; its guard posts are at 408, 65, 8
     *  and 400, 65, 5. */
    @Test
    void aGuardOnGuardPostsMovesOnToTheNextAfterAShortStay() throws IOException {
        config("");
        StartTest.play(run, m -> {
            StartTest.lines(m, "tp 402 65 2", "/villager level guard 1 Lena", "/villager job guard Lena", "interact Lena", "click 10",
                    "set use_guard_posts on", "close");
            BlockPos first = new BlockPos(408, 65, 8), next = new BlockPos(400, 65, 5);
            boolean there = false, movedOn = false;
            for (int t = 0; t < 150 && !movedOn; t++) {
                m.tick(1);
                BlockPos at = m.find("Lena").blockPosition();
                there |= at.distSqr(first) <= 4;
                movedOn = there && at.distSqr(next) <= 4;
            }
            // a second at a post (squad posts), not ten
            assertTrue(movedOn, "Lena at " + m.find("Lena").blockPosition());
        });
    }

    @Test
    void aClericAMonsterGoesForRunsOverToTheGuard() throws IOException {
        config("");
        StartTest.play(run, m -> {
            // Jonas kept at his spot (no rounds); a zombie comes at him from the east just as the Guard stands 8 blocks
            // south of him: straight away from it is west, along z 16
            StartTest.lines(m, "interact Ivo", "click 11", "set prio.cleric.rounds 0", "close", "tp Jonas 18 65 16",
                    "summon minecraft:zombie 23 65 16", "tick 19", "tp Cedric 18 65 24", "tick 20");
            assertTrue(m.find("Jonas").getZ() > 20, "Jonas at " + m.find("Jonas").blockPosition());
        });
    }

    @Test
    void anArcherKeepsWatchAtTheWatchtowerInsteadOfJoiningASquad() throws IOException {
        config("");
        String out = start("tp 402 65 2", "/village diary on", "/villager level archer 1 Lena", "/villager job archer Lena",
                "tick 600", "/villager Lena");
        find(out, "📖 Lena \\(Archer\\): D1 [\\d:]+ LOOKOUT keeps watch at the Watchtower at 411, 72, 5 instead of joining a squad\n");
        // up the stair at the lookout's door (410, 71, 5)
        find(out, "Lena is glowing for 60 seconds: (9|10) blocks E");
    }

    @Test
    void aDefendersKillWinsATokenWhenOneKillInOneDoes() throws IOException {
        config("[defender_tokens]\none_in = 1\n");
        String out = start("summon minecraft:zombie 5 65 5", "tick 200");
        Matcher won = find(out, "\\[server] Steve's (Guard, Cedric|Archer, Dora) just obtained a super rare (.+) from a Zombie!\n");
        assertTrue(out.contains("[to Steve] (received) 1 x " + won.group(2) + "\n"), out);
        assertTrue(out.contains("Defender token: " + won.group(2) + " for Steve ("), out);
    }

    @Test
    void aTokenWonWhileTheOwnerIsOfflineIsHandedToHimAtLogin() throws IOException {
        config("[defender_tokens]\none_in = 1\n");
        String out = start("logout", "summon minecraft:zombie 5 65 5", "tick 200", "login");
        Matcher kept = find(out.substring(out.indexOf("> login\n")),
                "\\[to Steve] While you were away, one of your village's defenders found a super rare (.+)\n");
        assertTrue(out.contains(kept.group() + "[to Steve] (received) 1 x " + kept.group(1) + "\n"), out);
    }

    @Test
    void aSquadFallsBackWhenOneOfItIsBadlyHurtAndComesOutAgain() throws IOException {
        config("");
        // (squads form anew every 30 seconds)
        String out = start("tick 600", "attack Dora 16", "tick 20", "/village squads", "tick 1200", "/village squads");
        assertTrue(out.contains("[server] Dora has 4.0 health left\n"), out);
        // the leader calls the retreat, naming her and where they go
        Matcher called = find(out, "\\[to Steve] \\[Cedric] [^\n]*Dora[^\n]*\n");
        String to = find(out, "Cedric \\(Guard\\), Dora \\(Archer\\) - retreating to ([^\n]+)\n").group(1);
        assertTrue(called.group().contains(to), out);
        assertTrue(out.lastIndexOf("Cedric (Guard), Dora (Archer) - patrolling around") > out.indexOf("retreating to"), out);
        assertTrue(out.contains("[to Steve]   Jonas (Cleric) - on its own\n"), out);   // the Cleric, on his night shift
    }

    /** The Cleric, a squad of his own, comes over to each squad that falls back without one; when it is back out, his line
     *  names its leader (Dora is hurt six times; one of his three lines has the name). */
    @Test
    void aClericDoneHelpingASquadNamesItsLeaderThoughItIsBackOnPatrol() throws IOException {
        config("[defender_squads]\nretreat_below_percent = 60\n");
        String out = start("/village diary on", "tick 600", String.join("\n", Collections.nCopies(6, "attack Dora 8\ntick 300")));
        find(out, "SQUAD Jonas: \"(They're patched up|My work here is done|\\w+'s squad is good to go)");
        assertFalse(out.contains("Their's squad"), out);
    }

    /** A squad member killed between two formings is named by the one left (the host has dropped his record by then). */
    @Test
    void aSquadNamesTheMemberItLost() throws IOException {
        config("");
        String out = start("/village diary on", "tick 700", "attack Cedric 1000", "tick 40");
        find(out, "📖 Dora \\(Archer\\): D1 [\\d:]+ SQUAD Dora: \"[^\n]*Cedric[^\n]*\"\n");
    }

    /** A member killed just before the squads form anew is named too, though the forming finds him gone first. First: the
     *  squads' clock runs on across this class's starts, and the forming falls on the start's 620th tick. */
    @Test
    @Order(0)
    void aSquadNamesTheMemberItLostAsTheSquadsFormAnew() throws IOException {
        config("");
        String out = start("/village diary on", "tick 610", "attack Cedric 1000", "tick 60");
        find(out, "📖 Dora \\(Archer\\): D1 [\\d:]+ SQUAD Dora: \"[^\n]*Cedric[^\n]*\"\n");
    }

    /** The Cleric who came to help a squad whose last member falls names her, and is not done helping as if it were well. */
    @Test
    void aClericWhoseHelpedSquadAllFellSaysHeWasTooLate() throws IOException {
        config("");
        String out = start("/village diary on", "tick 700", "attack Cedric 1000", "tick 40", "attack Dora 16", "tick 20",
                "attack Dora 1000", "tick 200");
        String after = out.substring(out.indexOf("[server] Dora died"));
        find(after, "SQUAD Jonas: \"[^\n]*Dora[^\n]*\"\n");
        assertFalse(Pattern.compile("SQUAD Jonas: \"(They're patched up|My work here is done|\\w+'s squad is good to go)").matcher(after).find(), out);
    }

    /** A squad that finds Storage bare fights hungry for a while: a few food lines a day, no "Bellies full" for nobody
     *  fed, not a run to Storage every few seconds. */
    @Test
    @Order(LAST)
    void aSquadThatFindsStorageBareFightsHungryInsteadOfRunningBackAtOnce() throws IOException {
        config("[defender_squads]\nfood_run_at_percent = 60\n");
        String out = start("/village diary on", "break 5 65 -7", "tick 24000");
        int bare = out.split("Storage is bare", -1).length - 1;
        assertTrue(bare > 0 && bare < 40, bare + " lines\n" + out);
        assertFalse(out.contains("Bellies full"), out);
    }

    /** Food a player puts back in the Storage chest a hungry squad found bare is seen at its next food run (with no
     *  feathers shed and no idle Builder, nothing else changes Storage that night). */
    @Test
    @Order(LAST)
    void aSquadFindsTheFoodAPlayerPutBackInStorage() throws IOException {
        config("[defender_squads]\nfood_run_at_percent = 60\n[ranch_eggs]\nenabled = false\n[idle_builder]\nenabled = false\n");
        String out = start("/village diary on", "use-block 5 65 -7", "click 0", "click 27", "click 1", "click 28", "click 2", "click 29",
                "click 4", "click 30", "close", "tick 14000", "use-block 5 65 -7", "click 27", "click 0", "click 28", "click 1",
                "click 29", "click 2", "close", "/village dashboard", "tick 3000");
        String back = out.substring(out.indexOf("> /village dashboard"));
        assertTrue(out.substring(0, out.indexOf("> /village dashboard")).contains("Storage is bare"), out);
        assertTrue(back.contains("Storage: Food 68 "), out);
        find(back, "📖 Cedric \\(Guard\\): D1 [\\d:]+ SQUAD food run: took \\d+ food at Storage\n");
    }

    @Test
    void aDefenderFarFromTheVillageWalksBackToIt() throws IOException {
        config("");
        String out = start("/village diary on", "tick 20", "tp Cedric 200 65 0", "tick 600", "/villager Cedric");
        int strayed = find(out, "📖 Cedric \\(Guard\\): D1 [\\d:]+ HOME strayed \\d+ blocks from the village: heading back to the bell\n").end();
        assertTrue(find(out, "📖 Cedric \\(Guard\\): D1 [\\d:]+ HOME back in the village\n").start() > strayed, out);
        assertTrue(Integer.parseInt(find(out, "Cedric is glowing for 60 seconds: (\\d+) blocks?").group(1)) < 24, out);
    }

    /** A zombie up a pillar: the defenders can't climb to it, each gives it up, and the village leaves it alone. (The mod
     *  says so once a JVM: the alarm tests before don't reach the rule, and the alarm's own lines hold their monsters.) */
    @Test
    @Order(3)
    void aZombieUpAPillarOutOfReachIsGivenUpAndLeftAlone() throws IOException {
        config("");
        String out = start("give minecraft:cobblestone 5", "place minecraft:cobblestone 0 65 8", "place minecraft:cobblestone 0 66 8",
                "place minecraft:cobblestone 0 67 8", "place minecraft:cobblestone 0 68 8", "place minecraft:cobblestone 0 69 8",
                "summon minecraft:zombie 0 70 8", "tick 600", "attack Zombie 0");
        assertTrue(out.contains("Fix active: Monsters no defender can reach are left alone and don't keep the alarm going"), out);
        assertTrue(out.contains("> attack Zombie 0\n[server] Zombie has 20.0 health left\n"), out);
    }

    @Test
    void aMonsterInAChunkNobodyIsNearIsLeftAloneUntilItsChunkWakes() throws IOException {
        config("[defender_tokens]\none_in = 1\n");   // a defender's kill is told, with its name
        // Steve is far off: the zombie's chunk is loaded, but out of every player's simulation distance
        String out = start("tp 500 65 500", "summon minecraft:zombie 40 65 0", "tick 200", "attack Zombie 1",
                "tp 2 65 2", "tick 400", "attack Zombie 1");
        assertTrue(out.contains("> attack Zombie 1\n[server] Zombie has 19.0 health left\n"), out);
        // Steve back: the chunk wakes, and the village's defenders go for it and kill it
        int woke = out.indexOf("> tp 2 65 2");
        find(out.substring(woke), "\\[server] Steve's (Guard, Cedric|Archer, Dora) just obtained a super rare (.+) from a Zombie!\n");
        assertTrue(out.substring(out.lastIndexOf("> attack Zombie 1")).startsWith("> attack Zombie 1\n[server] No entity named Zombie\n"), out);
    }

    @Test
    void aVexLeavesVillagersWhoDontFightAlone() throws IOException {
        config("");
        String out = start("summon minecraft:vex 6 65 6", "tick 60", "attack Anna 0", "attack Vex 0", "summon minecraft:zombie 6 65 6",
                "tick 60", "attack Anna 0");
        // the vex beside her for three seconds, still there
        assertTrue(out.contains("> attack Anna 0\n[server] Anna has 20.0 health left\n> attack Vex 0\n[server] Vex has "), out);
        // a zombie in the same spot does go for her
        assertTrue(out.contains("> attack Anna 0\n[server] Anna has 16.0 health left\n"), out);
    }

    @Test
    void aNewArcherGetsABackupSwordAndSaysWhatStorageLacksToMakeArrows() throws IOException {
        config("");
        String out = start("/village diary on", "/villager level archer 1 Bram", "/villager job archer Bram",
                "/villager giveitem Bram minecraft:bow", "/villager giveitem Bram minecraft:arrow 32", "tick 40");
        find(out, "📖 Gus \\(Blacksmith\\): D1 [\\d:]+ made a Stone Sword for Bram \\(Archer\\) \\(Archers and Mages get stone at most\\)\n");
        find(out, "📖 Bram \\(Archer\\): D1 [\\d:]+ took a Stone Sword in case its arrows run out\n");
        // Storage holds no arrows (32 or fewer), nor flint or feathers to make them
        find(out, "📖 Bram \\(Archer\\): D1 [\\d:]+ ARCHER Storage is low on arrows \\(0\\) but I can't make more: needs flint or gravel, feathers\n");
    }

    @Test
    void defendersGoToTheEnchanterForABookWhileItsQuiet() throws IOException {
        config("");
        // (the village may still be alarmed for a while from the monsters of a test before: a check every minute)
        String out = start("/village diary on", "/villager level enchanter 1 Emil", "/villager job enchanter Emil", "tick 3700");
        find(out, "📖 Cedric \\(Guard\\): D1 [\\d:]+ DEFENDER off for a book while it's quiet\n");
    }

    @Test
    @Order(LAST - 1)
    void aVillagerCarryingOnlyRawFoodFetchesACookedMealFirst() throws IOException {
        // (eating up to 55 only: at bedtime nobody is below that, so nobody fetches a meal before bed)
        config("[eat_before_starving]\neat_until = 55.0\n");
        String out = start("/village diary on", "tick 19400");
        // Kit the Rancher carries wheat, seeds and carrots for the animals; Storage holds bread and cooked beef
        find(out, "📖 Kit \\(Rancher\\): D1 [\\d:]+ FOOD carrying only raw food: fetching a cooked meal from Storage first\n");
    }
}

// The /village reports and finders, and the village diary, driven through the start.
package net.zentetra.additions;

import static net.zentetra.additions.StartTest.lines;
import static net.zentetra.additions.StartTest.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.server.Main;
import net.minecraft.server.dedicated.StartVillage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageReportsTest {
    @TempDir
    Path run;

    /** The glow flag of the last entity-data packet sent to Steve for that villager, or null if none was sent. */
    private static Boolean glowSent(Main m, String name) {
        int id = m.village.getModel(StartVillage.id("npc/" + name)).puppet().getId();
        Boolean glow = null;
        for (var pk : m.player.connection.sentPackets)
            if (pk instanceof ClientboundSetEntityDataPacket d && d.id() == id)
                glow = ((Byte) d.packedItems().get(0).value() & 0x40) != 0;
        return glow;
    }

    /** Aussie villagers off, written into the config before the start: their random renames would change the names looked for. */
    private void noAussies() throws IOException {
        Files.writeString(Files.createDirectories(run.resolve("world/serverconfig")).resolve("zentetra_additions-server.toml"),
                "[aussie_villagers]\n\tenabled = false\n");
    }

    /** What the start printed from the line {@code from} up to the next line typed after it. */
    private static String after(String out, String from) {
        int i = out.indexOf("> " + from + "\n");
        assertTrue(i >= 0, from + " not in: " + out);
        int j = out.indexOf("\n> ", i + 1);
        return out.substring(i, j < 0 ? out.length() : j + 1);
    }

    // ---- the reports and finders ----

    @Test
    void reportsAndFindersAnswerFromTheStartsVillage() throws IOException {
        noAussies();
        Boolean[] glow = new Boolean[5];
        String out = play(run, m -> {
            lines(m, "/village find building house", "/village find bed", "/villager find trait chatty", "/villager cook",
                    "/villager anna", "/villager find homeless", "/villager find hungry", "/village census", "/village food",
                    "/village guide");
            // no console line shows a glow: the entity-data packets the Tracker sent Steve are read
            glow[0] = glowSent(m, "Anna");
            m.perform("tick 10");
            glow[1] = glowSent(m, "Anna");
            m.perform("/village find stop");
            glow[2] = glowSent(m, "Anna");
            lines(m, "/villager anna", "tick 1180");
            glow[3] = glowSent(m, "Anna");
            m.perform("tick 40");
            glow[4] = glowSent(m, "Anna");
        });
        assertTrue(out.contains("[to Steve] Found 1 House, outlined for 60 seconds:\n[to Steve]   House  13 blocks NW\n[to Steve]   [stop]"), out);
        assertTrue(out.contains("6 Chatty villagers in Oakbrook (stops for a chat with other villagers), glowing for 60 seconds:"), out);
        assertTrue(out.contains("[to Steve]   Cedric (Guard)  Chatty, Hard worker, Slow and steady  3 blocks N"), out);
        assertTrue(out.contains("[to Steve] Found 1 Cook, glowing for 60 seconds:\n[to Steve]   Anna  6 blocks SE"), out);
        assertTrue(out.contains("[to Steve] Anna is glowing for 60 seconds: 6 blocks SE"), out);
        assertTrue(out.contains("1 free bed, outlined for 60 seconds. Nobody is waiting for a bed.\n[to Steve]   Nearest: 13 blocks NW"), out);
        assertTrue(out.contains("Every villager in Oakbrook has a bed."), out);
        assertTrue(out.contains("No hungry villagers in Oakbrook."), out);
        assertTrue(out.contains("The town clerk hands you this week's census for Oakbrook."), out);
        assertTrue(out.contains("book \"Village Census\" by Town Clerk"), out);
        assertTrue(out.contains("People: 11\n    Children: 1"), out);
        // the food report counts Storage's food and what the villagers carry
        assertTrue(out.contains("[to Steve] Food in Oakbrook (11 villagers)\n"
                + "[to Steve]   Storage: 52 cooked + 24 raw that villagers may take, in 1 Storage room\n"), out);
        assertTrue(out.contains("[to Steve]   Top dishes: 32 Bread, 12 Cooked Beef, 8 Apple"), out);
        assertTrue(out.contains("[to Steve]     Kit (Rancher)  hunger 100/100  0 cooked, 8 raw"), out);
        assertTrue(out.contains("Here's a fresh copy of the ZenteTra Guide."), out);
        assertTrue(out.contains("(received) 1 x Guide Book"), out);
        // the finder's glow reaches Steve on the Tracker's pass, /village find stop turns it off, and it lapses after 60 s
        assertFalse(Boolean.TRUE.equals(glow[0]));
        assertEquals(true, glow[1]);
        assertEquals(false, glow[2]);
        assertEquals(true, glow[3]);
        assertEquals(false, glow[4]);
    }

    /** The Village Menu runs the finders; its villager list filters the village's people, and a click finds one. */
    @Test
    void theVillageMenuListsTheVillagersAndRunsTheFinders() throws IOException {
        String out = StartTest.start(run, "/village\nclick 30\nclick 12\n/village\nclick 30\nclick 10\nclick 6\nclick 11\nclick 9\n"
                + "op 0\n/village\n");
        assertTrue(after(out, "/village").contains("    slot 30: 1 x Find villagers\n"), out);
        assertTrue(after(out, "/village").contains("    slot 16: 1 x Village admin\n"), out);
        assertTrue(out.contains("> click 12\n[to Steve] No hungry villagers in Oakbrook."), out);
        assertTrue(out.contains("    slot 4: 1 x Find a villager\n      | 11 of 11 villagers shown.\n"), out);
        assertTrue(out.contains("    slot 9: 1 x Anna\n      | Position: 6 65 6\n      | Job: Cook (level 1)\n"), out);
        // Show: Jobless leaves the Mayor
        String jobless = after(out, "click 11");
        assertTrue(jobless.contains("    slot 4: 1 x Find a villager\n      | 1 of 11 villagers shown.\n"), jobless);
        assertTrue(jobless.contains("    slot 9: 1 x Ivo\n      | Position: -1 65 -3\n      | Job: None\n"), jobless);
        assertTrue(out.contains("> click 9\n[to Steve] Ivo is glowing for 60 seconds: 6 blocks NW\n"), out);
        // a player who isn't an operator sees no admin pages
        String player = out.substring(out.lastIndexOf("> /village\n"));
        assertFalse(player.contains("admin"), player);
        assertTrue(player.contains("    slot 49: 1 x Other commands\n      | Every other ZenteTra command you can use.\n      | 11 commands\n"), player);
    }

    @Test
    void homelessAndFreeBedsFollowTheBedsAndTheSweepGivesOneBack() throws IOException {
        noAussies();
        String out = StartTest.start(run, "break -13 65 -7\n/villager find homeless\n/village find bed\n/village dashboard\ntick 1200\n"
                + "/villager find homeless\n/village find bed\n");   // Anna's bed
        assertTrue(out.contains("1 villager has no bed, glowing for 60 seconds:\n[to Steve]   Anna  6 blocks SE\n"
                + "[to Steve]     • Their old bed was broken or moved. They'll take a free bed once one is reachable.\n"), out);
        assertTrue(out.contains("1 free bed, outlined for 60 seconds. 1 villager has no bed yet."), out);
        assertTrue(out.contains("Jobless 1 [Find]  Homeless 1 [Find]"), out);
        // BedFinder's sweep (once a minute) gives her the spare bed
        String after = out.substring(out.indexOf("> tick 1200"));
        assertTrue(after.contains("Free beds: Anna had no bed, given ZenteTra's own bed search at -10, 65, -3"), after);
        assertTrue(after.contains("Every villager in Oakbrook has a bed."), after);
        assertTrue(after.contains("No free beds in this village's houses. Nobody is waiting for a bed."), after);
    }

    /** Without food in Storage the villagers go hungry, then starving (UpkeepEventsTest has the hunger itself). */
    @Test
    void hungryAndStarvingAreTwoListsCountedOnTheDashboardWithWhyTheyArentEating() throws IOException {
        noAussies();
        String out = StartTest.start(run, "break 5 65 -7\ntick 36000\n/villager find hungry\n/villager find starving\n"
                + "/village dashboard\nattack Anna 1000\n/villager find starving\n");   // the chest of food; then the Cook
        String hungry = after(out, "/villager find hungry"), starving = after(out, "/villager find starving");
        // the baby born on the first night is hungry, not yet starving; nobody is on both lists
        assertTrue(hungry.contains("[to Steve] 1 hungry villager in Oakbrook, glowing for 60 seconds (hungriest first):\n"), hungry);
        assertFalse(hungry.contains("Anna"), hungry);
        assertTrue(starving.contains("[to Steve] 10 starving villagers in Oakbrook, glowing for 60 seconds (hungriest first):\n"), starving);
        assertTrue(starving.contains("[to Steve]   Anna (Cook)  hunger 0/100, carrying 0 food  "), starving);
        assertTrue(starving.contains("[to Steve]     • there's no food in Storage or the Kitchen\n"), starving);
        assertTrue(starving.contains("[to Steve]   ...and 2 more (they glow too).\n"), starving);   // eight lines at most
        assertTrue(out.contains("Homeless 0  Hungry 1 [Find]  Starving 10 [Find]"), out);
        assertTrue(out.contains("[to Steve]  • 10 villagers are starving: see why. [Show]"), out);
        assertTrue(out.contains("[to Steve] Food warning: Oakbrook has 10 starving villagers."), out);
        assertTrue(out.contains("[to Steve] Low stock: Oakbrook is running low on food (0 left). [Dashboard]"), out);
        // with the Cook dead, that comes first
        String noCook = out.substring(out.lastIndexOf("> /villager find starving"));
        assertTrue(noCook.contains("9 starving villagers in Oakbrook"), noCook);
        assertTrue(noCook.contains("[to Steve]     • there's no Cook to make meals\n"), noCook);
    }

    /** A villager's death counts in the census's week: Census knows the host's villagers by their registered type. */
    @Test
    void aVillagersDeathCountsInTheCensus() throws IOException {
        String out = StartTest.start(run, "attack Anna 1000\n/village census\n");
        StartTest.has(out, "[server] Anna died", "    People: 10\n", "    §lThis week§r\n    New villagers: 0\n    Deaths: 1\n");
    }

    /** At night, asleep in the House behind its door, starving villagers are not said to be cut off from the Kitchen. */
    @Test
    void villagersInTheHouseAreNotBlamedOnThePathToTheKitchen() throws IOException {
        noAussies();
        String starving = after(StartTest.start(run, "break 5 65 -7\ntick 40000\n/villager find starving\n"), "/villager find starving");
        assertTrue(starving.contains("[to Steve]   Hazel (Child)  hunger 0/100, carrying 0 food  "), starving);
        assertFalse(starving.contains("can't walk to the Kitchen"), starving);
    }

    @Test
    void anAussiesNewNameIsTheOneTheFindersShow() throws IOException {
        String out = StartTest.start(run, "tick 2400\n/villager find aussies\n");
        var said = java.util.regex.Pattern.compile("Call 'em (.+) from now on\\.").matcher(out);
        assertTrue(said.find(), out);
        assertTrue(after(out, "/villager find aussies").contains("  " + said.group(1) + " ("), out);
    }

    @Test
    void findersRefuseAwayFromAVillageAndOnUnknownWords() throws IOException {
        String out = StartTest.start(run, "/villager find trait grumpy\n/villager nobody\n/village find building school\n"
                + "tp 1000 65 1000\n/village find bed\n/village find building house\n/villager find homeless\n/villager find hungry\n"
                + "/villager find trait chatty\n/villager cook\n/villager anna\n");
        assertTrue(out.contains("Unknown trait: grumpy. Try: chatty, hard_worker, quick_hands, slow_and_steady, easygoing"), out);
        assertTrue(out.contains("No villager called nobody in this village."), out);
        assertTrue(out.contains("This village has no school."), out);
        String away = out.substring(out.indexOf("> /village find bed"));
        assertEquals(7, away.split("You're not near a ZenteTra village.", -1).length - 1, away);
    }

    /** Reports of a village are for its members and operators: at Elmstead (Alex's), Steve, its officer, gets Elmstead's
     *  as a plain player too. */
    @Test
    void anOfficerGetsTheReportsOfTheVillageHeIsIn() throws IOException {
        String out = StartTest.start(run, "tp 400 65 0\nop 0\n/village dashboard\n/village census\n/village food\nop 4\n");
        String player = out.substring(out.indexOf("> op 0"), out.indexOf("> op 4"));
        assertTrue(player.contains("[to Steve] Dashboard: Elmstead\n"), player);
        assertTrue(player.contains("The town clerk hands you this week's census for Elmstead."), player);
        assertTrue(player.contains("[to Steve] Food in Elmstead ("), player);
        assertFalse(player.contains("Oakbrook"), player);
    }

    @Test
    void notifyOffSilencesTheVillagesNewsAndOutlastsARestart() throws IOException {
        String out = StartTest.start(run, "/village notify\n/village notify off\ntick 1300\n/village notify loud\n");
        assertTrue(out.contains("> /village notify\n[to Steve] Village news: urgent. Everything from the village you're in"), out);
        String news = after(out, "tick 1300");
        // the leader's own tip still comes; the village's news does not
        assertTrue(news.contains("Oakbrook has its first defender."), news);
        assertFalse(news.contains("Oakbrook needs a Barracks"), news);
        assertTrue(out.contains("Unknown or incorrect argument 'loud'"), out);
        String again = StartTest.start(run, "/village notify\n");
        assertTrue(again.contains("> /village notify\n[to Steve] Village news: off. No village messages at all. Change it with"), again);
    }

    // ---- the village diary ----

    /** The villagers' diary lines reach Steve (DiaryLiveMixin) while the feed is on and he is near their village. */
    @Test
    void theDiaryFeedFollowsTheVillageTheJournalReadsTheFileAndTheFeedOutlastsARestart() throws IOException {
        noAussies();
        String out = StartTest.start(run, "/villager journal anna\n/village diary on\ntick 1200\n/village diary\ntick 1200\n"
                + "/village diary on\ntp 1000 65 1000\ntick 1200\ntp 2 65 2\n/villager journal lines 1 anna\n/villager journal nobody\n"
                + "/villager journal lines 0 anna\nop 0\n/village diary\n/villager journal anna\nop 4\n");
        assertTrue(out.contains("> /villager journal anna\n[to Steve] 📖 Anna's diary (last 0 lines)\n[to Steve]   Nothing written yet."), out);
        // DiaryWatch writes who each villager is once a minute, and the feed shows it
        String on = after(out, "tick 1200");
        assertTrue(on.matches("(?s).*\\[to Steve\\] 📖 Anna \\(Cook\\): D1 \\d\\d:\\d\\d WHO Anna \\(Cook\\), Oakbrook\n.*"), on);
        assertTrue(out.contains("> /village diary\n[to Steve] Villager diaries in chat: OFF."), out);
        // off, then on but away from the village: nothing
        String quiet = out.substring(out.indexOf("> /village diary\n"), out.indexOf("> tp 2 65 2"));
        assertFalse(quiet.contains("📖"), quiet);
        assertTrue(quiet.contains("Villager diaries in chat: ON."), quiet);
        // the journal flushes the diary and reads its file's last lines
        assertTrue(after(out, "/villager journal lines 1 anna").matches("(?s)> /villager journal lines 1 anna\n"
                + "\\[to Steve\\] 📖 Anna's diary \\(last 1 lines\\)\n\\[to Steve\\]   D1 \\d\\d:\\d\\d .*\n"
                + "\\[to Steve\\]   More: /villager journal lines <1-200> Anna\n"), out);
        assertTrue(out.contains("No villager called \"nobody\"."), out);
        assertTrue(out.contains("> /villager journal lines 0 anna\n[to Steve] Integer must not be less than 1"), out);
        // for operators only
        String player = out.substring(out.indexOf("> op 0"), out.indexOf("> op 4"));
        assertTrue(player.contains("You don't have permission to use 'diary'"), player);
        assertTrue(player.contains("You don't have permission to use 'journal'"), player);
        assertFalse(player.contains("Anna's diary"), player);
        // the next start resumes the feed Steve left on
        String again = StartTest.start(run, "tick 1200\n");
        assertTrue(again.matches("(?s).*\\[to Steve\\] 📖 Anna \\(Cook\\): D1 \\d\\d:\\d\\d WHO Anna \\(Cook\\), Oakbrook\n.*"), again);
    }

    /** Every diary is written out when the server stops: the last line Anna's diary showed live is in her journal at the
     *  next start. */
    @Test
    void theDiariesAreWrittenOutWhenTheServerStops() throws IOException {
        noAussies();
        // 6000 ticks: the mod's once-a-minute and once-every-five-minutes counters (static, shared with the other tests in
        // this JVM) end where they began
        String live = StartTest.start(run, "/village diary on\ntick 6000\n");
        java.util.regex.Matcher anna = java.util.regex.Pattern.compile("📖 Anna \\(Cook\\): (.+)\n").matcher(live);
        String last = null;
        while (anna.find()) last = anna.group(1);
        assertTrue(last != null, live);
        String next = StartTest.start(run, "/villager journal lines 200 anna\n");
        assertTrue(after(next, "/villager journal lines 200 anna").contains("[to Steve]   " + last + "\n"), next);
    }
}

// The /village reports and finders, and the village diary, driven through the start.
package net.zentetra.additions;

import static net.zentetra.additions.StartTest.lines;
import static net.zentetra.additions.StartTest.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alex.test.village.VillagerModel;
import com.alex.test.village.villagers.core.Profession;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.server.Main;
import net.minecraft.server.dedicated.StartVillage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageReportsTest {
    @TempDir
    Path run;

    static UUID npc(String name) { return StartVillage.id("npc/" + name); }

    static VillagerModel model(Main m, String name) { return m.village.getModel(npc(name)); }

    static void hunger(Main m, String name, float h) { model(m, name).brain().needs().hunger = h; }

    /** The glow flag of the last entity-data packet sent to Steve for that entity, or null if none was sent. */
    static Boolean glowSent(Main m, String name) {
        int id = model(m, name).puppet().getId();
        Boolean glow = null;
        for (var pk : m.player.connection.sentPackets)
            if (pk instanceof ClientboundSetEntityDataPacket d && d.id() == id)
                glow = ((Byte) d.packedItems().get(0).value() & 0x40) != 0;
        return glow;
    }

    // ---- job 2: the reports and finders ----

    @Test
    void reportsAndFindersAnswerFromTheStartsVillage() throws IOException {
        Boolean[] glow = new Boolean[3];
        String out = play(run, m -> {
            lines(m, "/village find building house", "/village find bed", "/villager find trait chatty", "/villager cook",
                    "/villager anna", "/villager find homeless", "/villager find hungry", "/village census",
                    "/village guide", "/village notify", "/village notify all", "/village notify");
            glow[0] = glowSent(m, "Anna");
            m.perform("tick 10");
            glow[1] = glowSent(m, "Anna");
            m.perform("/village find stop");
            glow[2] = glowSent(m, "Anna");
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
        assertTrue(out.contains("Here's a fresh copy of the ZenteTra Guide."), out);
        assertTrue(out.contains("(received) 1 x Guide Book"), out);
        assertTrue(out.contains("Village news: urgent. Everything from the village you're in"), out);
        assertTrue(out.contains("Village news: all."), out);
        // the finder's glow reaches Steve on the Tracker's pass, and /village find stop turns it off
        assertFalse(Boolean.TRUE.equals(glow[0]));
        assertEquals(true, glow[1]);
        assertEquals(false, glow[2]);
    }

    @Test
    void highlightLapsesAfterTheConfiguredWindow() throws IOException {
        Boolean[] glow = new Boolean[2];
        String out = play(run, m -> {
            Config.FIND_SECONDS.set(5);
            lines(m, "/villager anna", "tick 90");
            glow[0] = glowSent(m, "Anna");
            m.perform("tick 30");
            glow[1] = glowSent(m, "Anna");
        });
        assertTrue(out.contains("Anna is glowing for 5 seconds: 6 blocks SE"), out);
        assertEquals(true, glow[0]);
        assertEquals(false, glow[1]);
    }

    @Test
    void homelessAndFreeBedsFollowTheBedsAndTheSweepGivesOneBack() throws IOException {
        String out = play(run, m -> {
            m.overworld.removeBlock(m.village.getAssignedBed(npc("Anna")), false);   // her bed is broken: the host drops it
            lines(m, "/villager find homeless", "/village find bed", "/village dashboard", "tick 1200",
                    "/villager find homeless", "/village find bed");
        });
        assertTrue(out.contains("1 villager has no bed, glowing for 60 seconds:"), out);
        assertTrue(out.contains("[to Steve]   Anna  "), out);
        assertTrue(out.contains("1 free bed, outlined for 60 seconds. 1 villager has no bed yet."), out);
        assertTrue(out.contains("Jobless 1 [Find]  Homeless 1"), out);
        // BedFinder's sweep (once a minute) gives her a bed again
        String after = out.substring(out.indexOf("> tick 1200"));
        assertTrue(after.contains("Free beds: Anna had no bed, given ZenteTra's own bed search at -10, 65, -3"), after); // the spare
        assertTrue(after.contains("Every villager in Oakbrook has a bed."), after);
        assertTrue(after.contains("No free beds in this village's houses. Nobody is waiting for a bed."), after);
    }

    @Test
    void hungryAndStarvingAreTwoListsCountedOnTheDashboard() throws IOException {
        String out = play(run, m -> {
            hunger(m, "Bram", 30f);
            hunger(m, "Cedric", 10f);
            hunger(m, "Dora", 14.9f);
            lines(m, "/villager find hungry", "/villager find starving", "/village dashboard");
            model(m, "Anna").puppet().setProfession(Profession.FARMER);
            m.perform("/villager find hungry");
        });
        String hungry = out.substring(out.indexOf("> /villager find hungry"), out.indexOf("> /villager find starving"));
        String starving = out.substring(out.indexOf("> /villager find starving"), out.indexOf("> /village dashboard"));
        assertTrue(hungry.contains("1 hungry villager in Oakbrook, glowing for 60 seconds (hungriest first):"), hungry);
        assertTrue(hungry.contains("Bram (Farmer)  hunger 30/100, carrying 0 food"), hungry);
        assertFalse(hungry.contains("Cedric"), hungry);
        // hungriest first
        assertTrue(starving.contains("2 starving villagers in Oakbrook"), starving);
        assertTrue(starving.indexOf("Cedric (Guard)  hunger 10/100") < starving.indexOf("Dora (Archer)  hunger 15/100"), starving);
        assertFalse(starving.contains("Bram"), starving);
        assertTrue(out.contains("Hungry 1 [Find]  Starving 2 [Find]"), out);
        // why they aren't eating: the village has food and a Cook, until the Cook changes job
        assertTrue(hungry.contains("• not enough food to go round: add more food, or another Cook"), hungry);
        assertTrue(out.substring(out.lastIndexOf("> /villager find hungry")).contains("• there's no Cook to make meals"), out);
    }

    @Test
    void anAussiesNewNameIsTheOneTheFindersShow() throws IOException {
        String out = play(run, m -> lines(m, "tick 2400", "/villager find aussies"));
        var said = java.util.regex.Pattern.compile("Call 'em (.+) from now on\\.").matcher(out);
        assertTrue(said.find(), out);
        assertTrue(out.substring(out.indexOf("> /villager find aussies")).contains("  " + said.group(1) + " ("), out);
    }

    @Test
    void findersRefuseAwayFromAVillageAndOnUnknownWords() throws IOException {
        String out = play(run, m -> {
            lines(m, "/villager find trait grumpy", "/villager nobody", "/villager find trait shy", "/village find building forge");
            m.player.moveTo(1000, 65, 1000, 0f, 0f);
            lines(m, "/village find bed", "/village find building house", "/villager find homeless", "/villager find hungry",
                    "/villager find trait chatty", "/villager cook", "/villager anna");
        });
        assertTrue(out.contains("Unknown trait: grumpy. Try: chatty, hard_worker, quick_hands, slow_and_steady, easygoing"), out);
        assertTrue(out.contains("No villager called nobody in this village."), out);
        assertTrue(out.contains("This village has no forge."), out);
        String away = out.substring(out.indexOf("> /village find bed"));
        assertEquals(7, away.split("You're not near a ZenteTra village.", -1).length - 1, away);
    }

    @Test
    void censusAndDashboardAreForMembersAndTheConfigHidesCommands() throws IOException {
        String out = play(run, m -> {
            m.village.claim().setOwner(UUID.randomUUID(), "Alex");
            m.player.setPermissionLevel(0);
            lines(m, "/village census", "/village dashboard", "/village food");
            Config.FIND_ON.set(false);
            Config.CENSUS_ON.set(false);
            lines(m, "/village find bed", "/villager find hungry", "/village census");
        });
        assertTrue(out.contains("The census is only for your own village, and you don't belong to one yet."), out);
        assertTrue(out.contains("The dashboard is only for your own village, and you don't belong to one yet."), out);
        assertTrue(out.contains("The food report is only for your own village, and you don't belong to one yet."), out);
        assertFalse(out.contains("Village Census"), out);
        assertTrue(out.contains("> /village find bed\n[to Steve] You don't have permission to use 'find'"), out);
        assertTrue(out.contains("> /villager find hungry\n[to Steve] You don't have permission to use 'find'"), out);
        assertTrue(out.contains("> /village census\n[to Steve] You don't have permission to use 'census'"), out);
    }

    @Test
    void notifyOffSilencesTheVillagesNews() throws IOException {
        String out = play(run, m -> lines(m, "/village notify off", "/village notify", "tick 1300", "/village notify loud"));
        assertTrue(out.contains("> /village notify\n[to Steve] Village news: off. No village messages at all. Change it with"), out);
        String news = out.substring(out.indexOf("> tick 1300"), out.indexOf("> /village notify loud"));
        // the leader's own tip still comes; the village's news does not
        assertTrue(news.contains("Oakbrook has its first defender."), news);
        assertFalse(news.contains("Oakbrook needs a Barracks"), news);
        assertTrue(out.contains("Unknown or incorrect argument 'loud'"), out);
    }

    @Test
    void theDiaryFeedTheNewsModeAndTheInventoryOutlastARestart() throws IOException {
        play(run, m -> lines(m, "/village diary on", "/village notify all", "/give Steve minecraft:bread 3 c3f"));
        String out = play(run, m -> {
            assertTrue(m.player.getPersistentData().getBoolean("zentetra_additions_diary_chat"));   // what DiaryWatch.onLogin reads
            assertEquals(3, m.player.getInventory().items.get(0).getCount());
            m.perform("/village notify");
        });
        assertTrue(out.contains("> /village notify\n[to Steve] Village news: all."), out);
        assertTrue(Files.exists(run.resolve("world/playerdata/" + StartVillage.id("player/Steve") + ".dat")), out);
    }

    // ---- job 4: the village diary ----

    @Test
    void diaryFeedFollowsTheVillageAndTheJournalReadsTheFile() throws IOException {
        // DiaryLiveMixin hands each logged line to DiaryWatch.line; nothing applies mixins here, so the
        // steps call it as the mixin would.
        Runnable annaWrites = () -> DiaryWatch.line(npc("Anna"), "D1 06:30 EAT bread");
        String out = play(run, m -> {
            m.perform("/village diary off");
            annaWrites.run();
            m.perform("/village diary");
            annaWrites.run();
            m.perform("/village diary");
            annaWrites.run();
            m.perform("/village diary on");
            m.player.moveTo(1000, 65, 1000, 0f, 0f);
            annaWrites.run();
            m.player.moveTo(2.5, 65, 2.5, 0f, 0f);
            lines(m, "/villager journal anna", "tick 1200", "/villager journal ANNA", "/villager journal lines 1 anna",
                    "/villager journal nobody", "/villager journal lines 0 anna");
        });
        assertTrue(out.contains("Villager diaries in chat: ON."), out);
        assertTrue(out.contains("Villager diaries in chat: OFF."), out);
        // only while watching, and only near her village
        assertEquals(1, out.split("📖 Anna \\(Cook\\): D1 06:30 EAT bread", -1).length - 1, out);
        assertTrue(out.indexOf("Anna (Cook): D1 06:30 EAT bread") > out.indexOf("Villager diaries in chat: ON."), out);
        assertTrue(out.contains("> /villager journal anna\n[to Steve] 📖 Anna's diary (last 0 lines)\n[to Steve]   Nothing written yet."), out);
        // the minute's WHO line is written, flushed and read back
        String read = out.substring(out.indexOf("> /villager journal ANNA"));
        assertTrue(read.startsWith("> /villager journal ANNA\n[to Steve] 📖 Anna's diary (last 1 lines)\n[to Steve]   D1 07:"), read);
        assertTrue(read.contains(" WHO Anna (Cook), Oakbrook\n"), read);
        assertTrue(out.contains("More: /villager journal lines <1-200> Anna"), out);
        assertTrue(out.contains("No villager called \"nobody\"."), out);
        assertTrue(out.contains("> /villager journal lines 0 anna\n[to Steve] Integer must not be less than 1"), out);
    }

    @Test
    void diaryIsForOperatorsOnly() throws IOException {
        String out = play(run, m -> {
            m.player.setPermissionLevel(0);
            lines(m, "/village diary", "/villager journal anna");
        });
        assertFalse(out.contains("Villager diaries in chat"), out);
        assertTrue(out.contains("You don't have permission to use 'diary'"), out);
        assertTrue(out.contains("You don't have permission to use 'journal'"), out);
        assertFalse(out.contains("Anna's diary"), out);
    }
}

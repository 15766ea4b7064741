// Bounties and elite bounties, the bounty board and its gift, the Menu Expander board; standing and perks, founding
// tasks and name styles: each driven through the start as a player uses them. (BountyStats: ModStartTest's API test.)
package net.zentetra.additions;

import static net.zentetra.additions.StartTest.has;
import static net.zentetra.additions.StartTest.play;
import static net.zentetra.additions.StartTest.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alex.test.village.names.VillageNames;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.zentetra.menuexpander.api.MenuExpanderApi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BountiesStandingTest {
    @TempDir Path run;

    static void hasNot(String out, String... parts) {
        for (String p : parts) assertFalse(out.contains(p), "unexpected: " + p + "\n" + out);
    }


    // ---- Bounties ----

    @Test
    void bountyBoardPostsWhatTheVillageLacksAndPlayersTakeAndDropThem() throws Exception {
        String out = StartTest.start(run, String.join("\n", "/village bounties",
                "/village bounties refresh", "/village bounties", "/village bounties accept 2",
                "/village bounties", "interact Bram", "/village bounties drop 2", "/village bounties giveboard", ""));
        has(out, "Nothing open right now.",
                "[to Steve] Oakbrook needs a Barracks: The village's Guards, Archers and Captains need a Barracks. [Bounties]",
                "[to Steve] Oakbrook has a Bounty Board now, by the bell at -3 65 -2.",
                "[to Steve] Redid Oakbrook's board: 5 bounties.",
                "[to Steve] Bounty Board of Oakbrook  your standing: Friend",
                "#1 Build a Barracks · 5 emeralds, 27 Bread, +60 standing [Accept]",
                "#2 A hoe for Bram (wood to iron) · 3 emeralds, 9 Bread, +20 standing [Accept]",
                "#4 Clear the pillager camp",          // an elite bounty: Oakbrook has 10 villagers or more
                "#5 Bring 4 Cows to the Ranch",
                "Bounty taken: A hoe for Bram (wood to iron). Bring it to the village and hand it in. You have 3 days. [Hand in]",
                "Your bounties:\n[to Steve]   #2 A hoe for Bram (wood to iron) · Oakbrook [Hand in] [Drop]",
                "<Bram> Have you got it yet? A hoe for Bram (wood to iron).",
                "You dropped the bounty: A hoe for Bram (wood to iron).",
                "Oakbrook already has a Bounty Board at -3, 65, -2, so none was given");
        hasNot(out, "for Dora");   // Dora holds her bow
    }

    /** Steve holds bounty #2 on both Oakbrook's board and Elmstead's; dropping it on Oakbrook's board drops Oakbrook's. */
    @Test
    void aBountyDroppedOnABoardIsThatVillagesNotAnotherOfTheSameNumber() throws Exception {
        String out = StartTest.start(run, String.join("\n", "/village bounties refresh", "/village bounties accept 2",
                "tp 402 65 2", "/village bounties refresh", "/village bounties accept 2", "tp 0 65 0",
                "use-block -3 65 -2", "click 1 right", "close", "/village bounties", ""));
        has(out, "You dropped the bounty: A hoe for Bram (wood to iron).",
                "Your bounties:\n[to Steve]   #2 Bring 32 stone · Elmstead [Hand in] [Drop]\n[to Steve] Bounty Board of Oakbrook");
    }

    /** A Barracks built by hand in Oakbrook: its token hung outside by the door of the open room (and off any village's
     *  land) is refused; once roofed, the room behind the door is the village's tenth building, and the Barracks bounty
     *  Steve took is done. A second room, with a bed just inside its door and its token hung inside, is the eleventh. */
    @Test
    void aBarracksBuiltAndItsTokenHungFinishesTheBarracksBounty() throws Exception {
        String out = StartTest.start(run, "/village bounties refresh\n/village bounties accept 1\ngive zentetra:barracks 2\n"
                + room(18, -9, false) + "hang zentetra:barracks 21 66 -5\nhang zentetra:barracks 100 65 100\n" + room(18, -9, true)
                + "hang zentetra:barracks 21 66 -5\n/village info Oakbrook\ngive minecraft:white_bed\n" + room(18, 2, false)
                + "place minecraft:white_bed 20 65 3\n" + room(18, 2, true) + "hang zentetra:barracks 20 66 3\n/village info Oakbrook\ntick 600\n");
        has(out, "> hang zentetra:barracks 21 66 -5\n[to Steve] The room isn't closed: it needs walls, a floor and a roof all round",
                "> hang zentetra:barracks 100 65 100\n[to Steve] A room is registered on a village's land.",
                "> hang zentetra:barracks 21 66 -5\n[to Steve] Barracks registered in Oakbrook.", "Buildings: 10\n",
                "> hang zentetra:barracks 20 66 3\n[to Steve] Barracks registered in Oakbrook.", "Buildings: 11\n",
                "[to Steve] Bounty done: Build a Barracks (5 emeralds");
    }

    /** The lines that build a room of oak planks on the ground, inside from x0+1 to x0+3 and z0+1 to z0+2, two blocks
     *  high: its walls with a door in the south one, or (roof) its roof. */
    static String room(int x0, int z0, boolean roof) {
        StringBuilder b = new StringBuilder(roof ? "" : "give minecraft:oak_planks 24\ngive minecraft:oak_door\n");
        for (int y = roof ? 67 : 65; y <= (roof ? 67 : 66); y++)
            for (int x = x0; x <= x0 + 4; x++)
                for (int z = z0; z <= z0 + 3; z++) {
                    boolean inside = x > x0 && x < x0 + 4 && z > z0 && z < z0 + 3;
                    boolean side = (x == x0 || x == x0 + 4) != (z == z0 || z == z0 + 3) && !(x == x0 + 2 && z == z0 + 3);
                    if (roof ? inside : side) b.append("place minecraft:oak_planks ").append(x).append(' ').append(y).append(' ').append(z).append('\n');
                }
        return roof ? b.toString() : b.append("place minecraft:oak_door ").append(x0 + 2).append(" 65 ").append(z0 + 3).append('\n').toString();
    }

    @Test
    void refusalsOfTheBountyCommands() throws Exception {
        String out = play(run, m -> {
            lines(m, "/village bounties accept 3", "/village bounties refresh", "/village bounties accept 1", "/village bounties accept 2",
                    "/village bounties accept 3", "/village bounties accept 4", "/village bounties accept 5",   // 3 + 1 from the Known perk
                    "/village bounties accept 4", "/village bounties accept 0", "/village bounties drop 5", "/village bounties handin 2");
            // A worn hoe: no console line hands out a damaged tool.
            ItemStack worn = new ItemStack(Items.IRON_HOE);
            worn.setDamageValue(10);
            m.player.getInventory().add(worn);
            m.perform("/village bounties handin");
        });
        has(out, "That bounty isn't on Oakbrook's board any more.",
                "You already have 4 bounties. Finish or drop one first (/village bounties).",
                "You've already taken that one.",
                "Integer must not be less than 1",
                "You haven't taken a bounty with that number.",
                "You aren't carrying anything your bounties here ask for (bounty 2).",
                "Bounties don't take anything enchanted, named, worn, rare or one-of-a-kind, so the 1 you're carrying stay with you.");
    }

    @Test
    void aServerCanSwitchBountiesAndStandingOff() throws Exception {
        StartTest.config(run, "bounties", "enabled", "false", "standing", "enabled", "false");
        String out = StartTest.start(run, "/village bounties\n/village standing\n");
        has(out, "> /village bounties\n[to Steve] Village bounties are switched off on this server.",
                "> /village standing\n[to Steve] Village standing is switched off on this server.");
    }

    @Test
    void anEliteBountyRaisesItsSiteMarchesTheSoldiersRunsItsWavesAndPays() throws Exception {
        BlockPos[] site = new BlockPos[1];
        String out = play(run, m -> {
            // the site goes up on the ground of the chunks loaded around Steve
            lines(m, "/village bounties refresh", "/village bounties", "/village bounties accept 4", "/village bounties march 3",
                    "/village bounties march 4");
            site[0] = EliteBounties.siteOf(m.player.getUUID()).center;
            // The player kills each site mob by its name as it comes, wave after wave.
            for (int i = 0; i < 20 && EliteBounties.siteOf(m.player.getUUID()) != null; i++) {
                m.perform("tick 40");
                List<String> mobs = new ArrayList<>();
                for (Entity e : m.overworld.getAllEntities())
                    if (e instanceof Mob mob && mob.isAlive() && EliteBounties.isSiteMob(mob)) mobs.add(mob.getName().getString());
                for (String name : mobs) m.perform("attack " + name + " 1000");
            }
            assertTrue(m.overworld.getBlockState(site[0]).is(Blocks.GRASS_BLOCK), "the site's ground is put back");
        });
        has(out, "#4 Clear the pillager camp · 6 emeralds, 36 Bread, +100 standing",
                "of the village. Stay near it: if you log off or go far from the village and the site, it's called off",
                "Bounty taken: Clear the pillager camp. It counts as you go. Clear its horde, then its leader.",
                "> /village bounties march 3\n[to Steve] That isn't your elite bounty.",
                "> /village bounties march 4\n[to Steve] 2 soldiers are marching out to you. They stay until it's cleared or called off.",
                "(action bar) Clear the pillager camp: 1 / 7",
                "Bounty done: Clear the pillager camp (6 emeralds, 39 Bread, +100 standing)",
                "Elite bounty: the pillager camp cleared for Oakbrook");
        hasNot(out, "something went wrong");
    }

    // ---- Standing and perks ----

    @Test
    void standingLevelsAndPerksFromTheCommands() throws Exception {
        String out = StartTest.start(run, String.join("\n", "/village standing",
                "/village standing set Steve 0", "/village standing",
                "/village standing set Steve 1500", "/village standing", "tick 100",
                "/village standing set Steve 702", "/village bounties refresh", "/village bounties accept 3",
                "/village bounties drop 3", "/village standing list", ""));
        has(out, "[to Steve] Your standing with Oakbrook: Friend (300 / 700 to Trusted)",
                "At Trusted: workers near you are happier, 10% off at the Merchant, 2 more bounties at once.",
                "Steve's standing with Oakbrook is now Stranger (0 / 100 to Known)",
                "Steve's standing with Oakbrook is now Hero (1500)",
                "[to Steve] Your standing with Oakbrook: Hero (1500)\n",
                "a weekly gift (16 Emerald)",
                "[to Steve] Oakbrook gives you a gift for all you do: 16 Emerald.",
                "(received) 16 x Emerald",
                "[to Steve] -5 standing with Oakbrook: dropped a bounty",   // a level change goes to chat
                "[to Steve] Oakbrook now only sees you as a Friend.",
                "Standing with Oakbrook:\n[to Steve]   Steve: Friend (697 / 700 to Trusted)");
        // An owner never reads below the member floor (Friend), whatever is stored.
        assertEquals(2, out.split("Your standing with Oakbrook: Friend \\(300 / 700 to Trusted\\)", -1).length - 1, out);
    }

    @Test
    void monsterKillsInTheVillageStopAtTheDailyCap() throws Exception {
        String out = StartTest.start(run, "summon minecraft:zombie 3 65 3\nattack Zombie 30\n".repeat(12) + "/village standing\n");
        assertEquals(10, out.split("\\+2 standing with Oakbrook: killed a monster in the village", -1).length - 1, out);
        has(out, "Your standing with Oakbrook: Friend (320 / 700 to Trusted)");
    }

    // ---- Founding tasks ----

    @Test
    void foundingTasksStartAnnounceAndStop() throws Exception {
        StartTest.config(run, "aussie_villagers", "enabled", "false");
        String out = StartTest.start(run, String.join("\n", "/village founding", "/village founding start",
                "/village founding", "tick 40", "/village founding goto 14", "/village founding stop",
                "/village founding stop", ""));
        has(out, "[to Steve] Oakbrook has no founding tasks. [Start them]",
                "[to Steve] Founding tasks started for Oakbrook (7 of 13 already done).",
                "[to Steve]   ✔ 2. Build a Storage room",
                "[to Steve]   ➜ 3. Give a villager the Lumberjack job · 1 emerald, 1 Iron Axe",
                "<Anna> We'll need wood for everything we build. One of us should take up the axe. [Founding task 3 of 13: Give a villager the Lumberjack job]",
                "There are only 13 steps.",
                "Founding tasks stopped for Oakbrook.",
                "There are no founding tasks running here.");
    }

    /** The last step is done while Steve, Oakbrook's owner, is away: its reward waits for him and is paid once he is back.
     *  (1200 ticks in all, so the bounty board's 600-tick timer, which the later tests share, is where it was.) */
    @Test
    void aFoundingRewardEarnedWhileTheOwnerIsAwayIsPaidWhenHeIsBack() throws Exception {
        String out = StartTest.start(run, String.join("\n", "/village founding start", "/village founding goto 13", "logout",
                "tick 100", "login", "tick 1100", ""));
        has(out, "Founding: Oakbrook finished all its founding tasks", "> login\n", "[to Steve] (received) 2 x Lead");
    }

    @Test
    void nineBlocksTilledWithAHoeFinishTheFieldStep() throws Exception {
        StartTest.config(run, "aussie_villagers", "enabled", "false");
        StringBuilder till = new StringBuilder("/village founding start\n/village founding goto 4\ngive minecraft:iron_hoe\nselect 0\n");
        for (int i = 0; i < 9; i++) till.append("use-block ").append(18 + i / 3).append(" 64 ").append(6 + i % 3).append('\n');
        String out = StartTest.start(run, till + "tick 600\n");
        has(out, "[server] Steve turned minecraft:grass_block at 20, 64, 8 into minecraft:farmland",
                "[to Steve] <Anna> Our first field! Here are some seeds for it.  (1 emerald, 16 Wheat Seeds)");
    }

    /** In a village founded from the console, a small house built by hand, with two beds, and its token hung inside
     *  finishes "Build a House" and pays its reward. */
    @Test
    void aHouseBuiltAndItsTokenHungFinishesTheFoundingHouseStep() throws Exception {
        String out = StartTest.start(run, "give zentetra:town_hall\ntp 200 65 3\ngive minecraft:bell\nplace minecraft:bell 200 65 0\n"
                + "found 200 65 0\ngive minecraft:white_bed 2\ngive zentetra:2_bed_house\n" + room(204, 2, false) + room(204, 2, true)
                + "place minecraft:white_bed 205 65 3\nplace minecraft:white_bed 207 65 3\nhang zentetra:2_bed_house 206 66 3\n"
                + "tick 600\n/village founding\n");
        has(out, "> hang zentetra:2_bed_house 206 66 3\n[to Steve] House registered in Steve's Village.",
                "[to Steve] <The settlers> A real roof over our heads. Thank you!  (1 emerald, 2 White Bed)",
                "[to Steve] (received) 2 x White Bed", "[to Steve]   ✔ 1. Build a House\n");
    }

    @Test
    void aVillageFoundedFromTheConsoleGetsItsTasksAndABoardBesideItsGiftChest() throws Exception {
        // Out past Oakbrook's land, Steve sets up a bell, with stone beside the gift chest's spot (south of the bell, on
        // his side) for a board to stand on, and founds a village there with the Town Hall token in hand.
        String out = play(run, m -> {
            lines(m, "give zentetra:town_hall", "tp 200 65 3", "give minecraft:bell", "place minecraft:bell 200 65 0",
                    "give minecraft:stone", "place minecraft:stone 201 64 1", "found 200 65 0", "/village founding");
            assertTrue(m.overworld.getBlockState(new BlockPos(200, 65, 1)).is(Blocks.BARREL));
            assertTrue(m.overworld.getBlockState(new BlockPos(201, 65, 1)).is(MenuExpanderApi.BOUNTY_BOARD));
            assertEquals(Direction.NORTH, m.overworld.getBlockState(new BlockPos(201, 65, 1)).getValue(HorizontalDirectionalBlock.FACING));
        });
        has(out, "[to Steve] You founded Steve's Village at the bell 200, 65, 0.", "Founding: placed a Bounty Board at 201, 65, 1",
                "Founding: tasks started for Steve's Village", "[to Steve]   ➜ 1. Build a House · 1 emerald, 2 White Bed");
        assertEquals(1, out.split("tasks started for", -1).length - 1, out);
    }

    /** A village founded on a later day shows the date it was founded (today's, as the server writes it). */
    @Test
    void aVillageFoundedFromTheConsoleShowsTheDateItWasFounded() throws Exception {
        java.time.format.DateTimeFormatter date = java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", java.util.Locale.ENGLISH);
        String before = date.format(java.time.LocalDate.now());
        String out = StartTest.start(run, "give zentetra:town_hall\ntick 24000\ntp 200 65 3\ngive minecraft:bell\n"
                + "place minecraft:bell 200 65 0\nfound 200 65 0\n/village info Steve's Village\n");
        String after = date.format(java.time.LocalDate.now());
        assertTrue(out.contains("\nFounded: " + before + "\n") || out.contains("\nFounded: " + after + "\n"), out);
    }

    // ---- Name styles ----

    @Test
    void aNameStyleWritesTheVillagesOwnNameWhereAsked() throws Exception {
        String out = play(run, m -> {
            m.perform("/village style village_of");       // the start's village has a name of its own
            // Renaming is the host's own screen, which no console line opens.
            VillageNames.rename(m.village, null);        // a reset stands the style down
            m.perform("/village style village_of");       // no name of its own now
            VillageNames.rename(m.village, "Oakridge");
            m.perform("/village style village_of");
            m.perform("/village bounties");
            m.perform("/village style where bounty_board name");
            m.perform("/village bounties");
            m.perform("/village style where nowhere name");
            m.perform("/village style prefix Port of");
            m.perform("/village style suffix Township");
            m.perform("/village style nosuch");
            m.perform("/village motto   Hard   work pays ");
            m.perform("/village style where bounty_board styled");
            VillageNames.rename(m.village, null);        // a reset stands the style down
            VillageNames.rename(m.village, "Oakridge");
            m.perform("/village bounties");
        });
        has(out, "The village is now written as Village of Oakbrook.",
                "The village is now written as Oakbrook. The style shows once the village has a name of its own.",
                "The village is now written as Village of Oakridge.",
                "[to Steve] Bounty Board of the Village of Oakridge  your standing",
                "Bounty Board now use the name alone.",
                "[to Steve] Bounty Board of Oakridge  your standing",
                "That isn't a place. Places: zentetra, chat, bounty_board, market, maps, showcases, signs",
                "The village is now written as Port of Oakridge.",
                "The village is now written as Oakridge Township.",
                "That isn't a name style.",
                "The motto is now: Hard work pays");
        assertEquals(2, out.split("Bounty Board of Oakridge  your standing", -1).length - 1, out);
    }

    /** An operator styles Elmstead, Alex's; as a plain player Steve still may, being its officer (the host lets the owner
     *  and officers rename). */
    @Test
    void anOperatorStylesAnotherOwnersVillageAndSoMayItsOfficer() throws Exception {
        String out = StartTest.start(run, "tp 402 65 2\n/village style village_of\nop 0\n/village style suffix Town\n");
        has(out, "[to Steve] The village is now written as Village of Elmstead.",
                "> /village style suffix Town\n", "[to Steve] The village is now written as Elmstead Town.");
    }

    @Test
    void theGivenBoardIsRightClickedAndAToolBountyTakenAndHandedInThereFinishesAFoundingStep() throws Exception {
        StartTest.config(run, "aussie_villagers", "enabled", "false");
        String out = StartTest.start(run, "/village founding start\n/village founding goto 6\ntick 700\nuse-block -3 65 -2\nclick 3\n"
                + "give minecraft:stone_hoe\nclick 2\ntick 600\n");
        has(out, "[to Steve] (menu) Bounty Board\n    slot 0: 1 x Bounty Board of Oakbrook\n      | Your standing: Friend (300 / 700 to Trusted)\n",
                "    slot 1: 1 x Founding: Finish a bounty from the Bounty Board\n",
                "    slot 3: 1 x #2 Tools: A hoe for Bram (wood to iron)\n      | Bram can't work without one.\n"
                        + "      | Reward: 3 emeralds, 9 Bread, +20 standing\n      | Left-click: take it\n",
                "> click 3\n[to Steve] Bounty taken: A hoe for Bram (wood to iron).",
                "    slot 2: 1 x #2 Tools: A hoe for Bram (wood to iron)\n      | Bram can't work without one.\n"
                        + "      | Reward: 3 emeralds, 9 Bread, +20 standing\n      | Yours: 0 / 1 handed in\n",
                "(action bar) Bounty done! You got 3 emeralds and 9 Bread.", "(received) 3 x Emerald", "(received) 9 x Bread",
                // the founding step "Finish a bounty from the Bounty Board" is done, and paid
                "> Word gets around. People will remember that.  (1 emerald, 8 Bread)", "(received) 8 x Bread");
    }
}

// Bounties and elite bounties, the bounty board and its gift, the Menu Expander board, BountyStats; standing and
// perks, founding tasks and name styles: each driven through the start as a player uses them.
package net.zentetra.additions;

import static net.zentetra.additions.StartTest.play;
import static net.zentetra.additions.StartTest.zombie;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alex.test.village.names.VillageNames;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Main;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.zentetra.additions.api.BountyStats;
import net.zentetra.menuexpander.api.BountySource;
import net.zentetra.menuexpander.api.MenuExpanderApi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BountiesStandingTest {
    @TempDir Path run;

    static void has(String out, String... parts) {
        assertFalse(out.contains("A feature failed") || out.contains("An unexpected error"), out);
        for (String p : parts) assertTrue(out.contains(p), "missing: " + p + "\n" + out);
    }

    static void hasNot(String out, String... parts) {
        for (String p : parts) assertFalse(out.contains(p), "unexpected: " + p + "\n" + out);
    }

    // ---- 5. Bounties ----

    @Test
    void bountyBoardPostsWhatTheVillageLacksAndPlayersTakeAndDropThem() throws Exception {
        String out = StartTest.start(run, String.join("\n", "/village bounties",
                "/village bounties refresh", "/village bounties", "/village bounties accept 3",
                "/village bounties", "interact Bram", "/village bounties drop 3", "/village bounties giveboard", ""));
        has(out, "Nothing open right now.",
                "[to Steve] Oakbrook needs a Forge: The village's Blacksmiths need a Forge. [Bounties]",
                "[to Steve] Oakbrook has a Bounty Board now, by the bell at -3 65 -2.",
                "[to Steve] Redid Oakbrook's board: 6 bounties.",
                "[to Steve] Bounty Board of Oakbrook  your standing: Friend",
                "#1 Build a Barracks · 5 emeralds, +60 standing [Accept]",
                "#3 A hoe for Bram (wood to iron) · 3 emeralds, +20 standing [Accept]",
                "#5 Clear the pillager camp",          // an elite bounty: Oakbrook has 10 villagers or more
                "#6 Bring 4 Cows to the Ranch",
                "Bounty taken: A hoe for Bram (wood to iron). Bring it to the village and hand it in. You have 3 days. [Hand in]",
                "Your bounties:\n[to Steve]   #3 A hoe for Bram (wood to iron) · Oakbrook [Hand in] [Drop]",
                "<Bram> Have you got it yet? A hoe for Bram (wood to iron).",
                "You dropped the bounty: A hoe for Bram (wood to iron).",
                "Oakbrook already has a Bounty Board at -3, 65, -2, so none was given");
        hasNot(out, "for Dora");   // Dora holds her bow
    }

    @Test
    void refusalsOfTheBountyCommands() throws Exception {
        String out = play(run, m -> {
            m.perform("/village bounties accept 3");
            m.perform("/village bounties refresh");
            for (int id = 1; id <= 5; id++) m.perform("/village bounties accept " + id);   // 3 + 1 from the Known perk
            m.perform("/village bounties accept 4");
            m.perform("/village bounties accept 0");
            m.perform("/village bounties drop 5");
            m.perform("/village bounties handin 3");
            ItemStack worn = new ItemStack(Items.IRON_HOE);
            worn.setDamageValue(10);
            m.player.getInventory().add(worn);
            m.perform("/village bounties handin");
            Config.BOUNTIES_ON.set(false);
            m.perform("/village bounties");
        });
        has(out, "That bounty isn't on Oakbrook's board any more.",
                "You already have 4 bounties. Finish or drop one first (/village bounties).",
                "You've already taken that one.",
                "Integer must not be less than 1",
                "You haven't taken a bounty with that number.",
                "You aren't carrying anything your bounties here ask for (bounty 3).",
                "Bounties don't take anything enchanted, named, worn, rare or one-of-a-kind, so the 1 you're carrying stay with you.",
                "Village bounties are switched off on this server.");
    }

    @Test
    void aHandedInToolPaysCountsInTheStatsAndFinishesTheFoundingStep() throws Exception {
        String out = play(run, m -> {
            var v = m.village.getVillageId();
            var me = m.player.getUUID();
            m.perform("/village founding start");
            m.perform("/village founding goto 6");
            m.perform("/village bounties refresh");
            assertEquals(6, BountyStats.openBounties(v));
            // The Menu Expander board: its page, then its buttons.
            BountySource board = MenuExpanderApi.bountySources().get(MenuExpanderApi.bountySources().size() - 1);
            BlockPos at = new BlockPos(-3, 65, -2);
            BountySource.View view = board.view(m.player, at);
            assertEquals("Bounty Board of Oakbrook", view.title());
            assertEquals("Founding", view.notes().get(0).kind());
            BountySource.Note hoe = view.notes().get(3);
            assertEquals("A hoe for Bram (wood to iron)", hoe.text());
            assertEquals(0, hoe.state());
            assertEquals("Bounty taken: A hoe for Bram (wood to iron).", board.act(m.player, at, 3, "accept"));
            BountySource.Note mine = board.view(m.player, at).notes().get(1);
            assertEquals(1, mine.state());
            assertEquals("Yours: 0 / 1 handed in", mine.progress());
            assertNull(board.act(m.player, at, 3, "nosuch"));
            assertEquals(5, BountyStats.openBounties(v));
            m.player.getInventory().add(new ItemStack(Items.STONE_HOE));
            assertEquals("Bounty done! You got 3 emeralds.", board.act(m.player, at, 3, "handin"));
            assertEquals(1, BountyStats.bountiesDone(me));
            assertEquals("Friend (320 / 700 to Trusted)", BountyStats.standingWith(v, me));
            assertEquals(2, BountyStats.bestLevel(me));
            m.perform("tick 600");
        });
        has(out, "[to Steve] Bounty done: A hoe for Bram (wood to iron) (3 emeralds, +20 standing)",
                "(received) 3 x Emerald",
                "<Anna> Word gets around. People will remember that.  (1 emerald, 8 Bread)",
                "(received) 8 x Bread");
    }

    /** The board block's right-click opens Menu Expander's board screen; its clicks take and hand in a bounty. */
    /** Lays grass past the border, where the stand-in world is empty, so an elite site has ground. */
    static void groundPastTheBorder(Main m) {
        for (int x = -112; x <= 112; x++)
            for (int z = -112; z <= 112; z++)
                if (Math.abs(x) > 24 || Math.abs(z) > 24) m.overworld.setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.GRASS_BLOCK.defaultBlockState());
    }

    @Test
    void anEliteBountyRaisesItsSiteRunsItsWavesAndPays() throws Exception {
        BlockPos[] site = new BlockPos[1];
        String out = play(run, m -> {
            Config.ELITE_CHANCE.set(100);
            m.perform("/village bounties refresh");
            m.perform("/village bounties");
            m.perform("/village bounties accept 5");      // no ground past the border yet: given back
            groundPastTheBorder(m);
            m.perform("/village bounties accept 5");
            site[0] = EliteBounties.siteOf(m.player.getUUID()).center;
            for (int i = 0; i < 20 && EliteBounties.siteOf(m.player.getUUID()) != null; i++) {
                m.perform("tick 40");
                for (var e : m.overworld.getAllEntities())
                    if (e instanceof Mob mob && mob.isAlive() && EliteBounties.isSiteMob(mob))
                        mob.hurt(m.overworld.damageSources().playerAttack(m.player), 1000f);
            }
            assertNull(EliteBounties.siteOf(m.player.getUUID()));
            assertTrue(m.overworld.getBlockState(site[0]).is(Blocks.GRASS_BLOCK), "the site's ground is put back");
        });
        has(out, "#5 Clear the pillager camp · 6 emeralds, +100 standing",
                "There's nowhere open enough past Oakbrook's border for that right now. Try again later.",
                "of the village. Stay near it: if you log off or go far from the village and the site, it's called off",
                "Bounty taken: Clear the pillager camp. It counts as you go. Clear its horde, then its leader.",
                "(action bar) Clear the pillager camp: 1 / 7",
                "Bounty done: Clear the pillager camp (6 emeralds, +100 standing)",
                "Elite bounty: the pillager camp cleared for Oakbrook");
        hasNot(out, "something went wrong");
    }

    // ---- 8. Standing and perks ----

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
        String out = play(run, m -> {
            for (int i = 0; i < 12; i++) {
                var z = zombie(m, 3, 3);
                z.hurt(m.overworld.damageSources().playerAttack(m.player), 1000f);
            }
            m.perform("/village standing");
            Config.STANDING_ON.set(false);
            m.perform("/village standing");
        });
        assertEquals(10, out.split("\\+2 standing with Oakbrook: killed a monster in the village", -1).length - 1, out);
        has(out, "Your standing with Oakbrook: Friend (320 / 700 to Trusted)",
                "Village standing is switched off on this server.");
    }

    // ---- 8. Founding tasks ----

    @Test
    void foundingTasksStartAnnounceAndStop() throws Exception {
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

    @Test
    void aFoundedVillageGetsItsTasksAndABoardBesideItsChest() throws Exception {
        // Mixin-only hooks (VillageFoundingMixin): called as the mixin calls them, on the start's village.
        String out = play(run, m -> {
            BlockPos chest = new BlockPos(3, 65, 6);
            m.overworld.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
            Founding.placeBoard(m.overworld, chest, new BlockPos(3, 65, 8), Direction.NORTH);
            assertTrue(m.overworld.getBlockState(chest.west()).is(MenuExpanderApi.BOUNTY_BOARD));
            assertEquals(Direction.SOUTH, m.overworld.getBlockState(chest.west()).getValue(
                    net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING));
            Founding.founded(m.overworld, m.village);
            Founding.founded(m.overworld, m.village);   // a second founding keeps the record
            m.perform("/village founding");
        });
        has(out, "Founding: placed a Bounty Board at 2, 65, 6", "Founding: tasks started for Oakbrook",
                "[to Steve]   ➜ 1. Build a House · 1 emerald, 2 White Bed");
        assertEquals(1, out.split("tasks started for", -1).length - 1, out);
    }

    // ---- 8. Name styles ----

    @Test
    void aNameStyleWritesTheVillagesOwnNameWhereAsked() throws Exception {
        String out = play(run, m -> {
            m.perform("/village style village_of");       // the start's village has a name of its own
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

    @Test
    void theGivenBoardIsRightClickedAndAToolBountyIsTakenAndHandedInThere() throws Exception {
        String out = StartTest.start(run, "tick 700\nuse-block -3 65 -2\nclick 3\ngive minecraft:stone_hoe\nclick 1\n");
        has(out, "[to Steve] (menu) Bounty Board\n    slot 0: 1 x Bounty Board of Oakbrook\n      | Your standing: Friend (300 / 700 to Trusted)\n",
                "    slot 3: 1 x #3 Tools: A hoe for Bram (wood to iron)\n      | Bram can't work without one.\n"
                        + "      | Reward: 3 emeralds, +20 standing\n      | Left-click: take it\n",
                "> click 3\n[to Steve] Bounty taken: A hoe for Bram (wood to iron).",
                "    slot 1: 1 x #3 Tools: A hoe for Bram (wood to iron)\n      | Bram can't work without one.\n"
                        + "      | Reward: 3 emeralds, +20 standing\n      | Yours: 0 / 1 handed in\n",
                "(action bar) Bounty done! You got 3 emeralds.", "(received) 3 x Emerald");
    }
}

// Rally horn, villager panels and requests, sieges, defender squads, stray defenders, frozen foes
// and raw food last, driven through the start (input lines, with steps on its world in between).
package net.zentetra.additions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.zentetra.additions.StartTest.ctx;
import static net.zentetra.additions.StartTest.lines;
import static net.zentetra.additions.StartTest.npc;
import static net.zentetra.additions.StartTest.play;

import com.alex.test.village.VillageManager;
import java.io.IOException;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefenceTest {
    @TempDir
    Path run;

    // ------------------------------------------------------------------ rally horn

    @Test
    void rallyHornCallsTheSoldiersAndSendsThemBack() throws IOException {
        String out = play(run, m -> {
            lines(m, "/village rallyhorn", "use");
            assertEquals(m.player, RallyHorn.rallyPlayer(npc(m, "Cedric")));
            assertNull(RallyHorn.rallyPlayer(npc(m, "Anna")));
            m.player.setShiftKeyDown(true);
            lines(m, "use", "use");
        });
        assertTrue(out.contains("[to Steve] (received) 1 x Rally Horn"), out);
        assertTrue(out.contains("Rally! 3 soldiers are coming to your side for 2 minutes."), out);
        assertTrue(out.contains("Stand down! 3 soldiers go back to duty."), out);
        assertTrue(out.contains("No soldiers are following your Rally Horn."), out);
    }

    @Test
    void rallySoldiersWalkToSteveAndGoBackAfterTheHornsMinutes() throws IOException {
        play(run, m -> {
            lines(m, "/village rallyhorn", "use", "tick 200");
            var dora = npc(m, "Dora");
            assertTrue(dora.distanceToSqr(m.player) <= 9.0, "Dora beside Steve: " + dora.blockPosition());
            net.minecraft.core.BlockPos there = dora.blockPosition();
            m.tick(2400); // the horn's 2 minutes
            assertNull(RallyHorn.rallyPlayer(dora));
            m.tick(400);
            assertFalse(dora.blockPosition().equals(there), "back on her rounds");
        });
    }

    @Test
    void rallyHornRefusalsAndTheShopSale() throws IOException {
        String out = play(run, m -> {
            lines(m, "use", "/village rallyhorn");
            m.player.teleportTo(500, 65, 500);
            m.perform("use");
            m.player.teleportTo(2, 65, 2);
            var sale = net.zentetra.menuexpander.api.MenuExpanderApi.shopHandlers().get("additions.rally_horn");
            assertNull(sale.unavailable(m.village, m.player));
            assertTrue(sale.give(m.village, m.player));
            m.perform("tick 1");
        });
        assertFalse(out.contains("Rally!"), out);
        assertTrue(out.contains("Blow the Rally Horn inside your village to call its soldiers."), out);
        assertTrue(out.contains("Rally Horn bought at the Mayor by Steve"), out);
    }

    // ------------------------------------------------------------------ panels, requests, sieges

    /** Menu Expander holds the sieges switch (More rules), so a sneak-click at the Mayor opens his shop like a click. */
    @Test
    void theMayorsShopSellsTheRallyHornForTheVillagesEmeralds() throws IOException {
        String out = play(run, m -> lines(m, "sneak-interact Ivo", "interact Ivo", "click 1",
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

    @Test
    void sneakClickOpensTheJobPanelAndRefusesBadSwitches() throws IOException {
        // Switching itself goes through a mixin invoker (JobManagerAccess), which nothing applies here.
        String out = play(run, m -> {
            m.perform("sneak-interact Cedric");
            npc(m, "Cedric").setProfessionSkillLevel(com.alex.test.village.villagers.core.Profession.FARMER, 3);
            lines(m, "sneak-interact Cedric", "/villager job wizard Cedric", "/villager job farmer Nobody",
                    "/villager job cook Cedric", "/villager job guard Cedric", "/village rallyhorn", "sneak-interact Cedric");
        });
        assertTrue(out.contains("Cedric has no other job saved. A profession token adds one."), out);
        assertTrue(out.contains("Change Cedric's job: [Farmer 3]"), out);
        assertTrue(out.contains("Unknown job \"wizard\"."), out);
        assertTrue(out.contains("No villager called \"Nobody\" within 16 blocks."), out);
        assertTrue(out.contains("Cedric has no saved level as a Cook."), out);
        assertTrue(out.contains("Cedric already works as a Guard."), out);
        // With the horn in hand the sneak-click is an ordinary click: no panel.
        assertEquals(out.indexOf("Change Cedric's job"), out.lastIndexOf("Change Cedric's job"), out);
    }

    @Test
    void siegesAreSwitchedRolledAnnouncedAndPaid() throws IOException {
        String out = play(run, m -> {
            String id = m.village.getVillageId().toString();
            m.perform("/village sieges nope on");
            VillageManager v = m.village;
            assertFalse(Sieges.roll(v, new java.util.Random(1)), "off: a plain raid");
            m.server.getCommands().performPrefixedCommand(m.player.createCommandSourceStack(), "/village sieges " + id + " on");
            assertTrue(Sieges.isOn(m.server, v.getVillageId()));
            assertTrue(Sieges.roll(v, new java.util.Random() { @Override public double nextDouble() { return 0.0; } }));
            assertTrue(Sieges.active(v));
            assertEquals(Math.round(10 * Config.SIEGE_SCALE.get()), Sieges.budget(10));
            var W = com.alex.test.village.raid.RaiderKind.WARLORD;
            var waves = Sieges.withWarlord(java.util.List.of(java.util.List.of(), java.util.List.of()));
            assertEquals(W, waves.get(1).get(0));
            assertEquals(waves, Sieges.withWarlord(waves));
            Sieges.announce(v);
            assertTrue(Sieges.won(v, m.overworld) > 0);
            Sieges.ended(v);
            assertFalse(Sieges.active(v));
            assertEquals(0, Sieges.won(v, m.overworld));
            m.perform("tick 1");
        });
        assertTrue(out.contains("Unknown village."), out);
        assertTrue(out.contains("Village sieges are now ON for Oakbrook."), out);
        assertTrue(out.contains("SIEGE! This is no ordinary raid"), out);
        assertTrue(out.contains("The siege is broken! "), out);
    }

    @Test
    void aSiegeIsWarnedCampsAttacksAndEndsWhenTheRaidersBreak() throws IOException {
        String out = play(run, m -> {
            m.player.setInvulnerable(true);
            m.server.getCommands().performPrefixedCommand(m.player.createCommandSourceStack(), "/village sieges " + m.village.getVillageId() + " on");
            Config.SIEGE_CHANCE.set(1.0);
            var raid = m.village.raids();
            raid.beginWarning(m.overworld, m.overworld.getGameTime(), 0, com.alex.test.village.raid.RaidFaction.WARBAND);
            m.tick(24040); // the attack day comes: camp, then assault
            assertEquals(com.alex.test.village.raid.RaidManager.Stage.ASSAULT, raid.stage());
            int n = 0; // Steve cuts the warband down (it breaks at 90% down, the mod's warband nerve)
            for (var e : m.overworld.getAllEntities())
                if (raid.isRaider(e) && e.hurt(m.overworld.damageSources().playerAttack(m.player), 100f)) n++;
            assertTrue(n > 0);
            m.tick(60);
            assertEquals(com.alex.test.village.raid.RaidManager.Stage.IDLE, raid.stage());
        });
        assertTrue(out.contains("SIEGE! This is no ordinary raid"), out);
        assertTrue(out.contains("Raid camp spotted: raiders have made camp to the east, 46 blocks away"), out);
        assertTrue(out.contains(": \"Raiders to the east, 46 blocks away! "), out);
        assertTrue(out.contains("The siege is broken! "), out);
        assertTrue(out.contains("The raiders break and run: the village is safe."), out);
    }

    // ------------------------------------------------------------------ squads, strays, frozen foes

    @Test
    void squadsFormRetreatAndComeBack() throws IOException {
        String out = play(run, m -> {
            lines(m, "/village squads", "tick 20");
            npc(m, "Dora").setHealth(npc(m, "Dora").getMaxHealth() * 0.2f);
            lines(m, "tick 20", "/village squad");
            npc(m, "Dora").setHealth(npc(m, "Dora").getMaxHealth());
            lines(m, "tick 20", "/village squads");
        });
        assertTrue(out.contains("[to Steve]   Cedric (Guard), Dora (Archer) - patrolling around"), out);
        // they fall back to the building nearest to where they patrol by then
        assertTrue(out.indexOf("[to Steve] [Cedric] ") < out.indexOf("retreating to "), out);
        assertTrue(out.contains("[to Steve]   Cedric (Guard), Dora (Archer) - retreating to "), out);
        assertTrue(out.indexOf("[to Steve] [Cedric] ", out.indexOf("retreating to ")) > 0, out);
        assertTrue(out.lastIndexOf("patrolling around") > out.indexOf("retreating to "), out);
    }

    @Test
    void strayDefendersAndFrozenFoes() throws IOException {
        String out = play(run, m -> {
            m.perform("tick 20");
            npc(m, "Cedric").teleportTo(200, 65, 0);
            m.perform("tick 20");
            assertTrue(StrayDefenders.controls(npc(m, "Cedric").getNpcId()));
            assertFalse(StrayDefenders.controls(npc(m, "Dora").getNpcId()));
            assertTrue(StrayDefenders.run(ctx(m, "Cedric")));
            m.perform("tick 1000");
            // he walked back onto the village's land
            assertFalse(StrayDefenders.controls(npc(m, "Cedric").getNpcId()));
            assertTrue(m.village.contains(npc(m, "Cedric").blockPosition()));
            // Frozen foes: one in a chunk nobody is near is skipped; one fought unhurt for 30 seconds is set aside.
            var far = net.minecraft.world.entity.EntityType.ZOMBIE.create(m.overworld);
            far.teleportTo(5000, 65, 5000);
            assertTrue(FrozenFoes.skip(far));
            var near = net.minecraft.world.entity.EntityType.ZOMBIE.create(m.overworld);
            near.teleportTo(3, 65, 3);
            near.setInvulnerable(true); // it can't be hurt, and (no AI) it attacks nobody
            near.setNoAi(true);
            m.overworld.addFreshEntity(near);
            assertFalse(FrozenFoes.skip(near));
            npc(m, "Cedric").setTarget(near);
            m.perform("tick 700");
            assertTrue(FrozenFoes.skip(near));
        });
        assertTrue(out.contains("Cedric leaves Zombie at 3, 65, 3 alone for 2 minutes: it lost no health in 30 seconds of fighting"), out);
    }

    @Test
    void rawFoodIsToldAndARefusedRestockStandsOutsideAFetchTrip() throws IOException {
        assertTrue(RawFoodLast.isRawItem(net.minecraft.world.item.Items.POTATO));
        assertFalse(RawFoodLast.isRawItem(net.minecraft.world.item.Items.BAKED_POTATO));
        assertFalse(RawFoodLast.isRawItem(net.minecraft.world.item.Items.STONE));
        java.util.Map<net.minecraft.world.item.Item, Integer> shelves = new java.util.LinkedHashMap<>();
        shelves.put(net.minecraft.world.item.Items.BEEF, 3);
        assertEquals(shelves, RawFoodLast.withoutRaw(null, shelves), "raw only: kept");
        shelves.put(net.minecraft.world.item.Items.BREAD, 2);
        assertEquals(java.util.Map.of(net.minecraft.world.item.Items.BREAD, 2), RawFoodLast.withoutRaw(null, shelves));
        play(run, m -> {
            var storage = m.village.getBuildings().stream()
                    .filter(b -> b instanceof com.alex.test.village.building.StorageBuilding)
                    .map(b -> (com.alex.test.village.building.StorageBuilding) b).findFirst().orElseThrow();
            var anna = ctx(m, "Anna");
            // Outside a fetch-food transaction the refused restock stands (inside one, the meal
            // fallback counts what she carries through a mixin accessor that nothing applies here).
            assertEquals(0, RawFoodLast.whenRestockRefused(anna, storage));
        });
    }

    @Test
    void aRaidStartsWhenThePlayerBringsABadOmenHomeAndSneakUseSendsNobodyBack() throws IOException {
        String out = play(run, m -> {
            lines(m, "raid", "/village rallyhorn", "sneak-use");
            assertTrue(m.village.raids().inProgress());
        });
        assertTrue(out.contains("> raid\n[to Steve] Raiders have been seen near the village: they will come tomorrow."), out);
        assertTrue(out.contains("No soldiers are following your Rally Horn."), out);
    }
}

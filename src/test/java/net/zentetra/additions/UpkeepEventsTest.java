// Village upkeep run from the server tick (Events.onTick, onEntityTick) and the mod's reactions to game events
// (damage, death, spawn, drops, explosions, conversions, block breaks and places), driven through the start.
package net.zentetra.additions;

import static net.zentetra.additions.StartTest.lines;
import static net.zentetra.additions.StartTest.play;
import static net.zentetra.additions.StartTest.zombie;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.tokens.VillageTokenBinding;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpkeepEventsTest {
    @TempDir
    Path run;

    @Test
    void aDayOfUpkeepRunsEveryTickFeatureWithItsEffects() throws IOException {
        String out = StartTest.start(run, "tick 24000\n");
        assertFalse(out.contains("A feature failed"), out);
        assertTrue(out.contains("[to Steve] Village tip: "), out);                                   // VillageTips
        assertTrue(out.contains("[to Steve] Oakbrook needs a Forge"), out);                          // Bounties
        // Villagers standing on the village's walkable map all day are never taken for stuck.
        assertFalse(out.contains("was stuck at"), out);
    }

    @Test
    void hungryVillagersFetchFoodFromStorageAndEat() throws IOException {
        String out = play(run, m -> {
            m.tick(21000); // hunger falls below 40 after about 19200 ticks
            int hunger = 100;
            for (var v : m.village.getVillagers()) hunger = Math.min(hunger, Math.round(v.brain().needs().hunger));
            assertTrue(hunger > 40, "everyone ate: lowest hunger " + hunger);
            assertTrue(HungerAlerts.storedFood(m.village) < 76, "food taken from Storage");
            m.perform("/village food");
        });
        assertTrue(out.matches("(?s).*Pockets: [1-9]\\d* \\(.*"), out);
    }

    @Test
    void withoutFoodVillagersGetHungryThenStarvingAndSteveIsWarned() throws IOException {
        String out = play(run, m -> {
            var food = (net.minecraft.world.Container) m.overworld.getBlockEntity(new BlockPos(5, 65, -7));
            for (int i = 0; i < food.getContainerSize(); i++) food.setItem(i, ItemStack.EMPTY);
            lines(m, "tick 24000", "/villager find hungry", "tick 12000", "/villager find starving", "/village dashboard");
        });
        assertTrue(out.contains("11 hungry villagers in Oakbrook"), out);
        assertTrue(out.contains("10 starving villagers in Oakbrook"), out);
        assertTrue(out.contains("[to Steve] Food warning: Oakbrook has 10 starving villagers."), out);
        assertTrue(out.contains("Hungry 1 [Find]  Starving 10 [Find]"), out);
    }

    @Test
    void aCoupleAsleepAtHomeWithASpareBedHasABaby() throws IOException {
        String out = play(run, m -> {
            m.tick(16000);                                  // the start's house has one spare bed
            assertEquals(12, m.village.getVillagers().size());
        });
        assertTrue(out.contains("Births: Oakbrook had a baby ("), out);
    }

    @Test
    void aVillagerInAWallIsRescuedAtOnceWhenItChokesAndAfterTheWaitOtherwise() throws IOException {
        String out = play(run, m -> {
            // Hazel, a child, has no work by day: she stays where she is put
            Entity gus = m.find("Gus"), hazel = m.find("Hazel");
            gus.moveTo(4.5, 65, -5.5, 0f, 0f);   // in the Storage's wall
            hazel.moveTo(-3.5, 65, -5.5, 0f, 0f); // in the House's wall
            gus.hurt(m.overworld.damageSources().inWall(), 1f);
            m.tick(1);
            assertFalse(gus.isInWall(), "choking Gus was moved: " + gus.blockPosition());
            assertTrue(hazel.isInWall());
            m.tick(2 * 1200 + 200);
            assertFalse(hazel.isInWall(), "Hazel was moved: " + hazel.blockPosition());
        });
        assertTrue(out.contains("[to Steve] \u2714 Gus was stuck inside a block, so it was moved back to the bell in Oakbrook."), out);
        assertTrue(out.contains("Hazel was stuck at -4, 65, -6 for 2 min"), out);
    }

    @Test
    void hayBalesInStorageBecomeWheatWhenWheatRunsLow() throws IOException {
        play(run, m -> {
            var chest = (net.minecraft.world.Container) m.overworld.getBlockEntity(new BlockPos(5, 65, -7));
            for (int i = 0; i < chest.getContainerSize(); i++)
                if (chest.getItem(i).is(Items.WHEAT)) chest.setItem(i, ItemStack.EMPTY);
            ItemStack bales = new ItemStack(Items.HAY_BLOCK, 4);
            VillageTokenBinding.bind(bales, m.village); // the village's own bales
            chest.setItem(20, bales);
            m.tick(1200);
            int wheat = 0, hay = 0;
            for (int i = 0; i < chest.getContainerSize(); i++) {
                if (chest.getItem(i).is(Items.WHEAT)) wheat += chest.getItem(i).getCount();
                if (chest.getItem(i).is(Items.HAY_BLOCK)) hay += chest.getItem(i).getCount();
            }
            assertTrue(wheat > 0 && wheat % 9 == 0 && wheat / 9 + hay == 4, "wheat " + wheat + ", hay " + hay);
        });
    }

    @Test
    void aMonsterThatBreaksAVillageBlockLeavesARepairThePlayerIsCreditedFor() throws IOException {
        String out = play(run, m -> {
            Zombie zombie = zombie(m, 3, -3);
            BlockPos wall = new BlockPos(4, 65, -5);
            BlockState planks = m.overworld.getBlockState(wall);
            NeoForge.EVENT_BUS.post(new LivingDestroyBlockEvent(zombie, wall, planks));
            m.overworld.removeBlock(wall, false);
            // the wrong block earns nothing; the same block put back does
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(m.overworld, wall, Blocks.COBBLESTONE.defaultBlockState(), m.player));
            m.perform("tick 1");
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(m.overworld, wall, planks, m.player));
            m.perform("tick 1");
        });
        assertEquals(1, out.split("standing with Oakbrook: repaired monster damage", -1).length - 1, out);
    }

    @Test
    void killingAMonsterInTheVillageAndAVillagersDeathAreTold() throws IOException {
        String out = play(run, m -> {
            Zombie zombie = zombie(m, 3, 3);
            zombie.hurt(m.overworld.damageSources().playerAttack(m.player), 100f);
            assertFalse(zombie.isAlive());
            Zombie other = zombie(m, 5, 5);
            m.player.moveTo(400.5, 65, 400.5, 0f, 0f); // away from the village: the news reaches him there
            Entity anna = m.find("Anna");
            ((NpcEntity) anna).hurt(m.overworld.damageSources().mobAttack(other), 1000f);
            m.tick(20);
        });
        assertTrue(out.contains("[to Steve] (action bar) +2 standing with Oakbrook: killed a monster in the village"), out);
        assertTrue(out.contains("[to Steve] [Oakbrook] Anna (Cook) was killed by Zombie."), out);
    }

    @Test
    void aCuredZombieVillagerInTheVillageJoinsItAsAVillager() throws IOException {
        String out = play(run, m -> {
            ZombieVillager zv = EntityType.ZOMBIE_VILLAGER.create(m.overworld);
            zv.moveTo(2.5, 65, -2.5, 0f, 0f);
            m.overworld.addFreshEntity(zv);
            Villager v = EntityType.VILLAGER.create(m.overworld);
            v.moveTo(2.5, 65, -2.5, 0f, 0f);
            NeoForge.EVENT_BUS.post(new LivingConversionEvent.Post(zv, v));
            m.perform("/village dashboard");
        });
        assertTrue(out.contains("People: 12 villagers"), out);
    }

    @Test
    void itemsTossedOrBrokenOutByAPlayerAreMarkedAsTheirs() throws IOException {
        play(run, m -> {
            ItemEntity tossed = new ItemEntity(m.overworld, 2, 65, 2, new ItemStack(Items.DIRT));
            ItemEntity broken = new ItemEntity(m.overworld, 2, 65, 2, new ItemStack(Items.DIRT));
            ItemEntity byZombie = new ItemEntity(m.overworld, 2, 65, 2, new ItemStack(Items.DIRT));
            NeoForge.EVENT_BUS.post(new ItemTossEvent(tossed));
            NeoForge.EVENT_BUS.post(new BlockDropsEvent(new ArrayList<>(List.of(broken)), m.player));
            NeoForge.EVENT_BUS.post(new BlockDropsEvent(new ArrayList<>(List.of(byZombie)), zombie(m, 1, 1)));
            assertTrue(PlayerDrops.isPlayers(tossed));
            assertTrue(PlayerDrops.isPlayers(broken));
            assertFalse(PlayerDrops.isPlayers(byZombie));
        });
    }

    @Test
    void aMobsBreakIsRepairedByThePlayerWhoseBreaksAndTossesAreTheirs() throws IOException {
        String out = play(run, m -> {
            lines(m, "give minecraft:oak_planks 2", "summon minecraft:zombie 3 65 -3", "grief Zombie 4 65 -5", "tick 1",
                    "place minecraft:oak_planks 4 65 -5", "break 4 65 -5", "toss");
            List<ItemEntity> items = m.overworld.getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(0, 65, 0)).inflate(16));
            assertEquals(3, items.size(), items.toString());
            assertEquals(2, items.stream().filter(PlayerDrops::isPlayers).count(), items.toString()); // the broken and the tossed
        });
        assertTrue(out.contains("+1 standing with Oakbrook: repaired monster damage"), out);
    }

    @Test
    void aCreepersBlastIsLoggedForRepairAndHurtsWhoIsNear() throws IOException {
        play(run, m -> {
            lines(m, "summon minecraft:creeper 3 65 -4", "summon minecraft:zombie 2 65 -4", "explode Creeper 3 65 -4 3");
            assertFalse(RepairLog.get(m.overworld).entries.isEmpty());
            assertTrue(m.overworld.isEmptyBlock(new BlockPos(3, 64, -4)));
            assertFalse(m.find("Zombie") != null || m.find("Creeper") != null);
        });
    }

    @Test
    void aNaturalSpawnCountsForTokensButASlimesSplitDoesNot() throws IOException {
        play(run, m -> {
            lines(m, "summon minecraft:zombie 5 65 5", "summon minecraft:slime 6 65 6");
            assertFalse(DefenderTokens.farmed(m.find("Zombie")));
            ((Slime) m.find("Slime")).setSize(4, true);
            m.perform("attack Slime 100");
            List<Slime> children = m.overworld.getEntitiesOfClass(Slime.class, new AABB(new BlockPos(6, 65, 6)).inflate(2));
            assertFalse(children.isEmpty());
            assertTrue(children.stream().allMatch(s -> s.getSize() == 2 && DefenderTokens.farmed(s)));
        });
    }

    @Test
    void aZombieVillagerCuredWithAGoldenAppleTurnsIntoAVillagerOfTheVillage() throws IOException {
        String out = play(run, m -> {
            lines(m, "summon minecraft:zombie_villager 2 65 -2", "cure Zombie Villager", "give minecraft:golden_apple");
            m.find("Zombie Villager").setInvulnerable(true); // else the village's defenders kill it while it is cured
            lines(m, "cure Zombie Villager", "tick 6000", "/village dashboard");
        });
        assertTrue(out.contains("Hold a golden apple to cure Zombie Villager"), out);
        assertTrue(out.contains("[to Steve] A cured villager has joined Oakbrook."), out);
        assertTrue(out.contains("People: 12 villagers"), out);
    }
}

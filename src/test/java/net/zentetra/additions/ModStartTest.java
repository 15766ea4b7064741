// The mod's start and configuration, its Menu Expander integration, its public API and the Premade Town install.
package net.zentetra.additions;

import static net.zentetra.additions.StartTest.play;
import static net.zentetra.additions.StartTest.zombie;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.settings.ProfessionSettings;
import com.alex.test.village.villagers.tradesman.settings.TradesmanSettingsSchema;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.zentetra.additions.api.BountyStats;
import net.zentetra.additions.api.DefenderKillEvent;
import net.zentetra.additions.api.PlayerStatEvent;
import net.zentetra.additions.api.VillageStats;
import net.zentetra.additions.api.VillagerCapEvent;
import net.zentetra.menuexpander.api.BountySource;
import net.zentetra.menuexpander.api.MarketSource;
import net.zentetra.menuexpander.api.MenuExpanderApi;
import net.zentetra.menuexpander.api.NameStyleSource;
import net.zentetra.menuexpander.api.ShopHandler;
import net.zentetra.menuexpander.api.SkillTreeSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    @TempDir
    Path run;

    /** What each start registered last with Menu Expander (every start in this JVM registers again). */
    private static <T> T last(List<T> l) { return l.get(l.size() - 1); }

    // ---- 1. mod start and configuration ----

    @Test
    void theModStartsWithEveryPartJoinedToTheBus() throws IOException {
        String out = StartTest.start(run, "/village dashboard\n/village find villager Anna\ntick 20\n");
        assertFalse(out.contains("A feature failed"), out);
        // registerSales from the constructor, then the config the constructor registered, loaded by the start.
        assertTrue(out.contains("Menu Expander: Rally Horn in the Mayor shop, supplies in the trader menu"), out);
        assertTrue(out.contains("Menu Expander: the Merchant's ledger in the trader menu"), out);
        assertTrue(out.contains("Loaded the server config of zentetra_additions"), out);
        assertTrue(out.contains("Bounties: shown on Menu Expander's Bounty Board"), out);          // Events.onStarted
        assertTrue(out.contains("[to Steve] Dashboard: Oakbrook"), out);                           // Events.onCommands
        assertTrue(out.contains("People: 11 villagers, 1 child."), out);
        assertTrue(out.contains("1 Cook"), out);
        assertTrue(out.contains("Old command /village find villager Anna from Steve ran as /villager find Anna"), out); // onCommand
        assertTrue(out.contains("Fix active: Defenders team up in squads"), out);                  // Events.onTick
        assertFalse(out.contains("Preload:"), out);                                                // DevPreload: off without TTA_PRELOAD
    }

    @Test
    void theLoadedConfigAnswersItsDefaultsAndOnIsTrueBeforeItLoads() throws Exception {
        play(run, m -> { });
        assertTrue(Config.SPEC.isLoaded());
        ModConfigSpec.BooleanValue offByDefault = null;
        int handles = 0;
        for (Field f : Config.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !ModConfigSpec.ConfigValue.class.isAssignableFrom(f.getType())) continue;
            ModConfigSpec.ConfigValue<?> v = (ModConfigSpec.ConfigValue<?>) f.get(null);
            assertNotNull(v, f.getName() + " was never defined");
            assertSame(v, Config.SPEC.getValue(String.join(".", v.getPath())), f.getName() + " is not the spec's value");
            assertEquals(v.getDefault(), v.get(), f.getName());
            if (v instanceof ModConfigSpec.BooleanValue b && !b.getDefault()) offByDefault = b;
            handles++;
        }
        assertTrue(handles > 400, "handles: " + handles);
        assertNotNull(offByDefault);
        assertFalse(Config.on(offByDefault));
        Config.SPEC.unload();
        try {
            assertTrue(Config.on(offByDefault)); // not loaded yet: assume on
        } finally {
            Config.SPEC.load(run.resolve("world/serverconfig/zentetra_additions-server.toml"));
        }
    }

    @Test
    void theServerConfigFileIsWrittenWithCommentsAndReadBack() throws IOException {
        Path file = run.resolve("world/serverconfig/zentetra_additions-server.toml");
        assertTrue(StartTest.start(run, "/villager cook\n").contains("glowing for 60 seconds"));
        String toml = Files.readString(file);
        assertTrue(toml.contains("[finder]\n\t#On or off\n\tenabled = true\n\t#How long the highlight and trail last\n\t#Range: 5 ~ 600\n\tseconds = 60\n"), toml);
        Files.writeString(file, toml.replace("seconds = 60\n", "seconds = 30\n").replace("mined_out_percent = 80", "mined_out_percent = 5")
                .replace("[dashboard]\n\t#On or off\n\tenabled = true", "[dashboard]\n\t#On or off\n\tenabled = false"));
        String out = StartTest.start(run, "/villager cook\n/village dashboard\n");
        assertTrue(out.contains("Found 1 Cook, glowing for 30 seconds"), out);
        assertFalse(out.contains("Dashboard: Oakbrook"), out);
        assertTrue(out.contains("Incorrect key mines.mined_out_percent was corrected from 5 to its default, 80."), out);
        assertEquals(80, Config.MINE_PERCENT.get());
        assertTrue(Files.readString(file).contains("mined_out_percent = 80\n"));
    }

    @Test
    void onTheClientTheModRegistersItsConfigScreen() {
        Dist was = FMLEnvironment.dist;
        ModContainer client = new ModContainer(ZenteTraAdditions.ID), server = new ModContainer(ZenteTraAdditions.ID);
        try {
            FMLEnvironment.dist = Dist.CLIENT;
            new ZenteTraAdditions(BusBuilder.builder().build(), client);
            FMLEnvironment.dist = Dist.DEDICATED_SERVER;
            new ZenteTraAdditions(BusBuilder.builder().build(), server);
        } finally {
            FMLEnvironment.dist = was;
        }
        IConfigScreenFactory factory = client.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        ConfigurationScreen screen = assertInstanceOf(ConfigurationScreen.class, factory.createScreen(client, "mods"));
        assertSame(client, screen.mod);
        assertEquals("mods", screen.parent);
        assertTrue(server.getCustomExtension(IConfigScreenFactory.class).isEmpty());
        for (ModContainer c : List.of(client, server)) {
            assertEquals(1, c.getConfigs().size());
            assertEquals(ModConfig.Type.SERVER, c.getConfigs().get(0).getType());
            assertSame(Config.SPEC, c.getConfigs().get(0).getSpec());
        }
    }

    @Test
    void devPreloadLoadsTheHookedHostClassesWhenAsked() throws Exception {
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));   // and a launcher's own class path
        if (getClass().getClassLoader() instanceof URLClassLoader loader)
            for (URL url : loader.getURLs()) cp.append(File.pathSeparator).append(Path.of(url.toURI()));
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp.toString(), "-D" + Main.RUN_DIR_PROPERTY + "=" + run, Main.class.getName());
        pb.environment().put("TTA_PRELOAD", "");   // only presence counts
        pb.redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(Files.writeString(run.resolve("in.txt"), "").toFile()));
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertTrue(out.contains("Preload: 24 of 24 hooked ZenteTra classes loaded"), out);
        assertFalse(out.contains("Preload failed"), out);
    }

    // ---- 14. Menu Expander integration ----

    @Test
    void menuExpandersScreensGetPagesFromTheRegisteredSourcesAndAct() throws IOException {
        String out = play(run, m -> {
            UUID v = m.village.getVillageId();
            BlockPos board = m.village.getBellPos();
            m.perform("/village bounties refresh");
            // The Bounty Board.
            BountySource bounties = last(MenuExpanderApi.bountySources());
            BountySource.View view = bounties.view(m.player, board);
            assertTrue(view.title().matches("Bounty Board of .*Oakbrook"), view.title());
            assertEquals(6, view.notes().size());
            assertEquals("A hoe for Bram (wood to iron)", view.notes().get(2).text());
            assertEquals("Bounty taken: A hoe for Bram (wood to iron).", bounties.act(m.player, board, 3, "accept"));
            assertEquals(1, bounties.view(m.player, board).taken());
            // The Customise panel: a style set through it is what the mod answers after, and the panel's counts.
            NameStyleSource names = last(MenuExpanderApi.nameStyleSources());
            assertEquals("none", names.get(m.server, v).preset());
            assertEquals("That isn't a name style.", names.set(m.player, v, new NameStyleSource.Style("nosuch", "", true, "", 0)).getString());
            assertNull(names.set(m.player, v, new NameStyleSource.Style("town_of", "", true, "By the bell", 0)));
            assertEquals(new NameStyleSource.Style("town_of", "", true, "By the bell", 0), names.get(m.server, v));
            assertEquals(5, names.extras(m.player, v).bounties());
            assertTrue(names.presets().stream().anyMatch(p -> p.id().equals("town_of") && p.prefix()));
            // The skill panel: a farmer's tree, none for a cook.
            SkillTreeSource trees = last(MenuExpanderApi.skillTreeSources());
            NpcEntity bram = (NpcEntity) m.find("Bram"), anna = (NpcEntity) m.find("Anna");
            SkillTreeSource.Tree tree = trees.tree(m.player, bram, bram.getProfession());
            assertEquals("Green Thumb", tree.milestones().get(0).label());
            assertNull(trees.tree(m.player, anna, anna.getProfession()));
            // The Mayor's shop: a Rally Horn, for a village with a defender.
            ShopHandler horn = MenuExpanderApi.shopHandlers().get("additions.rally_horn");
            assertNull(horn.unavailable(m.village, m.player));
            assertTrue(horn.give(m.village, m.player));
            assertTrue(m.player.getInventory().items.stream().anyMatch(i -> i.getHoverName().getString().equals("Rally Horn")));
            // The Tradesman's market: none until the Tradesman's market switch (a row Menu Expander adds) is on.
            MarketSource market = last(MenuExpanderApi.markets());
            NpcEntity tradesman = (NpcEntity) m.find("Fiona");
            assertNull(market.view(m.player, tradesman));
            ProfessionSettings.of(tradesman, TradesmanSettingsSchema.SCHEMA).setBool("additions.p2p_market", true);
            MarketSource.View shop = market.view(m.player, tradesman);
            assertEquals("Town of Oakbrook market", shop.title());   // the start's stall: open
            assertEquals("", shop.note());
            assertEquals(new MarketSource.Result(false, "No listing 1 here."), market.act(m.player, tradesman, "remove", List.of("1")));
            assertEquals(new MarketSource.Result(false, "Unknown action nosuch."), market.act(m.player, tradesman, "nosuch", List.of()));
            assertEquals(new MarketSource.Result(false, "That didn't work."), market.act(m.player, tradesman, "price", List.of("x")));
        });
        assertTrue(out.contains("[to Steve] Bounty taken: A hoe for Bram (wood to iron)."), out);
        assertTrue(out.contains("Rally Horn bought at the Mayor by Steve"), out);
    }

    /** A rule changed on the village's More rules page (a tab at the Mayor) is what the mod reads, and the world keeps it. */
    @Test
    void aRuleChangedOnMoreRulesChangesWhatTheModDoes() throws IOException {
        String out = StartTest.start(run, "/village dashboard\ninteract Ivo\nclick 11\nset additions.low_wood 200\nclick 8\n"
                + "/village dashboard\n");
        assertTrue(out.contains("> click 11\n[to Steve] (menu) Oakbrook: More rules\n    slot 0: 1 x Click a row to change it\n"), out);
        assertTrue(out.contains("    slot 14: 1 x additions.low_wood: 200\n      | Default: 32\n"), out);
        int changed = out.indexOf("> set additions.low_wood 200");
        assertTrue(out.indexOf("Wood is low: hire a Lumberjack.") > changed, out);   // Wood 112: low only under the village's own 200
        String again = StartTest.start(run, "interact Ivo\nclick 11\n");
        assertTrue(again.contains("    slot 8: 1 x additions.sieges: on\n      | Default: off\n"), again);
        assertTrue(again.contains("    slot 14: 1 x additions.low_wood: 200\n"), again);
    }

    @Test
    void villageSettingsAreReadAndWrittenThroughTheBridge() throws IOException {
        // The rule as Menu Expander holds it (its default is the farmer's own default, 2).
        play(run, m -> {
            UUID v = m.village.getVillageId();
            NpcEntity bram = (NpcEntity) m.find("Bram");
            assertTrue(MenuExpanderBridge.hasRule("prio.farmer.harvest"));
            assertEquals(2, MenuExpanderBridge.priority(bram, m.village, "farmer", "harvest", 4));
            assertTrue(MenuExpanderBridge.setVillage(m.server, v, "prio.farmer.harvest", 1));
            assertEquals(1, MenuExpanderBridge.villageInt(m.village, "prio.farmer.harvest", 4));
            assertTrue(MenuExpanderBridge.villageBool(m.village, "prio.farmer.harvest", false));
            assertTrue(MenuExpanderBridge.setVillage(m.server, v, "prio.farmer.harvest", 9));
            assertEquals(5, MenuExpanderBridge.priority(bram, m.village, "farmer", "harvest", 2));   // clamped to 0..5
            assertTrue(MenuExpanderBridge.setVillage(m.server, v, "prio.farmer.harvest", 0));
            assertFalse(MenuExpanderBridge.villageBool(m.village, "prio.farmer.harvest", true));
            // An id Menu Expander doesn't know: the caller's fallback, and nothing written.
            assertFalse(MenuExpanderBridge.hasRule("prio.farmer.nosuch"));
            assertFalse(MenuExpanderBridge.setVillage(m.server, v, "prio.farmer.nosuch", 3));
            assertEquals(7, MenuExpanderBridge.villageInt(m.village, "prio.farmer.nosuch", 7));
            assertEquals(0, MenuExpanderBridge.priority(bram, m.village, "farmer", "nosuch", -1));
            assertFalse(MenuExpanderBridge.setVillage(m.server, null, "prio.farmer.harvest", 3));
        });
    }

    // ---- 15. the public API ----

    @Test
    void theApiAnswersFromTheStartsVillage() throws IOException {
        List<Object> seen = new ArrayList<>();
        UUID[] village = new UUID[1];
        Consumer<VillagerCapEvent> capTo0 = e -> { seen.add(e.ownerName()); e.setCap(0); };
        Consumer<PlayerStatEvent> stats = e -> seen.add(e.stat() + "=" + e.amount());
        Consumer<DefenderKillEvent> kills = e -> seen.add(e.job() + " " + e.villagerName() + " killed a "
                + e.killed().getType().getDescription().getString() + " for " + e.ownerName() + " of " + e.villageId());
        String out = play(run, m -> {
            UUID v = village[0] = m.village.getVillageId(), steve = m.player.getUUID();
            assertEquals(0, BountyStats.openBounties(v));
            m.perform("/village bounties refresh");
            assertEquals(6, BountyStats.openBounties(v));
            m.player.getInventory().add(new ItemStack(Items.WOODEN_HOE));
            m.perform("/village bounties accept 3");
            assertEquals(5, BountyStats.openBounties(v));
            assertEquals(0, BountyStats.bountiesDone(steve));
            m.perform("/village bounties handin 3");
            assertEquals(1, BountyStats.bountiesDone(steve));
            m.perform("/village standing set Steve 500");
            assertEquals("Friend (500 / 700 to Trusted)", BountyStats.standingWith(v, steve));
            assertEquals(Standing.levelIndex(500), BountyStats.bestLevel(steve));
            assertEquals("", BountyStats.standingWith(null, steve));
            // Courier work counted by another mod shows in the census; nothing for no village or no work.
            VillageStats.courier(m.village, 5, 2, 1);
            VillageStats.courier(m.village, 0, 0, 0);
            VillageStats.courier(null, 9, 9, 9);
            m.perform("/village census");
            // A listener may change the village's villager cap, never below 1.
            NeoForge.EVENT_BUS.addListener(VillagerCapEvent.class, capTo0);
            NeoForge.EVENT_BUS.addListener(PlayerStatEvent.class, stats);
            NeoForge.EVENT_BUS.addListener(DefenderKillEvent.class, kills);
            try {
                assertEquals(1, Births.cap(m.village, 64));
                PlayerStatEvent.post(m.server, steve, "market.bought", 3);
                PlayerStatEvent.post(m.server, steve, "market.bought", 0);
                PlayerStatEvent.post(null, steve, "market.bought", 3);
                // A defender's kill is told to listeners.
                Zombie zombie = zombie(m, 3, 3);
                for (var e : m.overworld.getAllEntities())
                    if (e instanceof NpcEntity n && n.getProfession() == Profession.GUARD) zombie.hurt(m.overworld.damageSources().mobAttack(n), 1000f);
            } finally {
                NeoForge.EVENT_BUS.unregister(capTo0);
                NeoForge.EVENT_BUS.unregister(stats);
                NeoForge.EVENT_BUS.unregister(kills);
            }
        });
        assertTrue(out.contains("Couriers: 5 items put away, 2 stacks sorted, 1 chests packed"), out);
        assertEquals(List.of("Steve", "market.bought=3", "Guard Cedric killed a Zombie for Steve of " + village[0]), seen);
        // No running server: every answer is empty.
        assertEquals(0, BountyStats.bountiesDone(UUID.randomUUID()));
        assertEquals("", BountyStats.standingWith(UUID.randomUUID(), UUID.randomUUID()));
    }

    // ---- 16. Premade Town ----

    private String flatStart(String layers) throws IOException {
        System.setProperty(Main.FLAT_PROPERTY, layers);
        try {
            return play(run, m -> System.out.println("spawn " + m.overworld.getSharedSpawnPos().toShortString() + ", "
                    + m.server.getDifficulty() + ", mob spawning "
                    + m.overworld.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)));
        } finally {
            System.clearProperty(Main.FLAT_PROPERTY);
        }
    }

    @Test
    void premadeTownInstallsOnceIntoAFlatCalciteWorld() throws IOException {
        Path marker = run.resolve("world/premade_town_installed.txt");
        String first = flatStart("minecraft:stone,minecraft:calcite");
        assertTrue(first.contains("Premade Town: unpacked 0 files into"), first);
        assertTrue(first.contains("spawn 0, 65, -5, PEACEFUL, mob spawning false"), first);
        assertEquals("The Premade Town was unpacked into this world by zentetra_additions\n", Files.readString(marker));
        String second = flatStart("minecraft:stone,minecraft:calcite");
        assertFalse(second.contains("Premade Town: unpacked"), second);
        // level.dat kept what the install set
        assertTrue(second.contains("spawn 0, 65, -5, PEACEFUL, mob spawning false"), second);
    }

    @Test
    void aFlatWorldsNewChunksGetItsLayersFromTheBottomUp() throws IOException {
        System.setProperty(Main.FLAT_PROPERTY, "2*minecraft:stone,minecraft:calcite");
        try {
            play(run, m -> {
                m.overworld.getChunk(20, 20);
                assertTrue(m.overworld.getBlockState(new BlockPos(325, -63, 330)).is(Blocks.STONE));
                assertTrue(m.overworld.getBlockState(new BlockPos(325, -62, 330)).is(Blocks.CALCITE));
                assertTrue(m.overworld.getBlockState(new BlockPos(325, -61, 330)).isAir());
            });
        } finally {
            System.clearProperty(Main.FLAT_PROPERTY);
        }
    }

    @Test
    void premadeTownLeavesOtherWorldsAlone() throws IOException {
        for (String layers : new String[] {"3*minecraft:calcite", "minecraft:stone", ""}) {
            String out = flatStart(layers);
            assertFalse(out.contains("Premade Town"), layers + ": " + out);
            assertTrue(out.contains(", NORMAL, mob spawning true"), out);
            assertFalse(Files.exists(run.resolve("world/premade_town_installed.txt")), layers);
        }
    }
}

// The mod's start and configuration, its Menu Expander integration, its public API and the Premade Town install.
package net.zentetra.additions;

import static net.zentetra.additions.StartTest.lines;
import static net.zentetra.additions.StartTest.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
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
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import net.minecraft.server.Main;
import net.minecraft.world.level.GameRules;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.zentetra.additions.api.BountyStats;
import net.zentetra.additions.api.DefenderKillEvent;
import net.zentetra.additions.api.NomadTips;
import net.zentetra.additions.api.PlayerStatEvent;
import net.zentetra.additions.api.SupplyLots;
import net.zentetra.additions.api.VillageStats;
import net.zentetra.additions.api.VillagerCapEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    @TempDir
    Path run;

    // ---- mod start and configuration ----

    @Test
    void theModStartsWithEveryPartJoinedToTheBus() throws IOException {
        String out = StartTest.start(run, "/village dashboard\n/village find villager Anna\ntick 600\n");
        // registerSales from the constructor, then the config the constructor registered, loaded by the start.
        assertTrue(out.contains("Menu Expander: skill trees in the villager screen's skill panel"), out);
        assertTrue(out.contains("Menu Expander: Rally Horn in the Mayor shop, supplies in the trader menu"), out);
        assertTrue(out.contains("Menu Expander: the Merchant's ledger in the trader menu"), out);
        assertTrue(out.matches("(?s).*Loaded the server config of zentetra_additions from .*zentetra_additions-server\\.toml \\(458 values\\).*"), out);
        assertTrue(out.contains("Bounties: shown on Menu Expander's Bounty Board"), out);          // Events.onStarted
        assertTrue(out.contains("[to Steve] Dashboard: Oakbrook"), out);                           // Events.onCommands
        assertTrue(out.contains("People: 11 villagers, 1 child."), out);
        assertTrue(out.contains("Old command /village find villager Anna from Steve ran as /villager find Anna"), out); // onCommand
        assertTrue(out.contains("Oakbrook has a Bounty Board now, by the bell at -3 65 -2."), out); // Events.onTick
        assertFalse(out.contains("Preload:"), out);                                                // DevPreload: off without TTA_PRELOAD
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
        assertTrue(out.contains("> /village dashboard\n[to Steve] You don't have permission to use 'dashboard'"), out);
        assertTrue(out.contains("Incorrect key mines.mined_out_percent was corrected from 5 to its default, 80."), out);
        assertTrue(Files.readString(file).contains("mined_out_percent = 80\n"));
    }

    /** The host's join tip at login, which the server's zentetra_join_tips switch turns off. */
    @Test
    void theHostsJoinTipShowsAtLoginUntilTheServerTurnsItOff() throws IOException {
        assertTrue(StartTest.start(run, "").contains("[server] Steve joined the game\n[to Steve] ZenteTra tip: "));
        StartTest.config(run, "village_tips", "zentetra_join_tips", "false");
        assertFalse(StartTest.start(run, "").contains("ZenteTra tip"));
    }

    /** The start is a dedicated server: the client's part is the mod constructed as NeoForge does on a client. */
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
        assertSame(client, assertInstanceOf(ConfigurationScreen.class, factory.createScreen(client, "mods")).mod);
        assertTrue(server.getCustomExtension(IConfigScreenFactory.class).isEmpty());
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

    // ---- Menu Expander integration ----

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

    // ---- the public API ----

    /** Another mod reads the bounty counts, reports courier work and listens to the mod's events, as the README shows. */
    @Test
    void anotherModReadsTheVillageAndHearsItsEvents() throws IOException {
        StartTest.config(run, "aussie_villagers", "enabled", "false");
        List<String> seen = new ArrayList<>();
        UUID[] village = new UUID[1];
        Consumer<VillagerCapEvent> capTo0 = e -> e.setCap(0);
        Consumer<PlayerStatEvent> stats = e -> seen.add(e.stat() + "=" + e.amount());
        Consumer<DefenderKillEvent> kills = e -> seen.add(e.villagerName() + " (" + e.job() + ") killed a "
                + e.killed().getName().getString() + " for " + e.ownerName() + " of " + e.villageId());
        NeoForge.EVENT_BUS.addListener(VillagerCapEvent.class, capTo0);
        NeoForge.EVENT_BUS.addListener(PlayerStatEvent.class, stats);
        NeoForge.EVENT_BUS.addListener(DefenderKillEvent.class, kills);
        String out;
        try {
            out = play(run, m -> {
                UUID v = village[0] = m.village.getVillageId(), steve = m.player.getUUID();
                assertEquals(0, BountyStats.openBounties(v));
                lines(m, "/village bounties refresh");
                assertEquals(5, BountyStats.openBounties(v));
                lines(m, "give minecraft:wooden_hoe", "/village bounties accept 2", "/village bounties handin 2",
                        "/village standing set Steve 500");
                assertEquals(4, BountyStats.openBounties(v));
                assertEquals(1, BountyStats.bountiesDone(steve));
                assertEquals("Friend (500 / 700 to Trusted)", BountyStats.standingWith(v, steve));
                assertEquals(2, BountyStats.bestLevel(steve));   // Stranger, Known, Friend
                assertEquals("", BountyStats.standingWith(null, steve));
                // Courier work counted by another mod shows in the census; nothing for no village or no work.
                VillageStats.courier(m.village, 5, 2, 1);
                VillageStats.courier(m.village, 0, 0, 0);
                VillageStats.courier(null, 9, 9, 9);
                // A stat another mod posts reaches the listeners unless it is empty or there is no server.
                PlayerStatEvent.post(m.server, steve, "market.bought", 3);
                PlayerStatEvent.post(m.server, steve, "market.bought", 0);
                PlayerStatEvent.post(null, steve, "market.bought", 3);
                // A zombie on the village's west side, near dead, so that the first defender to reach it kills it (the
                // Cleric, no defender, swings at monsters close to him too).
                lines(m, "/village census", "/village dashboard", "summon minecraft:zombie -20 65 0", "attack Zombie 18", "tick 400");
            });
        } finally {
            NeoForge.EVENT_BUS.unregister(capTo0);
            NeoForge.EVENT_BUS.unregister(stats);
            NeoForge.EVENT_BUS.unregister(kills);
        }
        assertTrue(out.contains("Couriers: 5 items put away, 2 stacks sorted, 1 chests packed"), out);
        // the listener's cap of 0 is raised to 1, and the dashboard says why no babies come
        assertTrue(out.contains("The village has 11 villagers and babies stop at 1."), out);
        assertEquals("market.bought=3", seen.get(0), seen.toString());
        assertEquals(2, seen.size(), seen + out);
        assertTrue(seen.get(1).matches("\\w+ \\((Guard|Archer)\\) killed a Zombie for Steve of " + village[0]), seen.toString());
        // No running server: every answer is empty.
        assertEquals(0, BountyStats.bountiesDone(UUID.randomUUID()));
        assertEquals("", BountyStats.standingWith(UUID.randomUUID(), UUID.randomUUID()));
    }

    /** README's example mod in a jar in the run folder's mods/ folder (its mods.toml names it and a second mod, and holds
     *  their @Mod classes) is constructed with the mod bus it asks for and hears a defender's kill; the second asks for its
     *  container and the bus, in that order. */
    @Test
    void theModJarsInTheModsFolderAreLoadedAndHearTheDefendersKills() throws IOException {
        StartTest.config(run, "aussie_villagers", "enabled", "false");
        Path jar = Files.createDirectories(run.resolve("mods")).resolve("village_watch.jar");
        try (JarOutputStream j = new JarOutputStream(Files.newOutputStream(jar))) {
            j.putNextEntry(new JarEntry("META-INF/neoforge.mods.toml"));
            j.write(("modLoader = \"javafml\"\nloaderVersion = \"[4,)\"\nlicense = \"MIT\"\n\n[[mods]]\nmodId = \"village_watch\"\n"
                    + "version = \"1.0.0\"\n\n[[mods]]\nmodId = \"kill_count\"\nversion = \"1.0.0\"\n").getBytes(StandardCharsets.UTF_8));
            for (Class<?> c : List.of(VillageWatch.class, KillCount.class)) {
                String name = c.getName().replace('.', '/') + ".class";
                j.putNextEntry(new JarEntry(name));
                try (var in = c.getClassLoader().getResourceAsStream(name)) { in.transferTo(j); }
            }
        }
        String out = StartTest.start(run, "summon minecraft:zombie 5 65 5\ntick 200\n");
        assertTrue(out.contains("Mods: minecraft, neoforge, zentetra, zentetra_menu_expander, zentetra_additions, village_watch, kill_count"), out);
        assertTrue(out.contains("kill_count got its container"), out);
        assertTrue(out.matches("(?s).*\n(Cedric \\(Guard\\)|Dora \\(Archer\\)) killed Zombie; Steve has done 0 bounties\n.*"), out);
    }

    /** README's example mod. */
    @Mod("village_watch")
    public static class VillageWatch {
        public VillageWatch(IEventBus modBus) {
            NeoForge.EVENT_BUS.addListener((DefenderKillEvent e) -> System.out.println(
                    e.villagerName() + " (" + e.job() + ") killed " + e.killed().getName().getString()
                    + "; " + e.ownerName() + " has done " + BountyStats.bountiesDone(e.ownerId()) + " bounties"));
        }
    }

    @Mod("kill_count")
    public static class KillCount {
        public KillCount(ModContainer container, IEventBus modBus) { System.out.println(container.getModId() + " got its container"); }
    }

    /** Another mod adds a nomad tip and a supply lot at its start; the config's own lists are emptied so they are all there is. */
    @Test
    void anotherModsNomadTipIsWhatANomadLeavesAndItsSupplyLotIsWhatTheMerchantSells() throws IOException {
        Path file = Files.createDirectories(run.resolve("world/serverconfig")).resolve("zentetra_additions-server.toml");
        Files.writeString(file, "[supplies]\n\tlots = []\n[nomad_tips]\n\tcooked_items = []\n\traw_items = []\n");
        NomadTips.addRaw("minecraft:golden_carrot", "minecraft:nosuch");
        SupplyLots.add("1 minecraft:spyglass 1 7");
        // A vanilla villager in Elmstead becomes a Nomad, sleeps in its tavern and leaves 12500 ticks into the next day;
        // the Merchant comes to Oakbrook on the second morning.
        String out = StartTest.start(run, "summon minecraft:villager 402 65 4\ntick 24200\n/village supplies\ntick 12400\n");
        assertTrue(out.contains("A vanilla villager in Elmstead became a Nomad at 402, 65, 4"), out);
        assertTrue(out.matches("(?s).*\\[to Steve\\] Merchant \\(\\w+\\) at [-\\d, ]+: 1x Spyglass for 7 \\(4 left\\)\n.*"), out);
        assertTrue(out.matches("(?s).*\\[Tavern\\] A nomad left ([89]|1[0-6]) minecraft:golden_carrot at Elmstead\n.*"), out);
    }

    // ---- Premade Town ----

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
        // no console line shows the difficulty or a game rule, so flatStart prints them: level.dat kept what the install set
        assertTrue(second.contains("spawn 0, 65, -5, PEACEFUL, mob spawning false"), second);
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

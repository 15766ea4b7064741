// Rally horn, villager panels and requests, sieges, defender squads, stray defenders, frozen foes
// and raw food last, driven through the start (input lines, with steps on its world in between).
package net.zentetra.additions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefenceTest {
    @TempDir
    Path run;

    /** The running start's world, as a step sees it. */
    record World(MinecraftServer server, ServerPlayer steve, VillageManager village) {
        NpcEntity npc(String name) {
            for (VillagerModel m : village.getVillagers()) if (m.name().equals(name)) return m.puppet();
            throw new AssertionError("no villager " + name);
        }

        Activity.Context ctx(String name) {
            NpcEntity n = npc(name);
            VillagerModel m = village.getModel(n.getNpcId());
            return new Activity.Context(m.brain(), m, village, steve.serverLevel(), n);
        }
    }

    /** Plays input lines (String) on a fresh start; a Consumer&lt;World&gt; runs on its world after the lines before it. */
    @SafeVarargs
    static String play(Path dir, Object... steps) throws IOException {
        Deque<Object> todo = new ArrayDeque<>(java.util.List.of(steps));
        InputStream in = new InputStream() {
            byte[] line = new byte[0];
            int at;

            @Override public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0];
            }

            @Override @SuppressWarnings("unchecked") public int read(byte[] b, int off, int len) {
                while (at >= line.length) {
                    Object next = todo.poll();
                    if (next == null) return -1;
                    if (next instanceof String s) { line = (s + "\n").getBytes(StandardCharsets.UTF_8); at = 0; }
                    else ((Consumer<World>) next).accept(world());
                }
                int n = Math.min(len, line.length - at);
                System.arraycopy(line, at, b, off, n);
                at += n;
                return n;
            }
        };
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Main.run(in, new PrintStream(buf, true, StandardCharsets.UTF_8), dir);
        String out = buf.toString(StandardCharsets.UTF_8);
        assertFalse(out.contains("A feature failed"), out);
        return out;
    }

    static World world() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        return new World(s, s.getPlayerList().getPlayers().get(0), VillageManagerRegistry.get(s).all().iterator().next());
    }

    static Consumer<World> step(Consumer<World> c) { return c; }

    // ------------------------------------------------------------------ rally horn

    @Test
    void rallyHornCallsTheSoldiersAndSendsThemBack() throws IOException {
        String out = play(run, "/village rallyhorn", "use",
                step(w -> {
                    assertEquals(w.steve(), RallyHorn.rallyPlayer(w.npc("Cedric")));
                    assertNull(RallyHorn.rallyPlayer(w.npc("Anna")));
                    w.steve().setShiftKeyDown(true);
                }),
                "use", "use");
        assertTrue(out.contains("[to Steve] (received) 1 x Rally Horn"), out);
        assertTrue(out.contains("Rally! 2 soldiers are coming to your side for 2 minutes."), out);
        assertTrue(out.contains("Stand down! 2 soldiers go back to duty."), out);
        assertTrue(out.contains("No soldiers are following your Rally Horn."), out);
    }

    @Test
    void rallyHornRefusalsAndTheShopSale() throws IOException {
        String out = play(run, "use", "/village rallyhorn",
                step(w -> w.steve().teleportTo(500, 65, 500)), "use",
                step(w -> {
                    w.steve().teleportTo(2, 65, 2);
                    var sale = net.zentetra.menuexpander.api.MenuExpanderApi.shopHandlers().get("additions.rally_horn");
                    assertNull(sale.unavailable(w.village(), w.steve()));
                    assertTrue(sale.give(w.village(), w.steve()));
                }), "tick 1");
        assertFalse(out.contains("Rally!"), out);
        assertTrue(out.contains("Blow the Rally Horn inside your village to call its soldiers."), out);
        assertTrue(out.contains("Rally Horn bought at the Mayor by Steve"), out);
    }

    // ------------------------------------------------------------------ panels, requests, sieges

    @Test
    void sneakClickOpensTheJobPanelAndRefusesBadSwitches() throws IOException {
        // Switching itself goes through a mixin invoker (JobManagerAccess), which nothing applies here.
        String out = play(run, "sneak-interact Cedric",
                step(w -> w.npc("Cedric").setProfessionSkillLevel(com.alex.test.village.villagers.core.Profession.FARMER, 3)),
                "sneak-interact Cedric", "/villager job wizard Cedric", "/villager job farmer Nobody",
                "/villager job cook Cedric", "/villager job guard Cedric", "/village rallyhorn", "sneak-interact Cedric");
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
        String[] id = new String[1];
        String out = play(run, step(w -> id[0] = w.village().getVillageId().toString()), "/village sieges nope on",
                step(w -> {
                    VillageManager v = w.village();
                    assertFalse(Sieges.roll(v, new java.util.Random(1)), "off: a plain raid");
                    w.server().getCommands().performPrefixedCommand(w.steve().createCommandSourceStack(), "/village sieges " + id[0] + " on");
                    assertTrue(Sieges.isOn(w.server(), v.getVillageId()));
                    assertTrue(Sieges.roll(v, new java.util.Random() { @Override public double nextDouble() { return 0.0; } }));
                    assertTrue(Sieges.active(v));
                    assertEquals(Math.round(10 * Config.SIEGE_SCALE.get()), Sieges.budget(10));
                    var W = com.alex.test.village.raid.RaiderKind.WARLORD;
                    var waves = Sieges.withWarlord(java.util.List.of(java.util.List.of(), java.util.List.of()));
                    assertEquals(W, waves.get(1).get(0));
                    assertEquals(waves, Sieges.withWarlord(waves));
                    Sieges.announce(v);
                    assertTrue(Sieges.won(v, w.steve().serverLevel()) > 0);
                    Sieges.ended(v);
                    assertFalse(Sieges.active(v));
                    assertEquals(0, Sieges.won(v, w.steve().serverLevel()));
                }), "tick 1");
        assertTrue(out.contains("Unknown village."), out);
        assertTrue(out.contains("Village sieges are now ON for Oakbrook."), out);
        assertTrue(out.contains("SIEGE! This is no ordinary raid"), out);
        assertTrue(out.contains("The siege is broken! "), out);
    }

    // ------------------------------------------------------------------ squads, strays, frozen foes

    @Test
    void squadsFormRetreatAndComeBack() throws IOException {
        String out = play(run, "/village squads", "tick 20",
                step(w -> w.npc("Dora").setHealth(w.npc("Dora").getMaxHealth() * 0.2f)), "tick 20", "/village squad",
                step(w -> w.npc("Dora").setHealth(w.npc("Dora").getMaxHealth())), "tick 20", "/village squads");
        assertTrue(out.contains("[to Steve]   Cedric (Guard), Dora (Archer) - patrolling around"), out);
        assertTrue(out.indexOf("[to Steve] [Cedric] ") < out.indexOf("retreating to Storage"), out);
        assertTrue(out.contains("[to Steve]   Cedric (Guard), Dora (Archer) - retreating to Storage"), out);
        assertTrue(out.indexOf("[to Steve] [Cedric] ", out.indexOf("retreating to Storage")) > 0, out);
        assertTrue(out.lastIndexOf("patrolling around") > out.indexOf("retreating to Storage"), out);
    }

    @Test
    void strayDefendersAndFrozenFoes() throws IOException {
        net.minecraft.world.entity.LivingEntity[] foe = new net.minecraft.world.entity.LivingEntity[1];
        String out = play(run, "tick 20", step(w -> w.npc("Cedric").teleportTo(200, 65, 0)), "tick 20",
                step(w -> {
                    assertTrue(StrayDefenders.controls(w.npc("Cedric").getNpcId()));
                    assertFalse(StrayDefenders.controls(w.npc("Dora").getNpcId()));
                    assertTrue(StrayDefenders.run(w.ctx("Cedric")));
                }), "tick 1000",
                step(w -> {
                    assertTrue(StrayDefenders.run(w.ctx("Cedric")));
                    assertFalse(StrayDefenders.controls(w.npc("Cedric").getNpcId()));
                    assertTrue(w.npc("Cedric").blockPosition().closerThan(w.village().getBellPos(), 3));
                    // Frozen foes: one in a chunk nobody is near is skipped; one fought unhurt for 30 seconds is set aside.
                    var far = net.minecraft.world.entity.EntityType.ZOMBIE.create(w.steve().serverLevel());
                    far.teleportTo(5000, 65, 5000);
                    assertTrue(FrozenFoes.skip(far));
                    var near = net.minecraft.world.entity.EntityType.ZOMBIE.create(w.steve().serverLevel());
                    near.teleportTo(3, 65, 3);
                    w.steve().serverLevel().addFreshEntity(near);
                    assertFalse(FrozenFoes.skip(near));
                    w.npc("Cedric").setTarget(near);
                    foe[0] = near;
                }), "tick 700", step(w -> assertTrue(FrozenFoes.skip(foe[0]))));
        assertTrue(out.contains("Cedric leaves Zombie at 3, 65, 3 alone for 2 minutes: it lost no health in 30 seconds of fighting"), out);
    }

    @Test
    void rawFoodIsTold() {
        // The host's food table (stand-in) holds no tiers until set: raw, raw meat and cooked as the host has them.
        com.alex.test.village.stats.FoodCatalog.register(net.minecraft.world.item.Items.POTATO, com.alex.test.village.stats.FoodCatalog.Tier.RAW, 1f);
        com.alex.test.village.stats.FoodCatalog.register(net.minecraft.world.item.Items.BEEF, com.alex.test.village.stats.FoodCatalog.Tier.RAW_MEAT, 1f);
        com.alex.test.village.stats.FoodCatalog.register(net.minecraft.world.item.Items.BAKED_POTATO, com.alex.test.village.stats.FoodCatalog.Tier.COOKED, 5f);
        assertTrue(RawFoodLast.isRawItem(net.minecraft.world.item.Items.POTATO));
        assertFalse(RawFoodLast.isRawItem(net.minecraft.world.item.Items.BAKED_POTATO));
        assertFalse(RawFoodLast.isRawItem(net.minecraft.world.item.Items.STONE));
        java.util.Map<net.minecraft.world.item.Item, Integer> shelves = new java.util.LinkedHashMap<>();
        shelves.put(net.minecraft.world.item.Items.BEEF, 3);
        assertEquals(shelves, RawFoodLast.withoutRaw(null, shelves), "raw only: kept");
        shelves.put(net.minecraft.world.item.Items.BREAD, 2);
        assertEquals(java.util.Map.of(net.minecraft.world.item.Items.BREAD, 2), RawFoodLast.withoutRaw(null, shelves));
    }
}

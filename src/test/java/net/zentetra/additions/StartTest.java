// The harness the tests share: the stand-in server (the start) run on input lines as `mvn exec:java` runs it, or
// driven through its instance with steps on its world between lines. (ModStartTest checks the start's first answer.)
package net.zentetra.additions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.server.Main;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

final class StartTest {
    private StartTest() {}

    /** Runs the input lines on a fresh start in a temporary run folder and gives everything it printed, with no feature failed. */
    static String start(Path runDir, String input) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(buf, true, StandardCharsets.UTF_8), runDir);
        String out = buf.toString(StandardCharsets.UTF_8);
        assertFalse(out.contains("A feature failed"), out);
        return out;
    }

    /** The output holds every part, and no feature failed or error was reported. */
    static void has(String out, String... parts) {
        assertFalse(out.contains("A feature failed") || out.contains("An unexpected error"), out);
        for (String p : parts) assertTrue(out.contains(p), "missing: " + p + "\n" + out);
    }

    // ---- the shared harness: a start driven through its instance (m.perform, m.tick, m.find), the world changed between lines ----

    private static ByteArrayOutputStream printed;
    private static PrintStream systemOut;

    /** A fresh start in the run folder; all it prints, the log too, is kept (see printed) until stop. */
    static Main started(Path runDir) throws IOException {
        printed = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(printed, true, StandardCharsets.UTF_8);
        Main.logToStandardOut();
        systemOut = System.out;
        System.setOut(out);
        try {
            return new Main(runDir, out);
        } catch (RuntimeException | IOException e) {
            System.setOut(systemOut);
            throw e;
        }
    }

    /** Everything the start has printed so far. */
    static String printed() { return printed.toString(StandardCharsets.UTF_8); }

    /** Ends the start as the end of input does (ServerStopping, the player leaves, everything saved); gives all it printed. */
    static String stop(Main m) {
        try {
            m.stop();
        } finally {
            System.setOut(systemOut);
        }
        return printed();
    }

    /** Plays a fresh start: the steps drive it, then it stops; gives everything printed, with no feature failed. */
    static String play(Path runDir, Consumer<Main> steps) throws IOException {
        Main m = started(runDir);
        String out;
        try {
            steps.accept(m);
        } finally {
            out = stop(m);
        }
        assertFalse(out.contains("A feature failed"), out);
        return out;
    }

    /** Sets values of the run's server config file for its next start (a first start writes the file, as the game does):
     *  section, key, value, ... */
    static void config(Path run, String... sectionKeyValue) throws IOException {
        Path file = run.resolve("world/serverconfig/zentetra_additions-server.toml");
        if (!Files.exists(file)) start(run, "");
        String toml = Files.readString(file);
        for (int i = 0; i < sectionKeyValue.length; i += 3) {
            Matcher key = Pattern.compile("(?m)^\t" + Pattern.quote(sectionKeyValue[i + 1]) + " = .*$").matcher(toml);
            assertTrue(key.find(toml.indexOf("\n[" + sectionKeyValue[i] + "]\n")), sectionKeyValue[i] + "." + sectionKeyValue[i + 1]);
            toml = toml.substring(0, key.start()) + "\t" + sectionKeyValue[i + 1] + " = " + sectionKeyValue[i + 2] + toml.substring(key.end());
        }
        Files.writeString(file, toml);
    }

    /** Input lines, each as Main.run reads it (stripped). */
    static void lines(Main m, String... lines) { for (String l : lines) m.perform(l.strip()); }

    static NpcEntity npc(Main m, String name) { return (NpcEntity) m.find(name); }

    /** A villager's activity context, as the host's brain builds it for a tick. */
    static Activity.Context ctx(Main m, String name) {
        NpcEntity n = npc(m, name);
        VillagerModel vm = m.village.getModel(n.getNpcId());
        return new Activity.Context(vm.brain(), vm, m.village, m.overworld, n);
    }

    /** A zombie added to the overworld at x, z on the village's ground. */
    static Zombie zombie(Main m, int x, int z) {
        Zombie zombie = EntityType.ZOMBIE.create(m.overworld);
        zombie.moveTo(x + 0.5, 65, z + 0.5, 0f, 0f);
        m.overworld.addFreshEntity(zombie);
        return zombie;
    }
}

// Starts the stand-in server (the start) with its village, as `mvn exec:java` does, and checks the mod's answer.
package net.zentetra.additions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path run;

    /** Runs the input lines on a fresh start in a temporary run folder and gives everything it printed. */
    static String start(Path runDir, String input) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(buf, true, StandardCharsets.UTF_8), runDir);
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void dashboardReportsTheStartsVillage() throws IOException {
        String out = start(run, "/village dashboard\ntick 20\n");
        assertTrue(out.contains("[to Steve] Dashboard: Oakbrook"), out);
        assertTrue(out.contains("People: 8 villagers, 1 child."), out);
        assertTrue(out.contains("1 Cook"), out);
        assertFalse(out.contains("A feature failed"), out);
    }
}

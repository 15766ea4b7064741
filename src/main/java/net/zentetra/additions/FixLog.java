/*
 * Logs each distinct string at most once; the concurrent set lets any thread report.
 */
package net.zentetra.additions;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Logs that a fix is active, only the first time it is reported. */
public final class FixLog {

    private static final Set<String> seen =
            ConcurrentHashMap.newKeySet();

    public static void once(String fix) {
        if (seen.add(fix)) Log.info("Fix active: " + fix);
    }

    private FixLog() {}
}

/*
 * Writes every message to one slf4j logger with the mod's tag in front, and offers a throttled
 * variant for repeated messages.
 */
package net.zentetra.additions;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

final class Log {
    private static final Logger LOGGER = LogUtils.getLogger();

    static void info(String s) {
        LOGGER.info("[ZenteTra Additions] {}", s);
    }

    static void error(String s, Throwable t) {
        LOGGER.error("[ZenteTra Additions] {}", s, t);
    }

    static void problem(String s) {
        LOGGER.error("[ZenteTra Additions] {}", s);
    }

    // At most one line per message per minute.
    private static final Map<String, Long> lastSaid =
            new ConcurrentHashMap<>();

    /**
     * Throttles by exact text and wall-clock time. Clearing the map once it passes 500 keys resets
     * every throttle, so any message may then repeat sooner.
     */
    static void throttled(String s) {
        long now = System.currentTimeMillis();
        Long last = lastSaid.get(s);
        if (last != null && now - last < 60_000L) return;
        // Cap the map so it cannot grow without bound.
        if (lastSaid.size() > 500) lastSaid.clear();
        lastSaid.put(s, now);
        info(s + (last == null ? "" : " (again; repeats are shown at most once a minute)"));
    }

    private Log() {}
}

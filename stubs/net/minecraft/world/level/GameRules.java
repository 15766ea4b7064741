// Stand-in for Minecraft: GameRules (plain: boolean rules by key, each with its value).
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = new Key<>("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle", true);

    private final Map<Key<?>, BooleanValue> rules = new LinkedHashMap<>();

    public GameRules() {}

    @SuppressWarnings("unchecked")
    public <T extends BooleanValue> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
    }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    /** A rule's name and default. */
    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        public Key(String id, boolean defaultValue) { this.id = id; this.defaultValue = defaultValue; }

        @Override public String toString() { return id; }
    }

    /** A boolean rule's current value. */
    public static class BooleanValue {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }
        public void set(boolean value, MinecraftServer server) { this.value = value; }
        @Override public String toString() { return Boolean.toString(value); }
    }
}

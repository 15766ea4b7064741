// Stand-in for Minecraft: GameRules (plain: boolean rules by key, each with its value; saved as a tag of their values).
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    /** Every rule's key by its name, in the order they are declared. */
    private static final Map<String, Key<BooleanValue>> KEYS = new LinkedHashMap<>();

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

    /** Every rule's value as text, by the rule's name (as level.dat keeps them). */
    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        for (Key<BooleanValue> k : KEYS.values()) tag.putString(k.id, getRule(k).toString());
        return tag;
    }

    /** Sets the rules that the tag names to its values. */
    public void loadFromTag(CompoundTag tag) {
        for (Key<BooleanValue> k : KEYS.values())
            if (tag.contains(k.id)) getRule(k).value = Boolean.parseBoolean(tag.getString(k.id));
    }

    /** A rule's name and default. */
    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        @SuppressWarnings("unchecked")
        public Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
            KEYS.put(id, (Key<BooleanValue>) this);
        }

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

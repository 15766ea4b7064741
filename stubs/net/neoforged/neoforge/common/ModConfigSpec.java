// Stand-in for NeoForge: ModConfigSpec, a config built from define/push/pop/comment calls; values answer once loaded from
// its TOML file (NightConfig), which is written from the spec when missing and corrected where a value is invalid.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.slf4j.Logger;

public class ModConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<String, ConfigValue<?>> values;
    private final Map<String, String> sectionComments;
    private CommentedFileConfig config;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values, Map<String, String> sectionComments) {
        this.values = Collections.unmodifiableMap(values);
        this.sectionComments = Collections.unmodifiableMap(sectionComments);
        for (ConfigValue<?> v : values.values()) v.spec = this;
    }

    /** Loads the values from the TOML file, as NeoForge does: a missing file is written from the spec (defaults, comments,
     *  ranges); a value missing from the file or invalid there is set to its default and the file corrected, with a log line. */
    public void load(Path file) throws IOException {
        boolean fresh = !Files.exists(file);
        Files.createDirectories(file.getParent());
        CommentedFileConfig read = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        read.load();
        boolean corrected = fresh;
        for (ConfigValue<?> v : values.values()) {
            Object raw = read.get(v.path);
            if (raw == null || !v.accepts(raw)) {
                if (!fresh) LOGGER.warn("Incorrect key {} was corrected from {} to its default, {}.", v.dottedPath(), raw, v.defaultValue);
                read.set(v.path, written(v.defaultValue));
                corrected = true;
            }
            v.take(read.get(v.path));
            if (v.comment != null) read.setComment(v.path, v.comment);
        }
        for (Map.Entry<String, String> c : sectionComments.entrySet()) read.setComment(c.getKey(), c.getValue());
        if (corrected) read.save();
        config = read;
        loaded = true;
    }

    /** Unloads the spec (as when the server stops): values throw again until the next load. */
    public void unload() {
        loaded = false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Every value, keyed by dotted path, in the order they were defined. */
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    public ConfigValue<?> getValue(String dottedPath) {
        return values.get(dottedPath);
    }

    /** A value as the file holds it: an enum by its name. */
    private static Object written(Object value) {
        return value instanceof Enum<?> e ? e.name() : value;
    }

    private void checkLoaded() {
        if (!loaded) throw new IllegalStateException("Cannot get config value before config is loaded.");
    }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<String, String> sectionComments = new LinkedHashMap<>();
        private String comment;
        private String translation;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        public Builder push(String path) {
            current.addAll(split(path));
            if (comment != null) sectionComments.put(String.join(".", current), comment);
            comment = null;
            translation = null;
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) throw new IllegalArgumentException("Attempted to pop more elements than are pushed");
            current.remove(current.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, o -> o instanceof Boolean, comment, translation));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(fullPath(path), defaultValue, type::isInstance, comment, translation));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            note("Range: " + (max == Integer.MAX_VALUE ? "> " + min : min + " ~ " + max));
            return add(new IntValue(fullPath(path), defaultValue,
                    o -> o instanceof Integer i && i >= min && i <= max, comment, translation));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            note("Range: " + min + " ~ " + max);
            return add(new DoubleValue(fullPath(path), defaultValue,
                    o -> o instanceof Double d && d >= min && d <= max, comment, translation));
        }

        /** A list that may be empty; every element must pass elementValidator. The supplier gives a new
         *  element's starting value in a config screen, which this server has none of. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(fullPath(path), defaultValue,
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator), comment, translation) {
                @Override
                List<? extends T> convert(Object raw) {
                    return raw instanceof List<?> l ? Collections.unmodifiableList(new ArrayList<>(castList(l))) : null;
                }
            });
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            note("Allowed Values: " + String.join(", ", Arrays.stream(type.getEnumConstants()).map(Enum::name).toList()));
            return add(new EnumValue<>(fullPath(path), defaultValue, type::isInstance, comment, translation));
        }

        public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptableValues) {
            List<T> allowed = List.copyOf(acceptableValues);
            note("Allowed Values: " + String.join(", ", allowed.stream().map(String::valueOf).toList()));
            return add(new ConfigValue<>(fullPath(path), defaultValue, allowed::contains, comment, translation));
        }

        public ModConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("Unclosed push: " + String.join(".", current));
            return new ModConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(sectionComments));
        }

        /** A line that the file's comment on the next value ends with (its range or allowed values), as NeoForge adds it. */
        private void note(String line) {
            comment = comment == null ? line : comment + "\n" + line;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            String key = value.dottedPath();
            if (values.containsKey(key)) throw new IllegalArgumentException("Duplicate config key: " + key);
            values.put(key, value);
            comment = null;
            translation = null;
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(current);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private static List<String> split(String path) {
            return List.of(path.split("\\."));
        }

        @SuppressWarnings("unchecked")
        private static <T> List<T> castList(List<?> l) {
            return (List<T>) l;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final String comment;
        private final String translationKey;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator, String comment, String translationKey) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.comment = comment;
            this.translationKey = translationKey;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Whether this value would take v (its type, range, list of values or validator). */
        private boolean accepts(Object v) {
            T converted = convert(v);
            return converted != null && validator.test(converted);
        }

        /** The loaded value; throws IllegalStateException until the spec is loaded. */
        @Override
        public T get() {
            checkLoaded();
            return value;
        }

        /** Changes the value, in the loaded file's config too; one that is refused (out of range, not accepted) is not taken. */
        public void set(T v) {
            checkLoaded();
            if (!accepts(v)) return;
            value = convert(v);
            spec.config.set(path, written(value));
        }

        /** Writes the spec's config, with this value as it is now, to its file. */
        public void save() {
            checkLoaded();
            spec.config.save();
        }

        /** Takes the value as the file holds it (checked already). */
        void take(Object raw) {
            value = convert(raw);
        }

        String dottedPath() {
            return String.join(".", path);
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        private void checkLoaded() {
            if (spec == null) throw new IllegalStateException("Cannot get config value before spec is built");
            spec.checkLoaded();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Boolean defaultValue, Predicate<Object> validator, String comment, String translationKey) {
            super(path, defaultValue, validator, comment, translationKey);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Integer defaultValue, Predicate<Object> validator, String comment, String translationKey) {
            super(path, defaultValue, validator, comment, translationKey);
        }

        @Override
        Integer convert(Object raw) {
            return raw instanceof Number n && n.doubleValue() == n.intValue() ? Integer.valueOf(n.intValue()) : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Double defaultValue, Predicate<Object> validator, String comment, String translationKey) {
            super(path, defaultValue, validator, comment, translationKey);
        }

        @Override
        Double convert(Object raw) {
            return raw instanceof Number n ? Double.valueOf(n.doubleValue()) : null;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue, Predicate<Object> validator, String comment, String translationKey) {
            super(path, defaultValue, validator, comment, translationKey);
        }

        /** A constant, or its name as the file holds it (in any case, as NeoForge reads it). */
        @Override
        T convert(Object raw) {
            for (T c : getDefault().getDeclaringClass().getEnumConstants())
                if (c == raw || raw instanceof String s && c.name().equalsIgnoreCase(s)) return c;
            return null;
        }
    }
}

// Stand-in for Forge ForgeConfigSpec: members this mod calls, plain behaviour.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Config values by dotted path; each holds its default until set (range values clamp on set). */
public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private java.nio.file.Path file;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * Host (a registered config): the file this spec saves to, one {@code dotted.path = value} line per value; the values
     * already in it are read now (unknown or unreadable lines keep their default).
     */
    public void bind(java.nio.file.Path file) {
        this.file = file;
        if (!java.nio.file.Files.isRegularFile(file)) return;
        try {
            for (String line : java.nio.file.Files.readAllLines(file)) {
                int eq = line.indexOf('=');
                ConfigValue<?> value = eq < 0 ? null : values.get(line.substring(0, eq).trim());
                try {
                    // An unreadable or out-of-range entry is handled in memory only; Forge
                    // corrects an invalid config file and saves it back.
                    if (value != null) value.parse(line.substring(eq + 1).trim());
                } catch (RuntimeException badValue) {
                    // this value keeps its default
                }
            }
        } catch (java.io.IOException unreadable) {
            // an unreadable file leaves the defaults, as a fresh config would
        }
    }

    /** Writes every value to the bound file; a spec no config registered has none and keeps its values in memory. */
    public void save() {
        if (file == null) return;
        List<String> lines = new ArrayList<>();
        // Flat dotted paths here; Forge saves TOML, with one table per pushed section.
        values.forEach((path, value) -> lines.add(path + " = " + value.get()));
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.write(file, lines);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        /**
         * The text is dropped here; Forge keeps it and writes it above the value in the config
         * file.
         */
        public Builder comment(String comment) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            if (values.putIfAbsent(String.join(".", full), value) != null) throw new IllegalArgumentException("Duplicate config value " + full);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(name, new EnumValue<>(defaultValue));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private T value;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        public void set(T value) {
            // Forge's set stores the value as given; the null-to-default and range clamp here are
            // the stub's own.
            this.value = value == null ? defaultValue : correct(value);
        }

        T correct(T value) {
            return value;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void parse(String text) {
            Object read = defaultValue instanceof Boolean ? (Object) Boolean.parseBoolean(text)
                : defaultValue instanceof Integer ? (Object) Integer.parseInt(text)
                : defaultValue instanceof Double ? (Object) Double.parseDouble(text)
                : defaultValue instanceof Enum e ? Enum.valueOf(e.getDeclaringClass(), text) : text;
            set((T) read);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(int defaultValue, int min, int max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer correct(Integer value) {
            return Math.max(min, Math.min(max, value));
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double correct(Double value) {
            return Math.max(min, Math.min(max, value));
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(T defaultValue) {
            super(defaultValue);
        }
    }
}

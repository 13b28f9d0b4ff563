// Stand-in for NeoForge's ModConfigSpec: declared config values (comment, default, range) filled by ModConfig.load.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
    }

    public List<ConfigValue<?>> values() { return values; }

    /** Host use (ModConfig.load): marks the values as read from the file. */
    public void setLoaded() { loaded = true; }

    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        /**
         * No push or pop exists here, so the section stays empty and every path is just the bare
         * name; NeoForge's builder nests names under pushed sections.
         */
        private final List<String> section = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), comment, defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new ArrayList<>(values));
        }
    }

    /** One value: before the config is loaded, get() gives the default. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private final Comparable<?> min, max;
        private T value;

        ConfigValue(List<String> path, String comment, T defaultValue, Comparable<?> min, Comparable<?> max) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
        }

        /**
         * A value that was never loaded or set gives its default here, while NeoForge throws
         * IllegalStateException when get is called before the config is loaded.
         */
        @Override public T get() { return value != null ? value : defaultValue; }

        public T getDefault() { return defaultValue; }

        public void set(T newValue) { value = newValue; }

        public List<String> getPath() { return path; }

        public String getComment() { return comment; }

        /** "min ~ max" or null. */
        public String rangeText() { return min == null ? null : min + " ~ " + max; }

        /** The value to keep for raw (from the file): raw if valid, clamped if out of range, else the default. */
        public Object correct(Object raw) {
            return raw != null && raw.getClass() == defaultValue.getClass() ? raw : defaultValue;
        }

        /** Host use: sets the value read from the file (already corrected). */
        @SuppressWarnings("unchecked")
        public void load(Object corrected) { value = (T) corrected; }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, null, null);
        }

        @Override public boolean getAsBoolean() { return get(); }

        @Override public Object correct(Object raw) { return raw instanceof Boolean ? raw : getDefault(); }
    }

    public static final class IntValue extends ConfigValue<Integer> implements IntSupplier {
        private final int min, max;

        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, min, max);
            this.min = min;
            this.max = max;
        }

        @Override public int getAsInt() { return get(); }

        @Override
        public Object correct(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long)) return getDefault();
            long v = ((Number) raw).longValue();
            return (int) Math.min(Math.max(v, min), max);
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        private final double min, max;

        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, min, max);
            this.min = min;
            this.max = max;
        }

        @Override public double getAsDouble() { return get(); }

        @Override
        public Object correct(Object raw) {
            if (!(raw instanceof Number n) || Double.isNaN(n.doubleValue())) return getDefault();
            return Math.min(Math.max(n.doubleValue(), min), max);
        }
    }
}

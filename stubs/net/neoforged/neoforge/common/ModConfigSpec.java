// Stand-in for NeoForge's ModConfigSpec, written from this project's callers.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

/** A list of typed values with defaults; the loader fills it from the mod's toml file. */
public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** Takes each value the file holds; a value the file lacks keeps its default. */
    public void acceptConfig(UnmodifiableConfig config) {
        for (ConfigValue<?> value : values) {
            Object read = config.get(value.path);
            if (read != null)
                value.accept(read);
        }
    }

    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** Comments only document the file; the stand-in writes no file, so they are dropped. */
        public Builder comment(String... lines) {
            return this;
        }

        /** The range is the caller's to apply: the value is kept as the file writes it. */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            // The min and max are ignored here, so an out-of-range value from the file is kept,
            // unlike NeoForge, which corrects it.
            IntValue value = new IntValue(path, defaultValue);
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {
        final String path;
        T value;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        @SuppressWarnings("unchecked")
        void accept(Object read) {
            value = (T) read;
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue) {
            super(path, defaultValue);
        }

        @Override
        void accept(Object read) {
            if (read instanceof Number number)
                value = number.intValue();
        }
    }
}

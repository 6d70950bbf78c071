// Stand-in for Minecraft's DataComponentMap, written from this project's callers.
package net.minecraft.core.component;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** An immutable set of item data values, compared by content. */
public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());

    private final Map<DataComponentType<?>, Object> values;

    private DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = values;
    }

    public boolean has(DataComponentType<?> type) {
        return values.containsKey(type);
    }

    /** A copy holding the value for the type; a null value removes it. */
    public <T> DataComponentMap with(DataComponentType<T> type, T value) {
        Map<DataComponentType<?>, Object> copy = new LinkedHashMap<>(values);
        if (value == null) {
            copy.remove(type);
        } else {
            copy.put(type, value);
        }
        return copy.isEmpty() ? EMPTY : new DataComponentMap(Map.copyOf(copy));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentMap map && map.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    /** Lists the values sorted by type name, so equal maps print alike. */
    @Override
    public String toString() {
        return values.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                .map(entry -> entry.getKey() + "=>" + entry.getValue())
                .collect(Collectors.joining(", ", "{", "}"));
    }
}

// Stand-in for Minecraft's Registry, written from this project's callers.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Maps ids to values and back; values of any namespace can be registered. */
public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    /** Registers the value under the id; an id or a value can be registered only once. */
    public synchronized T register(ResourceLocation id, T value) {
        if (byId.containsKey(id) || byValue.containsKey(value)) {
            throw new IllegalStateException("Already registered: " + id);
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** The value's id, or null for a value never registered. */
    public synchronized ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    /** The value registered under the id, or null. */
    public synchronized T get(ResourceLocation id) {
        // An unknown id gives null here; Minecraft's item registry gives air instead.
        return byId.get(id);
    }
}

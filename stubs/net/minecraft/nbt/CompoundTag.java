// Stand-in for Minecraft's CompoundTag, written from this project's callers.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/** Saved entity data: named int values. */
public class CompoundTag {
    private final Map<String, Integer> ints = new LinkedHashMap<>();

    public void putInt(String key, int value) {
        ints.put(key, value);
    }

    /** The stored value, or 0 when the key is absent. */
    public int getInt(String key) {
        return ints.getOrDefault(key, 0);
    }

    @Override
    public String toString() {
        return ints.toString();
    }
}

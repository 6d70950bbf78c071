// Stand-in for Minecraft's Brain, written from this project's callers.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** A mob's memories: at most one value per memory type. */
public class Brain {
    /**
     * This takes any memory type; Minecraft's brain holds only the types it registered.
     */
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    /** Remembers the value; a null value forgets the memory. */
    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) {
            memories.remove(type);
        } else {
            memories.put(type, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    public void eraseMemory(MemoryModuleType<?> type) {
        memories.remove(type);
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return memories.containsKey(type);
    }
}

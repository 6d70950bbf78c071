// Stand-in for Minecraft's MemoryModuleType, written from this project's callers.
package net.minecraft.world.entity.ai.memory;

/** A kind of memory a brain can hold; U is the type of its value. */
public final class MemoryModuleType<U> {
    /** Where the mob wants to walk; its navigation walks it there. */
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("minecraft:walk_target");

    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

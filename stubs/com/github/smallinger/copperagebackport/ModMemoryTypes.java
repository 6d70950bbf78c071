// Stand-in for the backport mod's ModMemoryTypes, written from this project's callers.
package com.github.smallinger.copperagebackport;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** The memories the copper golem's item transport uses. */
public final class ModMemoryTypes {
    private static final MemoryModuleType<Integer> COOLDOWN =
            new MemoryModuleType<>(ModTags.MOD_ID + ":transport_items_cooldown_ticks");
    private static final MemoryModuleType<Set<GlobalPos>> VISITED =
            new MemoryModuleType<>(ModTags.MOD_ID + ":visited_block_positions");
    private static final MemoryModuleType<Set<GlobalPos>> UNREACHABLE =
            new MemoryModuleType<>(ModTags.MOD_ID + ":unreachable_transport_block_positions");

    /** Ticks left before the golem looks for containers again; absent when it may look. */
    public static final Supplier<MemoryModuleType<Integer>> TRANSPORT_ITEMS_COOLDOWN_TICKS = () -> COOLDOWN;
    /** Containers already tried since the last pickup or delivery. */
    public static final Supplier<MemoryModuleType<Set<GlobalPos>>> VISITED_BLOCK_POSITIONS = () -> VISITED;
    /** Containers found out of reach since the last pickup or delivery. */
    public static final Supplier<MemoryModuleType<Set<GlobalPos>>> UNREACHABLE_TRANSPORT_BLOCK_POSITIONS =
            () -> UNREACHABLE;

    private ModMemoryTypes() {}
}

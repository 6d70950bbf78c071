// Stand-in for Minecraft's WalkTarget, written from this project's callers.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;

/** Walk to the target at speed (blocks per tick) until within closeEnough blocks of it. */
public record WalkTarget(BlockPos target, float speed, int closeEnough) {
}

// Stand-in for Minecraft's Vec3, written from this project's callers.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** An immutable point. */
public record Vec3(double x, double y, double z) {
    /** The middle of the block's floor: where a mob standing in it is. */
    public static Vec3 atBottomCenterOf(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }
}

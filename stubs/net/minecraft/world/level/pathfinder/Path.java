// Stand-in for Minecraft's Path, written from this project's callers.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/** A way to a target block. Nothing blocks in the stand-in, so every path ends at its target. */
public class Path {
    private final BlockPos target;

    public Path(BlockPos target) {
        this.target = target;
    }

    public BlockPos getTarget() {
        return target;
    }

    /** The block the path ends in. */
    public BlockPos getEndNode() {
        return target;
    }
}

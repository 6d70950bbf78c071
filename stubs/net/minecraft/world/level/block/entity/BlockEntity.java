// Stand-in for Minecraft's BlockEntity, written from this project's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The extra data of a placed block; the level makes it when the block is placed. */
public class BlockEntity {
    private final BlockPos pos;
    private BlockState state;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public BlockState getBlockState() {
        return state;
    }

    /** Follows a new state of the same block at its spot. */
    public void setBlockState(BlockState state) {
        this.state = state;
    }
}

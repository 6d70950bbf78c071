// Stand-in for Minecraft's BarrelBlock, written from this project's callers.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A barrel: a block holding a 27-slot container. */
public class BarrelBlock extends Block {
    public BarrelBlock(ResourceLocation id, Set<TagKey<Block>> tags) {
        super(id, tags);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BarrelBlockEntity(pos, state);
    }
}

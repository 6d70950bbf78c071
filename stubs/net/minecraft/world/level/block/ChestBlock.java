// Stand-in for Minecraft's ChestBlock, written from this project's callers.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A chest. Two chests with the same FACING side by side, one LEFT and one RIGHT, make a double
 * chest: a LEFT half has its other half on its facing's clockwise side (facing NORTH: to the EAST),
 * a RIGHT half on the counter-clockwise side. The stand-in never joins chests by itself: set TYPE.
 */
public class ChestBlock extends Block {
    public static final EnumProperty<Direction> FACING = new EnumProperty<>("facing",
            List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    public static final EnumProperty<ChestType> TYPE = EnumProperty.create("type", ChestType.class);

    public ChestBlock(ResourceLocation id, Set<TagKey<Block>> tags) {
        super(id, tags, List.of(FACING, TYPE));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    /** The side of a LEFT or RIGHT half where its other half stands. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }
}

// Stand-in for Minecraft's Level, written from this project's callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** A world of blocks, block entities and entities. Every spot not set holds air. */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceLocation.parse("minecraft:dimension"), ResourceLocation.parse("minecraft:overworld"));

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        return chunk == null ? null : chunk.getBlockEntities().get(pos);
    }

    /** The chunk at the chunk coordinates, or null when nothing was ever placed in it. */
    public LevelChunk getChunk(int x, int z) {
        // Minecraft loads or generates the chunk here and never returns null.
        return chunks.get(new ChunkPos(x, z));
    }

    /**
     * Places the block. Another block's block entity at the spot goes away, and a block that makes
     * a block entity gets a new one; a new state of the same block keeps its block entity.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos);
        BlockEntity blockEntity = getBlockEntity(pos);
        LevelChunk chunk = chunks.computeIfAbsent(new ChunkPos(pos), ignored -> new LevelChunk());
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        if (blockEntity != null && old.getBlock() == state.getBlock()) {
            blockEntity.setBlockState(state);
            return true;
        }
        chunk.removeBlockEntity(pos);
        BlockEntity created = state.getBlock().newBlockEntity(pos, state);
        if (created != null) {
            chunk.setBlockEntity(created);
        }
        // Always true here; Minecraft returns false when the block is not set.
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    /** The entities added so far, dropped items included, in the order they were added. */
    public List<Entity> getEntities() {
        return Collections.unmodifiableList(entities);
    }
}

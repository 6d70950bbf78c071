// Stand-in for Minecraft's LevelChunk, written from this project's callers.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** One chunk of a level; it holds the block entities standing in it, in placing order. */
public class LevelChunk {
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    /**
     * Read-only and in placing order here; Minecraft's map is neither.
     */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }
}

// Stand-in for Minecraft's ServerChunkCache, written from this project's callers.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

/** The loaded chunks of a server level. */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk at the chunk coordinates if loaded; a chunk holding no block entity counts as not loaded. */
    public LevelChunk getChunkNow(int x, int z) {
        LevelChunk chunk = level.getChunk(x, z);
        return chunk == null || chunk.getBlockEntities().isEmpty() ? null : chunk;
    }
}

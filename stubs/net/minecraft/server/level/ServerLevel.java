// Stand-in for Minecraft's ServerLevel, written from this project's callers.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The overworld as the server runs it: each tick counts game time and ticks every entity. */
public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel() {
        super(OVERWORLD);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Advances game time by one and ticks the entities in the order they were added. */
    public void tick() {
        gameTime++;
        for (Entity entity : List.copyOf(getEntities())) {
            entity.tick();
        }
    }
}

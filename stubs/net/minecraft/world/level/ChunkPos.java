// Stand-in for Minecraft's ChunkPos, written from this project's callers.
package net.minecraft.world.level;

import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;

/** A 16x16 column of blocks: x = blockX >> 4, z = blockZ >> 4. */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Every chunk at most radius chunks from the center on each axis, x then z ascending. */
    public static Stream<ChunkPos> rangeClosed(ChunkPos center, int radius) {
        return IntStream.rangeClosed(center.x - radius, center.x + radius).boxed()
                .flatMap(x -> IntStream.rangeClosed(center.z - radius, center.z + radius)
                        .mapToObj(z -> new ChunkPos(x, z)));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && pos.x == x && pos.z == z;
    }

    @Override
    public int hashCode() {
        return 31 * x + z;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}

// Stand-in for Minecraft's Blocks, written from this project's callers.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Some vanilla blocks. */
public final class Blocks {
    public static final Block AIR = new Block(ResourceLocation.parse("minecraft:air"), Set.of());
    public static final ChestBlock CHEST = new ChestBlock(ResourceLocation.parse("minecraft:chest"), Set.of());
    public static final BarrelBlock BARREL = new BarrelBlock(ResourceLocation.parse("minecraft:barrel"), Set.of());

    private Blocks() {}
}

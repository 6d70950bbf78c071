// Stand-in for the backport mod's ModTags, written from this project's callers.
package com.github.smallinger.copperagebackport;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class ModTags {
    /** The backport's namespace. */
    public static final String MOD_ID = "copperagebackport";

    private ModTags() {}

    public static final class Blocks {
        /** The chests copper golems take items from. */
        public static final TagKey<Block> COPPER_CHESTS =
                TagKey.create(ResourceLocation.fromNamespaceAndPath(MOD_ID, "copper_chests"));

        private Blocks() {}
    }
}

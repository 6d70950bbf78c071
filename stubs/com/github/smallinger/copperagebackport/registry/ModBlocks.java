// Stand-in for the backport mod's ModBlocks, written from this project's callers.
package com.github.smallinger.copperagebackport.registry;

import java.util.Set;

import com.github.smallinger.copperagebackport.ModTags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.ChestBlock;

public final class ModBlocks {
    /** A chest carrying the copper chests tag; its block entity is a plain ChestBlockEntity. */
    public static final ChestBlock COPPER_CHEST = new ChestBlock(
            ResourceLocation.fromNamespaceAndPath(ModTags.MOD_ID, "copper_chest"),
            Set.of(ModTags.Blocks.COPPER_CHESTS));

    private ModBlocks() {}
}

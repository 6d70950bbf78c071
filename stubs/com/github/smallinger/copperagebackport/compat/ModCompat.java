// Stand-in for the backport mod's ModCompat, written from this project's callers.
package com.github.smallinger.copperagebackport.compat;

import com.github.smallinger.copperagebackport.ModTags;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.state.BlockState;

public final class ModCompat {
    private ModCompat() {}

    /** True for a block of another mod (not minecraft, not the backport) whose block entity is a container. */
    public static boolean isValidModContainer(BlockState state) {
        String namespace = state.getBlock().getId().getNamespace();
        if (namespace.equals("minecraft") || namespace.equals(ModTags.MOD_ID)) {
            return false;
        }
        return state.getBlock().newBlockEntity(BlockPos.ZERO, state) instanceof Container;
    }
}

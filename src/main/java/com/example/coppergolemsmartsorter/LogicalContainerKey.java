package com.example.coppergolemsmartsorter;

import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers.TransportItemTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * One key per inventory: both halves of a double chest share the key of their lower position,
 * written as SorterModeManager.targetKey writes a position.
 */
public final class LogicalContainerKey {
    private LogicalContainerKey() {}

    /**
     * Null for a null target; otherwise the given key, unless the target is a double-chest half
     * whose partner lies lower.
     */
    public static String canonical(Object behavior, Object target, String key) {
        if (target == null)
            return null;
        // Halves at x 3 and x 4 both end up with the key of x 3: the half at 4 returns its
        // partner, the half at 3 keeps its own key.
        if (target instanceof TransportItemTarget chest && chest.blockEntity() instanceof ChestBlockEntity && chest.state().getBlock() instanceof ChestBlock
                && chest.state().getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            try {
                // Found by method name on the behavior; any failure is logged and the given key is
                // kept.
                Object other = SorterFixes.invoke(behavior, new String[] {"getConnectedChestPos"}, chest.pos(), chest.state());
                // The same order as the mixin's comparePos: x, then y, then z.
                if (other instanceof BlockPos pos && (pos.getX() != chest.pos().getX() ? pos.getX() < chest.pos().getX()
                        : pos.getY() != chest.pos().getY() ? pos.getY() < chest.pos().getY() : pos.getZ() < chest.pos().getZ()))
                    return String.valueOf(pos);
            } catch (Exception error) {
                SorterFixes.warn(error);
            }
        }
        return key;
    }
}

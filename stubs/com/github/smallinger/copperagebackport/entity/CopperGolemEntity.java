// Stand-in for the backport mod's CopperGolemEntity, written from this project's callers.
package com.github.smallinger.copperagebackport.entity;

import java.util.Optional;

import com.github.smallinger.copperagebackport.ModMemoryTypes;
import com.github.smallinger.copperagebackport.ModTags;
import com.github.smallinger.copperagebackport.compat.ModCompat;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;

/** The copper golem: it carries items from copper chests to other chests and barrels. */
public class CopperGolemEntity extends PathfinderMob {
    /** Blocks per tick while walking. */
    private static final float SPEED = 0.5F;

    private final TransportItemsBetweenContainers transportItems = new TransportItemsBetweenContainers(
            SPEED, CopperGolemEntity::isSource, CopperGolemEntity::isDestination);

    public CopperGolemEntity(Level level) {
        super(level);
    }

    private static boolean isSource(BlockState state) {
        return state.is(ModTags.Blocks.COPPER_CHESTS);
    }

    private static boolean isDestination(BlockState state) {
        Block block = state.getBlock();
        boolean chest = (block instanceof ChestBlock || block instanceof BarrelBlock) && !isSource(state);
        return chest || ModCompat.isValidModContainer(state);
    }

    /**
     * Counts the transport cooldown down (forgetting it at 0), runs the item transport while no
     * cooldown is left, then takes a step toward the walk target.
     */
    @Override
    public void tick() {
        super.tick();
        Brain brain = getBrain();
        MemoryModuleType<Integer> cooldown = ModMemoryTypes.TRANSPORT_ITEMS_COOLDOWN_TICKS.get();
        Optional<Integer> ticksLeft = brain.getMemory(cooldown);
        if (ticksLeft.isPresent()) {
            int next = ticksLeft.get() - 1;
            if (next <= 0) {
                brain.eraseMemory(cooldown);
            } else {
                brain.setMemory(cooldown, next);
            }
        } else if (level() instanceof ServerLevel server) {
            transportItems.tick(server, this);
        }
        getNavigation().tick();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
    }
}

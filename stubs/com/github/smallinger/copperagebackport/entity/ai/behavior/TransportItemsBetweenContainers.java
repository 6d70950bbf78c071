// Stand-in for the backport mod's TransportItemsBetweenContainers, written from this project's callers.
package com.github.smallinger.copperagebackport.entity.ai.behavior;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import com.github.smallinger.copperagebackport.ModMemoryTypes;
import com.github.smallinger.copperagebackport.config.CommonConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A mob's item transport. With an empty hand it walks to a source container and takes a stack;
 * with a full hand it walks to a destination container that is empty or already holds that item
 * and puts the stack in. Containers tried without success are remembered as visited until the next
 * pickup or delivery; when no container is left to try, the mob cools down for 140 ticks.
 */
public class TransportItemsBetweenContainers {
    /** Ticks the mob waits at a container before using it. */
    private static final int INTERACTION_DELAY_TICKS = 10;
    /** How near the walk target the navigation brings the mob, in blocks. */
    private static final int CLOSE_ENOUGH = 1;

    private final float speed;
    private final Predicate<BlockState> sourceBlockType;
    private final Predicate<BlockState> destinationBlockType;
    private TransportItemTarget target;
    private int ticksAtTarget;

    public TransportItemsBetweenContainers(float speed, Predicate<BlockState> sourceBlockType,
            Predicate<BlockState> destinationBlockType) {
        this.speed = speed;
        this.sourceBlockType = sourceBlockType;
        this.destinationBlockType = destinationBlockType;
    }

    /** A container the mob can walk to: its block entity, the container (both halves of a double chest) and state. */
    public record TransportItemTarget(BlockPos pos, Container container, BlockEntity blockEntity, BlockState state) {
        /** The target for the block entity, or null when it holds no container. */
        public static TransportItemTarget tryCreatePossibleTarget(BlockEntity blockEntity, Level level) {
            if (!(blockEntity instanceof Container container)) {
                return null;
            }
            BlockPos pos = blockEntity.getBlockPos();
            BlockState state = blockEntity.getBlockState();
            Container other = otherChestHalf(blockEntity, level);
            if (other != null) {
                // The LEFT half's slots come first, whichever half the target was made from.
                container = state.getValue(ChestBlock.TYPE) == ChestType.LEFT
                        ? new CompoundContainer(container, other) : new CompoundContainer(other, container);
            }
            return new TransportItemTarget(pos, container, blockEntity, state);
        }

        /** The other half of a double chest, or null for anything else. */
        private static Container otherChestHalf(BlockEntity blockEntity, Level level) {
            BlockState state = blockEntity.getBlockState();
            if (!(blockEntity instanceof ChestBlockEntity) || !(state.getBlock() instanceof ChestBlock)
                    || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE || level == null) {
                return null;
            }
            BlockPos otherPos = blockEntity.getBlockPos().relative(ChestBlock.getConnectedDirection(state));
            BlockEntity other = level.getBlockEntity(otherPos);
            if (!(other instanceof ChestBlockEntity chest)
                    || !(other.getBlockState().getBlock() instanceof ChestBlock)) {
                return null;
            }
            BlockState otherState = other.getBlockState();
            boolean paired = otherState.getValue(ChestBlock.TYPE) == state.getValue(ChestBlock.TYPE).getOpposite()
                    && otherState.getValue(ChestBlock.FACING) == state.getValue(ChestBlock.FACING);
            return paired ? chest : null;
        }
    }

    /**
     * One step of the transport: drop a target that is no longer valid, choose one when there is
     * none (or cool down), walk to it, wait there, then take or put down items.
     */
    public void tick(ServerLevel level, PathfinderMob mob) {
        if (target != null && !isStillValid(level, mob)) {
            stopTargetingCurrentTarget(mob);
        }
        if (target == null) {
            Optional<TransportItemTarget> found = getTransportTarget(level, mob);
            if (found == null || found.isEmpty()) {
                enterCooldownAfterNoMatchingTargetFound(mob);
                return;
            }
            target = found.get();
            ticksAtTarget = 0;
            if (!isReachable(level, mob)) {
                getUnreachablePositions(mob).add(GlobalPos.of(level.dimension(), target.pos()));
                dropTarget(mob);
                return;
            }
        }
        if (!isWithinTargetDistance(getInteractionRange(mob), target, level, mob, mob.position())) {
            ticksAtTarget = 0;
            mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(target.pos(), speed, CLOSE_ENOUGH));
            return;
        }
        mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        if (++ticksAtTarget < INTERACTION_DELAY_TICKS) {
            return;
        }
        ticksAtTarget = 0;
        Container container = target.container();
        if (mob.getMainHandItem().isEmpty()) {
            if (!container.isEmpty()) {
                pickUpItems(mob, container);
            } else {
                stopTargetingCurrentTarget(mob);
            }
        } else if (matchesLeavingItemsRequirement(mob, container)) {
            putDownItem(mob, container);
        } else {
            stopTargetingCurrentTarget(mob);
        }
    }

    /** The target's block is still wanted and still holds the same block entity. */
    private boolean isStillValid(Level level, PathfinderMob mob) {
        return isWantedBlock(mob, level.getBlockState(target.pos()))
                && level.getBlockEntity(target.pos()) == target.blockEntity();
    }

    /** Whether the mob can get within reach of the target along a path to it. */
    private boolean isReachable(Level level, PathfinderMob mob) {
        Path path = mob.getNavigation().createPath(target.pos(), 0);
        Vec3 from = getPositionToReachTargetFrom(path, mob);
        boolean close = isWithinTargetDistance(getInteractionRange(mob), target, level, mob, from);
        return targetIsReachableFromPosition(level, close, from, target, mob);
    }

    /** The nearest valid target among the block entities of the loaded chunks around the mob. */
    protected Optional<TransportItemTarget> getTransportTarget(ServerLevel level, PathfinderMob mob) {
        AABB area = getTargetSearchArea(mob);
        Set<GlobalPos> visited = getVisitedPositions(mob);
        Set<GlobalPos> unreachable = getUnreachablePositions(mob);
        int chunkRadius = Math.floorDiv(getHorizontalSearchDistance(mob), 16) + 1;
        List<ChunkPos> chunks = ChunkPos.rangeClosed(new ChunkPos(mob.blockPosition()), chunkRadius).toList();
        TransportItemTarget best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ChunkPos chunkPos : chunks) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
            if (chunk == null) {
                continue;
            }
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                TransportItemTarget candidate =
                        isTargetValidToPick(mob, level, blockEntity, visited, unreachable, area);
                if (candidate == null) {
                    continue;
                }
                double distance = candidate.pos().distToCenterSqr(mob.position());
                if (distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /** The target for the block entity if it lies in the area, is wanted, unlocked and not yet tried; else null. */
    protected TransportItemTarget isTargetValidToPick(PathfinderMob mob, Level level, BlockEntity blockEntity,
            Set<GlobalPos> visited, Set<GlobalPos> unreachable, AABB searchArea) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!searchArea.contains(pos.getX(), pos.getY(), pos.getZ())) {
            return null;
        }
        TransportItemTarget candidate = TransportItemTarget.tryCreatePossibleTarget(blockEntity, level);
        if (candidate == null || !isWantedBlock(mob, candidate.state()) || isContainerLocked(candidate)
                || isPositionAlreadyVisited(visited, unreachable, candidate, level)) {
            return null;
        }
        return candidate;
    }

    /** A source block while the hand is empty, a destination block while it holds something. */
    protected boolean isWantedBlock(PathfinderMob mob, BlockState state) {
        return mob.getMainHandItem().isEmpty() ? sourceBlockType.test(state) : destinationBlockType.test(state);
    }

    /** The target, or the other half of its double chest, was already tried or found out of reach. */
    protected boolean isPositionAlreadyVisited(Set<GlobalPos> visitedPositions, Set<GlobalPos> unreachablePositions,
            TransportItemTarget blockEntity, Level level) {
        GlobalPos pos = GlobalPos.of(level.dimension(), blockEntity.pos());
        if (visitedPositions.contains(pos) || unreachablePositions.contains(pos)) {
            return true;
        }
        BlockState state = blockEntity.state();
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
            return false;
        }
        GlobalPos other = GlobalPos.of(level.dimension(), getConnectedChestPos(blockEntity.pos(), state));
        return visitedPositions.contains(other) || unreachablePositions.contains(other);
    }

    /** Nothing locks containers in the stand-in. */
    protected boolean isContainerLocked(TransportItemTarget container) {
        return false;
    }

    /** Where the other half of the double chest at pos stands. */
    protected BlockPos getConnectedChestPos(BlockPos pos, BlockState state) {
        return pos.relative(ChestBlock.getConnectedDirection(state));
    }

    /** The box around the mob where it looks for containers. */
    protected AABB getTargetSearchArea(PathfinderMob mob) {
        int horizontal = getHorizontalSearchDistance(mob);
        return new AABB(mob.blockPosition()).inflate(horizontal, getVerticalSearchDistance(mob), horizontal);
    }

    /** 32 blocks, or 1 for a riding mob. */
    protected int getHorizontalSearchDistance(PathfinderMob mob) {
        return mob.isPassenger() ? 1 : 32;
    }

    protected int getVerticalSearchDistance(PathfinderMob mob) {
        return 8;
    }

    /** How near the center of a container the mob must be to use it. */
    protected static double getInteractionRange(PathfinderMob mob) {
        return 2.0;
    }

    /** A target with a non-air block on top cannot be opened. */
    protected boolean isTargetBlocked(Level level, TransportItemTarget target) {
        return !level.getBlockState(target.pos().above()).isAir();
    }

    /** Where the path ends (the mob's own position without a path). */
    protected Vec3 getPositionToReachTargetFrom(Path path, PathfinderMob mob) {
        return path == null ? mob.position() : Vec3.atBottomCenterOf(path.getEndNode());
    }

    /** The position is within range of the center of the target's block. */
    protected boolean isWithinTargetDistance(double range, TransportItemTarget target, Level level,
            PathfinderMob mob, Vec3 pos) {
        return target.pos().distToCenterSqr(pos) <= range * range;
    }

    protected boolean targetIsReachableFromPosition(Level level, boolean close, Vec3 pos, TransportItemTarget target,
            PathfinderMob mob) {
        return close && !isTargetBlocked(level, target);
    }

    /** Takes up to golemTransportStackSize items of the first non-empty slot into the main hand. */
    protected void pickUpItems(PathfinderMob mob, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            int amount = Math.min(stack.getCount(), CommonConfig.golemTransportStackSize());
            ItemStack taken = container.removeItem(slot, amount);
            mob.setItemSlot(EquipmentSlot.MAINHAND, taken);
            mob.setGuaranteedDrop(EquipmentSlot.MAINHAND);
            container.setChanged();
            clearMemoriesAfterMatchingTargetFound(mob);
            return;
        }
        stopTargetingCurrentTarget(mob);
    }

    /**
     * Merges the hand into the container, topping up stacks of the same item first, then filling
     * empty slots. An emptied hand finishes the trip; items left over send the mob elsewhere.
     */
    protected void putDownItem(PathfinderMob mob, Container container) {
        ItemStack hand = mob.getMainHandItem();
        for (int pass = 0; pass < 2 && !hand.isEmpty(); pass++) {
            for (int slot = 0; slot < container.getContainerSize() && !hand.isEmpty(); slot++) {
                ItemStack existing = container.getItem(slot);
                if (!container.canPlaceItem(slot, hand)) {
                    continue;
                }
                if (pass == 0 && !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, hand)) {
                    int moved = Math.min(hand.getCount(), container.getMaxStackSize(existing) - existing.getCount());
                    if (moved > 0) {
                        existing.grow(moved);
                        hand.shrink(moved);
                    }
                } else if (pass == 1 && existing.isEmpty()) {
                    container.setItem(slot, hand.split(container.getMaxStackSize(hand)));
                }
            }
        }
        mob.setItemSlot(EquipmentSlot.MAINHAND, hand.isEmpty() ? ItemStack.EMPTY : hand);
        container.setChanged();
        if (hand.isEmpty()) {
            clearMemoriesAfterMatchingTargetFound(mob);
        } else {
            stopTargetingCurrentTarget(mob);
        }
    }

    /** The container is empty or already holds the item in the mob's hand. */
    protected static boolean matchesLeavingItemsRequirement(PathfinderMob mob, Container container) {
        if (container.isEmpty()) {
            return true;
        }
        ItemStack hand = mob.getMainHandItem();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (ItemStack.isSameItem(container.getItem(slot), hand)) {
                return true;
            }
        }
        return false;
    }

    /** Nothing left to try: wait 140 ticks and start afresh. */
    protected void enterCooldownAfterNoMatchingTargetFound(PathfinderMob mob) {
        mob.getBrain().setMemory(ModMemoryTypes.TRANSPORT_ITEMS_COOLDOWN_TICKS.get(), 140);
        mob.getBrain().eraseMemory(ModMemoryTypes.VISITED_BLOCK_POSITIONS.get());
        mob.getBrain().eraseMemory(ModMemoryTypes.UNREACHABLE_TRANSPORT_BLOCK_POSITIONS.get());
        dropTarget(mob);
    }

    /** Gives up on the current target and remembers it as visited. */
    protected void stopTargetingCurrentTarget(PathfinderMob mob) {
        if (target != null) {
            getVisitedPositions(mob).add(GlobalPos.of(mob.level().dimension(), target.pos()));
        }
        dropTarget(mob);
    }

    /** A pickup or delivery went through: forget what was tried and choose anew next tick. */
    protected void clearMemoriesAfterMatchingTargetFound(PathfinderMob mob) {
        mob.getBrain().eraseMemory(ModMemoryTypes.VISITED_BLOCK_POSITIONS.get());
        mob.getBrain().eraseMemory(ModMemoryTypes.UNREACHABLE_TRANSPORT_BLOCK_POSITIONS.get());
        dropTarget(mob);
    }

    private void dropTarget(PathfinderMob mob) {
        target = null;
        ticksAtTarget = 0;
        mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    private static Set<GlobalPos> getVisitedPositions(PathfinderMob mob) {
        return positions(mob, ModMemoryTypes.VISITED_BLOCK_POSITIONS.get());
    }

    private static Set<GlobalPos> getUnreachablePositions(PathfinderMob mob) {
        return positions(mob, ModMemoryTypes.UNREACHABLE_TRANSPORT_BLOCK_POSITIONS.get());
    }

    /** The brain's set for the memory, stored as a new empty set when absent. */
    private static Set<GlobalPos> positions(PathfinderMob mob, MemoryModuleType<Set<GlobalPos>> memory) {
        Optional<Set<GlobalPos>> stored = mob.getBrain().getMemory(memory);
        if (stored.isPresent()) {
            return stored.get();
        }
        Set<GlobalPos> created = new HashSet<>();
        mob.getBrain().setMemory(memory, created);
        return created;
    }
}

/*
 * Hooks the copper golem's TransportItemsBetweenContainers behavior so that, when the golem's
 * sorter mode is non-zero, target choice, pickup sources and destination checks follow this mod's
 * rules. The head hook on getTransportTarget asks RebalanceRouter for a target and raises the
 * consolidation flag when an empty-handed golem is sent to an ordinary chest, barrel or mod
 * container. isWantedBlock then accepts such blocks, and pickUpItems takes a batch from the slot
 * recorded in the behavior's three unique fields, which findConsolidationDonor fills and
 * resetConsolidation clears. Pickup, deposit and the pause on stopping a target are first handed
 * to SorterFixes in every mode, and the idle cooldown literal is replaced in every mode.
 */
package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.NormalIdleFallback;
import com.example.coppergolemsmartsorter.RebalanceRouter;
import com.example.coppergolemsmartsorter.SorterConfig;
import com.example.coppergolemsmartsorter.SorterFixes;
import com.example.coppergolemsmartsorter.SorterModeManager;
import com.example.coppergolemsmartsorter.StructuredPickupCore;
import com.github.smallinger.copperagebackport.ModTags;
import com.github.smallinger.copperagebackport.compat.ModCompat;
import com.github.smallinger.copperagebackport.config.CommonConfig;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers.TransportItemTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TransportItemsBetweenContainers.class, remap = false)
public abstract class TransportItemsBetweenContainersMixin {
    /**
     * Shadowed members bind to the target class's own methods, so the search-area, lock and
     * visited checks match the original behavior's rules.
     */
    @Shadow protected abstract AABB getTargetSearchArea(PathfinderMob mob);
    @Shadow protected abstract int getHorizontalSearchDistance(PathfinderMob mob);
    @Shadow protected abstract TransportItemTarget isTargetValidToPick(PathfinderMob mob, Level level, BlockEntity blockEntity, Set<GlobalPos> visited, Set<GlobalPos> unreachable, AABB searchArea);
    @Shadow protected abstract boolean isPositionAlreadyVisited(Set<GlobalPos> visitedPositions, Set<GlobalPos> unreachablePositions, TransportItemTarget blockEntity, Level level);
    @Shadow protected abstract boolean isContainerLocked(TransportItemTarget container);
    @Shadow protected abstract BlockPos getConnectedChestPos(BlockPos pos, BlockState state);
    @Shadow protected abstract void clearMemoriesAfterMatchingTargetFound(PathfinderMob mob);
    /**
     * These bodies never run. Calls bind to the target class's static methods of the same
     * signature.
     */
    @Shadow private static Set<GlobalPos> getVisitedPositions(PathfinderMob mob) { throw new AssertionError(); }
    @Shadow private static Set<GlobalPos> getUnreachablePositions(PathfinderMob mob) { throw new AssertionError(); }
    /**
     * True while the current trip is a pickup from a storage container rather than the usual
     * source.
     */
    @Unique private boolean coppergolemsmartsorter$consolidationPickup;
    /**
     * Compared by reference in pickUpItems, so only this exact container instance triggers the
     * consolidation pickup.
     */
    @Unique private Container coppergolemsmartsorter$consolidationSource;
    /**
     * -1 means no slot has been recorded.
     */
    @Unique private int coppergolemsmartsorter$consolidationSlot = -1;

    @Inject(method = "getTransportTarget", at = @At("HEAD"), cancellable = true)
    private void coppergolemsmartsorter$chooseTarget(ServerLevel level, PathfinderMob mob, CallbackInfoReturnable<Optional<TransportItemTarget>> cir) {
        // Fallback state from an earlier search is ended before any mode check, so it does not
        // leak into this search.
        NormalIdleFallback.end();
        if (SorterModeManager.getMode(mob) == 0) return;

        ItemStack carried = mob.getMainHandItem();
        // SorterConfig returns Object, so the area is cast back here.
        AABB searchArea = (AABB) SorterConfig.searchArea(this, mob);
        Set<GlobalPos> visited = TransportItemsBetweenContainersMixin.getVisitedPositions(mob);
        Set<GlobalPos> unreachable = TransportItemsBetweenContainersMixin.getUnreachablePositions(mob);
        @SuppressWarnings("unchecked")
        Optional<TransportItemTarget> target = (Optional<TransportItemTarget>) RebalanceRouter.choose(
            this,
            level,
            mob,
            carried,
            coppergolemsmartsorter$getLoadedBlockEntities(level, mob),
            visited,
            unreachable,
            searchArea
        );
        // A storage chest chosen for an empty hand is a pickup source for this trip.
        coppergolemsmartsorter$consolidationPickup = carried.isEmpty()
            && target.isPresent() && coppergolemsmartsorter$isDestinationState(target.get().state());
        // Setting a return value on a cancellable callback cancels the original method, so for
        // non-zero modes the original target scan never runs.
        cir.setReturnValue(target);
    }

    /**
     * Among containers that still have room for the carried stack, picks the one holding the most
     * matching items, nearest on a tie. If none holds any matching item, the nearest container
     * with room is used. Example: A holds 40 matching items and B, which is closer, holds 10, so A
     * is chosen. If neither held any, the closer one would win. The result is empty when no
     * container has room.
     */
    @Unique
    private Optional<TransportItemTarget> coppergolemsmartsorter$findBestDestination(ServerLevel level, PathfinderMob mob, ItemStack carried, List<BlockEntity> blockEntities, Set<GlobalPos> visited, Set<GlobalPos> unreachable, AABB searchArea) {
        TransportItemTarget best = null;
        int bestMatched = -1;
        double bestDistance = Double.MAX_VALUE;
        TransportItemTarget emptyFallback = null;
        double emptyFallbackDistance = Double.MAX_VALUE;
        Set<BlockPos> candidateKeys = new HashSet<>();

        for (BlockEntity blockEntity : blockEntities) {
            BlockState blockState = level.getBlockState(blockEntity.getBlockPos());
            if (!coppergolemsmartsorter$isDestinationBlockEntity(blockEntity, blockState)) continue;
            TransportItemTarget destination = coppergolemsmartsorter$destinationCandidate(mob, level, blockEntity, visited, unreachable, searchArea);
            if (destination == null) continue;

            BlockPos candidateKey = coppergolemsmartsorter$canonicalKey(destination);
            // Both halves of a double chest share one key, so a double chest is scored once.
            if (!candidateKeys.add(candidateKey)) continue;

            Container container = destination.container();
            // A container full of the carried item is skipped before counting, even when it holds
            // the most of it.
            if (!coppergolemsmartsorter$canAccept(carried, container)) continue;
            int matched = coppergolemsmartsorter$countMatching(carried, container);
            // Squared distance is enough, since it is only compared.
            double distance = destination.pos().distToCenterSqr(mob.position());
            if (matched > 0) {
                if (matched > bestMatched || (matched == bestMatched && distance < bestDistance)) {
                    best = destination;
                    bestMatched = matched;
                    bestDistance = distance;
                }
            } else if (distance < emptyFallbackDistance) {
                emptyFallback = destination;
                emptyFallbackDistance = distance;
            }
        }
        return Optional.ofNullable(best != null ? best : emptyFallback);
    }


    /**
     * Gathers distinct containers in the area and every distinct item kind, by item and
     * components, found in them. For each kind, the container with the most of it that still has
     * room becomes the gathering point. Ties go to the lower canonical position. Every other
     * container holding that kind is a possible donor, and the one with the smallest count over
     * all kinds wins, nearest on a tie. Example: A holds 100 cobblestone, B holds 5 and C holds
     * 20, so A gathers and B donates. On success, the donor's container and first matching slot
     * are stored for pickUpItems.
     */
    @Unique
    private Optional<TransportItemTarget> coppergolemsmartsorter$findConsolidationDonor(ServerLevel level, PathfinderMob mob, List<BlockEntity> blockEntities, Set<GlobalPos> visited, Set<GlobalPos> unreachable, AABB searchArea) {
        List<TransportItemTarget> destinations = new ArrayList<>();
        // A list, not a set, because keys.get(i) must line up with destinations.get(i) for the
        // tie-break below.
        List<BlockPos> keys = new ArrayList<>();
        List<ItemStack> candidates = new ArrayList<>();
        for (BlockEntity blockEntity : blockEntities) {
            BlockPos pos = blockEntity.getBlockPos();
            if (!coppergolemsmartsorter$inside(searchArea, pos)) continue;
            BlockState blockState = level.getBlockState(pos);
            if (!coppergolemsmartsorter$isDestinationBlockEntity(blockEntity, blockState)) continue;
            TransportItemTarget destination = TransportItemTarget.tryCreatePossibleTarget(blockEntity, level);
            if (destination == null) continue;
            if (isContainerLocked(destination) || isPositionAlreadyVisited(visited, unreachable, destination, level)) continue;
            BlockPos key = coppergolemsmartsorter$canonicalKey(destination);
            if (keys.contains(key)) continue;
            keys.add(key);
            destinations.add(destination);
            Container container = destination.container();
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (stack.isEmpty()) continue;
                boolean found = false;
                for (ItemStack candidate : candidates) {
                    if (ItemStack.isSameItemSameComponents(candidate, stack)) { found = true; break; }
                }
                // Only the first stack of each kind is kept. It serves as the reference when
                // counting that kind in every container.
                if (!found) candidates.add(stack);
            }
        }

        // For each item type, the container holding the most of it is the target;
        // the smallest other holder (nearest on ties) becomes the donor.
        TransportItemTarget best = null;
        Container bestContainer = null;
        int bestSlot = -1;
        int bestTotal = Integer.MAX_VALUE;
        double bestDistance = Double.MAX_VALUE;
        for (ItemStack carried : candidates) {
            int fullIndex = -1;
            int fullCount = -1;
            for (int i = 0; i < destinations.size(); i++) {
                Container container = destinations.get(i).container();
                int matched = coppergolemsmartsorter$countMatching(carried, container);
                // The lower-position tie-break makes the gathering point the same for equal counts
                // whatever order block entities come in.
                if (matched > 0 && coppergolemsmartsorter$canAccept(carried, container) && (fullIndex < 0 || matched > fullCount
                    || (matched == fullCount && coppergolemsmartsorter$comparePos(keys.get(i), keys.get(fullIndex)) < 0))) {
                    fullIndex = i;
                    fullCount = matched;
                }
            }
            if (fullIndex < 0) continue;
            for (int i = 0; i < destinations.size(); i++) {
                if (i == fullIndex) continue;
                Container container = destinations.get(i).container();
                int count = coppergolemsmartsorter$countMatching(carried, container);
                if (count <= 0) continue;
                int slot = coppergolemsmartsorter$findMatchingSlot(carried, container);
                // A positive count always has a matching slot, so this only guards the index.
                if (slot < 0) continue;
                double distance = destinations.get(i).pos().distToCenterSqr(mob.position());
                if (count < bestTotal || (count == bestTotal && distance < bestDistance)) {
                    best = destinations.get(i);
                    bestContainer = container;
                    bestSlot = slot;
                    bestTotal = count;
                    bestDistance = distance;
                }
            }
        }
        if (best == null) return Optional.empty();
        // The fields change only when a donor is found. An empty result leaves earlier state as it
        // was.
        coppergolemsmartsorter$consolidationPickup = true;
        coppergolemsmartsorter$consolidationSource = bestContainer;
        coppergolemsmartsorter$consolidationSlot = bestSlot;
        return Optional.of(best);
    }

    @Inject(method = "isWantedBlock", at = @At("HEAD"), cancellable = true)
    private void coppergolemsmartsorter$allowConsolidationSource(PathfinderMob mob, BlockState state, CallbackInfoReturnable<Boolean> cir) {
        if (SorterModeManager.getMode(mob) == 0) return;
        // Without this the original check would reject ordinary chests and barrels as pickup
        // sources.
        if (coppergolemsmartsorter$consolidationPickup && mob.getMainHandItem().isEmpty() && coppergolemsmartsorter$isDestinationState(state)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "pickUpItems", at = @At("HEAD"), cancellable = true)
    private void coppergolemsmartsorter$pickupChosenStack(PathfinderMob mob, Container source, CallbackInfo ci) {
        if (StructuredPickupCore.tryHandle(this, mob, source, ci)) return;
        // Mode 0, a lowered flag or a different container leave pickup to the original method.
        if (SorterModeManager.getMode(mob) == 0 || !coppergolemsmartsorter$consolidationPickup || source != coppergolemsmartsorter$consolidationSource) return;
        // An out-of-range slot returns without resetting, so the recorded state stays and the
        // original pickup runs.
        if (coppergolemsmartsorter$consolidationSlot < 0 || coppergolemsmartsorter$consolidationSlot >= source.getContainerSize()) {
            return;
        }
        ItemStack held = source.getItem(coppergolemsmartsorter$consolidationSlot);
        if (held.isEmpty()) {
            coppergolemsmartsorter$resetConsolidation();
            return;
        }
        // Example: a slot holding 64 with a configured transport size of 16 gives a batch of 16,
        // leaving 48 in the donor.
        int batchLimit = Math.min(held.getCount(), CommonConfig.golemTransportStackSize());
        ItemStack batch = source.removeItem(coppergolemsmartsorter$consolidationSlot, batchLimit);
        if (batch.isEmpty()) {
            coppergolemsmartsorter$resetConsolidation();
            return;
        }
        mob.setItemSlot(EquipmentSlot.MAINHAND, batch);
        // The carried batch drops when the golem dies instead of being lost with it.
        mob.setGuaranteedDrop(EquipmentSlot.MAINHAND);
        source.setChanged();
        // State is cleared before the original pickup is skipped, so the next search starts fresh.
        coppergolemsmartsorter$resetConsolidation();
        clearMemoriesAfterMatchingTargetFound(mob);
        ci.cancel();
    }

    /**
     * Runs after the original check and only turns false into true. Any destination with an empty
     * slot or a non-full stack of the carried item is accepted.
     */
    @Inject(method = "matchesLeavingItemsRequirement", at = @At("RETURN"), cancellable = true)
    private static void coppergolemsmartsorter$allowPartiallyFilledDestination(PathfinderMob mob, Container container, CallbackInfoReturnable<Boolean> cir) {
        if (SorterModeManager.getMode(mob) == 0 || Boolean.TRUE.equals(cir.getReturnValue())) return;
        ItemStack carried = mob.getMainHandItem();
        if (coppergolemsmartsorter$canAccept(carried, container)) cir.setReturnValue(true);
    }

    @Unique
    private void coppergolemsmartsorter$resetConsolidation() {
        coppergolemsmartsorter$consolidationPickup = false;
        coppergolemsmartsorter$consolidationSource = null;
        coppergolemsmartsorter$consolidationSlot = -1;
    }

    @Unique
    private static boolean coppergolemsmartsorter$inside(AABB area, BlockPos pos) {
        return area.contains(pos.getX(), pos.getY(), pos.getZ());
    }

    @Unique
    private static boolean coppergolemsmartsorter$isCopperChest(BlockState blockState) {
        return blockState.is(ModTags.Blocks.COPPER_CHESTS);
    }

    @Unique
    private static boolean coppergolemsmartsorter$isDestinationState(BlockState blockState) {
        // Copper chests are never destinations or consolidation containers here.
        if (coppergolemsmartsorter$isCopperChest(blockState)) return false;
        return blockState.getBlock() instanceof ChestBlock
            || blockState.getBlock() instanceof BarrelBlock
            || ModCompat.isValidModContainer(blockState);
    }

    @Unique
    private static boolean coppergolemsmartsorter$isDestinationBlockEntity(BlockEntity blockEntity, BlockState blockState) {
        if (coppergolemsmartsorter$isCopperChest(blockState)) return false;
        return blockEntity instanceof ChestBlockEntity
            || blockEntity instanceof BarrelBlockEntity
            || ModCompat.isValidModContainer(blockState);
    }

    // Both halves of a double chest map to the lower of their two positions.
    @Unique
    private BlockPos coppergolemsmartsorter$canonicalKey(TransportItemTarget target) {
        BlockPos pos = target.pos();
        BlockState state = target.state();
        // Reading TYPE only happens after the block is confirmed to be a ChestBlock, which has
        // that property. Example: halves at (10,64,5) and (11,64,5) both give (10,64,5).
        if (target.blockEntity() instanceof ChestBlockEntity && state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = this.getConnectedChestPos(pos, state);
            if (other != null && coppergolemsmartsorter$comparePos(other, pos) < 0) return other;
        }
        return pos;
    }

    @Unique
    private static int coppergolemsmartsorter$comparePos(BlockPos a, BlockPos b) {
        int x = Integer.compare(a.getX(), b.getX());
        if (x != 0) return x;
        int y = Integer.compare(a.getY(), b.getY());
        if (y != 0) return y;
        return Integer.compare(a.getZ(), b.getZ());
    }

    @Unique
    private static int coppergolemsmartsorter$countMatching(ItemStack carried, Container container) {
        int count = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack existing = container.getItem(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(carried, existing)) count += existing.getCount();
        }
        return count;
    }

    @Unique
    private static int coppergolemsmartsorter$findMatchingSlot(ItemStack carried, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack existing = container.getItem(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(carried, existing)) return slot;
        }
        return -1;
    }

    /**
     * An empty or null carried stack always gives false. Otherwise it gives true on the first
     * empty slot or non-full matching stack.
     */
    @Unique
    private static boolean coppergolemsmartsorter$canAccept(ItemStack carried, Container container) {
        if (carried == null || carried.isEmpty()) return false;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack existing = container.getItem(slot);
            if (existing.isEmpty()) return true;
            if (ItemStack.isSameItemSameComponents(existing, carried) && existing.getCount() < existing.getMaxStackSize()) return true;
        }
        return false;
    }

    private TransportItemTarget coppergolemsmartsorter$destinationCandidate(PathfinderMob mob, Level level, BlockEntity blockEntity, Set<GlobalPos> visited, Set<GlobalPos> unreachable, AABB searchArea) {
        BlockPos pos = blockEntity.getBlockPos();
        // The cheap area test runs before building the target.
        if (!coppergolemsmartsorter$inside(searchArea, pos)) return null;
        TransportItemTarget destination = TransportItemTarget.tryCreatePossibleTarget(blockEntity, level);
        if (destination == null) return null;
        if (isContainerLocked(destination)) return null;
        if (isPositionAlreadyVisited(visited, unreachable, destination, level)) return null;
        return destination;
    }

    @Unique
    private List<BlockEntity> coppergolemsmartsorter$uncachedLoadedBlockEntities(ServerLevel level, PathfinderMob mob) {
        int searchDistance = SorterConfig.horizontal(this, mob);
        int chunkRadius = Math.floorDiv(searchDistance, 16) + 1;
        ChunkPos center = new ChunkPos(mob.blockPosition());
        List<ChunkPos> chunks = ChunkPos.rangeClosed(center, chunkRadius).toList();
        List<BlockEntity> blockEntities = new ArrayList<>();
        ServerChunkCache chunkSource = level.getChunkSource();
        for (ChunkPos chunk : chunks) {
            LevelChunk loadedChunk = chunkSource.getChunkNow(chunk.x, chunk.z);
            if (loadedChunk != null) blockEntities.addAll(loadedChunk.getBlockEntities().values());
        }
        return blockEntities;
    }
    /**
     * Replaces the literal 140 in the no-target cooldown with 100 in every mode. With require = 0,
     * a missing constant is skipped instead of failing.
     */
    @ModifyConstant(method = "enterCooldownAfterNoMatchingTargetFound", remap = false, constant = @Constant(intValue = 140), require = 0)
    private int coppergolemsmartsorter$reduceIdleCooldown(int original) {
        return 100;
    }

    @Inject(method = "getTransportTarget", at = @At("RETURN"))
    private void coppergolemsmartsorter$clearNormalIdleFallback(ServerLevel level, PathfinderMob mob, CallbackInfoReturnable<?> cir) {
        NormalIdleFallback.end();
    }

    @Unique
    private List<BlockEntity> coppergolemsmartsorter$getLoadedBlockEntities(ServerLevel level, PathfinderMob mob) {
        // SorterFixes returns Object, so the list is cast unchecked.
        return (List<BlockEntity>) SorterFixes.candidates(this, level, mob);
    }

    @Inject(method = "stopTargetingCurrentTarget", at = @At("HEAD"))
    private void coppergolemsmartsorter$idlePause(PathfinderMob mob, CallbackInfo ci) {
        SorterFixes.idleCooldown(this, mob);
    }

    @Inject(method = "putDownItem", at = @At("HEAD"), cancellable = true)
    private void coppergolemsmartsorter$compactDelivery(PathfinderMob golem, Container container, CallbackInfo ci) {
        SorterFixes.smartDeposit(this, golem, container, ci);
    }
}

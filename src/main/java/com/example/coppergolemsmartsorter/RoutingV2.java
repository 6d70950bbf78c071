/*
 * Picks which stack to move between containers, and where to move it, for a sorting golem;
 * containers and stacks are reached only through reflection. Method handles are found by name and
 * cached per class, and every reflective helper returns a default when a call fails. bestMisplaced
 * runs up to three passes in a fixed order: exact merges, then structural moves (modes 2 and 3),
 * then density moves. Each pass walks sources and slots in key order and keeps the candidate with
 * the highest packed long score. Mode 1 compares counts and loads only; mode 2 groups stacks by
 * category and mode 3 by namespace, and buildAssignment gives each group a primary container that
 * placement() uses to rank targets.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Deterministic routing for rebalancing item stacks between containers.
 *
 * Containers and stacks are accessed reflectively; refs are processed in key order so that
 * ties are always broken the same way.
 */
public final class RoutingV2 {
    /**
     * Holds the stack method handles, resolved once per stack class by StackAccess and reused for
     * every later stack of that class.
     */
    private static final ClassValue<StackAccess> STACK = new ClassValue<>() {
        @Override
        protected StackAccess computeValue(Class<?> type) {
            return new StackAccess(type);
        }
    };

    /**
     * Holds the container method handles, resolved once per container class by ContainerAccess.
     */
    private static final ClassValue<ContainerAccess> CONTAINER = new ClassValue<>() {
        @Override
        protected ContainerAccess computeValue(Class<?> type) {
            return new ContainerAccess(type);
        }
    };

    /**
     * Resolved lazily by category(). The field is volatile, so a handle stored by one thread is
     * visible to the others; two threads racing here both resolve and store the same method.
     */
    private static volatile Method CATEGORY_INDEX;

    private RoutingV2() {
    }

    /**
     * The state argument is not read. selectBest builds an assignment that includes this stack's
     * own group, and it excludes no key, so the result may be a container in sourceOrder that
     * already holds the stack.
     */
    public static RebalanceRouter.Ref destinationFor(RebalanceRouter.State state, int mode, Object stack, List<RebalanceRouter.Ref> sourceOrder) {
        Selection selection = selectBest(mode, stack, sourceOrder, null);
        return selection == null ? null : selection.ref;
    }

    /**
     * Returns null for a mode outside 1..3 or for no sources. The passes run in priority order, so
     * an exact merge is always preferred over a structural move, and a structural move over a
     * density move, whatever their scores.
     */
    public static RebalanceRouter.Candidate bestMisplaced(RebalanceRouter.State state, int mode, List<RebalanceRouter.Ref> sourceOrder) {
        if (mode < 1 || mode > 3 || sourceOrder == null || sourceOrder.isEmpty()) {
            return null;
        }
        List<RebalanceRouter.Ref> order = ordered(sourceOrder);
        // Mode 1 never computes placements, so an empty assignment is enough there. Modes 2 and 3
        // build one assignment without a probe stack and share it across all passes.
        Assignment assignment = mode < 2 ? new Assignment(Collections.emptyMap()) : buildAssignment(mode, order, null);

        RebalanceRouter.Candidate exact = bestExactMerge(state, mode, order, assignment);
        if (exact != null) return exact;

        RebalanceRouter.Candidate structural = null;
        if (mode >= 2) {
            structural = bestStructuralMove(state, mode, order, assignment);
            if (structural != null) return structural;
        }

        return bestDensityMove(state, mode, order, assignment);
    }

    /**
     * Considers only moves onto an existing partial stack with identical item and tags. In modes 2
     * and 3 the target must also fit the stack at least as well as the source does, and it must
     * rank strictly above the source by exact count, then load, then key. Because
     * strictlyBetterBucket is asymmetric, the reverse of a chosen move never qualifies against the
     * same container contents.
     */
    private static RebalanceRouter.Candidate bestExactMerge(RebalanceRouter.State state,
                                                            int mode,
                                                            List<RebalanceRouter.Ref> order,
                                                            Assignment assignment) {
        RebalanceRouter.Candidate best = null;
        long bestScore = Long.MIN_VALUE;

        for (RebalanceRouter.Ref source : order) {
            if (source == null || source.container == null) continue;
            int size = containerSize(source.container);
            for (int slot = 0; slot < size; slot++) {
                if (RebalanceRouter.isSlotClaimed(state, source.key, slot)) continue;
                Object stack = containerGet(source.container, slot);
                if (isEmpty(stack)) continue;

                // The source count includes the stack being moved, so a container holding 10 of an
                // item loses to a target that already holds 11 or more.
                long sourceExactCount = exactCount(source.container, stack);
                long sourceTotalCount = containerLoad(source.container);
                Placement sourcePlacement = mode < 2 ? Placement.REJECT : placement(mode, source, stack, assignment);
                for (RebalanceRouter.Ref target : order) {
                    if (target == null || target.container == null || target == source || Objects.equals(target.key, source.key)) continue;
                    // mergeCapacity counts only free room in matching non-empty stacks; empty
                    // slots add nothing, so this pass never starts a new stack.
                    if (mergeCapacity(target.container, stack) <= 0L) continue;
                    if (!canAccept(target.container, stack)) continue;
                    Placement targetPlacement = mode < 2 ? Placement.REJECT : placement(mode, target, stack, assignment);
                    // A target whose tier is below the source's tier would make the grouping
                    // worse, so it is skipped even if it holds more of the item.
                    if (mode >= 2 && targetPlacement.tier() < sourcePlacement.tier()) continue;

                    long targetExactCount = exactCount(target.container, stack);
                    long targetTotalCount = containerLoad(target.container);
                    if (!strictlyBetterBucket(targetExactCount, targetTotalCount, target.key, sourceExactCount, sourceTotalCount, source.key)) continue;

                    // The constant top bit lifts every merge score far above the small values;
                    // below it, target exact count is capped at 2^21-1 in bits 32 to 52, target
                    // load is capped at 2^20-1 in bits 8 to 27, and the stack count is capped at
                    // 255 in bits 0 to 7. Example: exact 40, load 2048 and a stack of 16 give 2^61
                    // + 40·2^32 + 2048·256 + 16.
                    long score = (1L << 61)
                            + (Math.min((1L << 21) - 1L, targetExactCount) << 32)
                            + (Math.min((1L << 20) - 1L, targetTotalCount) << 8)
                            + Math.min(255L, Math.max(0, stackCount(stack)));
                    // On equal scores the smaller source key wins. Because a tie only replaces the
                    // best when strictly smaller, the first target seen in key order keeps the
                    // slot.
                    if (best == null || score > bestScore || (score == bestScore && safeKey(source.key).compareTo(safeKey(best.source.key)) < 0)) {
                        best = new RebalanceRouter.Candidate(source, target, slot, stack, score);
                        bestScore = score;
                    }
                }
            }
        }
        return best;
    }

    /**
     * For each unclaimed stack, selectBest picks the best destination other than the source
     * itself, using the shared assignment. The move counts only if the destination's
     * structuralScore beats the source's. The largest improvement, weighted by stack size, wins.
     */
    private static RebalanceRouter.Candidate bestStructuralMove(RebalanceRouter.State state,
                                                               int mode,
                                                               List<RebalanceRouter.Ref> order,
                                                               Assignment assignment) {
        RebalanceRouter.Candidate best = null;
        long bestScore = Long.MIN_VALUE;

        for (RebalanceRouter.Ref source : order) {
            if (source == null || source.container == null) continue;
            int size = containerSize(source.container);
            for (int slot = 0; slot < size; slot++) {
                if (RebalanceRouter.isSlotClaimed(state, source.key, slot)) continue;
                Object stack = containerGet(source.container, slot);
                if (isEmpty(stack)) continue;

                Placement sourcePlacement = placement(mode, source, stack, assignment);
                Selection target = selectBest(mode, stack, order, source.key, assignment);
                // Both the same Ref object and another Ref with the same key count as the source
                // container.
                if (target == null || target.ref == source || Objects.equals(target.ref.key, source.key)) continue;
                long improvement = structuralScore(target.placement) - structuralScore(sourcePlacement);
                if (improvement <= 0L) continue;

                // Improvement fills the high bits, and the stack count, capped at 65535, fills the
                // low 16 bits, so at equal improvement the larger stack moves first.
                long score = (improvement << 16) + Math.min(65535L, Math.max(0, stackCount(stack)));
                if (best == null || score > bestScore || (score == bestScore && safeKey(source.key).compareTo(safeKey(best.source.key)) < 0)) {
                    best = new RebalanceRouter.Candidate(source, target.ref, slot, stack, score);
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * Moves stacks toward containers that already hold more of the same group (modes 2 and 3) or
     * more items overall (mode 1). This consolidates contents without needing a matching partial
     * stack.
     */
    private static RebalanceRouter.Candidate bestDensityMove(RebalanceRouter.State state,
                                                            int mode,
                                                            List<RebalanceRouter.Ref> order,
                                                            Assignment assignment) {
        RebalanceRouter.Candidate best = null;
        long bestScore = Long.MIN_VALUE;

        for (RebalanceRouter.Ref source : order) {
            if (source == null || source.container == null) continue;
            long sourceLoad = containerLoad(source.container);
            int size = containerSize(source.container);
            for (int slot = 0; slot < size; slot++) {
                if (RebalanceRouter.isSlotClaimed(state, source.key, slot)) continue;
                Object stack = containerGet(source.container, slot);
                if (isEmpty(stack)) continue;

                // In mode 1 there is no group, so the group load is simply the whole container
                // load and the same comparison applies twice.
                Object stackGroup = mode < 2 ? null : groupKey(mode, stack);
                long sourceGroupLoad = mode < 2 ? sourceLoad : groupLoad(mode, source.container, stackGroup);
                Placement sourcePlacement = mode < 2 ? Placement.REJECT : placement(mode, source, stack, assignment);

                for (RebalanceRouter.Ref target : order) {
                    if (target == null || target.container == null || target == source || Objects.equals(target.key, source.key)) continue;
                    if (!canAccept(target.container, stack)) continue;
                    long targetLoad = containerLoad(target.container);
                    long targetGroupLoad = mode < 2 ? targetLoad : groupLoad(mode, target.container, stackGroup);
                    Placement targetPlacement = mode < 2 ? Placement.REJECT : placement(mode, target, stack, assignment);

                    if (mode >= 2) {
                        // compactionTier folds tiers 5 and 6 into 4, so an exact-match bonus at
                        // the source does not block a move into a container that only holds
                        // related items.
                        if (compactionTier(targetPlacement) < compactionTier(sourcePlacement)) continue;
                        // The target must already hold some of the group or be that group's
                        // primary container; otherwise a group would be seeded into an unrelated
                        // container.
                        if (targetGroupLoad <= 0L && !targetPlacement.assigned()) continue;
                        if (!strictlyBetterBucket(targetGroupLoad, targetLoad, target.key, sourceGroupLoad, sourceLoad, source.key)) continue;
                    } else if (!strictlyBetterBucket(targetLoad, targetLoad, target.key, sourceLoad, sourceLoad, source.key)) {
                        continue;
                    }

                    // Clamped to zero, so only the amount by which the target already leads in the
                    // group raises the score.
                    long groupDelta = Math.max(0L, targetGroupLoad - sourceGroupLoad);
                    // Group lead is capped at 2^24-1 in bits 32 and up, target load at 2^24-1 in
                    // bits 8 to 31, and the stack count at 255 in the low byte. Example: a lead of
                    // 512, a target load of 3000 and a stack of 32 give 512·2^32 + 3000·256 + 32.
                    long score = (Math.min((1L << 24) - 1L, groupDelta) << 32)
                            + (Math.min((1L << 24) - 1L, targetLoad) << 8)
                            + Math.min(255L, Math.max(0, stackCount(stack)));
                    // On equal scores, emptying the lighter source first is preferred, and then
                    // the smaller source key. The best candidate's load is recomputed here on
                    // every comparison.
                    if (best == null
                            || score > bestScore
                            || (score == bestScore && sourceLoad < containerLoad(best.source.container))
                            || (score == bestScore && sourceLoad == containerLoad(best.source.container) && safeKey(source.key).compareTo(safeKey(best.source.key)) < 0)) {
                        best = new RebalanceRouter.Candidate(source, target, slot, stack, score);
                        bestScore = score;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Compares the exact (or group) amount first, then the total, then the key, with the smaller
     * key counting as better. For two different keys exactly one direction returns true; for equal
     * keys both directions return false, which is why callers drop same-key pairs first.
     */
    private static boolean strictlyBetterBucket(long targetExact,
                                               long targetTotal,
                                               String targetKey,
                                               long sourceExact,
                                               long sourceTotal,
                                               String sourceKey) {
        if (targetExact != sourceExact) return targetExact > sourceExact;
        if (targetTotal != sourceTotal) return targetTotal > sourceTotal;
        return safeKey(targetKey).compareTo(safeKey(sourceKey)) < 0;
    }

    /**
     * Maps null to 0 and tiers 5 and 6 to 4. This leaves 4 for any related, assigned or exact
     * placement, 3 for empty and 1 for unrelated.
     */
    private static int compactionTier(Placement placement) {
        if (placement == null) return 0;
        return placement.tier() >= 5 ? 4 : placement.tier();
    }

    /**
     * Tier sits at bit 40, and an assigned container adds 2^41, worth two tiers. Related count,
     * capped at 2^20-1, sits at bit 16, and an all-related container adds 2^14. Example: an
     * assigned tier 4 container with 3 related stacks scores 6·2^40 + 3·2^16 (plus 2^14 if pure),
     * tying the tier part of an unassigned tier 6. Null maps to a low value that stays in range
     * when subtracted.
     */
    private static long structuralScore(Placement placement) {
        if (placement == null) return Long.MIN_VALUE / 4L;
        return ((long) placement.tier() << 40)
                + ((long) Math.min((1 << 20) - 1, placement.related()) << 16)
                + (placement.assigned() ? (1L << 41) : 0L)
                + (placement.pureRelated() ? (1L << 14) : 0L);
    }

    /**
     * Unlike the best-of passes, returns the first unclaimed stack, in source key order, that has
     * any acceptable destination other than its own container. The destination is chosen by
     * selectBest over the key-ordered destination list.
     */
    public static RebalanceRouter.Candidate firstUsefulSource(RebalanceRouter.State state,
                                                             int mode,
                                                             List<RebalanceRouter.Ref> allKnownSources,
                                                             List<RebalanceRouter.Ref> destinations) {
        if (mode < 1 || mode > 3
                || allKnownSources == null || allKnownSources.isEmpty()
                || destinations == null || destinations.isEmpty()) return null;
        List<RebalanceRouter.Ref> orderedSources = ordered(allKnownSources);
        List<RebalanceRouter.Ref> orderedDestinations = ordered(destinations);
        for (RebalanceRouter.Ref source : orderedSources) {
            if (source == null || source.container == null) continue;
            int size = containerSize(source.container);
            for (int slot = 0; slot < size; slot++) {
                if (RebalanceRouter.isSlotClaimed(state, source.key, slot)) continue;
                Object stack = containerGet(source.container, slot);
                if (isEmpty(stack)) continue;
                Selection target = selectBest(mode, stack, orderedDestinations, source.key);
                if (target == null || target.ref == null || target.ref.container == null) continue;
                if (target.ref == source || Objects.equals(target.ref.key, source.key)) continue;
                // In mode 1 the placement is REJECT, so the candidate score is 0.
                return new RebalanceRouter.Candidate(source, target.ref, slot, stack, target.placement.score());
            }
        }
        return null;
    }

    /**
     * pickupSources is searched before allSources, and the first ref with a matching key wins. The
     * ref is returned only if its container can still take the held stack.
     */
    public static RebalanceRouter.Ref fallbackSourceByKey(String sourceKey, Object held, List<RebalanceRouter.Ref> pickupSources, List<RebalanceRouter.Ref> allSources) {
        if (sourceKey == null || held == null || isEmpty(held)) return null;
        RebalanceRouter.Ref source = findByKey(pickupSources, sourceKey);
        if (source == null) source = findByKey(allSources, sourceKey);
        if (source == null || source.container == null) return null;
        return canAccept(source.container, held) ? source : null;
    }

    /**
     * Finds the golem's plan in state and tries to return the target of its source container. Any
     * failure, including a mismatch between held and the plan's recorded fingerprint, yields an
     * empty Optional.
     */
    @SuppressWarnings("unchecked")
    public static Optional<?> fallbackSourceOptional(RebalanceRouter.State state,
                                                     Object golem,
                                                     Object held,
                                                     List<RebalanceRouter.Ref> pickupSources,
                                                     List<RebalanceRouter.Ref> allSources) {
        if (state == null || golem == null || held == null || isEmpty(held)) return Optional.empty();
        try {
            RebalanceRouter.Plan plan = state.golemPlans.get(golem);
            if (plan == null) return Optional.empty();
            // A plan without expectedDesc skips the fingerprint check entirely.
            if (plan.expectedDesc != null && !Objects.equals(plan.expectedDesc, stackFingerprint(held))) return Optional.empty();
            RebalanceRouter.Ref source = fallbackSourceByKey(plan.sourceKey, held, pickupSources, allSources);
            return source == null || source.target == null ? Optional.empty() : Optional.of(source.target);
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /**
     * Prefers the stack class's own two-argument isSameItemSameComponents. If that is missing or
     * fails, falls back to equals on the getItem and getComponents results. Identical references
     * short-circuit to true.
     */
    public static boolean sameItemSameTags(Object left, Object right) {
        if (left == null || right == null) return false;
        if (left == right) return true;
        try {
            StackAccess access = STACK.get(left.getClass());
            Method same = access.sameItemSameTags;
            // The handle is invoked with a null receiver, so only a static method with exactly two
            // parameters is used.
            if (same != null && same.getParameterCount() == 2 && Modifier.isStatic(same.getModifiers())) {
                same.setAccessible(true);
                Object out = same.invoke(null, left, right);
                if (out instanceof Boolean b) return b;
            }
        } catch (Throwable ignored) {
        }
        try {
            return Objects.equals(stackItem(left), stackItem(right)) && Objects.equals(stackTag(left), stackTag(right));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds item and components text joined by "|nbt="; null gives an empty string and a
     * reflective failure gives toString of the stack. fallbackSourceOptional compares this against
     * a plan's expectedDesc.
     */
    public static String stackFingerprint(Object stack) {
        if (stack == null) return "";
        try {
            return stackItem(stack) + "|nbt=" + stackTag(stack);
        } catch (Throwable ignored) {
            return String.valueOf(stack);
        }
    }

    /**
     * Package-level entry returning only the ref; excludeKey removes the container the stack came
     * from.
     */
    static RebalanceRouter.Ref selectDestination(int mode, Object stack, List<RebalanceRouter.Ref> destinations, String excludeKey) {
        Selection selection = selectBest(mode, stack, destinations, excludeKey);
        return selection == null ? null : selection.ref;
    }

    /**
     * The stack is passed as the probe, so its group receives a primary container even when no
     * destination holds that group yet.
     */
    private static Selection selectBest(int mode, Object stack, List<RebalanceRouter.Ref> destinations, String excludeKey) {
        List<RebalanceRouter.Ref> order = ordered(destinations);
        return selectBest(mode, stack, order, excludeKey, buildAssignment(mode, order, stack));
    }

    /**
     * Mode 1 ranks by exact count, then total load, then smaller key. Modes 2 and 3 rank by
     * Placement.score, then group load, then total load, then key. Returns null when the stack is
     * empty or no destination accepts it.
     */
    private static Selection selectBest(int mode,
                                        Object stack,
                                        List<RebalanceRouter.Ref> destinations,
                                        String excludeKey,
                                        Assignment assignment) {
        if (stack == null || isEmpty(stack) || destinations == null || destinations.isEmpty()) return null;
        Selection best = null;
        long bestFirst = Long.MIN_VALUE;
        long bestSecond = Long.MIN_VALUE;
        // Computed once per call, since every destination is compared against the same group.
        Object stackGroup = mode < 2 ? null : groupKey(mode, stack);

        for (RebalanceRouter.Ref target : destinations) {
            if (target == null || target.container == null) continue;
            if (excludeKey != null && Objects.equals(excludeKey, target.key)) continue;
            if (!canAccept(target.container, stack)) continue;

            Placement placement = mode < 2 ? Placement.REJECT : placement(mode, target, stack, assignment);
            long exact = exactCount(target.container, stack);
            long group = mode < 2 ? 0L : groupLoad(mode, target.container, stackGroup);
            long total = containerLoad(target.container);

            // The mode 1 branch ends with continue, so the mode 2/3 comparison below never sees a
            // REJECT placement.
            if (mode == 1) {
                if (best == null || exact > bestFirst || (exact == bestFirst && total > bestSecond) || (exact == bestFirst && total == bestSecond && safeKey(target.key).compareTo(safeKey(best.ref.key)) < 0)) {
                    best = new Selection(target, placement);
                    bestFirst = exact;
                    bestSecond = total;
                }
                continue;
            }

            // bestFirst and bestSecond hold the group and total loads of the current best, so each
            // later clause breaks ties left by the earlier one.
            if (best == null
                    || placement.score() > best.placement.score()
                    || (placement.score() == best.placement.score() && group > bestFirst)
                    || (placement.score() == best.placement.score() && group == bestFirst && total > bestSecond)
                    || (placement.score() == best.placement.score() && group == bestFirst && total == bestSecond && safeKey(target.key).compareTo(safeKey(best.ref.key)) < 0)) {
                best = new Selection(target, placement);
                bestFirst = group;
                bestSecond = total;
            }
        }
        return best;
    }

    /**
     * Sums stack counts per group per container key, orders groups by their strongest
     * single-container support (descending) and then by string form. It then greedily gives each
     * group the container whose own support minus its foreign weight is highest. A per-container
     * cap spreads groups evenly. The result maps group to primary key.
     */
    private static Assignment buildAssignment(int mode, List<RebalanceRouter.Ref> destinations, Object probeStack) {
        if (destinations == null || destinations.isEmpty()) {
            return new Assignment(Collections.emptyMap());
        }
        List<RebalanceRouter.Ref> order = ordered(destinations);
        Map<Object, Map<String, Long>> support = new HashMap<>();
        LinkedHashSet<Object> groups = new LinkedHashSet<>();
        for (RebalanceRouter.Ref target : order) {
            if (target == null || target.container == null) continue;
            int size = containerSize(target.container);
            for (int slot = 0; slot < size; slot++) {
                Object stack = containerGet(target.container, slot);
                if (isEmpty(stack)) continue;
                Object group = groupKey(mode, stack);
                if (group == null) continue;
                groups.add(group);
                // A stack with a count of zero or below still counts as 1, so every occupied slot
                // adds support.
                long weight = Math.max(1, stackCount(stack));
                Map<String, Long> perGroup = support.computeIfAbsent(group, ignored -> new HashMap<>());
                perGroup.merge(target.key, weight, Long::sum);
            }
        }
        // A probe group that no container holds has zero support and therefore sorts among the
        // last groups.
        Object probeGroup = groupKey(mode, probeStack);
        if (probeGroup != null) groups.add(probeGroup);
        if (groups.isEmpty()) return new Assignment(Collections.emptyMap());

        ArrayList<Object> orderedGroups = new ArrayList<>(groups);
        orderedGroups.sort((a, b) -> {
            long maxA = maxSupport(support.get(a));
            long maxB = maxSupport(support.get(b));
            int cmp = Long.compare(maxB, maxA);
            if (cmp != 0) return cmp;
            return String.valueOf(a).compareTo(String.valueOf(b));
        });

        // Spread groups evenly: each container may be primary for at most ceil(groups / containers).
        int maxGroupsPerContainer = Math.max(1, (orderedGroups.size() + Math.max(1, order.size()) - 1) / Math.max(1, order.size()));
        HashMap<String, Integer> assignedCount = new HashMap<>();
        HashMap<Object, String> primary = new HashMap<>();

        // Groups are assigned in the sorted order, so strongly held groups claim their containers
        // before weaker ones hit the cap. Example: 5 groups across 2 containers give a cap of
        // (5+2-1)/2 = 3.
        for (Object group : orderedGroups) {
            RebalanceRouter.Ref bestRef = null;
            long bestScore = Long.MIN_VALUE;
            int bestLoadCount = Integer.MAX_VALUE;
            for (RebalanceRouter.Ref target : order) {
                if (target == null) continue;
                int loadSoFar = assignedCount.getOrDefault(target.key, 0);
                if (loadSoFar >= maxGroupsPerContainer) continue;
                long related = support.getOrDefault(group, Collections.emptyMap()).getOrDefault(target.key, 0L);
                // Example: a container holding 10 of the group and 30 other items scores
                // (10-30)·1024 = -20480, so an empty container scoring 0 beats it.
                long score = (related * 1024L) - (foreignWeight(mode, target.container, group) * 1024L);
                // Ties go to the container with fewer groups so far, then the smaller key.
                if (bestRef == null
                        || score > bestScore
                        || (score == bestScore && loadSoFar < bestLoadCount)
                        || (score == bestScore && loadSoFar == bestLoadCount && safeKey(target.key).compareTo(safeKey(bestRef.key)) < 0)) {
                    bestRef = target;
                    bestScore = score;
                    bestLoadCount = loadSoFar;
                }
            }
            // Reached only when every ref is already at the cap; the group then goes to the
            // least-loaded ref, ignoring the cap.
            if (bestRef == null) {
                for (RebalanceRouter.Ref target : order) {
                    if (target == null) continue;
                    int loadSoFar = assignedCount.getOrDefault(target.key, 0);
                    if (bestRef == null || loadSoFar < bestLoadCount || (loadSoFar == bestLoadCount && safeKey(target.key).compareTo(safeKey(bestRef.key)) < 0)) {
                        bestRef = target;
                        bestLoadCount = loadSoFar;
                    }
                }
            }
            if (bestRef == null) continue;
            primary.put(group, bestRef.key);
            assignedCount.merge(bestRef.key, 1, Integer::sum);
        }
        return new Assignment(primary);
    }

    /**
     * Largest per-container support of a group, or 0 when the group has none.
     */
    private static long maxSupport(Map<String, Long> support) {
        if (support == null || support.isEmpty()) return 0L;
        long best = 0L;
        for (long value : support.values()) best = Math.max(best, value);
        return best;
    }

    /**
     * Sums the counts (minimum 1 each) of every stack whose group differs from the given one. This
     * includes stacks whose group is null.
     */
    private static long foreignWeight(int mode, Object container, Object group) {
        if (container == null) return 0L;
        long weight = 0L;
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object stack = containerGet(container, slot);
            if (isEmpty(stack)) continue;
            Object other = groupKey(mode, stack);
            if (Objects.equals(group, other)) continue;
            weight += Math.max(1, stackCount(stack));
        }
        return weight;
    }

    /**
     * Ranks how well a container suits a stack. Tier 6 means an exact match in an all-related or
     * assigned container; tier 5 an exact match elsewhere; tier 4 an all-related, assigned or
     * partly related container; tier 3 empty; tier 1 unrelated contents only. Example: two stacks
     * of the same category, one identical, gives pureRelated with exact 1, so tier 6.
     */
    private static Placement placement(int mode, RebalanceRouter.Ref target, Object stack, Assignment assignment) {
        if (target == null || target.container == null) return Placement.REJECT;
        Object group = groupKey(mode, stack);
        int size = containerSize(target.container);
        int nonEmpty = 0;
        int exact = 0;
        int related = 0;
        for (int i = 0; i < size; i++) {
            Object other = containerGet(target.container, i);
            if (isEmpty(other)) continue;
            nonEmpty++;
            if (sameItemSameTags(other, stack)) exact++;
            if (Objects.equals(groupKey(mode, other), group)) related++;
        }
        boolean empty = nonEmpty == 0;
        boolean pureRelated = nonEmpty > 0 && related == nonEmpty;
        // A null group can never be assigned, so containers never gain the assigned bonus for
        // stacks without a group.
        boolean assigned = group != null && Objects.equals(assignment.primary.get(group), target.key);
        int tier;
        if (exact > 0 && (pureRelated || assigned)) tier = 6;
        else if (pureRelated || assigned) tier = 4;
        else if (exact > 0) tier = 5;
        else if (empty) tier = 3;
        else if (related > 0) tier = 4;
        else tier = 1;
        return new Placement(tier, exact, related, nonEmpty, assigned, pureRelated);
    }

    /**
     * Mode 2 groups by category index and mode 3 by namespace. Any other mode, or an empty stack,
     * yields null.
     */
    private static Object groupKey(int mode, Object stack) {
        if (stack == null || isEmpty(stack)) return null;
        if (mode == 2) return category(stack);
        if (mode == 3) return namespace(stack);
        return null;
    }

    /**
     * True if any empty slot accepts the stack through canPlace, or a matching stack still has
     * room below its max. It needs room for at least one item, not for the whole stack.
     */
    private static boolean canAccept(Object container, Object stack) {
        if (container == null || stack == null || isEmpty(stack)) return false;
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object existing = containerGet(container, i);
            if (isEmpty(existing)) {
                if (canPlace(container, i, stack)) return true;
                continue;
            }
            if (sameItemSameTags(existing, stack) && stackCount(existing) < stackMax(existing) && canPlace(container, i, stack)) return true;
        }
        return false;
    }

    /**
     * A missing canPlaceItem, a non-Boolean result or any failure is treated as allowed.
     */
    private static boolean canPlace(Object container, int slot, Object stack) {
        try {
            ContainerAccess access = CONTAINER.get(container.getClass());
            Method can = access.canPlace;
            if (can == null) return true;
            can.setAccessible(true);
            Object out = can.invoke(container, slot, stack);
            return !(out instanceof Boolean b) || b;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Sums the counts of matching stacks, treating negative counts as 0.
     */
    private static long exactCount(Object container, Object stack) {
        if (container == null || stack == null) return 0L;
        long total = 0L;
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object existing = containerGet(container, i);
            if (isEmpty(existing)) continue;
            if (sameItemSameTags(existing, stack)) total += Math.max(0, stackCount(existing));
        }
        return total;
    }

    /**
     * Free room left in matching stacks. Example: matching stacks at 40/64 and 60/64 give 24 + 4 =
     * 28.
     */
    private static long mergeCapacity(Object container, Object stack) {
        if (container == null || stack == null) return 0L;
        long capacity = 0L;
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object existing = containerGet(container, i);
            if (isEmpty(existing)) continue;
            if (!sameItemSameTags(existing, stack)) continue;
            if (!canPlace(container, i, stack)) continue;
            capacity += Math.max(0, stackMax(existing) - stackCount(existing));
        }
        return capacity;
    }

    /**
     * Each occupied slot adds its fill fraction in 1/1024 units, rounded up, with a minimum of 1.
     * Example: 16 of 64 adds (16384+63)/64 = 256, 1 of 64 adds 16, and a full slot adds 1024.
     * Counts above max are clamped, so one slot never exceeds 1024.
     */
    private static long containerLoad(Object container) {
        if (container == null) return 0L;
        long load = 0L;
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object stack = containerGet(container, i);
            if (isEmpty(stack)) continue;
            int max = Math.max(1, stackMax(stack));
            int count = Math.min(Math.max(0, stackCount(stack)), max);
            load += Math.max(1L, ((1024L * count) + max - 1L) / max);
        }
        return load;
    }

    /**
     * Same per-slot fill measure as containerLoad, counted only for stacks in the given group; a
     * null group gives 0.
     */
    private static long groupLoad(int mode, Object container, Object group) {
        if (container == null || group == null) return 0L;
        long load = 0L;
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object stack = containerGet(container, i);
            if (isEmpty(stack)) continue;
            if (!Objects.equals(groupKey(mode, stack), group)) continue;
            int max = Math.max(1, stackMax(stack));
            int count = Math.min(Math.max(0, stackCount(stack)), max);
            load += Math.max(1L, ((1024L * count) + max - 1L) / max);
        }
        return load;
    }

    /**
     * Tries a zero-argument category method on the stack first, then the static
     * SorterModeManager.categoryIndex(Object), whose handle is cached. Returns -1 when neither
     * yields a number.
     */
    private static int category(Object stack) {
        if (stack == null) return -1;
        try {
            Method category = findNamed(stack.getClass(), 0, "category");
            if (category != null) {
                category.setAccessible(true);
                Object out = category.invoke(stack);
                if (out instanceof Number number) return number.intValue();
            }
        } catch (Throwable ignored) {
        }
        try {
            Method categoryIndex = CATEGORY_INDEX;
            if (categoryIndex == null) {
                categoryIndex = SorterModeManager.class.getDeclaredMethod("categoryIndex", Object.class);
                categoryIndex.setAccessible(true);
                CATEGORY_INDEX = categoryIndex;
            }
            Object out = categoryIndex.invoke(null, stack);
            return out instanceof Number number ? number.intValue() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static String namespace(Object stack) {
        return RebalanceRouter.modId(stack);
    }

    /**
     * A negative size is clamped to 0, and any failure gives 0, so slot loops over a broken
     * container do nothing.
     */
    private static int containerSize(Object container) {
        if (container == null) return 0;
        try {
            ContainerAccess access = CONTAINER.get(container.getClass());
            Method size = access.size;
            if (size == null) return 0;
            size.setAccessible(true);
            Object out = size.invoke(container);
            return out instanceof Number number ? Math.max(0, number.intValue()) : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns null on any failure, including a null container; isEmpty treats null as empty, so
     * callers skip the slot.
     */
    private static Object containerGet(Object container, int slot) {
        try {
            ContainerAccess access = CONTAINER.get(container.getClass());
            Method get = access.get;
            if (get == null) return null;
            get.setAccessible(true);
            return get.invoke(container, slot);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the stack's own isEmpty when it returns a Boolean, otherwise treats a count of zero or
     * below as empty.
     */
    private static boolean isEmpty(Object stack) {
        if (stack == null) return true;
        try {
            StackAccess access = STACK.get(stack.getClass());
            Method empty = access.empty;
            if (empty != null) {
                empty.setAccessible(true);
                Object out = empty.invoke(stack);
                if (out instanceof Boolean b) return b;
            }
        } catch (Throwable ignored) {
        }
        return stackCount(stack) <= 0;
    }

    /**
     * Defaults to 1 when there is no getCount or the call fails, so an unreadable stack still
     * counts as occupied.
     */
    private static int stackCount(Object stack) {
        if (stack == null) return 0;
        try {
            StackAccess access = STACK.get(stack.getClass());
            Method count = access.count;
            if (count == null) return 1;
            count.setAccessible(true);
            Object out = count.invoke(stack);
            return out instanceof Number number ? number.intValue() : 1;
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Defaults to 64 and never returns below 1, so the load calculations never divide by zero.
     */
    private static int stackMax(Object stack) {
        if (stack == null) return 64;
        try {
            StackAccess access = STACK.get(stack.getClass());
            Method max = access.max;
            if (max == null) return 64;
            max.setAccessible(true);
            Object out = max.invoke(stack);
            return out instanceof Number number ? Math.max(1, number.intValue()) : 64;
        } catch (Throwable ignored) {
            return 64;
        }
    }

    /**
     * Without getItem, the class name stands in, so two such stacks of one class compare equal by
     * item.
     */
    private static Object stackItem(Object stack) throws Exception {
        StackAccess access = STACK.get(stack.getClass());
        Method item = access.item;
        if (item == null) return stack.getClass().getName();
        item.setAccessible(true);
        return item.invoke(stack);
    }

    private static Object stackTag(Object stack) throws Exception {
        StackAccess access = STACK.get(stack.getClass());
        Method tag = access.tag;
        if (tag == null) return null;
        tag.setAccessible(true);
        return tag.invoke(stack);
    }

    /**
     * Searches declared methods, including private ones, from the class up through its
     * superclasses, then the public methods, which also covers interface defaults. The first
     * method with the right parameter count and a listed name is returned; among overloads of
     * equal arity, which one comes first depends on reflection order.
     */
    private static Method findNamed(Class<?> cls, int arity, String... names) {
        if (cls == null) return null;
        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getParameterCount() != arity) continue;
                for (String name : names) if (method.getName().equals(name)) return method;
            }
        }
        for (Method method : cls.getMethods()) {
            if (method.getParameterCount() != arity) continue;
            for (String name : names) if (method.getName().equals(name)) return method;
        }
        return null;
    }

    /**
     * Drops null refs and sorts by key, with a null key sorting as empty text. The sort is stable,
     * so refs with equal keys keep their input order.
     */
    private static List<RebalanceRouter.Ref> ordered(List<RebalanceRouter.Ref> refs) {
        if (refs == null || refs.isEmpty()) return Collections.emptyList();
        ArrayList<RebalanceRouter.Ref> out = new ArrayList<>();
        for (RebalanceRouter.Ref ref : refs) {
            if (ref == null) continue;
            out.add(ref);
        }
        out.sort(Comparator.comparing(r -> safeKey(r.key)));
        return out;
    }

    /**
     * Returns the first ref in list order whose key matches.
     */
    private static RebalanceRouter.Ref findByKey(List<RebalanceRouter.Ref> refs, String key) {
        if (refs == null || key == null) return null;
        for (RebalanceRouter.Ref ref : refs) {
            if (ref == null) continue;
            if (Objects.equals(key, ref.key)) return ref;
        }
        return null;
    }

    /**
     * Null keys compare as empty text, so they sort before every non-empty key.
     */
    private static String safeKey(String key) {
        return key == null ? "" : key;
    }

    /**
     * Handles for a container class: size, slot read and a placement check taking a slot and a
     * stack. Any handle may be null when the class lacks it.
     */
    private static final class ContainerAccess {
        final Method size;
        final Method get;
        final Method canPlace;

        ContainerAccess(Class<?> cls) {
            this.size = findNamed(cls, 0, "getContainerSize");
            this.get = findNamed(cls, 1, "getItem");
            this.canPlace = findNamed(cls, 2, "canPlaceItem");
        }
    }

    /**
     * Handles for a stack class. Each helper falls back to its own default when a handle is null.
     */
    private static final class StackAccess {
        final Method empty;
        final Method count;
        final Method max;
        final Method item;
        final Method tag;
        final Method sameItemSameTags;

        StackAccess(Class<?> cls) {
            this.empty = findNamed(cls, 0, "isEmpty");
            this.count = findNamed(cls, 0, "getCount");
            this.max = findNamed(cls, 0, "getMaxStackSize");
            this.item = findNamed(cls, 0, "getItem");
            this.tag = findNamed(cls, 0, "getComponents");
            this.sameItemSameTags = findNamed(cls, 2, "isSameItemSameComponents");
        }
    }

    /**
     * Maps a group key to the key of its primary container.
     */
    private record Assignment(Map<Object, String> primary) {
    }

    /**
     * Pairs the chosen destination with the placement computed for it.
     */
    private record Selection(RebalanceRouter.Ref ref, Placement placement) {
    }

    /**
     * REJECT is all zeros and stands for no grouping information. score() packs tier at bit 52,
     * exact matches capped at 2^20-1 at bit 28 and related stacks capped at 2^20-1 at bit 8, then
     * subtracts occupied slots capped at 255. At equal tier and counts, a less crowded container
     * therefore wins. Example: tier 4 with 0 exact, 3 related and 3 occupied scores 4·2^52 + 3·256
     * - 3.
     */
    private record Placement(int tier, int exact, int related, int nonEmpty, boolean assigned, boolean pureRelated) {
        static final Placement REJECT = new Placement(0, 0, 0, 0, false, false);

        long score() {
            return ((long) tier << 52)
                    + ((long) Math.min((1 << 20) - 1, exact) << 28)
                    + ((long) Math.min((1 << 20) - 1, related) << 8)
                    - Math.min(255, nonEmpty);
        }
    }
}

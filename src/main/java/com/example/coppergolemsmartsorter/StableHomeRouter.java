/*
 * Routes items so that each group keeps one home container. A group is a category under policy 2
 * or a mod under policy 3. Other policies, missing inputs and items without a group fall back to
 * RoutingV2. Homes live in the state's categoryHomes or modHomes map and are pruned to the current
 * target keys; destinationFor and bestMisplaced read and change them under the state's monitor.
 * destinationFor prefers the home, then the generic route, then a non-home target and finally any
 * accepting target, and picks a new home with chooseForNewHome when a group lacks one.
 * bestMisplaced and firstUsefulSource scan containers slot by slot for stacks outside their home.
 * All container and stack access goes through RoutingV2's private helpers via reflection.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Route selector that keeps each category/mod group in a stable home
 * container once one has been assigned. Generic routing chooses the initial
 * home and serves as a fallback when the home cannot accept a stack.
 */
final class StableHomeRouter
{
    /**
     * Private static helpers of RoutingV2, resolved once when this class initialises; a missing
     * one fails class initialisation with ExceptionInInitializerError.
     */
    private static final Method GROUP_KEY = method(
        "groupKey", int.class, Object.class);
    private static final Method CAN_ACCEPT = method(
        "canAccept", Object.class, Object.class);
    private static final Method EXACT_COUNT = method(
        "exactCount", Object.class, Object.class);
    private static final Method GROUP_LOAD = method(
        "groupLoad", int.class, Object.class, Object.class);
    private static final Method FOREIGN_WEIGHT = method(
        "foreignWeight", int.class, Object.class, Object.class);
    private static final Method CONTAINER_SIZE = method(
        "containerSize", Object.class);
    private static final Method CONTAINER_GET = method(
        "containerGet", Object.class, int.class);
    private static final Method IS_EMPTY = method("isEmpty", Object.class);

    private StableHomeRouter() {}

    static RebalanceRouter.Ref destinationFor(
        RebalanceRouter.State state, int policy,
        Object stack, List<RebalanceRouter.Ref> targets)
    {
        // Only policies 2 and 3 keep homes; any other policy, or missing input, goes straight to
        // the generic router.
        if (policy < 2 || policy > 3 || state == null || stack == null
                || targets == null || targets.isEmpty())
            return RoutingV2.destinationFor(state, policy, stack, targets);
        Object group = groupKey(policy, stack);
        if (group == null)
            return RoutingV2.destinationFor(state, policy, stack, targets);
        // The generic route is computed outside the lock and serves both as overflow target and as
        // the first candidate for a new home.
        RebalanceRouter.Ref generic =
            RoutingV2.destinationFor(state, policy, stack, targets);
        Map<Object, String> homes = homes(state, policy);
        synchronized (state) {
            // Drops homes whose container is not among this call's targets, so a call with a
            // narrower target list forgets homes outside it.
            pruneInvalidHomes(homes, targets);
            String homeKey = homes.get(group);
            RebalanceRouter.Ref home = find(targets, homeKey);
            if (home != null) {
                // A full home is not reassigned: the stack overflows elsewhere and the group keeps
                // its home.
                if (canAccept(home.container, stack))
                    return home;
                if (generic != null && canAccept(generic.container, stack))
                    return generic;
                // Tries containers that are nobody's home first, so overflow avoids other groups'
                // homes, and only then any accepting target.
                for (RebalanceRouter.Ref target : targets)
                    if (target != null && target.container != null
                            && !homes.containsValue(target.key)
                            && canAccept(target.container, stack))
                        return target;
                for (RebalanceRouter.Ref target : targets)
                    if (target != null && target.container != null
                            && canAccept(target.container, stack))
                        return target;
                return null;
            }
            // A stored key that matches no target is discarded before a new home is chosen.
            if (homeKey != null)
                homes.remove(group);
            RebalanceRouter.Ref fallback = generic;
            // When the generic router offers nothing, the first accepting target becomes the
            // fallback.
            if (fallback == null)
                for (RebalanceRouter.Ref target : targets)
                    if (target != null && target.container != null
                            && canAccept(target.container, stack)) {
                        fallback = target;
                        break;
                    }
            if (fallback == null)
                return null;
            RebalanceRouter.Ref assigned = chooseForNewHome(
                state, policy, group, stack, targets, fallback, homes);
            // Records the new home under the lock; if none is chosen the stack still goes to the
            // fallback and no home is stored.
            if (assigned != null)
                homes.put(group, assigned.key);
            return assigned != null ? assigned : fallback;
        }
    }

    static RebalanceRouter.Candidate bestMisplaced(
        RebalanceRouter.State state, int policy,
        List<RebalanceRouter.Ref> refs)
    {
        if (policy < 2 || policy > 3 || state == null || refs == null
                || refs.isEmpty())
            return RoutingV2.bestMisplaced(state, policy, refs);
        Map<Object, String> homes = homes(state, policy);
        synchronized (state) {
            // Pruning and scanning share the lock that destinationFor takes, so homes cannot
            // change between the two.
            pruneInvalidHomes(homes, refs);
            return firstHomeViolation(state, policy, refs, homes);
        }
    }

    static RebalanceRouter.Candidate firstUsefulSource(
        RebalanceRouter.State state, int policy,
        List<RebalanceRouter.Ref> sources, List<RebalanceRouter.Ref> targets)
    {
        if (policy < 2 || policy > 3 || state == null || sources == null
                || sources.isEmpty() || targets == null || targets.isEmpty())
            return RoutingV2.firstUsefulSource(
                state, policy, sources, targets);
        Map<Object, String> homes = homes(state, policy);
        // Returns the first eligible slot in source order and slot order rather than the best one,
        // with a fixed score of 1000.
        for (RebalanceRouter.Ref source : sources) {
            if (source == null || source.container == null)
                continue;
            int size = containerSize(source.container);
            for (int slot = 0; slot < size; slot++) {
                if (RebalanceRouter.isSlotClaimed(state, source.key, slot))
                    continue;
                Object stack = containerGet(source.container, slot);
                if (stack == null || isEmpty(stack))
                    continue;
                Object group = groupKey(policy, stack);
                // Stacks already in their group's home are left where they are.
                if (group != null && Objects.equals(homes.get(group),
                        source.key))
                    continue;
                // destinationFor may assign a new home as a side effect of this scan.
                RebalanceRouter.Ref target =
                    destinationFor(state, policy, stack, targets);
                // A move back into the same container is rejected, and the target is checked again
                // for room.
                if (target != null && !Objects.equals(target.key,
                        source.key) && canAccept(target.container, stack))
                    return new RebalanceRouter.Candidate(
                        source, target, slot, stack, 1_000L);
            }
        }
        return null;
    }

    private static RebalanceRouter.Candidate firstHomeViolation(
        RebalanceRouter.State state, int policy,
        List<RebalanceRouter.Ref> refs, Map<Object, String> homes)
    {
        RebalanceRouter.Candidate best = null;
        long bestScore = Long.MIN_VALUE;
        for (RebalanceRouter.Ref source : refs) {
            if (source == null || source.container == null)
                continue;
            int size = containerSize(source.container);
            for (int slot = 0; slot < size; slot++) {
                if (RebalanceRouter.isSlotClaimed(state, source.key, slot))
                    continue;
                Object stack = containerGet(source.container, slot);
                if (stack == null || isEmpty(stack))
                    continue;
                Object group = groupKey(policy, stack);
                if (group == null)
                    continue;
                RebalanceRouter.Ref home =
                    find(refs, homes.get(group));
                // A stack qualifies only if its group has a home among refs, the home is not the
                // source, and the home can take the stack.
                if (home == null || Objects.equals(home.key, source.key)
                        || !canAccept(home.container, stack))
                    continue;
                // Each part is capped so the fields cannot overlap: count<<8 is at most
                // 16,776,960, below 1<<24, and foreign is at most 255, below 256. Load therefore
                // decides first, then stack size, then foreign items.
                long load = Math.min(0xffffffL,
                    groupLoad(policy, home.container, group));
                long count = Math.min(65535L, Math.max(1, stackCount(stack)));
                long foreign = Math.min(255L,
                    foreignWeight(policy, home.container, group));
                // Example: home load 64, count 16 and foreign 3 give 1,073,741,824 + 4,096 - 3 =
                // 1,073,745,917.
                long score = (load << 24) + (count << 8) - foreign;
                // Ties go to the lower source key; within one source the earlier slot stays, since
                // an equal score with the same key does not replace it.
                if (best == null || score > bestScore
                        || (score == bestScore && source.key.compareTo(
                            best.source.key) < 0)) {
                    best = new RebalanceRouter.Candidate(
                        source, home, slot, stack, score);
                    bestScore = score;
                }
            }
        }
        return best;
    }

    private static RebalanceRouter.Ref chooseForNewHome(
        RebalanceRouter.State state, int policy, Object group,
        Object stack, List<RebalanceRouter.Ref> refs,
        RebalanceRouter.Ref fallback, Map<Object, String> homes)
    {
        // Counts every group present in refs plus the incoming one to size the per-container home
        // limit.
        Set<Object> groups = observedGroups(policy, refs);
        groups.add(group);
        int containers = Math.max(1, refs.size());
        // Ceiling of groups over containers, at least 1: 7 groups over 3 refs gives (7 + 2) / 3 =
        // 3 homes per container.
        int maxHomes = Math.max(1, (groups.size() + containers - 1)
            / containers);
        HashMap<String, Integer> homeCounts =
            new HashMap<String, Integer>();
        for (String key : homes.values())
            homeCounts.merge(key, 1, Integer::sum);
        RebalanceRouter.Ref best = null;
        long bestLoad = Long.MIN_VALUE;
        long bestForeign = Long.MAX_VALUE;
        int bestHomes = Integer.MAX_VALUE;
        long bestCapacity = Long.MAX_VALUE;
        // The generic fallback is kept if it accepts the stack, is below the limit and holds no
        // items of other groups, as is true of an empty container.
        if (fallback != null && canAccept(fallback.container, stack)) {
            int currentHomes = homeCounts.getOrDefault(fallback.key, 0);
            if (currentHomes < maxHomes && foreignWeight(
                    policy, fallback.container, group) == 0L)
                return fallback;
        }
        for (RebalanceRouter.Ref ref : refs) {
            if (ref == null || ref.container == null
                    || !canAccept(ref.container, stack))
                continue;
            int currentHomes = homeCounts.getOrDefault(ref.key, 0);
            if (currentHomes >= maxHomes)
                continue;
            long load = groupLoad(policy, ref.container, group);
            long foreign = foreignWeight(policy, ref.container, group);
            long capacity = containerLoad(ref.container);
            // Because || binds tighter than ?:, the first test reads (best == null || homes
            // differ). For the first candidate bestHomes is Integer.MAX_VALUE, so it wins. Ranking
            // is: fewer homes, then more items of this group, fewer foreign items, fewer items in
            // total, and finally the smaller key.
            boolean better = best == null
                || currentHomes != bestHomes
                    ? currentHomes < bestHomes
                : load != bestLoad
                    ? load > bestLoad
                : foreign != bestForeign
                    ? foreign < bestForeign
                : capacity != bestCapacity
                    ? capacity < bestCapacity
                : safeKey(ref.key).compareTo(safeKey(best.key)) < 0;
            if (better) {
                best = ref;
                bestLoad = load;
                bestForeign = foreign;
                bestHomes = currentHomes;
                bestCapacity = capacity;
            }
        }
        // When no ref is both accepting and under the limit, the fallback is returned unchanged.
        return best != null ? best : fallback;
    }

    private static Set<Object> observedGroups(
        int policy, List<RebalanceRouter.Ref> refs)
    {
        // Insertion-ordered set of distinct group keys across all non-empty slots.
        LinkedHashSet<Object> result =
            new LinkedHashSet<Object>();
        for (RebalanceRouter.Ref ref : refs) {
            if (ref == null || ref.container == null)
                continue;
            int size = containerSize(ref.container);
            for (int slot = 0; slot < size; slot++) {
                Object stack = containerGet(ref.container, slot);
                if (stack == null || isEmpty(stack))
                    continue;
                Object group = groupKey(policy, stack);
                if (group != null)
                    result.add(group);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, String> homes(
        RebalanceRouter.State state, int policy)
    {
        // Policy 2 uses category homes and any other value uses mod homes; the state's own map is
        // returned, so changes persist in the state.
        return policy == 2
            ? (Map<Object, String>) (Map<?, ?>) state.categoryHomes
            : (Map<Object, String>) (Map<?, ?>) state.modHomes;
    }

    private static void pruneInvalidHomes(
        Map<Object, String> homes, List<RebalanceRouter.Ref> targets)
    {
        HashSet<String> valid = new HashSet<String>();
        for (RebalanceRouter.Ref ref : targets)
            if (ref != null && ref.key != null)
                valid.add(ref.key);
        // Entries whose container key is null are removed as well.
        homes.entrySet().removeIf(e ->
            e.getValue() == null || !valid.contains(e.getValue()));
    }

    private static RebalanceRouter.Ref find(
        List<RebalanceRouter.Ref> refs, String key)
    {
        if (key == null || refs == null)
            return null;
        for (RebalanceRouter.Ref ref : refs)
            if (ref != null && Objects.equals(key, ref.key))
                return ref;
        return null;
    }

    private static Method method(String name, Class<?>... signature)
    {
        try {
            // Looked up as declared on RoutingV2 and made accessible so its private helpers can be
            // called.
            Method m = RoutingV2.class.getDeclaredMethod(
                name, signature);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Object call(Method m, Object... args)
    {
        try {
            // Null receiver because the helpers are static. Reflective failures surface as
            // IllegalStateException, and so do exceptions thrown inside a helper.
            return m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object groupKey(int policy, Object stack)
    {
        // Policy 2 tries a non-negative category, boxed as an Integer, and policy 3 a non-blank
        // mod id. Errors or missing values fall through to RoutingV2's groupKey.
        if (policy == 2 && stack != null)
            try {
                int category = RebalanceRouter.category(stack);
                if (category >= 0) return category;
            } catch (Throwable ignored) {
            }
        if (policy == 3 && stack != null)
            try {
                String mod = RebalanceRouter.modId(stack);
                if (mod != null && !mod.isBlank()) return mod;
            } catch (Throwable ignored) {
            }
        return call(GROUP_KEY, policy, stack);
    }

    private static boolean canAccept(Object container, Object stack)
    {
        return Boolean.TRUE.equals(
            call(CAN_ACCEPT, container, stack));
    }

    private static long exactCount(Object key, Object stack)
    {
        return ((Number) call(EXACT_COUNT, key, stack)).longValue();
    }

    private static long groupLoad(
        int policy, Object container, Object group)
    {
        // Sums the item counts of stacks in this group, counting each non-empty stack as at least
        // 1.
        if (container == null || group == null)
            return 0L;
        long load = 0L;
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object stack = containerGet(container, i);
            if (stack == null || isEmpty(stack))
                continue;
            if (Objects.equals(groupKey(policy, stack), group))
                load += Math.max(1, stackCount(stack));
        }
        return load;
    }

    private static long foreignWeight(
        int policy, Object container, Object group)
    {
        if (container == null)
            return 0L;
        long weight = 0L;
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object stack = containerGet(container, i);
            if (stack == null || isEmpty(stack))
                continue;
            // Items of any other group count as foreign; with a null group only stacks whose key
            // is also null are exempt.
            if (!Objects.equals(group, groupKey(policy, stack)))
                weight += Math.max(1, stackCount(stack));
        }
        return weight;
    }

    private static int containerSize(Object container)
    {
        return ((Number) call(CONTAINER_SIZE, container)).intValue();
    }

    private static Object containerGet(Object container, int slot)
    {
        return call(CONTAINER_GET, container, slot);
    }

    private static boolean isEmpty(Object stack)
    {
        return Boolean.TRUE.equals(call(IS_EMPTY, stack));
    }

    private static int stackCount(Object stack)
    {
        try {
            // Read reflectively by name; any failure counts the stack as 1.
            return ((Number) stack.getClass()
                .getMethod("getCount").invoke(stack)).intValue();
        } catch (Throwable ignored) {
            return 1;
        }
    }

    private static long containerLoad(Object container)
    {
        // Total items in the container regardless of group, used as the last numeric tie-breaker
        // for new homes.
        long load = 0L;
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object stack = containerGet(container, i);
            if (stack != null && !isEmpty(stack))
                load += Math.max(1, stackCount(stack));
        }
        return load;
    }

    private static String safeKey(String key)
    {
        // Lets null keys compare as the empty string in tie-breaks.
        return key == null ? "" : key;
    }
}

package com.example.coppergolemsmartsorter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps each network's homes stable across the router's pruning and orders its storage for
 * SorterFixes.choose.
 */
final class AdaptiveRouting {
    /** The golem being planned for, so destinations can be checked for reachability. */
    static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    /**
     * Passed on unchanged to SorterFixes.reachable.
     */
    record Context(Object behavior, Object level, Object golem) {}

    static final class Index {
        /** Storage keys, fullest first. */
        List<String> smartOrder = List.of();
        /**
         * The ref keys in the order the index was last built from, compared in order, so the same
         * chests in another order count as a change.
         */
        List<String> keys = List.of();
        /**
         * Starts stale so the first refresh always builds the order.
         */
        boolean stale = true;
    }

    private AdaptiveRouting() {}

    static void changed(SorterFixes.Network network) {
        network.index.stale = true;
    }

    /**
     * In modes 2 and 3, homes are restored for every stored stack even when the order below is
     * still current.
     */
    static void refresh(SorterFixes.Network network, int mode, List<RebalanceRouter.Ref> refs) throws Exception {
        if (mode == 2 || mode == 3) {
            for (RebalanceRouter.Ref ref : refs) {
                for (int slot = 0; slot < SorterFixes.size(ref.container); slot++) {
                    Object stack = SorterFixes.get(ref.container, slot);
                    if (!SorterFixes.empty(stack))
                        restoreHome(network, mode, stack, refs);
                }
            }
        }
        List<String> keys = new ArrayList<>();
        for (RebalanceRouter.Ref ref : refs)
            keys.add(ref.key);
        if (!network.index.stale && keys.equals(network.index.keys))
            return;
        Map<String, Long> loads = new HashMap<>();
        for (RebalanceRouter.Ref ref : refs)
            loads.put(ref.key, SorterFixes.load(ref.container));
        List<String> order = new ArrayList<>(keys);
        // Fullest first, ties by key, so the result does not depend on the order of refs: loads
        // a=5, b=9, c=5 give b, a, c.
        order.sort(Comparator.comparing((String key) -> -loads.get(key)).thenComparing(key -> key));
        network.index.smartOrder = order;
        network.index.keys = keys;
        network.index.stale = false;
    }

    /**
     * fallback means the stack already lies in source; the result is null when it should stay or
     * has nowhere to go.
     */
    static RebalanceRouter.Ref destination(
            SorterFixes.Network network,
            int mode,
            Object stack,
            List<RebalanceRouter.Ref> refs,
            String source,
            Object golem,
            boolean fallback
    ) throws Exception {
        Context context = CONTEXT.get();
        List<RebalanceRouter.Ref> candidates = new ArrayList<>();
        for (RebalanceRouter.Ref ref : refs) {
            if (ref.key.equals(source) || SorterFixes.available(network, ref, stack, golem) <= 0L)
                continue;
            // With no context set on this thread, reachability is not checked.
            if (context == null || SorterFixes.reachable(context.behavior(), context.level(), context.golem(), ref))
                candidates.add(ref);
        }
        if (mode == 2 || mode == 3)
            restoreHome(network, mode, stack, refs);
        // With fallback the router picks among all refs, including the source and full chests; the
        // check below then drops any pick that is not a candidate.
        RebalanceRouter.Ref answer = fallback ? StableHomeRouter.destinationFor(network.state, mode, stack, refs)
                : candidates.isEmpty() ? null
                : StableHomeRouter.destinationFor(network.state, mode, stack, candidates);
        // Read after restoreHome, so a home that refresh or restoreHome put back counts here.
        String home = mode == 2 || mode == 3 ? homes(network, mode).get(SorterFixes.group(mode, stack)) : null;
        // A stack that already lies in storage moves only when the best place for it is another
        // chest with room, and in modes 2 and 3 only into its group's home, so a stack at home,
        // even a full one, or with nowhere better to go stays.
        if (fallback && (!candidates.contains(answer) || home != null && !home.equals(answer.key)))
            answer = null;
        // The set keeps first-seen order and a repeated key does not move, so restoreHome tries
        // the oldest home first.
        if (home != null)
            network.homes.computeIfAbsent(SorterFixes.groupId(mode, stack), ignored -> new LinkedHashSet<>()).add(home);
        return answer;
    }

    /** Puts back the first home the network knows for the stack's group that is still among refs. */
    private static void restoreHome(SorterFixes.Network network, int mode, Object stack, List<RebalanceRouter.Ref> refs)
            throws Exception {
        Set<String> known = network.homes.get(SorterFixes.groupId(mode, stack));
        if (known == null)
            return;
        for (String key : known) {
            if (SorterFixes.byKey(refs, key) != null) {
                homes(network, mode).put(SorterFixes.group(mode, stack), key);
                return;
            }
        }
    }

    /**
     * Mode 2 reads categoryHomes and every other mode reads modHomes.
     */
    @SuppressWarnings("unchecked")
    private static Map<Object, String> homes(SorterFixes.Network network, int mode) {
        return mode == 2
                ? (Map<Object, String>) (Map<?, ?>) network.state.categoryHomes
                : (Map<Object, String>) (Map<?, ?>) network.state.modHomes;
    }
}

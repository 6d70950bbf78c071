/*
 * Decides, for a golem sorting items among a set of containers, which source slot to empty next
 * and which container each item category or namespace should live in, then removes the planned
 * stack when the golem reaches the source. Candidate scoring, destination choice and per-entity
 * state are delegated to SorterFixes and StableHomeRouter. planAndReturn is the hand-off point: it
 * stores a Plan in the shared State and a PickupPlan that expires after a minute, and
 * takePlannedPickupFor later checks that plan against the container's current contents before
 * removing items. Stack and container inspection goes through static SorterModeManager helpers
 * resolved by reflection, and a missing helper surfaces as an exception at use. The two
 * ensure*Homes methods keep the category and namespace home maps in State balanced across
 * containers.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.ForgeRegistries;

public final class RebalanceRouter {
    /**
     * Keys are held weakly, so an entry disappears once its key object is collected; each single
     * call is synchronized by the wrapper.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    public static void clearUnreachableCache() {
        // no-op
    }

    /**
     * Each helper is looked up once at class load by exact parameter types; a failed lookup leaves
     * the field null, and invoke then throws NoSuchMethodException on first use instead of failing
     * here.
     */
    private static final Method M_BLOCK_STATE = managerMethod("blockState", Object.class);
    private static final Method M_CREATE_TARGET = managerMethod("createTarget", Object.class, Object.class);
    private static final Method M_TARGET_CONTAINER = managerMethod("targetContainer", Object.class);
    private static final Method M_TARGET_POS = managerMethod("targetPos", Object.class);
    private static final Method M_TARGET_KEY = managerMethod("targetKey", Object.class);
    private static final Method M_INSIDE = managerMethod("inside", Object.class, Object.class);
    private static final Method M_STACK_EMPTY = managerMethod("isStackEmpty", Object.class);
    private static final Method M_STACK_DESC = managerMethod("stackDesc", Object.class);
    private static final Method M_CONTAINER_SIZE = managerMethod("containerSize", Object.class);
    private static final Method M_CONTAINER_GET = managerMethod("containerGet", Object.class, Integer.TYPE);
    private static final Method M_STACK_COUNT = managerMethod("stackCount", Object.class);
    private static final Method M_CATEGORY = managerMethod("categoryIndex", Object.class);
    private static final Method M_NAMESPACE = managerMethod("namespaceOf", Object.class);
    private static final Method M_GROUPS_FOR = managerMethod("groupsFor", Integer.TYPE);
    private static final Method M_GROUP_FOR_CATEGORY = managerMethod("groupForCategory", Integer.TYPE, List.class);
    private static final Method M_CAN_ACCEPT = managerMethod("canAccept", Object.class, Object.class, Object.class);
    private static final Method M_STACK_ITEM = managerMethod("stackItem", Object.class);
    private static final Method M_SEMANTIC_TAGS = managerMethod("semanticTagIds", Object.class, Object.class);
    /**
     * Resolved lazily from the class of the first behavior passed to isUnreachable and reused for
     * every later behavior, whatever its class; it stays null while the lookup fails, so a failed
     * lookup is retried on the next call.
     */
    private static Method M_IS_UNREACHABLE;

    /**
     * Container-level plans keyed by the container object; access is guarded by synchronizing on
     * the map itself.
     */
    private static final Map<Object, PickupPlan> PICKUPS = new WeakIdentityMap<>();

    /**
     * Per-golem plans read by takePlannedPickupFor; entries older than PICKUP_TTL_MS (60 seconds)
     * are treated as absent.
     */
    private static final Map<Object, PickupPlan> MOB_PICKUPS = new WeakIdentityMap<>();
    private static final long PICKUP_TTL_MS = 60_000L;

    /**
     * Walks from the given class up to, but not including, Object and returns the first declared
     * method with a matching name and parameter count, made accessible; among same-arity overloads
     * the one reflection lists first wins, and null means none was found.
     */
    private static Method findMethod(Class<?> type, String name, int paramCount) {
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == paramCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    // Asks the behavior whether the position was already visited; any failure counts as reachable.
    private static boolean isUnreachable(Object behavior, Set<?> visited, Object pos, Object level) {
        // An empty or null visited set short-circuits to false without any reflection.
        if (visited == null || visited.isEmpty() || behavior == null || pos == null || level == null) return false;
        try {
            Method method = M_IS_UNREACHABLE;
            if (method == null) {
                M_IS_UNREACHABLE = method = findMethod(behavior.getClass(), "isPositionAlreadyVisited", 4);
            }
            if (method == null) return false;
            // The call passes an empty set as the first argument and the caller's visited set as
            // the second; only an actual Boolean TRUE result counts as unreachable.
            Object result = method.invoke(behavior, Collections.emptySet(), visited, pos, level);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private RebalanceRouter() {
    }

    /**
     * Pure delegation: every argument is forwarded unchanged and the Optional comes straight from
     * SorterFixes.choose.
     */
    public static Optional<?> choose(Object behavior, Object level, Object golem,
            Object held, List<?> blockEntities, Set<?> visited,
            Set<?> unreachable, Object searchArea) {
        return SorterFixes.choose(behavior, level, golem, held, blockEntities,
                visited, unreachable, searchArea);
    }

    /**
     * Returns the stack removed from the container for this golem's current plan, or null when
     * there is no live plan or nothing matching could be removed.
     */
    public static Object takePlannedPickupFor(Object golem, Object container) {
        if (golem == null || container == null) return null;
        PickupPlan plan;
        synchronized (MOB_PICKUPS) {
            plan = MOB_PICKUPS.get(golem);
            // The comparison is strict, so a plan is still usable during the exact millisecond of
            // expiresAt; expired plans are dropped here under the lock.
            if (plan != null && plan.expiresAt < System.currentTimeMillis()) {
                MOB_PICKUPS.remove(golem);
                plan = null;
            }
        }
        if (plan == null) return null;
        // The planned slot is recorded before the removal is attempted, so it is recorded even
        // when the pickup then fails.
        PickupSafety.record(golem, container, plan.slot);
        Object taken = consumePickupPlan(container, plan);
        // On a failed or empty removal the plan is left in the map, so a later call can retry it
        // until it expires.
        if (taken == null) return null;
        try {
            if (stackEmpty(taken)) return null;
            synchronized (MOB_PICKUPS) {
                // Removes the plan only if it is still the same object, so a newer plan stored by
                // planAndReturn in the meantime is kept.
                if (MOB_PICKUPS.get(golem) == plan) MOB_PICKUPS.remove(golem);
            }
            return taken;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Removes up to one transport stack of the planned item and returns what removeItem returned,
     * or null on expiry, no matching slot, no removeItem method, or any exception.
     */
    private static Object consumePickupPlan(Object container, PickupPlan plan) {
        if (container == null || plan == null) return null;
        if (plan.expiresAt < System.currentTimeMillis()) return null;
        try {
            int size = containerSize(container);
            int slot = plan.slot;
            // The planned slot is trusted only while it is in range and still holds the same
            // logical item; otherwise the first non-empty slot with a matching description is
            // used, e.g. a planned slot 4 whose item moved to slot 7 resolves to 7.
            if (slot < 0 || slot >= size || !sameLogicalItem(plan.expectedDesc, containerGet(container, slot))) {
                slot = -1;
                for (int i = 0; i < size; i++) {
                    Object candidate = containerGet(container, i);
                    if (candidate == null || stackEmpty(candidate)) continue;
                    if (sameLogicalItem(plan.expectedDesc, candidate)) {
                        slot = i;
                        break;
                    }
                }
            }
            if (slot < 0) return null;
            Object current = containerGet(container, slot);
            // Example: a stack of 40 with a transport limit of 16 removes 16; the Math.max below
            // still asks for 1 if the count reads as 0.
            int take = Math.min(stackCount(current), transportStackLimit());
            // Looked up on every call, since containers of different classes may be passed.
            Method remove = findRemoveItem(container.getClass());
            if (remove == null) return null;
            remove.setAccessible(true);
            return remove.invoke(container, slot, Math.max(1, take));
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Object takePlannedPickup(Object container) {
        if (container == null) return null;
        PickupPlan plan;
        synchronized (PICKUPS) {
            // The plan is removed before it is checked, so an expired or unmatched container plan
            // is discarded rather than kept for a retry.
            plan = PICKUPS.remove(container);
        }
        return consumePickupPlan(container, plan);
    }

    /**
     * Records the chosen move as both the golem's Plan and a per-golem PickupPlan, then returns
     * the source's target for the caller to act on.
     */
    private static Optional<?> planAndReturn(State state, Object golem, int mode, Candidate best) throws Exception {
        String desc = stackDesc(best.stack);
        Plan previous = state.golemPlans.get(golem);
        // The change flag only decides whether lowNoiseLog is called; the plan is replaced either
        // way.
        boolean changed = previous == null
                || previous.mode != mode
                || previous.slot != best.slot
                || !Objects.equals(previous.sourceKey, best.source.key)
                || !Objects.equals(previous.destinationKey, best.dest.key)
                || !Objects.equals(previous.expectedDesc, desc);
        // isSlotClaimed reads these per-golem plans, so storing this one marks the source slot as
        // taken for other golems sharing the State.
        state.golemPlans.put(golem, new Plan(mode, best.source.key, best.dest.key, best.slot, desc));

        // The pickup description is the same fingerprint stored in the Plan, so consumePickupPlan
        // later matches against what was seen at planning time.
        PickupPlan pickupPlan = new PickupPlan(best.slot, desc, System.currentTimeMillis() + PICKUP_TTL_MS);
        synchronized (PICKUPS) {
            PICKUPS.put(best.source.container, pickupPlan);
            // Leaves no container-level plan; only the per-golem plan below is kept.
            PICKUPS.remove(best.source.container);
        }
        synchronized (MOB_PICKUPS) {
            MOB_PICKUPS.put(golem, pickupPlan);
        }
        // Mode 2 is logged as CAT and every other mode as MOD.
        if (changed) lowNoiseLog(mode == 2 ? "CAT" : "MOD", best.source.key, best.slot, desc, best.dest.key);
        return Optional.of(best.source.target);
    }

    /**
     * Mode 2 is passed to StableHomeRouter for category routing and mode 3 in the next method for
     * namespace routing.
     */
    private static Candidate bestCategoryMisplaced(State state, List<Ref> refs) throws Exception {
        return StableHomeRouter.bestMisplaced(state, 2, refs);
    }

    private static Candidate bestModMisplaced(State state, List<Ref> refs) throws Exception {
        return StableHomeRouter.bestMisplaced(state, 3, refs);
    }

    /**
     * Pure delegation to StableHomeRouter.firstUsefulSource with the overflow list passed through.
     */
    private static Candidate firstUsefulSource(State state, int mode, List<Ref> refs, List<Ref> overflow) throws Exception {
        return StableHomeRouter.firstUsefulSource(state, mode, refs, overflow);
    }


    /**
     * Higher score wins; on equal scores the lexicographically smaller source key wins, then the
     * higher slot. Example: two score-10 candidates from sources a and b pick a; two from the same
     * source at slots 3 and 5 pick 5.
     */
    private static boolean better(Candidate candidate, Candidate best) {
        if (best == null) return true;
        int scoreCompare = Long.compare(candidate.score, best.score);
        if (scoreCompare != 0) return scoreCompare > 0;
        int sourceCompare = candidate.source.key.compareTo(best.source.key);
        if (sourceCompare != 0) return sourceCompare < 0;
        return candidate.slot > best.slot;
    }

    /**
     * Linear scan over every golem's plan, including the caller's own, so a golem's previous plan
     * also counts as a claim on that slot; a null state or key claims nothing.
     */
    public static boolean isSlotClaimed(State state, String sourceKey, int slot) {
        if (state == null || sourceKey == null) return false;
        for (Plan plan : state.golemPlans.values()) {
            if (plan == null) continue;
            if (Objects.equals(plan.sourceKey, sourceKey) && plan.slot == slot) return true;
        }
        return false;
    }

    /**
     * Assigns each item category present in the containers a home container key in
     * state.categoryHomes, evicting homes from overloaded containers and binding unhomed
     * categories to the best-fitting container.
     */
    private static void ensureCategoryHomes(State state, List<Ref> refs) throws Exception {
        if (state == null || refs == null || refs.isEmpty()) return;

        long now = System.currentTimeMillis();
        // Runs at most once per 1500 ms unless there are no homes yet; lastHomeCheck is shared
        // with ensureExistingModHomes, so a recent run of either makes the other return early
        // unless its own map is empty.
        if (now - state.lastHomeCheck < 1500L && !state.categoryHomes.isEmpty()) return;
        state.lastHomeCheck = now;

        // TreeSet keeps categories in ascending order, which decides the order of equal-load
        // categories after the stable sort further down.
        TreeSet<Integer> categories = new TreeSet<>();
        Set<String> existingKeys = new HashSet<>();
        for (Ref ref : refs) {
            if (ref == null || ref.container == null || ref.key == null) continue;
            existingKeys.add(ref.key);
            int size = containerSize(ref.container);
            for (int i = 0; i < size; i++) {
                Object stack = containerGet(ref.container, i);
                if (stack == null || stackEmpty(stack)) continue;
                categories.add(category(stack));
            }
        }

        // Homes that point at a key no longer among the refs are dropped before counting.
        state.categoryHomes.entrySet().removeIf(entry -> !existingKeys.contains(entry.getValue()));
        if (categories.isEmpty()) return;

        // Example: 5 categories present, 3 stored homes and 2 refs give capacity 5 and a
        // per-container cap of ceil(5/2) = 3; the divisor counts null entries in refs as well.
        int capacity = Math.max(1, Math.max(categories.size(), state.categoryHomes.size()));
        int maxHomesPerContainer = Math.max(1, (capacity + refs.size() - 1) / refs.size());

        Map<String, Integer> homeCounts = new HashMap<>();
        for (Ref ref : refs) {
            if (ref != null && ref.key != null) homeCounts.put(ref.key, 0);
        }
        for (String key : state.categoryHomes.values()) {
            if (homeCounts.containsKey(key)) homeCounts.put(key, homeCounts.get(key) + 1);
        }

        // If one container holds too many category homes, move the smallest-load category away.
        boolean changed = true;
        // Each pass evicts one home from the first container holding the most homes; evicted
        // categories are rebound by the assignment loop below.
        while (changed) {
            changed = false;
            int minHomes = Integer.MAX_VALUE;
            int maxHomes = Integer.MIN_VALUE;
            Ref heavyRef = null;
            for (Ref ref : refs) {
                if (ref == null || ref.key == null) continue;
                int homes = homeCounts.getOrDefault(ref.key, 0);
                if (homes < minHomes) minHomes = homes;
                if (homes > maxHomes) {
                    maxHomes = homes;
                    heavyRef = ref;
                }
            }
            // Example with a cap of 3: home counts 4 and 1 evict one, 3 and 1 still differ by 2
            // and evict again, 2 and 1 stop because the spread is 1 and 2 does not exceed the cap.
            if (heavyRef == null || maxHomes <= 1) break;
            if (maxHomes - minHomes <= 1 && maxHomes <= maxHomesPerContainer) break;

            List<Integer> cats = new ArrayList<>();
            for (Map.Entry<Integer, String> entry : state.categoryHomes.entrySet()) {
                if (heavyRef.key.equals(entry.getValue())) cats.add(entry.getKey());
            }
            // A container with a single home is never stripped of it.
            if (cats.size() <= 1) break;

            Map<Integer, Long> loadByCategory = new HashMap<>();
            for (int cat : cats) loadByCategory.put(cat, 0L);
            int size = containerSize(heavyRef.container);
            for (int i = 0; i < size; i++) {
                Object stack = containerGet(heavyRef.container, i);
                if (stack == null || stackEmpty(stack)) continue;
                int cat = category(stack);
                if (loadByCategory.containsKey(cat)) loadByCategory.put(cat, loadByCategory.get(cat) + Math.max(1, stackCount(stack)));
            }

            // Load is counted only inside the heavy container, so the category with the fewest
            // items there is evicted; List.sort is stable, so ties keep the map's iteration order.
            cats.sort(Comparator.comparingLong(cat -> loadByCategory.get(cat)));
            int removed = cats.get(0);
            state.categoryHomes.remove(removed);
            homeCounts.put(heavyRef.key, homeCounts.get(heavyRef.key) - 1);
            changed = true;
        }

        // Includes categories evicted above, as long as items of that category are still present
        // somewhere.
        List<Integer> unhomed = new ArrayList<>();
        for (Integer cat : categories) {
            if (!state.categoryHomes.containsKey(cat)) unhomed.add(cat);
        }

        // Counts items across all containers for categories without a home, weighting each stack
        // by its count with a minimum of 1.
        Map<Integer, Long> explicitLoad = new HashMap<>();
        for (Ref ref : refs) {
            if (ref == null || ref.container == null) continue;
            int size = containerSize(ref.container);
            for (int i = 0; i < size; i++) {
                Object stack = containerGet(ref.container, i);
                if (stack == null || stackEmpty(stack)) continue;
                int cat = category(stack);
                if (!state.categoryHomes.containsKey(cat)) explicitLoad.merge(cat, (long) Math.max(1, stackCount(stack)), Long::sum);
            }
        }
        // Descending load, so the most plentiful unhomed category picks its container first.
        unhomed.sort((a, b) -> Long.compare(explicitLoad.getOrDefault(b, 0L), explicitLoad.getOrDefault(a, 0L)));

        // Containers already at the per-container cap are skipped; if every container is full, the
        // category stays unhomed until a later check.
        for (Integer cat : unhomed) {
            if (state.categoryHomes.containsKey(cat)) continue;
            Ref bestRef = null;
            long bestSame = Long.MIN_VALUE;
            long bestOther = Long.MAX_VALUE;
            long bestTotal = Long.MAX_VALUE;
            int bestHomes = Integer.MAX_VALUE;
            for (Ref ref : refs) {
                if (ref == null || ref.container == null || ref.key == null) continue;
                int homes = homeCounts.getOrDefault(ref.key, 0);
                if (homes >= maxHomesPerContainer) continue;
                long same = 0, other = 0, total = 0;
                int size = containerSize(ref.container);
                for (int i = 0; i < size; i++) {
                    Object stack = containerGet(ref.container, i);
                    if (stack == null || stackEmpty(stack)) continue;
                    int count = Math.max(1, stackCount(stack));
                    total += count;
                    if (category(stack) == cat) same += count;
                    else other += count;
                }
                // Preference order: fewest homes, then most items of this category, then fewest
                // other items, then fewest items overall, then the smaller key.
                boolean pick = false;
                if (bestRef == null) pick = true;
                else if (homes != bestHomes) pick = homes < bestHomes;
                else if (same != bestSame) pick = same > bestSame;
                else if (other != bestOther) pick = other < bestOther;
                else if (total != bestTotal) pick = total < bestTotal;
                else pick = ref.key.compareTo(bestRef.key) < 0;

                if (pick) {
                    bestRef = ref;
                    bestHomes = homes;
                    bestSame = same;
                    bestOther = other;
                    bestTotal = total;
                }
            }
            // The home count is bumped immediately so later categories in the same pass see this
            // container's new load.
            if (bestRef != null) {
                state.categoryHomes.put(cat, bestRef.key);
                homeCounts.put(bestRef.key, homeCounts.getOrDefault(bestRef.key, 0) + 1);
            }
        }
    }

    /**
     * Same balancing as ensureCategoryHomes, keyed by item namespace into state.modHomes and gated
     * by the same shared lastHomeCheck timestamp.
     */
    private static void ensureExistingModHomes(State state, List<Ref> refs) throws Exception {
        if (state == null || refs == null || refs.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (now - state.lastHomeCheck < 1500L && !state.modHomes.isEmpty()) return;
        state.lastHomeCheck = now;

        TreeSet<String> namespaces = new TreeSet<>();
        Set<String> refKeys = new HashSet<>();
        for (Ref ref : refs) {
            if (ref == null || ref.container == null || ref.key == null) continue;
            refKeys.add(ref.key);
            int size = containerSize(ref.container);
            for (int i = 0; i < size; i++) {
                Object stack = containerGet(ref.container, i);
                if (stack == null || stackEmpty(stack)) continue;
                // Blank namespaces are never given a home.
                String ns = namespace(stack);
                if (ns != null && !ns.isBlank()) namespaces.add(ns);
            }
        }

        // Drop homes whose target container no longer exists.
        state.modHomes.entrySet().removeIf(entry -> !refKeys.contains(entry.getValue()));
        if (namespaces.isEmpty()) return;

        // Example: 7 namespaces over 3 refs give a cap of ceil(7/3) = 3 homes per container.
        int capacity = Math.max(1, Math.max(namespaces.size(), state.modHomes.size()));
        int maxHomesPerContainer = Math.max(1, (capacity + refs.size() - 1) / refs.size());

        // Count the homes currently held by each container.
        Map<String, Integer> homeCounts = new HashMap<>();
        for (Ref ref : refs) {
            if (ref != null && ref.key != null) homeCounts.put(ref.key, 0);
        }
        for (String home : state.modHomes.values()) {
            if (homeCounts.containsKey(home)) homeCounts.put(home, homeCounts.get(home) + 1);
        }

        // If one container holds too many mod homes, move the smallest-load namespace away.
        boolean changed = true;
        while (changed) {
            changed = false;
            int minHomes = Integer.MAX_VALUE, maxHomes = Integer.MIN_VALUE;
            Ref heavy = null;
            for (Ref ref : refs) {
                if (ref == null || ref.key == null) continue;
                int h = homeCounts.getOrDefault(ref.key, 0);
                if (h < minHomes) minHomes = h;
                if (h > maxHomes) { maxHomes = h; heavy = ref; }
            }
            // Stops under the same conditions as the category loop: no container above one home,
            // or a spread of at most 1 with the maximum within the cap.
            if (heavy == null || maxHomes <= 1) break;
            if (maxHomes - minHomes <= 1 && maxHomes <= maxHomesPerContainer) break;

            // Collect mod homes owned by heavy and evict smallest-load one.
            List<String> owned = new ArrayList<>();
            for (Map.Entry<String, String> e : state.modHomes.entrySet()) {
                if (heavy.key.equals(e.getValue())) owned.add(e.getKey());
            }
            if (owned.size() <= 1) break;

            Map<String, Long> load = new HashMap<>();
            for (String ns : owned) load.put(ns, 0L);
            int size = containerSize(heavy.container);
            for (int i = 0; i < size; i++) {
                Object stack = containerGet(heavy.container, i);
                if (stack == null || stackEmpty(stack)) continue;
                String ns = namespace(stack);
                if (ns != null && load.containsKey(ns)) load.put(ns, load.get(ns) + Math.max(1, stackCount(stack)));
            }
            // The namespace with the fewest items in the heavy container is evicted; equal loads
            // keep the map's iteration order.
            owned.sort(Comparator.comparingLong(ns -> load.get(ns)));
            String evict = owned.get(0);
            state.modHomes.remove(evict);
            homeCounts.put(heavy.key, homeCounts.get(heavy.key) - 1);
            changed = true;
        }

        // Namespaces that have no home yet.
        List<String> unhomed = new ArrayList<>();
        for (String ns : namespaces) {
            if (!state.modHomes.containsKey(ns)) unhomed.add(ns);
        }

        // Load by unhomed item counts across configured containers.
        Map<String, Long> unhomedLoad = new HashMap<>();
        for (Ref ref : refs) {
            if (ref == null || ref.container == null) continue;
            int size = containerSize(ref.container);
            for (int i = 0; i < size; i++) {
                Object stack = containerGet(ref.container, i);
                if (stack == null || stackEmpty(stack)) continue;
                String ns = namespace(stack);
                if (ns == null || state.modHomes.containsKey(ns)) continue;
                unhomedLoad.merge(ns, (long) Math.max(1, stackCount(stack)), Long::sum);
            }
        }

        // Most plentiful unhomed namespace first; equal loads keep the TreeSet's alphabetical
        // order because the sort is stable.
        unhomed.sort((a, b) -> Long.compare(unhomedLoad.getOrDefault(b, 0L), unhomedLoad.getOrDefault(a, 0L)));

        // Bind only unhomed namespaces.
        for (String ns : unhomed) {
            if (state.modHomes.containsKey(ns)) continue;
            Ref best = null;
            long bestMatching = Long.MIN_VALUE;
            long bestOther = Long.MAX_VALUE;
            long bestTotal = Long.MAX_VALUE;
            int bestHomes = Integer.MAX_VALUE;
            for (Ref ref : refs) {
                if (ref == null || ref.container == null || ref.key == null) continue;
                int homes = homeCounts.getOrDefault(ref.key, 0);
                if (homes >= maxHomesPerContainer) continue;
                long matching = 0, other = 0, total = 0;
                int size = containerSize(ref.container);
                for (int i = 0; i < size; i++) {
                    Object stack = containerGet(ref.container, i);
                    if (stack == null || stackEmpty(stack)) continue;
                    int count = Math.max(1, stackCount(stack));
                    total += count;
                    if (ns.equals(namespace(stack))) matching += count;
                    else other += count;
                }
                // Same tie order as for categories: fewest homes, most matching items, fewest
                // others, smallest total, smaller key.
                boolean pick = false;
                if (best == null) pick = true;
                else if (homes != bestHomes) pick = homes < bestHomes;
                else if (matching != bestMatching) pick = matching > bestMatching;
                else if (other != bestOther) pick = other < bestOther;
                else if (total != bestTotal) pick = total < bestTotal;
                else pick = ref.key.compareTo(best.key) < 0;
                if (pick) {
                    best = ref;
                    bestHomes = homes;
                    bestMatching = matching;
                    bestOther = other;
                    bestTotal = total;
                }
            }
            if (best != null) {
                state.modHomes.put(ns, best.key);
                homeCounts.put(best.key, homeCounts.getOrDefault(best.key, 0) + 1);
            }
        }
    }

    /**
     * Pure delegation to StableHomeRouter.destinationFor.
     */
    private static Ref destinationFor(State state, int mode, Object stack, List<Ref> refs) throws Exception {
        return StableHomeRouter.destinationFor(state, mode, stack, refs);
    }

    /**
     * Older routing: mode 2 routes by category group, every other mode by namespace home.
     */
    private static Ref destinationForOriginal(State state, int mode, Object stack, List<Ref> refs) throws Exception {
        if (mode == 2) {
            // The number of groups requested equals the number of refs; the unchecked cast assumes
            // the helper returns a list of integer lists.
            List<List<Integer>> groups = (List<List<Integer>>) invoke(M_GROUPS_FOR, null, refs.size());
            if (groups == null || groups.isEmpty()) return null;
            int cat = category(stack);
            int group = groupFor(cat, groups);
            // Here categoryHomes is looked up by group index, not by raw category.
            Ref home = findByKey(refs, state.categoryHomes.get(group));
            if (home != null && canAccept(home.container, stack)) return home;
            Set<String> occupied = new HashSet<>(state.categoryHomes.values());
            // Falls back to the first empty container that is no one's home and accepts the stack;
            // this fallback does not record a binding.
            for (Ref ref : refs) if (!occupied.contains(ref.key) && containerEmpty(ref.container) && canAccept(ref.container, stack)) return ref;
            return null;
        }
        String ns = namespace(stack);
        String homeKey = state.modHomes.get(ns);
        Ref home = findByKey(refs, homeKey);
        if (home != null && canAccept(home.container, stack)) return home;
        // A namespace with a home that cannot take the stack gets no destination at all instead of
        // an alternative.
        if (homeKey != null) return null;
        // Only create a missing binding from an empty container
        Set<String> occupied = new HashSet<>(state.modHomes.values());
        for (Ref ref : refs) {
            if (occupied.contains(ref.key)) continue;
            if (!containerEmpty(ref.container)) continue;
            // Unlike the category branch, the first accepting empty container becomes this
            // namespace's home.
            if (canAccept(ref.container, stack)) { state.modHomes.put(ns, ref.key); return ref; }
        }
        return null;
    }

    /**
     * Pure delegation to SorterFixes.stateFor.
     */
    private static State stateFor(Object entity, List<Ref> refs) {
        return SorterFixes.stateFor(entity, refs);
    }


    /**
     * Builds a refs-by-groups matrix of item counts, each stack weighing at least 1. Example: a
     * container holding 64 and 10 of two categories in group 2 adds 74 to its column 2; group
     * indexes outside the range are ignored.
     */
    private static int[][] categorySupport(List<Ref> refs, List<List<Integer>> groups) throws Exception {
        int[][] out = new int[refs.size()][groups.size()];
        for (int r = 0; r < refs.size(); r++) {
            Object c = refs.get(r).container;
            int size = containerSize(c);
            for (int s = 0; s < size; s++) {
                Object stack = containerGet(c, s);
                if (stack == null || stackEmpty(stack)) continue;
                int catGroup = groupFor(category(stack), groups);
                if (catGroup >= 0 && catGroup < groups.size()) out[r][catGroup] += Math.max(1, stackCount(stack));
            }
        }
        return out;
    }

    /**
     * Maps each container key to its per-namespace item counts; with duplicate keys the later
     * container's map replaces the earlier one.
     */
    private static Map<String, Map<String, Integer>> modSupport(List<Ref> refs) throws Exception {
        Map<String, Map<String, Integer>> out = new HashMap<>();
        for (Ref ref : refs) {
            Map<String, Integer> map = new HashMap<>();
            int size = containerSize(ref.container);
            for (int s = 0; s < size; s++) {
                Object stack = containerGet(ref.container, s);
                if (stack == null || stackEmpty(stack)) continue;
                map.merge(namespace(stack), Math.max(1, stackCount(stack)), Integer::sum);
            }
            out.put(ref.key, map);
        }
        return out;
    }

    /**
     * With duplicate keys the last index wins.
     */
    private static Map<String, Integer> indexByKey(List<Ref> refs) {
        Map<String, Integer> out = new HashMap<>();
        for (int i = 0; i < refs.size(); i++) out.put(refs.get(i).key, i);
        return out;
    }

    /**
     * Returns null when the helper is missing, the stack is null or the helper throws.
     */
    private static Object stackItem(Object stack) {
        try {
            return M_STACK_ITEM == null || stack == null ? null : M_STACK_ITEM.invoke(null, stack);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Any failure or non-Set result gives an empty set; the cast assumes the set holds strings.
     */
    private static Set<String> getTags(Object stack, Object item) {
        try {
            if (M_SEMANTIC_TAGS != null && stack != null && item != null) {
                Object out = M_SEMANTIC_TAGS.invoke(null, stack, item);
                if (out instanceof Set<?> s) return (Set<String>) s;
            }
        } catch (Throwable ignored) {}
        return Collections.emptySet();
    }


/**
 * Tags are checked first; failing that, the item's text form is reduced to its path and tested by
 * substring and suffix rules, so the outcome depends on the helper's tag strings and on toString
 * of the item or stack.
 */
public static boolean isWoodItem(Object stack) {
    if (stack == null) return false;
    try {
        Object item = stackItem(stack);
        Set<String> tags = getTags(stack, item);
        
        // 1. Проверка тегов предмета
        if (tags != null && !tags.isEmpty()) {
            for (String tag : tags) {
                if (tag == null) continue;
                String t = tag.toLowerCase(Locale.ROOT);
                // Ищем маркеры дерева в тегах
                if (t.contains("wooden_") || t.contains("logs") || t.contains("planks") || 
                    t.contains("/wooden") || t.endsWith("/wood") || t.contains(":wood") ||
                    t.contains("wooden_stairs") || t.contains("wooden_doors") || 
                    t.contains("wooden_trapdoors") || t.contains("wooden_fences") ||
                    t.contains("wooden_pressure_plates") || t.contains("wooden_buttons") ||
                    t.contains("wooden_slabs")) {
                    return true; 
                }
            }
        }

        // 2. Разбор текстового ID предмета
        String raw = "";
        if (item != null) {
            raw = String.valueOf(item).toLowerCase(Locale.ROOT);
        }
        if (raw.isEmpty()) {
            raw = String.valueOf(stack).toLowerCase(Locale.ROOT);
        }
        
        // Отрезаем пространство имён и всё после первого пробела
        int colonIdx = raw.indexOf(':');
        String path = colonIdx >= 0 ? raw.substring(colonIdx + 1) : raw;
        int bracketIdx = path.indexOf(' ');
        if (bracketIdx >= 0) {
            path = path.substring(0, bracketIdx);
        }
        String rawId = path.replace("]", "").replace("[", "").trim();
        
        // 2а. Явные признаки дерева в ID
        if (rawId.contains("wooden_") || rawId.contains("_wood") || rawId.contains("wood_") || 
            rawId.contains("plank") || rawId.contains("log") || rawId.contains("bark") || 
            rawId.contains("stem") || rawId.contains("hyphae") || rawId.contains("bamboo_mosaic")) {
            return true;
        }
        
        // Заборы, калитки и таблички, кроме адского кирпича
        if ((rawId.endsWith("_fence") || rawId.endsWith("_fence_gate") || 
             rawId.endsWith("_sign") || rawId.endsWith("_hanging_sign")) && !rawId.contains("nether_brick")) {
            return true;
        }
        
        if ((rawId.endsWith("_door") || rawId.endsWith("_trapdoor")) && !rawId.contains("iron") && !rawId.contains("copper")) {
            return true;
        }

        if (rawId.endsWith("_pressure_plate") && !rawId.contains("stone") && !rawId.contains("weighted") && !rawId.contains("blackstone")) {
            return true;
        }

        if (rawId.endsWith("_button") && !rawId.contains("stone") && !rawId.contains("blackstone")) {
            return true;
        }

        // Ступеньки и плиты, кроме каменных, металлических и прочих не деревянных
        if (rawId.endsWith("_stairs") || rawId.endsWith("_slab")) {
            if (!rawId.contains("stone") && !rawId.contains("cobble") && !rawId.contains("brick") && 
                !rawId.contains("copper") && !rawId.contains("quartz") && !rawId.contains("purpur") &&
                !rawId.contains("prismarine") && !rawId.contains("sandstone") && !rawId.contains("andesite") &&
                !rawId.contains("diorite") && !rawId.contains("granite") && !rawId.contains("deepslate") &&
                !rawId.contains("blackstone") && !rawId.contains("tuff") && !rawId.contains("mud")) {
                return true;
            }
        }

        // 3. Предметы с префиксом породы дерева
        String[] woodPrefixes = {"oak_", "spruce_", "birch_", "jungle_", "acacia_", "dark_oak_", "mangrove_", "cherry_", "bamboo_", "crimson_", "warped_"};
        boolean hasWoodPrefix = false;
        for (String pre : woodPrefixes) {
            if (rawId.startsWith(pre) || rawId.contains("/" + pre)) {
                hasWoodPrefix = true;
                break;
            }
        }
        
        if (hasWoodPrefix) {
            // Полные стройматериалы, особые суффиксы
            if (rawId.endsWith("_stairs") || rawId.endsWith("_slab") || rawId.endsWith("_fence") || 
                rawId.endsWith("_fence_gate") || rawId.endsWith("_door") || rawId.endsWith("_trapdoor") ||
                rawId.endsWith("_pressure_plate") || rawId.endsWith("_button") || rawId.endsWith("_sign") || 
                rawId.endsWith("_hanging_sign") || rawId.endsWith("_shelf") || rawId.endsWith("_ladder")) {
                return true;
            }
        }

        // Базовые деревянные предметы без префикса породы
        if (rawId.equals("stick") || rawId.equals("bowl") || rawId.equals("ladder")) {
            return true;
        }
        
        return false;
    } catch (Throwable ignored) {}
    return false;
}

/**
 * Returns 24 for a null or empty stack or when the category helper fails; otherwise the helper's
 * value, replaced by 3 when isWoodItem matches and the value is not in the protected list below.
 */
public static int category(Object stack) throws Exception {
        if (stack == null) return 24;
        int rawCat = 24;
        try {
            if (stackEmpty(stack)) return 24;
            rawCat = ((Number) invoke(M_CATEGORY, null, stack)).intValue();
        } catch (Throwable ignored) {}

        // These categories are kept as reported and never reassigned to wood.
        if (rawCat == 9 || rawCat == 10 || rawCat == 11 || rawCat == 12 || rawCat == 13
                || rawCat == 17 || rawCat == 18 || rawCat == 20 || rawCat == 21 || rawCat == 23) {
            return rawCat;
        }

        if (isWoodItem(stack)) {
            return 3;
        }
        return rawCat;
    }


    /**
     * Resolves a lower-case namespace in order: the item registry, the built-in item registry via
     * reflection, the item's creator mod id, then ModRoutingFix.resolveNamespace; it never returns
     * null and ends at minecraft for null or empty stacks and total failure.
     */
    public static String modId(Object stack) {
        if (stack == null) return "minecraft";
        try {
            Item item = null;
            // Fast path for ItemStack.
            if (stack instanceof ItemStack realStack) {
                if (realStack.isEmpty()) return "minecraft";
                item = realStack.getItem();
            } else if (stack instanceof Item rawItem) {
                item = rawItem;
            } else {
                // Other wrappers: read the item through getItem().
                Object maybeGetItem = stack.getClass().getMethod("getItem").invoke(stack);
                if (maybeGetItem instanceof Item gotItem) item = gotItem;
            }
            if (item != null) {
                ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
                if (key != null && !key.getNamespace().isBlank()) return key.getNamespace().toLowerCase(Locale.ROOT);
                try {
                    Object reg = Class.forName("net.minecraft.core.registries.BuiltInRegistries").getField("ITEM").get(null);
                    Object rlObj = reg.getClass().getMethod("getKey", Object.class).invoke(reg, item);
                    if (rlObj instanceof ResourceLocation rl && !rl.getNamespace().isBlank()) {
                        return rl.getNamespace().toLowerCase(Locale.ROOT);
                    }
                } catch (Throwable ignored) {}
                // A raw Item gets a fresh ItemStack built for this call.
                String creatorModId = item.getCreatorModId(stack instanceof ItemStack itemStack ? itemStack : new ItemStack(item));
                if (creatorModId != null && !creatorModId.isBlank()) return creatorModId.toLowerCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {}

        try {
            String fallback = ModRoutingFix.resolveNamespace(stack);
            if (fallback == null || fallback.isBlank()) return "minecraft";
            return fallback.toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "minecraft";
        }
    }

/**
 * Alias kept for callers that expect a throwing signature; it cannot actually throw because modId
 * catches everything.
 */
public static String namespace(Object stack) throws Exception {
    return modId(stack);
}


    /**
     * Like the other wrappers below, this throws NoSuchMethodException when the helper is missing
     * and NullPointerException if the helper returns null.
     */
    private static int groupFor(int category, List<List<Integer>> groups) throws Exception {
        return ((Number) invoke(M_GROUP_FOR_CATEGORY, null, category, groups)).intValue();
    }

    private static boolean canAccept(Object container, Object stack) throws Exception {
        // The third canAccept argument is always passed as null here.
        return bool(invoke(M_CAN_ACCEPT, null, container, stack, null));
    }

    private static int containerSize(Object container) throws Exception {
        return ((Number) invoke(M_CONTAINER_SIZE, null, container)).intValue();
    }

    private static Object containerGet(Object container, int slot) throws Exception {
        return invoke(M_CONTAINER_GET, null, container, slot);
    }

    private static int stackCount(Object stack) throws Exception {
        return ((Number) invoke(M_STACK_COUNT, null, stack)).intValue();
    }

    private static boolean stackEmpty(Object stack) throws Exception {
        return bool(invoke(M_STACK_EMPTY, null, stack));
    }

    private static String stackDesc(Object stack) throws Exception {
        // Plans and pickup matching compare stacks by this fingerprint.
        return RoutingV2.stackFingerprint(stack);
    }


    /**
     * A zero-size container counts as empty.
     */
    private static boolean containerEmpty(Object container) throws Exception {
        int size = containerSize(container);
        for (int i = 0; i < size; i++) {
            Object stack = containerGet(container, i);
            if (stack != null && !stackEmpty(stack)) return false;
        }
        return true;
    }

    /**
     * Compares fingerprints after removing a leading run of digits and whitespace from both, so
     * descriptions that differ only in that prefix match; null input or any failure gives false.
     */
    private static boolean sameLogicalItem(String expectedDesc, Object actualStack) {
        if (expectedDesc == null || actualStack == null) return false;
        try {
            String actual = stackDesc(actualStack);
            String expected = expectedDesc.replaceFirst("^\\d+\\s+", "");
            actual = actual.replaceFirst("^\\d+\\s+", "");
            return Objects.equals(expected, actual);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Searches the class hierarchy for a field of that name and returns its value if it is a
     * Predicate; a missing field, null instance or other value gives a predicate that rejects
     * everything.
     */
    private static Predicate<Object> predicateField(Object instance, String name) throws Exception {
        Field field = null;
        Class<?> type = instance == null ? null : instance.getClass();
        while (type != null && field == null) {
            try {
                field = type.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        if (field == null) return item -> false;
        field.setAccessible(true);
        Object value = field.get(instance);
        if (value instanceof Predicate<?>) return (Predicate<Object>) value;
        return item -> false;
    }

    /**
     * A null predicate or an exception thrown by the test counts as false.
     */
    private static boolean safeTest(Predicate<Object> predicate, Object stack) {
        try {
            return predicate != null && predicate.test(stack);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns a new list ordered by key; every key must be non-null, because natural string
     * ordering is used.
     */
    private static List<Ref> sorted(Collection<Ref> refs) {
        ArrayList<Ref> out = new ArrayList<>(refs);
        out.sort(Comparator.comparing(ref -> ref.key));
        return out;
    }

    /**
     * First ref whose key equals the given one; a null key matches nothing.
     */
    private static Ref findByKey(List<Ref> refs, String key) {
        if (key == null) return null;
        for (Ref ref : refs) if (Objects.equals(key, ref.key)) return ref;
        return null;
    }

    /**
     * Index of the first false entry, or -1 when all are used.
     */
    private static int firstFree(boolean[] used) {
        for (int i = 0; i < used.length; i++) if (!used[i]) return i;
        return -1;
    }

    /**
     * Starts at 0, so an empty map or one with only non-positive values returns 0; null values are
     * skipped.
     */
    private static int maxValue(Map<String, Integer> values) {
        int best = 0;
        for (Integer value : values.values()) if (value != null && value > best) best = value;
        return best;
    }

    private static boolean bool(Object value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * Matches exact parameter types on SorterModeManager's own declared methods only; any failure
     * returns null.
     */
    private static Method managerMethod(String name, Class<?>... params) {
        try {
            Method method = SorterModeManager.class.getDeclaredMethod(name, params);
            method.setAccessible(true);
            return method;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unwraps InvocationTargetException so callers see the helper's own exception or error; a
     * cause that is neither is rethrown wrapped.
     */
    private static Object invoke(Method method, Object target, Object... args) throws Exception {
        if (method == null) throw new NoSuchMethodException("SorterModeManager helper missing");
        try {
            return method.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException invocation) {
            Throwable cause = invocation.getCause();
            if (cause instanceof Exception exception) throw exception;
            if (cause instanceof Error error) throw error;
            throw invocation;
        }
    }

    /**
     * First method named removeItem taking two ints, searched in the order allMethods lists them.
     */
    private static Method findRemoveItem(Class<?> type) {
        for (Method method : allMethods(type)) {
            Class<?>[] a = method.getParameterTypes();
            String name = method.getName();
            if (a.length == 2 && a[0] == Integer.TYPE && a[1] == Integer.TYPE && name.equals("removeItem")) return method;
        }
        return null;
    }

    /**
     * Declared methods of the class and its superclasses come first, then public methods such as
     * interface defaults; the name-plus-parameter-types key keeps only the first seen, so a
     * subclass declaration shadows the ones it overrides.
     */
    private static List<Method> allMethods(Class<?> type) {
        ArrayList<Method> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                String key = method.getName() + Arrays.toString(method.getParameterTypes());
                if (seen.add(key)) out.add(method);
            }
            current = current.getSuperclass();
        }
        for (Method method : type.getMethods()) {
            String key = method.getName() + Arrays.toString(method.getParameterTypes());
            if (seen.add(key)) out.add(method);
        }
        return out;
    }

    /**
     * Reads the golem transport stack size from an external config class on every call, clamped to
     * at least 1; if the class or method is absent or fails, 16 is used.
     */
    private static int transportStackLimit() {
        try {
            Class<?> config = Class.forName("com.github.smallinger.copperagebackport.config.CommonConfig");
            Method method = config.getDeclaredMethod("golemTransportStackSize");
            method.setAccessible(true);
            return Math.max(1, ((Number) method.invoke(null)).intValue());
        } catch (Throwable ignored) {
            return 16;
        }
    }


    private static void lowNoiseLog(String type, String sourceKey, int slot, String itemDesc, String destinationKey) {
        // Logging is disabled.
    }

    /**
     * The entity argument is ignored; each call builds a fresh, empty State.
     */
    private static State newState(Object entity) {
        return new State();
    }

    /**
     * Heavier weight sorts first, then namespace alphabetically, then destination key; dest is an
     * index into refs. Example: weights 8 and 3 put the 8 first.
     */
    private static int compareModPairs(List<Ref> refs, ModPair a, ModPair b) {
        int cmp = Integer.compare(b.weight, a.weight);
        if (cmp != 0) return cmp;
        cmp = a.ns.compareTo(b.ns);
        if (cmp != 0) return cmp;
        return refs.get(a.dest).key.compareTo(refs.get(b.dest).key);
    }

    /**
     * Same order as compareModPairs with the group index replacing the namespace as the second
     * key.
     */
    private static int comparePairs(List<Ref> refs, Pair a, Pair b) {
        int cmp = Integer.compare(b.weight, a.weight);
        if (cmp != 0) return cmp;
        cmp = Integer.compare(a.group, b.group);
        if (cmp != 0) return cmp;
        return refs.get(a.dest).key.compareTo(refs.get(b.dest).key);
    }


    /**
     * One routable container: target is what planAndReturn hands back, container is read through
     * the manager helpers, and key identifies it in home maps, plans and tie-breaks.
     */
    static final class Ref {
        final Object target;
        final Object container;
        final String key;

        Ref(Object target, Object container, String key) {
            this.target = target;
            this.container = container;
            this.key = key;
        }

        public String key() { return key; }
        public Object container() { return container; }
    }

    /**
     * Routing state shared by all golems using it: category and namespace homes map to container
     * keys, golemPlans holds each golem's latest Plan, and lastHomeCheck throttles both home
     * rebuilds.
     */
    static final class State {
        List<String> destSignature = List.of();
        final Map<Integer, String> categoryHomes = new HashMap<>();
        final Map<String, String> modHomes = new HashMap<>();
        /**
         * Weakly keyed so plans of collected golem objects drop out; the map itself is not
         * synchronized.
         */
        final Map<Object, Plan> golemPlans = new WeakHashMap<>();
        long lastHomeCheck = 0L;

        private State() {
        }
    }

    /**
     * Last move chosen for a golem; planAndReturn compares it to detect a change and isSlotClaimed
     * reads sourceKey and slot.
     */
    static final class Plan {
        final int mode;
        final String sourceKey;
        final String destinationKey;
        final int slot;
        final String expectedDesc;

        Plan(int mode, String sourceKey, String destinationKey, int slot, String expectedDesc) {
            this.mode = mode;
            this.sourceKey = sourceKey;
            this.destinationKey = destinationKey;
            this.slot = slot;
            this.expectedDesc = expectedDesc;
        }
    }

    /**
     * A possible move of the stack in slot of source to dest; better() prefers the higher score.
     */
    static final class Candidate {
        final Ref source;
        final Ref dest;
        final int slot;
        final Object stack;
        final long score;

        Candidate(Ref source, Ref dest, int slot, Object stack, long score) {
            this.source = source;
            this.dest = dest;
            this.slot = slot;
            this.stack = stack;
            this.score = score;
        }
    }

    /**
     * Slot and fingerprint seen at planning time plus an absolute expiry in epoch milliseconds,
     * checked by both pickup paths.
     */
    static final class PickupPlan {
        final int slot;
        final String expectedDesc;
        final long expiresAt;

        PickupPlan(int slot, String expectedDesc, long expiresAt) {
            this.slot = slot;
            this.expectedDesc = expectedDesc;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * A weighted group-to-destination pairing, where dest is an index into the refs list that
     * comparePairs reads.
     */
    static final class Pair {
        final int group;
        final int dest;
        final int weight;

        Pair(int group, int dest, int weight) {
            this.group = group;
            this.dest = dest;
            this.weight = weight;
        }
    }

    /**
     * Namespace counterpart of Pair, ordered by compareModPairs.
     */
    static final class ModPair {
        final String ns;
        final int dest;
        final int weight;

        ModPair(String ns, int dest, int weight) {
            this.ns = ns;
            this.dest = dest;
            this.weight = weight;
        }
    }
}

/*
 * Plans, checks and carries out item-moving trips for golem entities, reaching game and mod
 * methods through reflection. `choose` sorts nearby block entities into source and destination
 * refs by a canonical container key and groups them into a `Network` for the level. It then either
 * keeps the golem's current `Trip` through `direct` or plans a new one slot by slot. `pickup`
 * later takes the planned stack out of its slot and equips it, and `smartDeposit` unloads the held
 * stack into the container it reaches. State is kept in static maps keyed by golem or level, and
 * the public methods that change trips are synchronized on the class. With nothing to move, the
 * golem is sent to the nearest reachable source, and `idleCooldown` and `holdIdle` keep it paused
 * through a brain cooldown memory.
 */
package com.example.coppergolemsmartsorter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class SorterFixes {
	/**
	 * One golem's cached block-entity list, with an `expiry` measured on the `worldTime` clock;
	 * the entries are weak references, so the cache does not keep block entities from being
	 * collected.
	 */
	record Loaded(
			long expiry,
			List<WeakReference<Object>> entries
	) {}
	/**
	 * For each level, the networks that currently exist there; `network` adds to this list and
	 * merges entries within it.
	 */
	private static final Map<Object, List<Network>> WORLDS = new WeakIdentityMap<>();
	/**
	 * Each golem's single active trip; `claimed` and `available` scan every entry, so other
	 * golems' trips reserve slots and space.
	 */
	private static final Map<Object, Trip> TRIPS = new WeakIdentityMap<>();
	/**
	 * The source container a golem was last sent to while idle, so `pickup` can tell an idle
	 * arrival apart from a planned pickup.
	 */
	private static final Map<Object, WeakReference<Object>> IDLE_INPUTS = new WeakIdentityMap<>();
	/**
	 * Golems whose idle cooldown memory was set by `idleCooldown`, so `holdIdle` knows it must
	 * keep them still.
	 */
	private static final Map<Object, Boolean> IDLE_PAUSES = new WeakIdentityMap<>();
	/**
	 * Reachability results for each golem, keyed by container key, each valid until its own expiry
	 * on the world-time clock.
	 */
	private static final Map<Object, Map<String, PathResult>> PATHS = new WeakIdentityMap<>();
	/**
	 * Maps a warning text to the wall-clock time until which repeats of it are suppressed.
	 */
	private static final Map<String, Long> WARNINGS = new HashMap<>();
	/**
	 * Static methods resolved by `call`, keyed as class name, "#", method name, "/", argument
	 * count.
	 */
	private static final Map<String, Method> METHODS = new HashMap<>();
	/**
	 * Short-lived per-golem cache behind `loaded`.
	 */
	private static final Map<Object, Loaded> LOADED = new WeakIdentityMap<>();

	// Game ticks converted to milliseconds; falls back to wall-clock time.
	static long worldTime(Object level) {
		try {
			// At 50 ms per tick, game time 1200 becomes 60_000, so the 500 ms window in `loaded`
			// spans 10 ticks and the 3_000 ms in `reachable` spans 60.
			return ((Number) invoke(level, new String[] {"getGameTime"})).longValue() * 50L;
		} catch (Exception ignored) {
			return System.currentTimeMillis();
		}
	}

	/**
	 * Returns at once; `loaded` only runs when the list is first read through `get` or `size`.
	 */
	public static List<?> candidates(Object behavior, Object level, Object golem) {
		return new LazyCandidates(behavior, level, golem);
	}

	/**
	 * Defers the block-entity query until first access and keeps that result for the wrapper's
	 * lifetime, so every later `get` and `size` sees the same snapshot.
	 */
	static final class LazyCandidates extends AbstractList<Object> {
		final Object behavior;
		final Object level;
		final Object golem;
		List<?> entries;

		LazyCandidates(Object behavior, Object level, Object golem) {
			this.behavior = behavior;
			this.level = level;
			this.golem = golem;
		}

		List<?> entries() {
			// An empty result is non-null and so is kept too; only a wrapper that has never been
			// read triggers the query.
			if (entries == null)
				entries = loaded(behavior, level, golem);
			return entries;
		}

		@Override
		public Object get(int index) {
			return entries().get(index);
		}

		@Override
		public int size() {
			return entries().size();
		}
	}

	/**
	 * Serves a golem's loaded block entities from the cache while it is unexpired, otherwise asks
	 * the behavior for an uncached list and caches weak references to it for 500 ms of world time.
	 */
	public static synchronized List<?> loaded(
			Object behavior,
			Object level,
			Object golem
	) {
		long now = worldTime(level);
		Loaded view = LOADED.get(golem);
		// The expiry must lie strictly after now; at equality the list is fetched again.
		if (view != null && view.expiry > now) {
			// Entries that have been collected are dropped, so a cache hit can return a shorter
			// list than the one that was stored.
			List<Object> stable = new ArrayList<>();
			for (WeakReference<Object> reference : view.entries) {
				Object value = reference.get();
				if (value != null)
					stable.add(value);
			}
			return stable;
		}

		try {
			List<?> fresh = (List<?>) invoke(
					behavior,
					new String[] {"coppergolemsmartsorter$uncachedLoadedBlockEntities"},
					level,
					golem
			);
			List<WeakReference<Object>> references = new ArrayList<>();
			for (Object value : fresh)
				references.add(new WeakReference<>(value));
			LOADED.put(
					golem,
					new Loaded(now + 500L, references)
			);
			// A miss returns the behavior's own list, while a hit returns a newly built
			// `ArrayList`.
			return fresh;
		} catch (Exception error) {
			// Failures are logged and not cached, so the next call tries the uncached lookup
			// again.
			warn(error);
			return List.of();
		}
	}

	/**
	 * A group of containers in one level that are linked through shared keys. `keys` only grows,
	 * either through new refs or through merging other networks into this one. `cleanStorageNext`
	 * is set by `choose` after each plan and decides whether the next scan looks at destinations
	 * before sources.
	 */
	static final class Network {
		final WeakReference<Object> world;
		final Set<String> keys = new HashSet<>();
		final RebalanceRouter.State state;
		final AdaptiveRouting.Index index = new AdaptiveRouting.Index();
		boolean cleanStorageNext;
		final Map<String, LinkedHashSet<String>> homes = new HashMap<>();

		Network(Object level) throws Exception {
			this.world = new WeakReference<>(level);
			// The no-argument constructor is fetched as a declared one and made accessible, so it
			// can be used even when it is not public.
			Constructor<RebalanceRouter.State> constructor =
					RebalanceRouter.State.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			this.state = constructor.newInstance();
		}
	}

	/**
	 * One golem's planned move from a source slot to a destination key, identified by the stack
	 * fingerprint. Containers, targets, block entities and the level are held weakly. `picked`
	 * turns true once the golem holds the items, and `expiry` is wall-clock time, unlike the
	 * world-time caches.
	 */
	static final class Trip {
		Network network;
		final int mode;
		final int slot;
		final String source;
		final String fingerprint;
		WeakReference<Object> sourceContainer;
		WeakReference<Object> destinationContainer;
		WeakReference<Object> destinationBlockEntity;
		final WeakReference<Object> world;
		String destination;
		long expiry;
		boolean picked;
		int amount;
		WeakReference<Object> sourceBlockEntity;
		WeakReference<Object> sourceTarget;
		WeakReference<Object> destinationTarget;

		Trip(
				Network network,
				int mode,
				RebalanceRouter.Ref source,
				RebalanceRouter.Ref destination,
				int slot,
				Object stack,
				Object level
		) {
			this.network = network;
			this.mode = mode;
			// A null source marks a trip built in `choose` for items the golem already holds;
			// those trips use slot -1.
			this.source = source == null ? null : source.key;
			this.destination = destination.key;
			this.slot = slot;
			this.fingerprint = RoutingV2.stackFingerprint(stack);
			this.sourceContainer = new WeakReference<>(source == null ? null : source.container);
			this.sourceTarget = new WeakReference<>(
					source == null ? null : source.target
			);
			Object sourceBlockEntity = null;
			// If the block entity cannot be read it stays null, and `tripRef` then falls back to
			// the weakly held target.
			try {
				if (source != null)
					sourceBlockEntity = invoke(source.target, new String[] {"blockEntity"});
			} catch (Exception ignored) {}
			this.sourceBlockEntity = new WeakReference<>(sourceBlockEntity);
			this.world = new WeakReference<>(level);
			updateDestination(this, destination);
			// The reservation is capped by the transport limit; for example, a limit of 16 and a
			// stack of 64 gives an amount of 16.
			this.amount = Math.min(limit(), safeCount(stack));
			// Gives the plan 60 seconds of wall-clock time; `expire` drops it if it is still not
			// picked by then.
			this.expiry = System.currentTimeMillis() + 60_000L;
		}
	}

	record PathResult(long expiry, boolean reachable) {}

	/**
	 * Calls a static method found by name and argument count only, so when two overloads have the
	 * same arity, the first one `find` meets wins. Lookups that fail are not cached and are
	 * searched again on the next call.
	 */
	static Object call(
			Class<?> type,
			String name,
			Object... arguments
	) throws Exception {
		String key = type.getName() + "#" + name + "/" + arguments.length;
		Method method = METHODS.get(key);
		if (method == null) {
			method = find(type, new String[] {name}, arguments.length);
			if (method == null)
				throw new NoSuchMethodException(key);
			METHODS.put(key, method);
		}
		return method.invoke(null, arguments);
	}

	/**
	 * Walks the declared methods of the class and its superclasses first, which includes
	 * non-public ones. It then falls back to `getMethods` to reach public inherited interface
	 * methods. The order in which methods are met decides the winner, not the order of `names`.
	 * Returns null when nothing matches.
	 */
	static Method find(
			Class<?> type,
			String[] names,
			int count
	) {
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			for (Method method : current.getDeclaredMethods()) {
				if (method.getParameterCount() != count)
					continue;
				for (String name : names) {
					if (method.getName().equals(name)) {
						method.setAccessible(true);
						return method;
					}
				}
			}
		}

		for (Method method : type.getMethods()) {
			if (method.getParameterCount() != count)
				continue;

			for (String name : names) {
				if (method.getName().equals(name)) {
					method.setAccessible(true);
					return method;
				}
			}
		}

		return null;
	}

	/**
	 * Calls an instance method chosen by name, arity and the runtime types of the arguments,
	 * searching declared methods up the superclass chain on every call without caching. A null
	 * argument matches any parameter. Exceptions thrown by the target method arrive wrapped in
	 * `InvocationTargetException`.
	 */
	static Object invoke(
			Object target,
			String[] names,
			Object... arguments
	) throws Exception {
		for (Class<?> current = target.getClass(); current != null; current = current.getSuperclass()) {
			for (Method method : current.getDeclaredMethods()) {
				if (method.getParameterCount() != arguments.length ||
						!Arrays.asList(names).contains(method.getName())) {
					continue;
				}
				boolean match = true;
				Class<?>[] parameters = method.getParameterTypes();
				for (int i = 0; i < arguments.length; i++) {
					Class<?> parameter = parameters[i];
					// Only int, double, boolean, float and long are boxed for the `isInstance`
					// test; any other primitive parameter stays primitive and so never matches a
					// non-null argument.
					if (parameter.isPrimitive())
						parameter = parameter == int.class ? Integer.class : parameter == double.class ? Double.class :
								parameter == boolean.class ? Boolean.class : parameter == float.class ? Float.class :
										parameter == long.class ? Long.class : parameter;
					if (arguments[i] != null && !parameter.isInstance(arguments[i]))
						match = false;
				}
				if (!match)
					continue;

				method.setAccessible(true);
				return method.invoke(target, arguments);
			}
		}
		throw new NoSuchMethodException(Arrays.toString(names));
	}

	static Object manager(
			String name,
			Object... arguments
	) throws Exception {
		return call(SorterModeManager.class, name, arguments);
	}

	static Object routing(String name, Object... arguments) throws Exception {
		return call(RoutingV2.class, name, arguments);
	}

	static boolean empty(Object stack) throws Exception {
		// Null counts as empty without a reflective call, so callers can pass a missing hand item
		// or slot straight in.
		return stack == null || (boolean) routing("isEmpty", stack);
	}

	static int size(Object container) throws Exception {
		return ((Number) routing("containerSize", container)).intValue();
	}

	static Object get(Object container, int slot) throws Exception {
		return routing("containerGet", container, slot);
	}

	static int count(Object stack) throws Exception {
		return ((Number) routing("stackCount", stack)).intValue();
	}

	static long exact(Object container, Object stack) throws Exception {
		return ((Number) routing("exactCount", container, stack)).longValue();
	}

	static Object group(int mode, Object stack) throws Exception {
		return call(StableHomeRouter.class, "groupKey", mode, stack);
	}

	static String groupId(int mode, Object stack) throws Exception {
		// Prefixes the group with the mode, so for example mode 2 gives "2:" followed by the
		// group's string form, and the same group never collides across modes.
		return mode + ":" + group(mode, stack);
	}

	/**
	 * Total room for `stack` in the slots that accept it: an empty slot adds the effective
	 * maximum, a matching stack adds whatever it lacks, and any other item adds 0. With a maximum
	 * of 64, one empty slot and one matching slot holding 40 give 64 + 24 = 88.
	 */
	static long capacity(Object container, Object stack) throws Exception {
		long capacity = 0L;
		int max = ((Number) routing("stackMax", stack)).intValue();
		// The per-item maximum is lowered to the container's own stack size when the container has
		// a `getMaxStackSize` method.
		Method limit = find(container.getClass(), new String[] {"getMaxStackSize"}, 0);
		if (limit != null)
			max = Math.min(max, ((Number) limit.invoke(container)).intValue());
		for (int slot = 0; slot < size(container); slot++) {
			if (!(boolean) routing("canPlace", container, slot, stack))
				continue;
			Object target = get(container, slot);
			if (empty(target))
				capacity += max;
			else if (RoutingV2.sameItemSameTags(target, stack))
				capacity += Math.max(0, max - count(target));
		}
		return capacity;
	}

	/**
	 * Finds the first network that shares a key with `refs`, or creates one, then merges into it
	 * every other network that shares a key with `refs`. For example, with A{a,b} and B{c} and
	 * refs {b,c}, A is chosen, B is merged in, and A ends up as {a,b,c}. Overlap is only tested
	 * against the incoming keys.
	 */
	static Network network(Object level, List<RebalanceRouter.Ref> refs) throws Exception {
		List<Network> networks = WORLDS.computeIfAbsent(level, ignored -> new ArrayList<>());
		Set<String> keys = new HashSet<>();
		for (RebalanceRouter.Ref reference : refs)
			keys.add(reference.key);

		Network network = null;
		for (Network existing : networks) {
			if (!Collections.disjoint(existing.keys, keys)) {
				network = existing;
				break;
			}
		}
		if (network == null) {
			network = new Network(level);
			networks.add(network);
		}

		// Merge every other network that now shares a container with this one.
		for (var iterator = networks.iterator(); iterator.hasNext(); ) {
			Network other = iterator.next();
			if (other == network || Collections.disjoint(other.keys, keys)) {
				continue;
			}
			network.keys.addAll(other.keys);
			for (var home : other.homes.entrySet()) {
				network.homes.computeIfAbsent(home.getKey(), ignored -> new LinkedHashSet<>())
						.addAll(home.getValue());
			}
			// Trips that pointed at the absorbed network are moved to the surviving one, along
			// with their plans, so that `release` and `expire` later remove the plans from the
			// right state.
			for (var entry : TRIPS.entrySet()) {
				if (entry.getValue().network != other)
					continue;
				entry.getValue().network = network;
				var plan = other.state.golemPlans.get(entry.getKey());
				if (plan != null)
					network.state.golemPlans.put(entry.getKey(), plan);
			}
			// Plans that belonged to no moved trip are discarded along with the absorbed network.
			other.state.golemPlans.clear();
			iterator.remove();
		}
		network.keys.addAll(keys);
		return network;
	}

	public static RebalanceRouter.State stateFor(
			Object level,
			List<RebalanceRouter.Ref> refs
	) {
		try {
			return network(level, refs).state;
		} catch (Exception error) {
			// Turns the checked reflection errors into an unchecked exception for callers.
			throw new IllegalStateException(error);
		}
	}

	/**
	 * Drops any unpicked trip that is past its expiry, and any trip whose golem has changed mode,
	 * whether picked or not, and removes the matching router plan each time.
	 */
	static void expire() {
		long now = System.currentTimeMillis();
		for (var iterator = TRIPS.entrySet().iterator(); iterator.hasNext(); ) {
			var entry = iterator.next();
			var trip = entry.getValue();
			if ((!trip.picked && trip.expiry < now) ||
					SorterModeManager.getMode(entry.getKey()) != trip.mode) {
				trip.network.state.golemPlans.remove(entry.getKey());
				iterator.remove();
			}
		}
	}

	static void release(Object golem) {
		Trip trip = TRIPS.remove(golem);
		if (trip != null)
			trip.network.state.golemPlans.remove(golem);
	}

	/**
	 * Reports whether another golem in the same network holds an unpicked trip for this source
	 * slot. The owner's own trip never counts, and picked trips no longer claim the slot because
	 * their items have already left it.
	 */
	static boolean claimed(
			Network network,
			String source,
			int slot,
			Object owner
	) {
		for (var entry : TRIPS.entrySet()) {
			if (entry.getKey() != owner &&
					entry.getValue().network == network &&
					!entry.getValue().picked &&
					Objects.equals(entry.getValue().source, source) &&
					entry.getValue().slot == slot) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Room left at a destination after other golems' reservations in the same network, picked or
	 * not. Each reservation costs at least 1: a capacity of 88 with trips of 16 and 0 leaves 88 -
	 * 16 - 1 = 71. The result never drops below 0.
	 */
	static long available(
			Network network,
			RebalanceRouter.Ref destination,
			Object stack,
			Object owner
	) throws Exception {
		long space = capacity(destination.container, stack);
		for (var entry : TRIPS.entrySet()) {
			Trip trip = entry.getValue();
			if (entry.getKey() != owner && trip.network == network &&
					trip.destination.equals(destination.key)) {
				space -= Math.max(1, trip.amount);
			}
		}
		return Math.max(0L, space);
	}

	static int limit() {
		try {
			return ((Number) call(RebalanceRouter.class, "transportStackLimit")).intValue();
		} catch (Exception ignored) {
			// The fallback of 16 is used whenever the router's limit cannot be read.
			return 16;
		}
	}

	static int safeCount(Object stack) {
		try {
			return count(stack);
		} catch (Exception ignored) {
			// Falling back to the limit makes an unreadable stack reserve as much as a full
			// transport load.
			return limit();
		}
	}

	/**
	 * Rebuilds a `Ref` for one end of a trip. If its block entity is still referenced, the target
	 * is recreated and must still be the block entity the level holds at that position; otherwise
	 * the result is null. If it is not referenced, the stored target is used. The key always comes
	 * from the trip, not from a fresh lookup.
	 */
	static RebalanceRouter.Ref tripRef(
			Trip trip,
			boolean source,
			Object level
	) throws Exception {
		Object blockEntity = (source ? trip.sourceBlockEntity : trip.destinationBlockEntity).get();
		Object target = null;
		if (blockEntity != null) {
			target = manager(
					"createTarget",
					blockEntity,
					level
			);
			if (target == null)
				return null;
			Object position = manager("targetPos", target);
			Method getter = find(level.getClass(), new String[] {"getBlockEntity"}, 1);
			if (getter != null && getter.invoke(level, position) != blockEntity)
				return null;
		} else {
			target = (source ? trip.sourceTarget : trip.destinationTarget).get();
		}
		if (target == null)
			return null;
		var container = manager(
				"targetContainer",
				target
		);
		return container == null
				? null
				: new RebalanceRouter.Ref(
				target,
				container,
				source ? trip.source : trip.destination
		);
	}

	/**
	 * Continues an existing trip. A null result means that no decision was made and `choose` must
	 * plan again, while an `Optional` is the answer. A held stack with a different fingerprint
	 * ends the trip, and an empty hand after pickup means the trip is over. The destination must
	 * resolve, lie in the search area and be reachable. A golem holding items is sent to the
	 * destination; otherwise the source slot must still hold the same item and the destination
	 * must have room.
	 */
	static Optional<?> direct(
			Object behavior,
			Object level,
			Object golem,
			Object held,
			Object searchArea,
			int mode
	) throws Exception {
		Trip trip = TRIPS.get(golem);
		// A trip from another mode or level is ignored but kept here; `expire` is what removes
		// trips whose mode no longer matches.
		if (trip == null || trip.mode != mode || trip.world.get() != level)
			return null;

		if (!empty(held) &&
				!trip.fingerprint.equals(RoutingV2.stackFingerprint(held))) {
			release(golem);
			return null;
		}

		if (empty(held) && trip.picked) {
			AdaptiveRouting.changed(trip.network);
			release(golem);
			return null;
		}

		RebalanceRouter.Ref destination = tripRef(trip, false, level);
		if (destination == null ||
				(searchArea != null && !(boolean) manager(
						"inside",
						searchArea,
						manager("targetPos", destination.target)
				)) ||
				!reachable(
						behavior,
						level,
						golem,
						destination
				)) {
			return null;
		}

		// Holding the planned item means it is carried now, so the trip is marked picked and its
		// reservation is set to the held count.
		if (!empty(held)) {
			if (available(
					trip.network,
					destination,
					held,
					golem
			) <= 0L) {
				return null;
			}

			updateDestination(trip, destination);
			trip.amount = count(held);
			trip.picked = true;
			trip.expiry = System.currentTimeMillis() + 60_000L;
			return Optional.of(destination.target);
		}

		RebalanceRouter.Ref source = tripRef(trip, true, level);
		// Held-item trips, with slot -1, stop here and fall back to full planning.
		if (source == null ||
				trip.slot < 0 ||
				trip.slot >= size(source.container) ||
				!reachable(
						behavior,
						level,
						golem,
						source
				)) {
			return null;
		}

		Object stack = get(source.container, trip.slot);
		if (empty(stack) ||
				!trip.fingerprint.equals(RoutingV2.stackFingerprint(stack)) ||
				available(
						trip.network,
						destination,
						stack,
						golem
				) <= 0L) {
			return null;
		}

		// The source handles are refreshed so that `pickup` compares against the container this
		// pass resolved.
		trip.sourceContainer = new WeakReference<>(source.container);
		trip.sourceTarget = new WeakReference<>(source.target);
		updateDestination(trip, destination);
		return Optional.of(source.target);
	}

	/**
	 * Answers whether the golem can reach a container, caching per golem and key. Locked or
	 * blocked targets are cached as false for 3_000 ms. Otherwise the golem's navigation builds a
	 * path to the target position, the behavior derives the spot to stand on, checks distance, and
	 * gives the final verdict, which is cached for 1_000 ms when reachable and 3_000 ms when not.
	 */
	static boolean reachable(
			Object behavior,
			Object level,
			Object golem,
			RebalanceRouter.Ref destination
	) throws Exception {
		Map<String, PathResult> cache = PATHS.computeIfAbsent(golem, ignored -> new HashMap<>());
		long now = worldTime(level);
		PathResult cached = cache.get(destination.key);
		if (cached != null && cached.expiry > now)
			return cached.reachable;
		// A cache with more than 512 entries is cleared all at once instead of evicted entry by
		// entry.
		if (cache.size() > 512)
			cache.clear();

		if ((boolean) invoke(
				behavior,
				new String[] {"isContainerLocked"},
				destination.target
		)) {
			cache.put(
					destination.key,
					new PathResult(now + 3_000L, false)
			);
			return false;
		}
		if ((boolean) invoke(
				behavior,
				new String[] {"isTargetBlocked"},
				level,
				destination.target
		)) {
			cache.put(
					destination.key,
					new PathResult(now + 3_000L, false)
			);
			return false;
		}

		var navigation = invoke(golem, new String[] {"getNavigation"});
		Object position = manager(
				"targetPos",
				destination.target
		);
		var path = invoke(
				navigation,
				new String[] {"createPath"},
				position,
				0
		);
		var reach = invoke(
				behavior,
				new String[] {"getPositionToReachTargetFrom"},
				path,
				golem
		);
		Method range = find(
				behavior.getClass(),
				new String[] {"getInteractionRange"},
				1
		);
		// `getInteractionRange` is invoked with no receiver, so it has to be static; without it
		// the range is 2.0.
		double distance = range == null ? 2.0D : ((Number) range.invoke(null, golem)).doubleValue();
		boolean close = (boolean) invoke(
				behavior,
				new String[] {"isWithinTargetDistance"},
				distance,
				destination.target,
				level,
				golem,
				reach
		);
		boolean result = (boolean) invoke(
				behavior,
				new String[] {"targetIsReachableFromPosition"},
				level,
				close,
				reach,
				destination.target,
				golem
		);
		cache.put(
				destination.key,
				new PathResult(now + (result ? 1_000 : 3_000), result)
		);
		return result;
	}

	static RebalanceRouter.Ref byKey(
			List<RebalanceRouter.Ref> refs,
			String key
	) {
		for (RebalanceRouter.Ref reference : refs) {
			if (reference.key.equals(key))
				return reference;
		}
		return null;
	}

	/**
	 * Points the trip at a new destination and stores its target, container and block entity
	 * weakly; a block entity that cannot be read leaves null, and `resolveDestination` then uses
	 * the stored container.
	 */
	static void updateDestination(Trip trip, RebalanceRouter.Ref destination) {
		trip.destination = destination.key;
		trip.destinationTarget = new WeakReference<>(destination.target);
		trip.destinationContainer = new WeakReference<>(destination.container);
		Object blockEntity = null;
		try {
			blockEntity = invoke(
					destination.target,
					new String[] {"blockEntity"}
			);
		} catch (Exception ignored) {}
		trip.destinationBlockEntity = new WeakReference<>(blockEntity);
	}

	/**
	 * Returns the destination container for `pickup`. When the block entity or level is gone it
	 * falls back to the weakly held container. When the level now holds a different block entity
	 * at that position, it returns null.
	 */
	static Object resolveDestination(Trip trip) throws Exception {
		Object blockEntity = trip.destinationBlockEntity.get();
		Object level = trip.world.get();
		if (blockEntity == null || level == null)
			return trip.destinationContainer.get();
		var target = manager(
				"createTarget",
				blockEntity,
				level
		);
		if (target == null)
			return null;
		Object position = manager("targetPos", target);
		Method getter = find(level.getClass(), new String[] {"getBlockEntity"}, 1);
		if (getter != null && getter.invoke(level, position) != blockEntity)
			return null;
		return manager(
				"targetContainer",
				target
		);
	}

	static long load(Object container) throws Exception {
		return ((Number) routing("containerLoad", container)).longValue();
	}

	static void initializeHomes(
			Network network,
			int mode,
			List<RebalanceRouter.Ref> refs
	) throws Exception {
		AdaptiveRouting.refresh(network, mode, refs);
	}

	static RebalanceRouter.Ref destination(
			Network network,
			int mode,
			Object stack,
			List<RebalanceRouter.Ref> refs,
			String source,
			Object golem,
			boolean fallback
	) throws Exception {
		// `fallback` is true in `choose` when the slot being scanned belongs to a container that
		// is itself a destination.
		return AdaptiveRouting.destination(
				network,
				mode,
				stack,
				refs,
				source,
				golem,
				fallback
		);
	}

	/**
	 * Decides where a golem should go next and returns its target, or empty when there is nowhere
	 * to go.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized Optional<?> choose(
			Object behavior,
			Object level,
			Object golem,
			Object held,
			List<?> blockEntities,
			Set<?> visited,
			Set<?> unreachable,
			Object searchArea
	) {
		try {
			int mode = SorterModeManager.getMode(golem);
			// A mode below 1 turns sorting off for this golem, so any trip it held is dropped.
			if (mode < 1) {
				release(golem);
				return Optional.empty();
			}

			// Stale trips are cleared first so they do not claim slots or reserve space during
			// planning.
			expire();
			// The idle marker is cleared here and only set again if this pass ends in the idle
			// branch.
			IDLE_INPUTS.remove(golem);

			Optional<?> active = direct(
					behavior,
					level,
					golem,
					held,
					searchArea,
					mode
			);
			// An `Optional` from `direct`, even an empty one, is final; only null continues to
			// full planning.
			if (active != null)
				return active;

			// The context is set only for the planning below and is removed in the `finally` block
			// on every exit.
			AdaptiveRouting.CONTEXT.set(
					new AdaptiveRouting.Context(
							behavior,
							level,
							golem
					)
			);

			var inputPredicate = (Predicate<Object>) call(
					RebalanceRouter.class,
					"predicateField",
					behavior,
					"sourceBlockType"
			);
			var outputPredicate = (Predicate<Object>) call(
					RebalanceRouter.class,
					"predicateField",
					behavior,
					"destinationBlockType"
			);
			// Sorted maps keep the scan order the same from call to call. `putIfAbsent` keeps the
			// first ref for each canonical key, so block entities that map to the same key count
			// once.
			Map<String, RebalanceRouter.Ref> sources = new TreeMap<>();
			Map<String, RebalanceRouter.Ref> destinations = new TreeMap<>();
			for (Object entry : blockEntities) {
				Object state = manager(
						"blockState",
						entry
				);
				boolean source = inputPredicate.test(state);
				boolean destination = outputPredicate.test(state);
				// A container can pass both tests and then appears in both maps.
				if (!source && !destination)
					continue;
				Object target = manager(
						"createTarget",
						entry,
						level
				);
				if (target == null)
					continue;
				Object position = manager("targetPos", target);
				if (searchArea != null && !(boolean) manager(
						"inside",
						searchArea,
						position
				)) {
					continue;
				}
				Object container = manager(
						"targetContainer",
						target
				);
				if (container == null)
					continue;
				String key = LogicalContainerKey.canonical(
						behavior,
						target,
						String.valueOf(manager(
								"targetKey",
								target
						))
				);
				if (key == null)
					continue;
				var reference = new RebalanceRouter.Ref(
						target,
						container,
						key
				);
				if (source)
					sources.putIfAbsent(
							key,
							reference
					);
				if (destination)
					destinations.putIfAbsent(
							key,
							reference
					);
			}

			List<RebalanceRouter.Ref> outputRefs = new ArrayList<>(destinations.values());
			List<RebalanceRouter.Ref> networkRefs = new ArrayList<>(sources.values());
			// The network is formed from every source and destination key; duplicates are harmless
			// because `network` only uses their key set.
			networkRefs.addAll(outputRefs);
			Network network = network(level, networkRefs);
			initializeHomes(
					network,
					mode,
					outputRefs
			);
			Trip trip = TRIPS.get(golem);

			// A golem already holding items is routed straight to a destination. A new trip with
			// no source and slot -1 is created only if none exists; an existing trip passes its
			// source to the routing call.
			if (!empty(held)) {
				RebalanceRouter.Ref destination = destination(
						network,
						mode,
						held,
						outputRefs,
						trip == null ? null : trip.source,
						golem,
						false
				);
				if (destination == null)
					return Optional.empty();
				if (trip == null) {
					trip = new Trip(
							network,
							mode,
							null,
							destination,
							-1,
							held,
							level
					);
					TRIPS.put(
							golem,
							trip
					);
				}
				updateDestination(trip, destination);
				trip.picked = true;
				trip.amount = count(held);
				trip.expiry = System.currentTimeMillis() + 60_000L;
				return Optional.of(destination.target);
			}

			// With an empty hand any old trip is dropped before a new one is planned.
			release(golem);
			Map<String, RebalanceRouter.Ref> routeSources =
					new LinkedHashMap<>();
			List<RebalanceRouter.Ref> order =
					new ArrayList<>(outputRefs);
			// Destinations are ordered by their position in `smartOrder`, highest first; keys not
			// in that list get -1 and sort last. For example, `smartOrder` [a,b,c] yields c, b, a
			// and then the rest.
			order.sort(Comparator.comparingInt(
					(RebalanceRouter.Ref reference) ->
							network.index.smartOrder.indexOf(reference.key)
			).reversed());
			// When set, destinations are scanned before sources, so storage containers get their
			// turn to be tidied. Insertion order plus `putIfAbsent` keep each key at its first
			// position.
			if (network.cleanStorageNext) {
				for (RebalanceRouter.Ref reference : order)
					routeSources.putIfAbsent(
							reference.key,
							reference
					);
			}
			for (RebalanceRouter.Ref reference : sources.values())
				routeSources.putIfAbsent(
						reference.key,
						reference
				);
			for (RebalanceRouter.Ref destination : order)
				routeSources.putIfAbsent(
						destination.key,
						destination
				);
			// The first reachable container that has an unclaimed, non-empty slot with a
			// destination that has room wins, and a plan is made for it.
			for (RebalanceRouter.Ref reference : routeSources.values()) {
				if (!reachable(
						behavior,
						level,
						golem,
						reference
				)) {
					continue;
				}
				for (int slot = 0; slot < size(reference.container); slot++) {
					Object stack = get(
							reference.container,
							slot
					);
					if (empty(stack) ||
							claimed(
									network,
									reference.key,
									slot,
									golem
							)) {
						continue;
					}
					RebalanceRouter.Ref destination = destination(
							network,
							mode,
							stack,
							outputRefs,
							reference.key,
							golem,
							destinations.containsKey(reference.key)
					);
					long space = destination == null
							? 0L
							: available(
							network,
							destination,
							stack,
							golem
					);
					// Storage containers may compact stacks into their own earlier slots.
					if (destination == null && destinations.containsKey(reference.key)) {
						space = earlierMergeRoom(
								reference.container,
								slot,
								stack
						);
						// For example, a stack of 10 in slot 5 with a matching stack of 50 out of
						// 64 in slot 2 gives a room of 14, and the container becomes its own
						// destination.
						if (space > 0L)
							destination = reference;
					}
					if (destination == null)
						continue;
					Trip planned = new Trip(
							network,
							mode,
							reference,
							destination,
							slot,
							stack,
							level
					);
					// The amount is the least of the transport limit, the stack count and the
					// room: 16, 64 and 71 give 16, while a room of 10 gives 10.
					planned.amount =
							(int) Math.min(
									Math.min(
											limit(),
											count(stack)
									),
									space
							);
					TRIPS.put(
							golem,
							planned
					);
					// The plan is mirrored into the router state; `release` and `expire` remove it
					// together with the trip.
					network.state.golemPlans.put(
							golem,
							new RebalanceRouter.Plan(
									mode,
									reference.key,
									destination.key,
									slot,
									planned.fingerprint
							)
					);
					// If this pickup came from a source, the next scan starts with destinations;
					// if it came from a destination only, the next scan starts with sources.
					network.cleanStorageNext = sources.containsKey(
							reference.key
					);
					return Optional.of(reference.target);
				}
			}

			// With nothing to move, the golem heads to the nearest reachable source by squared
			// distance. That container is recorded so `pickup` can treat arrival there as an idle
			// stop.
			List<RebalanceRouter.Ref> idle = new ArrayList<>(sources.values());
			idle.sort(Comparator.comparingDouble(
					reference -> idleDistance(
							golem,
							reference
					)
			));
			for (RebalanceRouter.Ref reference : idle) {
				if (reachable(
						behavior,
						level,
						golem,
						reference
				)) {
					IDLE_INPUTS.put(
							golem,
							new WeakReference<>(reference.container)
					);
					return Optional.of(reference.target);
				}
			}
			return Optional.empty();
		} catch (Throwable error) {
			warn(error);
			return Optional.empty();
		} finally {
			AdaptiveRouting.CONTEXT.remove();
		}
	}

	static double idleDistance(
			Object golem,
			RebalanceRouter.Ref reference
	) {
		try {
			return ((Number) invoke(
					manager(
							"targetPos",
							reference.target
					),
					new String[] {"distToCenterSqr"},
					invoke(
							golem,
							new String[] {"position"}
					)
			)).doubleValue();
		} catch (Exception ignored) {
			// A distance that cannot be read becomes 0, which sorts that source first.
			return 0.0D;
		}
	}

	/**
	 * Starts an idle pause only for a sorting golem with no trip and a recorded idle container;
	 * `remove` uses up the marker, so a second call does nothing. It sets the cooldown memory to
	 * 100 and flags the golem for `holdIdle`.
	 */
	public static synchronized void idleCooldown(
			Object behavior,
			Object golem
	) {
		if (SorterModeManager.getMode(golem) < 1 ||
				TRIPS.get(golem) != null ||
				IDLE_INPUTS.remove(golem) == null) {
			return;
		}
		try {
			invoke(
					invoke(
							golem,
							new String[] {"getBrain"}
					),
					new String[] {"setMemory"},
					idleMemory(),
					100
			);
			IDLE_PAUSES.put(
					golem,
					true
			);
		} catch (Exception error) {
			warn(error);
		}
	}

	static Object idleMemory() throws Exception {
		// Reads a public static `Supplier` field from another mod's class and returns what it
		// supplies, which is the memory type used for the cooldown.
		return ((Supplier<?>) Class.forName(
				"com.github.smallinger.copperagebackport.ModMemoryTypes"
		).getField("TRANSPORT_ITEMS_COOLDOWN_TICKS").get(null)).get();
	}

	/**
	 * Runs for paused golems only. The pause ends and the cooldown memory is erased if sorting is
	 * off, a trip exists or the hand is full. It also ends when the cooldown is missing or not
	 * positive. Otherwise the walk target is erased and navigation stopped, so the golem stays
	 * put.
	 */
	public static synchronized void holdIdle(Object golem) {
		if (!IDLE_PAUSES.containsKey(golem))
			return;

		try {
			Object brain = invoke(
					golem,
					new String[] {"getBrain"}
			);
			if (SorterModeManager.getMode(golem) < 1 ||
					TRIPS.get(golem) != null ||
					!empty(invoke(
							golem,
							new String[] {"getMainHandItem"}
					))) {
				IDLE_PAUSES.remove(golem);
				invoke(
						brain,
						new String[] {"eraseMemory"},
						idleMemory()
				);
				return;
			}

			var cooldown = (Optional<?>) invoke(
					brain,
					new String[] {"getMemory"},
					idleMemory()
			);
			if (cooldown.isEmpty() || ((Number) cooldown.get()).intValue() <= 0) {
				IDLE_PAUSES.remove(golem);
				return;
			}

			Class<?> memories = Class.forName("net.minecraft.world.entity.ai.memory.MemoryModuleType");
			Field walkTarget = memories.getField("WALK_TARGET");
			invoke(
					brain,
					new String[] {"eraseMemory"},
					walkTarget.get(null)
			);
			invoke(
					invoke(
							golem,
							new String[] {"getNavigation"}
					),
					new String[] {"stop"}
			);
		} catch (Exception error) {
			warn(error);
		}
	}

	/**
	 * Logs each distinct class-and-message pair at most once every 30 seconds. Once more than 64
	 * messages are tracked the map is cleared, which lets suppressed messages through again.
	 */
	static void warn(Throwable error) {
		String message = error.getClass().getName() + ":" + error.getMessage();
		long now = System.currentTimeMillis();
		if (WARNINGS.getOrDefault(message, 0L) >= now)
			return;
		if (WARNINGS.size() > 64)
			WARNINGS.clear();
		WARNINGS.put(
				message,
				now + 30_000L
		);
		System.getLogger("CopperGolemSmartSorter")
				.log(
				System.Logger.Level.WARNING,
				"Sorter transaction failed: " + message
		);
	}

	/**
	 * Treats the golem as holding `stack` if the hand item is the same object, or an equal item
	 * with the same tags and the same count.
	 */
	static boolean holds(Object golem, Object stack) throws Exception {
		var held = invoke(
				golem,
				new String[] {"getMainHandItem"}
		);
		return held == stack ||
				(!empty(held) &&
						RoutingV2.sameItemSameTags(held, stack) &&
						count(held) == count(stack));
	}

	/**
	 * Puts `stack` into the main hand and reports success. If `setItemSlot` throws, it still
	 * succeeds when the golem already holds the stack, and the hand is checked afterwards wherever
	 * `getMainHandItem` exists. Marking the drop as guaranteed is optional. Every failure returns
	 * false instead of throwing.
	 */
	public static boolean equip(Object golem, Object stack) {
		try {
			Class<?> slotType = Class.forName(
					"net.minecraft.world.entity.EquipmentSlot"
			);
			@SuppressWarnings({"rawtypes", "unchecked"})
			Enum slot = Enum.valueOf((Class<Enum>) slotType.asSubclass(Enum.class), "MAINHAND");
			try {
				invoke(
						golem,
						new String[] {"setItemSlot"},
						slot,
						stack
				);
			} catch (Exception error) {
				if (!holds(
						golem,
						stack
				))
					return false;
			}
			if (find(golem.getClass(), new String[] {"getMainHandItem"}, 0) != null &&
					!holds(
							golem,
							stack
					)) {
				return false;
			}

			try {
				var setter = find(
						golem.getClass(),
						new String[] {"setGuaranteedDrop"},
						1
				);
				if (setter != null)
					setter.invoke(
							golem,
							slot
					);
			} catch (Exception ignored) {}
			return true;
		} catch (Throwable error) {
			warn(error);
			return false;
		}
	}

	/**
	 * Runs when a golem reaches a container to take items. It returns false only when sorting is
	 * off, and true whenever it has dealt with the interaction, failures included. An idle arrival
	 * cancels the interaction and starts the cooldown. A planned pickup must still match its trip,
	 * hand, slot fingerprint and destination.
	 */
	public static synchronized boolean pickup(
			Object behavior,
			Object golem,
			Object container,
			Object callback
	) {
		if (SorterModeManager.getMode(golem) < 1)
			return false;

		var idle = IDLE_INPUTS.get(golem);
		if (TRIPS.get(golem) == null &&
				idle != null &&
				idle.get() == container) {
			try {
				invoke(
						behavior,
						new String[] {"stopTargetingCurrentTarget"},
						golem
				);
				idleCooldown(
						behavior,
						golem
				);
				invoke(
						callback,
						new String[] {"cancel"}
				);
			} catch (Exception error) {
				warn(error);
			}
			return true;
		}

		Object held = null;
		Object previous = null;
		int slot = -1;
		boolean equipped = false;
		try {
			Trip trip = TRIPS.get(golem);
			if (trip == null ||
					trip.expiry < System.currentTimeMillis() ||
					trip.picked ||
					trip.mode != SorterModeManager.getMode(golem) ||
					trip.sourceContainer.get() != container) {
				throw new IllegalStateException(
						"Stale pickup plan"
				);
			}
			if (!empty(invoke(
					golem,
					new String[] {"getMainHandItem"}
			))) {
				throw new IllegalStateException(
						"Main hand occupied"
				);
			}

			slot = trip.slot;
			Object stack = get(container, slot);
			if (empty(stack) ||
					!trip.fingerprint.equals(RoutingV2.stackFingerprint(stack))) {
				throw new IllegalStateException(
						"Source slot changed"
				);
			}

			Object destination = resolveDestination(trip);
			if (destination == null)
				throw new IllegalStateException("Destination unloaded");

			// When source and destination share a key, only compaction into earlier slots counts;
			// otherwise the room is `available` at the resolved container, which needs only its
			// container and key, not a target.
			long accepted = Objects.equals(trip.source, trip.destination)
					? earlierMergeRoom(
					container,
					slot,
					stack
			)
					: available(
					trip.network,
					new RebalanceRouter.Ref(
							null,
							destination,
							trip.destination
					),
					stack,
					golem
			);
			// For example, a count of 64, a limit of 16, a trip amount of 16 and 10 accepted give
			// 10.
			int amount = (int) Math.min(
					Math.min(
							Math.min(
									count(stack),
									limit()
							),
							trip.amount
					),
					accepted
			);
			if (amount <= 0)
				throw new IllegalStateException(
						"Destination filled before pickup"
				);

			// A copy of the whole slot is taken before removing anything, so the failure path
			// below can restore it.
			previous = invoke(
					stack,
					new String[] {"copy"}
			);
			held = invoke(
					container,
					new String[] {"removeItem"},
					slot,
					amount
			);
			if (empty(held))
				throw new IllegalStateException(
						"Nothing extracted"
				);
			equipped = equip(
					golem,
					held
			);
			if (!equipped)
				throw new IllegalStateException("Cannot equip pickup");

			trip.picked = true;
			trip.amount = count(held);
			trip.expiry = System.currentTimeMillis() + 60_000L;
			AdaptiveRouting.changed(trip.network);
			try {
				invoke(
						container,
						new String[] {"setChanged"}
				);
			} catch (Exception error) {
				warn(error);
			}
			try {
				invoke(
						behavior,
						new String[] {"clearMemoriesAfterMatchingTargetFound"},
						golem
				);
			} catch (Exception error) {
				warn(error);
			}
			return true;
		} catch (Throwable error) {
			// Put the extracted items back, or hand them to the golem or drop them.
			if (!equipped && previous != null && slot >= 0) {
				try {
					if (held != null && holds(
							golem,
							held
					))
						equipped = true;
					if (!equipped) {
						var current = get(container, slot);
						int original = count(previous);
						int currentCount = empty(current) ? 0 : count(current);
						// If the slot now holds more than before, or a different item, overwriting
						// it would destroy items, so the extracted stack goes to the golem's hand
						// or is spawned in the world instead.
						if (currentCount > original || (!empty(current) && !RoutingV2.sameItemSameTags(current, previous))) {
							if (held == null ||
									empty(held) ||
									equip(golem, held));
							else
								invoke(
										golem,
										new String[] {"spawnAtLocation"},
										held
								);
						} else {
							// Otherwise the slot is overwritten with the saved copy, and any
							// shortfall is equipped or dropped; for example, an original of 20 and
							// 5 left in the slot after a failed restore gives 15.
							try {
								invoke(
										container,
										new String[] {"setItem"},
										slot,
										previous
								);
							} catch (Throwable restoreError) {
								warn(restoreError);
							}
							var after = get(container, slot);
							int afterCount = empty(after) ? 0 : count(after);
							if (afterCount < original) {
								var drop = invoke(
										previous,
										new String[] {"copy"}
								);
								invoke(
										drop,
										new String[] {"setCount"},
										original - afterCount
								);
								if (!equip(golem, drop))
									invoke(
											golem,
											new String[] {"spawnAtLocation"},
											drop
									);
							}
						}
					}
				} catch (Throwable restoreError) {
					warn(restoreError);
				}
			}
			// Every failure ends the trip so the next `choose` plans from scratch.
			release(golem);
			try {
				invoke(
						behavior,
						new String[] {"stopTargetingCurrentTarget"},
						golem
				);
			} catch (Exception ignored) {}
			warn(error);
			return true;
		} finally {
			// The callback is cancelled on every planned-pickup path, whether it succeeds or
			// fails; the idle path cancels it itself.
			try {
				invoke(
						callback,
						new String[] {"cancel"}
				);
			} catch (Exception error) {
				warn(error);
			}
		}
	}

	/**
	 * Same effective maximum as in `capacity`: the item's maximum, lowered to the container's own
	 * stack size when that can be read.
	 */
	static int stackLimit(
			Object container,
			Object stack
	) throws Exception {
		int limit = ((Number) routing("stackMax", stack)).intValue();
		Method containerLimit = find(container.getClass(), new String[] {"getMaxStackSize"}, 0);
		if (containerLimit != null)
			limit = Math.min(limit, ((Number) containerLimit.invoke(container)).intValue());
		return limit;
	}

	/**
	 * Room for `stack` in the slots before `slot` that already hold the same item and accept it.
	 * Empty earlier slots add nothing, so this measures compaction only.
	 */
	static long earlierMergeRoom(
			Object container,
			int slot,
			Object stack
	) throws Exception {
		long room = 0L;
		int limit = stackLimit(container, stack);
		for (int index = 0; index < slot; index++) {
			var target = get(container, index);
			if (!empty(target) && RoutingV2.sameItemSameTags(target, stack) &&
					(boolean) routing("canPlace", container, index, stack)) {
				room += Math.max(0, limit - count(target));
			}
		}
		return room;
	}

	/**
	 * Puts as much of the held stack as fits into the container. The trip's amount is updated to
	 * what is left, and the behavior is told to clear its memories or to stop targeting. The trip
	 * itself is not released here; the next `choose` sees an empty hand on a picked trip and
	 * releases it through `direct`.
	 */
	public static synchronized void smartDeposit(
			Object behavior,
			Object golem,
			Object container,
			Object callback
	) {
		if (SorterModeManager.getMode(golem) < 1)
			return;
		try {
			var held = invoke(
					golem,
					new String[] {"getMainHandItem"}
			);
			// The limit is computed once from the held stack and used for every slot.
			int limit = stackLimit(
					container,
					held
			);
			// First pass tops up matching stacks, second pass fills empty slots.
			for (int pass = 0; pass < 2 && !empty(held); pass++) {
				// The container size is read again on each iteration, and the loop stops as soon
				// as the hand is empty.
				for (int slot = 0; slot < size(container) && !empty(held); slot++) {
					var target = get(
							container,
							slot
					);
					boolean empty = empty(target);
					if ((pass == 0 ? empty : !empty) ||
							(!empty &&
									!RoutingV2.sameItemSameTags(
											target,
											held
									)) ||
							!(boolean) routing("canPlace", container, slot, held)) {
						continue;
					}

					int before = empty ? 0 : count(target);
					int amount = Math.min(
							count(held),
							Math.max(
									0,
									limit - before
							)
					);
					if (amount <= 0)
						continue;

					// The copy comes from the held stack for an empty slot and from the existing
					// stack for a merge, so neither original changes before the write.
					var after = invoke(
							empty ? held : target,
							new String[] {"copy"}
					);
					invoke(
							after,
							new String[] {"setCount"},
							before + amount
					);
					try {
						invoke(
								container,
								new String[] {"setItem"},
								slot,
								after
						);
					} catch (Throwable error) {
						warn(error);
					}
					var actual = get(
							container,
							slot
					);
					// What was accepted is measured by reading the slot back, so the held stack
					// only loses what actually landed: with 40 before, 24 offered and 60 read
					// back, 20 are removed.
					int accepted = (!empty(actual) && RoutingV2.sameItemSameTags(actual, held)) ?
							Math.max(0, Math.min(amount, count(actual) - before)) : 0;
					if (accepted > 0)
						invoke(
								held,
								new String[] {"setCount"},
								count(held) - accepted
						);
				}
			}

			Trip trip = TRIPS.get(golem);
			if (trip != null) {
				trip.amount = safeCount(held);
				AdaptiveRouting.changed(trip.network);
			}
			invoke(
					container,
					new String[] {"setChanged"}
			);
			invoke(
					behavior,
					new String[] {empty(held) ? "clearMemoriesAfterMatchingTargetFound" : "stopTargetingCurrentTarget"},
					golem
			);
		} catch (Throwable error) {
			warn(error);
		} finally {
			// The callback is cancelled whether the deposit succeeded or failed.
			try {
				invoke(
						callback,
						new String[] {"cancel"}
				);
			} catch (Throwable error) {
				warn(error);
			}
		}
	}
}

/*
 * Picks a destination for an item stack among free container references, keeping each item
 * namespace tied to one home container whose key is stored in the router's modHomes map.
 * destinationForMod resolves the stack's namespace through resolveNamespace, which tries the item
 * registry, then the description id, then the class's package, and caches the answer per item
 * object. Container queries (accept, emptiness, size, slot read, stack emptiness) are delegated by
 * reflection to static methods of RebalanceRouter, each looked up once and kept in a volatile
 * field. The router's home map is read and written in place, so a home chosen here persists for
 * later calls on the same router.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Mod-based destination routing for suitable free containers.
 *
 * <p>All game access goes through reflection. Each item namespace keeps one home container,
 * remembered by key in the router's {@code modHomes} map.</p>
 *
 * <pre>
 *   processor = destinationForMod(router, stack, freeRefs)
 *     1. namespace of the stack
 *     2. the remembered home, if still among freeRefs and it accepts the stack
 *     3. if a home is remembered, another non-home container holding only this namespace
 *        that accepts the stack (overflow-reuse, home unchanged)
 *     4. if no home is remembered, such a container becomes the home (home-existing)
 *     5. an empty non-home container that accepts the stack: becomes the home if none is
 *        remembered (home-new), otherwise it is used as overflow (overflow-new)
 *     6. otherwise null
 * </pre>
 */
public final class ModRoutingFix {

    /**
     * Weak keys let item objects leave the cache when nothing else holds them; the synchronized
     * wrapper guards concurrent lookups. Stored values are already lower-cased.
     */
    private static final Map<Object, String> NS_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<String> LOGGED = Collections.synchronizedSet(new HashSet<>());

    /**
     * Reflected RebalanceRouter methods, resolved lazily on first use; a racing first call only
     * repeats the lookup.
     */
    private static volatile Method CAN_ACCEPT, CONTAINER_EMPTY, CONTAINER_SIZE, CONTAINER_GET, STACK_EMPTY;

    private ModRoutingFix() {}

    /** Returns the mod-dedicated suitable free container, or null if none fits. */
    public static Object destinationForMod(Object router, Object stack, List<?> free) {
        try {
            // Any missing input or an empty candidate list means there is nowhere to route.
            if (router == null || stack == null || free == null || free.isEmpty()) return null;
            String ns = resolveNamespace(stack);
            // Blank namespaces are treated as vanilla, so such items share the minecraft home.
            if (ns == null || ns.isBlank()) ns = "minecraft";

            // The map is the router's own object, so the puts below change the router's state
            // directly; a missing field ends in the catch and yields null.
            Field homesField = field(router, "modHomes");
            @SuppressWarnings("unchecked")
            Map<String, String> homes = (Map<String, String>) homesField.get(router);
            String primaryKey = homes.get(ns);
            // Free entries are references holding a key and a container.
            Object primaryRef = findRef(free, primaryKey);
            // The home wins whenever it is still among the free refs and accepts the stack; a key
            // that is not among them gives a null primaryRef and falls through.
            if (primaryRef != null && canAccept(refContainer(primaryRef), stack)) return primaryRef;
            // Snapshot of every key that is some namespace's home, taken before any put below;
            // these containers are skipped by all later passes.
            Set<String> homeKeys = new HashSet<>(homes.values());

            // Home exists but cannot take the stack: reuse a non-home container of the same namespace.
            if (primaryKey != null) {
                for (Object ref : free) {
                    if (ref == null || ref == primaryRef) continue;
                    String key = refKey(ref);
                    if (homeKeys.contains(key)) continue;
                    Object c = refContainer(ref);
                    // containsOnlyNamespace is false for an empty container, so this pass only
                    // reuses a container already holding items of this namespace, such as a second
                    // chest already filled with examplemod items.
                    if (containsOnlyNamespace(c, ns) && canAccept(c, stack)) {
                        logOnce("overflow-reuse:" + ns + ":" + key, "[CGSS] MOD-OVERFLOW-REUSE ns=" + ns + " -> " + key);
                        return ref;
                    }
                }
            }

            // No home yet: adopt a free container that already holds only this namespace.
            if (primaryKey == null) {
                for (Object ref : free) {
                    if (ref == null) continue;
                    String key = refKey(ref);
                    if (homeKeys.contains(key)) continue;
                    Object c = refContainer(ref);
                    if (!containsOnlyNamespace(c, ns)) continue;
                    if (!canAccept(c, stack)) continue;
                    // Adopting writes into the router's map, so later calls for this namespace go
                    // straight to this container through the home check above.
                    homes.put(ns, key);
                    logOnce("home-existing:" + ns + ":" + key, "[CGSS] MOD-HOME ns=" + ns + " -> " + key);
                    return ref;
                }
            }

            // Last pass: the first empty non-home container that accepts the stack, in list order;
            // reached both when a home exists and when none does.
            for (Object ref : free) {
                if (ref == null) continue;
                String key = refKey(ref);
                if (homeKeys.contains(key)) continue;
                Object c = refContainer(ref);
                if (containerEmpty(c) && canAccept(c, stack)) {
                    if (primaryKey == null) {
                        homes.put(ns, key);      // register new home
                        logOnce("home-new:" + ns + ":" + key, "[CGSS] MOD-HOME ns=" + ns + " -> " + key);
                        return ref;
                    } else {
                        logOnce("overflow-new:" + ns + ":" + key,
                                "[CGSS] MOD-OVERFLOW ns=" + ns + " primary=" + primaryKey + " -> " + key);
                        return ref;
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            // Any reflective failure, such as a missing field or router method, is swallowed and
            // the stack is routed nowhere.
            logOnce("route-error:" + t.getClass().getName(), "[CGSS] MOD-ROUTE-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    /** Resolves the namespace of a stack via registry, with fallbacks. */
    public static String resolveNamespace(Object stack) {
        try {
            Object item = stackItem(stack);
            // A stack with no reachable item is treated as vanilla.
            if (item == null) return "minecraft";
            // Keys are item objects, so all stacks of one item share an entry and a hit skips
            // every reflective lookup.
            String cached = NS_CACHE.get(item);
            if (cached != null) return cached;
            String ns = registryNamespace(item);
            if (ns == null) ns = descriptionNamespace(item);
            if (ns == null) ns = packageNamespace(item);
            if (ns == null || ns.isBlank()) ns = "minecraft";
            // Lower-casing keeps results comparable with Objects.equals in containsOnlyNamespace,
            // so ExampleMod becomes examplemod.
            ns = ns.toLowerCase(Locale.ROOT);
            NS_CACHE.put(item, ns);
            return ns;
        } catch (Throwable t) {
            // Failures are not cached, so a later call for the same item tries again.
            return "minecraft";
        }
    }

    // ---- namespace resolution ----

    private static Object stackItem(Object stack) throws Exception {
        if (stack == null) return null;
        // Tries a no-arg getItem first; if it is missing or returns null, falls back to any no-arg
        // method whose return type name ends in .Item, taking the first non-null result.
        Method m = findNamedNoArg(stack.getClass(), "getItem");
        if (m != null) { m.setAccessible(true); Object i = m.invoke(stack); if (i != null) return i; }
        for (Method cand : allMethods(stack.getClass())) {
            if (cand.getParameterCount() != 0) continue;
            String rt = cand.getReturnType().getName();
            if (!(rt.equals("net.minecraft.world.item.Item") || rt.endsWith(".Item"))) continue;
            try { cand.setAccessible(true); Object i = cand.invoke(stack); if (i != null) return i; } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Tries NeoForge's ForgeRegistries.ITEMS, then BuiltInRegistries.ITEM, then every static
     * public field of BuiltInRegistries as a registry, returning the first namespace found;
     * classes are resolved through the item's own class loader.
     */
    private static String registryNamespace(Object item) {
        ClassLoader cl = item.getClass().getClassLoader();
        try {
            Class<?> forge = Class.forName("net.neoforged.neoforge.registries.ForgeRegistries", false, cl);
            Object items = forge.getField("ITEMS").get(null);
            String ns = namespaceFromId(registryKey(items, item));
            if (ns != null) return ns;
        } catch (Throwable ignored) {}
        try {
            Class<?> builtIn = Class.forName("net.minecraft.core.registries.BuiltInRegistries", false, cl);
            try {
                Object reg = builtIn.getField("ITEM").get(null);
                String ns = namespaceFromId(registryKey(reg, item));
                if (ns != null) return ns;
            } catch (Throwable ignored) {}
            // A null key or an exception from one field just moves on to the next field.
            for (Field f : builtIn.getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                try {
                    Object reg = f.get(null);
                    String ns = namespaceFromId(registryKey(reg, item));
                    if (ns != null) return ns;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static Object registryKey(Object registry, Object item) {
        if (registry == null || item == null) return null;
        // Picks a one-argument getKey whose parameter fits the item, preferring one whose return
        // type name ends in ResourceLocation, else the first fitting one found, subclass methods
        // first.
        Method best = null;
        for (Method cand : allMethods(registry.getClass())) {
            if (cand.getParameterCount() != 1) continue;
            if (!cand.getName().equals("getKey")) continue;
            Class<?> pt = cand.getParameterTypes()[0];
            if (pt == Object.class || pt.isInstance(item) || pt.isAssignableFrom(item.getClass())) {
                if (cand.getReturnType().getName().endsWith("ResourceLocation")) { best = cand; break; }
                if (best == null) best = cand;
            }
        }
        if (best == null) return null;
        try { best.setAccessible(true); return best.invoke(registry, item); } catch (Throwable t) { return null; }
    }

    /**
     * Uses getNamespace on the id when it gives a non-blank value, otherwise the text before the
     * first colon of its string form: examplemod:gear gives examplemod, while :gear or gear gives
     * null.
     */
    private static String namespaceFromId(Object id) {
        if (id == null) return null;
        try {
            Method ns = findNamedNoArg(id.getClass(), "getNamespace");
            if (ns != null) { ns.setAccessible(true); Object o = ns.invoke(id); if (o != null && !String.valueOf(o).isBlank()) return String.valueOf(o); }
        } catch (Throwable ignored) {}
        String s = String.valueOf(id);
        int idx = s.indexOf(':');
        return idx > 0 ? s.substring(0, idx) : null;
    }

    /**
     * Takes the second dot-separated part of an id with at least three parts: item.examplemod.gear
     * gives examplemod, while block.stone has two parts and gives null.
     */
    private static String descriptionNamespace(Object item) {
        try {
            Method m = findNamedNoArg(item.getClass(), "getDescriptionId");
            if (m == null) return null;
            m.setAccessible(true);
            Object key = m.invoke(item);
            if (key == null) return null;
            String[] p = String.valueOf(key).split("\\.");
            return (p.length >= 3 && !p[1].isBlank()) ? p[1] : null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Last resort from the class name: net.minecraft classes map to minecraft and
     * examplemod.items.Gear gives examplemod; names starting with java, javax, net, com or org, or
     * with no package, give null.
     */
    private static String packageNamespace(Object item) {
        String pkg = item.getClass().getName().toLowerCase(Locale.ROOT);
        if (pkg.startsWith("net.minecraft.")) return "minecraft";
        String[] p = pkg.split("\\.");
        if (p.length >= 2 && !p[0].equals("java") && !p[0].equals("javax") && !p[0].equals("net")
                && !p[0].equals("com") && !p[0].equals("org")) return p[0];
        return null;
    }

    // ---- helpers through RebalanceRouter ----

    private static boolean containsOnlyNamespace(Object container, String ns) throws Exception {
        // True only if the container has at least one non-empty stack and every one resolves to
        // ns: two examplemod gears give true, an empty chest false, one stone among the gears
        // false.
        int size = containerSize(container);
        boolean has = false;
        for (int i = 0; i < size; i++) {
            Object s = containerGet(container, i);
            if (s == null || stackEmpty(s)) continue;
            has = true;
            if (!Objects.equals(ns, resolveNamespace(s))) return false;
        }
        return has;
    }

    private static Object findRef(List<?> freeRefs, String key) throws Exception {
        // A null key means no home is remembered for the namespace.
        if (key == null) return null;
        for (Object ref : freeRefs) {
            if (ref == null) continue;
            if (Objects.equals(key, refKey(ref))) return ref;
        }
        return null;
    }

    private static String refKey(Object ref) throws Exception {
        Object k = field(ref, "key").get(ref);
        return k == null ? null : String.valueOf(k);
    }

    private static Object refContainer(Object ref) throws Exception {
        return field(ref, "container").get(ref);
    }

    private static boolean canAccept(Object c, Object s) throws Exception {
        // Each wrapper invokes a static RebalanceRouter method with a null receiver; only a
        // Boolean TRUE counts as true.
        Method m = CAN_ACCEPT; if (m == null) { m = routerMethod("canAccept", 2); CAN_ACCEPT = m; }
        return Boolean.TRUE.equals(m.invoke(null, c, s));
    }
    private static boolean containerEmpty(Object c) throws Exception {
        Method m = CONTAINER_EMPTY; if (m == null) { m = routerMethod("containerEmpty", 1); CONTAINER_EMPTY = m; }
        return Boolean.TRUE.equals(m.invoke(null, c));
    }
    private static int containerSize(Object c) throws Exception {
        Method m = CONTAINER_SIZE; if (m == null) { m = routerMethod("containerSize", 1); CONTAINER_SIZE = m; }
        return ((Number) m.invoke(null, c)).intValue();
    }
    private static Object containerGet(Object c, int i) throws Exception {
        Method m = CONTAINER_GET; if (m == null) { m = routerMethod("containerGet", 2); CONTAINER_GET = m; }
        return m.invoke(null, c, i);
    }
    private static boolean stackEmpty(Object s) throws Exception {
        Method m = STACK_EMPTY; if (m == null) { m = routerMethod("stackEmpty", 1); STACK_EMPTY = m; }
        return Boolean.TRUE.equals(m.invoke(null, s));
    }
    /**
     * Returns the first declared method with the given name and parameter count, so overloads of
     * equal arity are not told apart.
     */
    private static Method routerMethod(String name, int arity) throws Exception {
        for (Method m : Class.forName("com.example.coppergolemsmartsorter.RebalanceRouter", false, ModRoutingFix.class.getClassLoader()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == arity) { m.setAccessible(true); return m; }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Walks up the superclass chain so fields declared in a parent of the object's class are found
     * too.
     */
    private static Field field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) { try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException e) { c = c.getSuperclass(); } }
        throw new NoSuchFieldException(name);
    }
    private static Method findNamedNoArg(Class<?> c, String name) {
        while (c != null) { for (Method m : c.getDeclaredMethods()) if (m.getParameterCount()==0 && m.getName().equals(name)) return m; c = c.getSuperclass(); }
        return null;
    }
    /**
     * Collects methods from the class upward, keeping the first per name and parameter list, so a
     * subclass override hides the parent's version.
     */
    private static List<Method> allMethods(Class<?> c) {
        List<Method> out = new ArrayList<>(); Set<String> seen = new HashSet<>();
        while (c != null) { for (Method m : c.getDeclaredMethods()) { String k = m.getName() + Arrays.toString(m.getParameterTypes()); if (seen.add(k)) out.add(m); } c = c.getSuperclass(); }
        return out;
    }
    // Logging is disabled.
    private static void logOnce(String key, String message) {}
}

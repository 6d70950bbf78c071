/*
 * Supplies the sorter's horizontal and vertical search reach and builds a mob's target search box,
 * touching game classes only through reflection. horizontal() and vertical() read a config value
 * through configGet and clamp it to its range, falling back to the defaults whenever no value or
 * getter is present. searchArea uses blockPosition, an AABB constructor, AABB.inflate and
 * isPassenger, which ensureSearchReflection resolves once per mob class and caches in volatile
 * fields. If that fails, searchArea uses the owner's own getTargetSearchArea instead. The
 * remaining helpers find builder methods and other members by name and parameter count along the
 * superclass chain.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection-only bridge for stock Minecraft/Forge. It must not compile or link
 * against any optional third-party mod classes.
 */
public final class SorterConfig
{
    /**
     * Horizontal reach, passed to AABB.inflate on the x and z axes. read clamps configured values
     * into MIN..MAX, so 500 reads as 256 and 0 as 1.
     */
    public static final int DEFAULT_HORIZONTAL = 32;
    public static final int MIN_HORIZONTAL = 1;
    public static final int MAX_HORIZONTAL = 256;

    /**
     * Vertical reach, passed to inflate on the y axis and clamped to 1..128 the same way.
     */
    public static final int DEFAULT_VERTICAL = 8;
    public static final int MIN_VERTICAL = 1;
    public static final int MAX_VERTICAL = 128;

    /**
     * While false, horizontal() and vertical() call init() before reading.
     */
    private static volatile boolean initialized;
    /**
     * Config value handles passed to configGet by read; a null handle makes read return the
     * default.
     */
    private static volatile Object horizontalValue;
    private static volatile Object verticalValue;
    private static volatile Method configGet;

    /**
     * Class the reflective members below were resolved for; a mob of another class triggers a
     * fresh lookup in ensureSearchReflection.
     */
    private static volatile Class<?> cachedMobClass;
    private static volatile Method blockPositionMethod;
    private static volatile Constructor<?> aabbConstructor;
    private static volatile Method aabbInflateMethod;
    private static volatile Method passengerMethod;

    private SorterConfig() {}

    public static synchronized void init() {}

    public static int horizontal()
    {
        if (!initialized)
            init();
        return read(horizontalValue, DEFAULT_HORIZONTAL,
            MIN_HORIZONTAL, MAX_HORIZONTAL);
    }

    public static int vertical()
    {
        if (!initialized)
            init();
        return read(verticalValue, DEFAULT_VERTICAL,
            MIN_VERTICAL, MAX_VERTICAL);
    }

    /**
     * The owner argument is accepted but not queried.
     */
    public static int horizontal(Object owner, Object mob)
    {
        // Passengers get a reach of 1 regardless of the configured value; a null mob counts as not
        // a passenger.
        return isPassenger(mob) ? 1 : horizontal();
    }

    public static Object searchArea(Object owner, Object mob, String name)
    {
        // The name is ignored; the result is the same as the two-argument form.
        return searchArea(owner, mob);
    }

    public static Object searchArea(Object owner, Object mob)
    {
        if (mob == null)
            return null;

        try {
            // Resolves or reuses the cached members for this mob's class; any failure here or in
            // the next steps drops to the owner fallback.
            ensureSearchReflection(mob);
            Object origin = blockPositionMethod.invoke(mob);
            Object area = aabbConstructor.newInstance(origin);
            // Passengers are boxed to 1 on every axis; otherwise the clamped config reach applies,
            // so the defaults grow the box by 32 on x and z and by 8 on y.
            double horizontal = isPassenger(mob) ? 1 : horizontal();
            double vertical = isPassenger(mob) ? 1 : vertical();
            // The ints are widened to doubles so the call matches the three-double inflate
            // signature found by reflection.
            return aabbInflateMethod.invoke(area, horizontal, vertical, horizontal);
        } catch (Throwable ignored) {
            // Fall back to the owner's own getTargetSearchArea method.
        }

        try {
            if (owner == null)
                return null;
            // Takes the first one-parameter method with that name on the owner's class or a
            // superclass, so private and inherited versions are found.
            Method vanilla = findMethod(owner.getClass(),
                "getTargetSearchArea", 1);
            if (vanilla == null)
                return null;
            vanilla.setAccessible(true);
            return vanilla.invoke(owner, mob);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int read(Object value, int fallback, int min, int max)
    {
        // Without a handle or getter there is nothing to query, so the default stands.
        if (value == null || configGet == null)
            return fallback;
        try {
            Object result = configGet.invoke(value);
            // A non-numeric result, including null, also yields the default.
            if (!(result instanceof Number number))
                return fallback;
            // Clamps into [min, max]: with 1..256, 300 becomes 256 and -4 becomes 1.
            return Math.max(min, Math.min(max, number.intValue()));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static boolean isPassenger(Object mob)
    {
        if (mob == null)
            return false;
        try {
            Method method = passengerMethod;
            // Re-resolves when nothing is cached or the cache belongs to a different mob class; if
            // the class has no isPassenger method the field stays null and the mob reads as not a
            // passenger.
            if (method == null || cachedMobClass != mob.getClass()) {
                ensureSearchReflection(mob);
                method = passengerMethod;
            }
            Object result = method == null ? null : method.invoke(mob);
            // Only Boolean TRUE counts; null or any other result reads as false.
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static synchronized void ensureSearchReflection(Object mob)
        throws Exception
    {
        Class<?> mobClass = mob.getClass();
        // Reuses the cache only when it was built for this exact class and the three required
        // members are present; isPassenger is optional and not checked.
        if (cachedMobClass == mobClass && blockPositionMethod != null
                && aabbConstructor != null && aabbInflateMethod != null)
            return;

        Method blockPos = findNamedNoArg(mobClass, "blockPosition");
        if (blockPos == null)
            throw new NoSuchMethodException("PathfinderMob.blockPosition");
        blockPos.setAccessible(true);
        // The origin is fetched here so its runtime class can select the AABB constructor below.
        Object origin = blockPos.invoke(mob);
        if (origin == null)
            throw new IllegalStateException("blockPosition returned null");

        // Loaded through the mob's class loader without running static initialisation, so the AABB
        // class seen by the mob's own code is used.
        Class<?> aabbClass = Class.forName("net.minecraft.world.phys.AABB",
            false, mobClass.getClassLoader());
        Constructor<?> constructor = null;
        // Takes the first one-argument constructor whose parameter type accepts the origin's
        // class.
        for (Constructor<?> candidate : aabbClass.getDeclaredConstructors()) {
            if (candidate.getParameterCount() == 1
                    && candidate.getParameterTypes()[0]
                        .isAssignableFrom(origin.getClass())) {
                constructor = candidate;
                break;
            }
        }
        if (constructor == null)
            throw new NoSuchMethodException("AABB(BlockPos)");
        constructor.setAccessible(true);

        Method inflate = null;
        // First looks for a public three-double method named inflate. If none is found, it takes
        // a declared three-double inflate that returns an AABB.
        for (Method candidate : aabbClass.getMethods()) {
            if (candidate.getParameterCount() == 3
                    && candidate.getParameterTypes()[0] == double.class
                    && candidate.getParameterTypes()[1] == double.class
                    && candidate.getParameterTypes()[2] == double.class
                    && candidate.getName().equals("inflate")) {
                inflate = candidate;
                break;
            }
        }
        if (inflate == null) {
            for (Method candidate : aabbClass.getDeclaredMethods()) {
                if (candidate.getParameterCount() == 3
                        && candidate.getParameterTypes()[0] == double.class
                        && candidate.getParameterTypes()[1] == double.class
                        && candidate.getParameterTypes()[2] == double.class
                        && candidate.getName().equals("inflate")
                        && aabbClass.isAssignableFrom(
                            candidate.getReturnType())) {
                    inflate = candidate;
                    break;
                }
            }
        }
        if (inflate == null)
            throw new NoSuchMethodException("AABB.inflate");
        inflate.setAccessible(true);

        // isPassenger is optional; when absent a null is cached and isPassenger() then reports
        // false.
        Method passenger = findNamedNoArg(mobClass, "isPassenger");
        if (passenger != null)
            passenger.setAccessible(true);

        // The cache is written only after every required lookup has succeeded, so a thrown
        // exception leaves the previous class's members in place.
        cachedMobClass = mobClass;
        blockPositionMethod = blockPos;
        aabbConstructor = constructor;
        aabbInflateMethod = inflate;
        passengerMethod = passenger;
    }

    private static Object defineInRange(Class<?> builderClass, Object builder,
        String path, int defaultValue, int min, int max) throws Exception
    {
        Method method = null;
        // Keeps the last four-parameter defineInRange seen, but stops early at one whose first
        // parameter is a String.
        for (Method candidate : builderClass.getMethods()) {
            if (candidate.getName().equals("defineInRange")
                    && candidate.getParameterCount() == 4) {
                method = candidate;
                if (candidate.getParameterTypes()[0] == String.class)
                    break;
            }
        }
        if (method == null)
            throw new NoSuchMethodException(
                "ForgeConfigSpec.Builder.defineInRange");
        method.setAccessible(true);
        return method.invoke(builder, path, defaultValue, min, max);
    }

    private static void addComment(Class<?> builderClass, Object builder,
        String comment)
    {
        try {
            // Uses the first single-argument comment method taking String[] or String, in the
            // order getMethods reports them; other parameter types are skipped.
            for (Method candidate : builderClass.getMethods()) {
                if (!candidate.getName().equals("comment")
                        || candidate.getParameterCount() != 1)
                    continue;
                Class<?> type = candidate.getParameterTypes()[0];
                candidate.setAccessible(true);
                if (type == String[].class) {
                    // Cast to Object so the array is passed as the one argument rather than spread
                    // as varargs.
                    candidate.invoke(builder, (Object) new String[] { comment });
                    return;
                }
                if (type == String.class) {
                    candidate.invoke(builder, comment);
                    return;
                }
            }
        } catch (Throwable ignored) {
            // Comments are documentation only.
        }
    }

    private static Method findMethod(Class<?> type, String name,
        int parameterCount)
    {
        // Walks the class and its superclasses (not interfaces) and returns the first declared
        // method matching name and count; among same-count overloads the pick follows
        // getDeclaredMethods order.
        for (Class<?> current = type; current != null;
                current = current.getSuperclass()) {
            for (Method candidate : current.getDeclaredMethods()) {
                if (candidate.getName().equals(name)
                        && candidate.getParameterCount() == parameterCount)
                    return candidate;
            }
        }
        return null;
    }

    private static Method findStaticMethod(Class<?> type, String name,
        int parameterCount)
    {
        Method method = findMethod(type, name, parameterCount);
        // Checks only the method findMethod returns, so a non-static match hides a static overload
        // found later.
        return method != null && Modifier.isStatic(method.getModifiers())
            ? method : null;
    }

    private static Method findNamedNoArg(Class<?> type, String... names)
    {
        // Tries the names in the given order and returns the first zero-argument match.
        for (String name : names) {
            Method method = findMethod(type, name, 0);
            if (method != null)
                return method;
        }
        return null;
    }
}

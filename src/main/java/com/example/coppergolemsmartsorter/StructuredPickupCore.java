/*
 * Forwards the pickup hook to SorterFixes.pickup and holds reflection helpers that find and call
 * methods by name on objects whose types are only known at run time. Lookups go through
 * allMethods, which lists declared methods up the superclass chain and then public ones, keeping
 * the first method seen for each name and parameter list. findNamed and findNamedAssignable then
 * pick from that list by name and arity or by argument type. Each reflective invoke catches any
 * Throwable, so a missing or failing method turns the call into a no-op or a false result.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StructuredPickupCore {
    private static final Set<String> LAST = Collections.synchronizedSet(new HashSet<>());
    private StructuredPickupCore() {}

    /**
     * The mixin's pickUpItems hook returns at once when this yields true and skips its own
     * consolidation pickup.
     */
    public static boolean tryHandle(Object behavior, Object golem, Object source, Object cb) {
        return SorterFixes.pickup(behavior, golem, source, cb);
    }

    /**
     * Null counts as empty. A missing isEmpty, a failed call or a non-Boolean result all count as
     * not empty.
     */
    private static boolean isStackEmpty(Object st) {
        if (st == null) return true;
        try {
            Method m = findNamed(st.getClass(), new String[] {"isEmpty"}, 0);
            if (m == null) return false;
            m.setAccessible(true);
            Object r = m.invoke(st);
            return r instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean setMainHand(Object golem, Object stack) {
        return SorterFixes.equip(golem, stack);
    }

    /**
     * The first pass wants a method named setItemSlot. The second ignores the name and takes the
     * first void method, in allMethods order, whose two parameters accept the slot and stack
     * types.
     */
    private static Method findEquipmentSetter(Class<?> cls, Class<?> slotClass, Class<?> stackClass) {
        for (Method m : allMethods(cls)) {
            String n = m.getName();
            if (!n.equals("setItemSlot")) continue;
            Class<?>[] ps = m.getParameterTypes();
            if (ps.length == 2 && ps[0].isAssignableFrom(slotClass) && ps[1].isAssignableFrom(stackClass)) return m;
        }
        // fall back to any void two-argument method with matching parameter types
        for (Method m : allMethods(cls)) {
            Class<?>[] ps = m.getParameterTypes();
            if (ps.length == 2 && ps[0].isAssignableFrom(slotClass) && ps[1].isAssignableFrom(stackClass) && m.getReturnType() == void.class) return m;
        }
        return null;
    }

    private static void markChanged(Object container) {
        try {
            Method m = findNamed(container.getClass(), new String[] {"setChanged"}, 0);
            if (m != null) { m.setAccessible(true); m.invoke(container); }
        } catch (Throwable ignored) {
        }
    }

    private static void clearMemories(Object behavior, Object golem) {
        invokeBehaviorOneArg(behavior, "clearMemoriesAfterMatchingTargetFound", golem);
    }

    private static void stopTargeting(Object behavior, Object golem) {
        invokeBehaviorOneArg(behavior, "stopTargetingCurrentTarget", golem);
    }

    /**
     * A null arg leaves argType null, so the first one-parameter method with that name is used
     * whatever its parameter type.
     */
    private static void invokeBehaviorOneArg(Object target, String name, Object arg) {
        if (target == null) return;
        try {
            Method m = findNamedAssignable(target.getClass(), new String[] {name}, arg == null ? null : arg.getClass());
            if (m == null) return;
            m.setAccessible(true);
            m.invoke(target, arg);
        } catch (Throwable ignored) {
        }
    }

    private static void cancel(Object cb) {
        if (cb == null) return;
        try {
            Method m = findNamed(cb.getClass(), new String[] {"cancel"}, 0);
            if (m != null) { m.setAccessible(true); m.invoke(cb); }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Subclass methods come first in allMethods, so an override wins over the superclass method it
     * replaces.
     */
    private static Method findNamedAssignable(Class<?> cls, String[] names, Class<?> argType) {
        for (Method m : allMethods(cls)) {
            boolean nameOk = false;
            for (String n : names) if (m.getName().equals(n)) { nameOk = true; break; }
            if (!nameOk) continue;
            if (m.getParameterCount() != 1) continue;
            if (argType == null || m.getParameterTypes()[0].isAssignableFrom(argType)) return m;
        }
        return null;
    }

    private static Method findNamed(Class<?> cls, String[] names, int paramCount) {
        for (Method m : allMethods(cls)) {
            if (m.getParameterCount() != paramCount) continue;
            for (String n : names) if (m.getName().equals(n)) return m;
        }
        return null;
    }

    /**
     * The key is the name plus the parameter type list, so an override declared lower in the
     * hierarchy hides the superclass copy. Private superclass methods come in through
     * getDeclaredMethods. getMethods then adds public inherited methods outside the superclass
     * chain, such as interface defaults.
     */
    private static List<Method> allMethods(Class<?> cls) {
        List<Method> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                String key = m.getName() + Arrays.toString(m.getParameterTypes());
                if (seen.add(key)) out.add(m);
            }
        }
        for (Method m : cls.getMethods()) {
            String key = m.getName() + Arrays.toString(m.getParameterTypes());
            if (seen.add(key)) out.add(m);
        }
        return out;
    }

    private static void logOnce(String msg, Object source, Object cb) {}
}

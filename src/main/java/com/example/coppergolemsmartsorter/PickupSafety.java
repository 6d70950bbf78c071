/*
 * Keeps at most one restore point per holder: record copies the stack in a container slot, restore
 * writes a copy back, and clear drops the point without restoring. All container and stack calls
 * go through reflection by method name and parameter count, so any container with getItem(int),
 * setItem(int, stack) and a copyable stack works. Restore points sit in a weak map keyed by
 * holder, so they vanish if the holder is collected. record must come before restore, and a second
 * record for the same holder replaces the first.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Remembers a copy of a container slot before a pickup so it can be put back later. Restoring is
 * skipped if the slot now holds a different item or more of it than the snapshot.
 */
public final class PickupSafety {
    private PickupSafety() {}

    private record RestorePoint(Object container, int slot, Object snapshot) {}
    private static final Map<Object, RestorePoint> POINTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Stores a copy rather than the live stack, so later changes to the slot do not alter the
     * snapshot; nothing is stored if the slot read or copy fails.
     */
    public static void record(Object holder, Object container, int slot) {
        if (holder == null || container == null || slot < 0) return;
        try {
            Method get = find(container.getClass(), 1, "getItem");
            if (get == null) return;
            get.setAccessible(true);
            Object snap = get.invoke(container, slot);
            if (snap == null) return;
            Method copy = find(snap.getClass(), 0, "copy");
            if (copy == null) return;
            copy.setAccessible(true);
            Object copied = copy.invoke(snap);
            if (copied != null) {
                POINTS.put(holder, new RestorePoint(container, slot, copied));
            }
        } catch (Throwable ignored) {}
    }

    public static void clear(Object holder) {
        if (holder != null) POINTS.remove(holder);
    }

    /** Puts the recorded snapshot back into its slot; returns whether it did. */
    public static boolean restore(Object holder) {
        if (holder == null) return false;
        // The point is removed before any check, so a restore that is refused or fails cannot be
        // retried.
        RestorePoint point = POINTS.remove(holder);
        if (point == null) return false;
        try {
            Method get = find(point.container().getClass(), 1, "getItem");
            Method set = find(point.container().getClass(), 2, "setItem");
            if (get == null || set == null) return false;
            get.setAccessible(true); set.setAccessible(true);
            Object current = get.invoke(point.container(), point.slot());
            // An empty slot is always refilled; a non-empty one only if it holds the same item and
            // tags and no more than the snapshot: snapshot 16 with slot 10 restores to 16, slot 20
            // is left alone.
            if (current != null && !isEmpty(current)) {
                if (!RoutingV2.sameItemSameTags(current, point.snapshot())) return false;
                if (count(current) > count(point.snapshot())) return false;
            }
            // Writes a fresh copy so the container never shares the stored object, falling back to
            // the snapshot itself if copying fails.
            Object snapshot = copy(point.snapshot());
            set.invoke(point.container(), point.slot(), snapshot == null ? point.snapshot() : snapshot);
            Method setChanged = find(point.container().getClass(), 0, "setChanged");
            if (setChanged != null) { setChanged.setAccessible(true); setChanged.invoke(point.container()); }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static Object copy(Object snap) {
        if (snap == null) return null;
        try {
            Method copy = find(snap.getClass(), 0, "copy");
            if (copy == null) return null;
            copy.setAccessible(true);
            return copy.invoke(snap);
        } catch (Throwable ignored) { return null; }
    }

    private static boolean isEmpty(Object stack) {
        if (stack == null) return true;
        try {
            Method m = find(stack.getClass(), 0, "isEmpty");
            if (m != null) { m.setAccessible(true); Object r = m.invoke(stack); if (r instanceof Boolean b) return b; }
        } catch (Throwable ignored) {}
        // Without a usable isEmpty, a count of zero or less counts as empty.
        return count(stack) <= 0;
    }

    private static int count(Object stack) {
        if (stack == null) return 0;
        try {
            Method m = find(stack.getClass(), 0, "getCount");
            if (m == null) return 0;
            m.setAccessible(true); Object r = m.invoke(stack); if (r instanceof Number n) return n.intValue();
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Declared methods up the superclass chain come first, then public methods, which also reach
     * interface methods.
     */
    private static Method find(Class<?> cls, int params, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getParameterCount() == params && m.getName().equals(name)) return m;
            }
        }
        for (Method m : cls.getMethods()) {
            if (m.getParameterCount() == params && m.getName().equals(name)) return m;
        }
        return null;
    }
}

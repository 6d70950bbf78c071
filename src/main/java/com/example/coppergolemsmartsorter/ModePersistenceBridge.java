/*
 * Saves and restores a sorter mode on an entity's NBT under one int key, reading the mode from
 * SorterModeManager on save and writing it back through its setMode method on load.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;

/**
 * Persistence bridge for the active sorter mode.
 *
 * <p>Writes the mode as an int key via {@code CompoundTag.putInt} and reads it via
 * {@code CompoundTag.getInt}, going through {@link SorterModeManager} for the mode itself.</p>
 */
public final class ModePersistenceBridge {
    /**
     * The key name must stay fixed, otherwise previously saved modes stop loading.
     */
    private static final String KEY = "CopperGolemSmartSorterModeV94";
    private static volatile Method SET_MODE;

    private ModePersistenceBridge() {}

    public static void save(Object entity, CompoundTag tag) {
        if (entity == null || tag == null) return;
        try {
            int mode = SorterModeManager.getMode(entity);
            tag.putInt(KEY, mode + 1); // 0 means "absent" to load().
            log("NBT-SAVE mode=" + mode + " entity=" + id(entity));
        } catch (Throwable t) {
            log("NBT-SAVE-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    public static void load(Object entity, CompoundTag tag) {
        if (entity == null || tag == null) return;
        try {
            int stored = tag.getInt(KEY);
            // Only stored values 1 to 4 are taken, i.e. modes 0 to 3; an absent key reads as 0 and
            // leaves the entity's current mode untouched, getMode being read only for the log. For
            // example mode 2 is saved as 3 and loads back as 2.
            if (stored < 1 || stored > 4) {
                int legacy = SorterModeManager.getMode(entity);
                log("NBT-LOAD no-key legacyMode=" + legacy + " entity=" + id(entity));
                return;
            }
            int mode = stored - 1;
            setMode(entity, mode);
            log("NBT-LOAD mode=" + mode + " entity=" + id(entity));
        } catch (Throwable t) {
            log("NBT-LOAD-ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * setMode is found reflectively by its (Object, int) signature and cached after the first
     * lookup.
     */
    private static void setMode(Object entity, int mode) throws Exception {
        Method m = SET_MODE;
        if (m == null) {
            m = SorterModeManager.class.getDeclaredMethod("setMode", Object.class, int.class);
            m.setAccessible(true);
            SET_MODE = m;
        }
        m.invoke(null, entity, mode);
    }

    private static String id(Object o) {
        return o == null ? "null" : Integer.toHexString(System.identityHashCode(o));
    }

    // Logging is disabled.
    private static void log(String message) {}
}

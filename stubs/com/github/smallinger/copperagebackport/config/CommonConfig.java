// Stand-in for the backport mod's CommonConfig, written from this project's callers.
package com.github.smallinger.copperagebackport.config;

public final class CommonConfig {
    private static volatile int golemTransportStackSize = 16;

    private CommonConfig() {}

    /** How many items a golem takes in one trip: 16 unless set. */
    public static int golemTransportStackSize() {
        return golemTransportStackSize;
    }

    /** Sets the trip size, kept within 1..64. */
    public static void setGolemTransportStackSize(int size) {
        golemTransportStackSize = Math.max(1, Math.min(64, size));
    }
}

// Stand-in for the backport mod's CommonConfig, written from this project's callers.
package com.github.smallinger.copperagebackport.config;

public final class CommonConfig {
    private CommonConfig() {}

    /** How many items a golem takes in one trip: the backport's default, as nothing here sets it. */
    public static int golemTransportStackSize() {
        return 16;
    }
}

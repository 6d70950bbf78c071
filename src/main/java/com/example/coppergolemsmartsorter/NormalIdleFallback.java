package com.example.coppergolemsmartsorter;

/**
 * end() does nothing, so calling it at any time has no effect.
 */
public final class NormalIdleFallback {
    private NormalIdleFallback() {}

    // Nothing begins a normal idle fallback, so there is no state to end.
    public static void end() {}
}

// Stand-in for Minecraft's InteractionResult, written from this project's callers.
package net.minecraft.world;

/** How an interaction went: SUCCESS and CONSUME handled it, PASS let it through, FAIL refused it. */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}

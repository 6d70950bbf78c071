// Stand-in for Minecraft's InteractionResult, written from this project's callers.
package net.minecraft.world;

/** How an interaction went: SUCCESS handled it, PASS let it through. */
public enum InteractionResult {
    SUCCESS,
    PASS
}

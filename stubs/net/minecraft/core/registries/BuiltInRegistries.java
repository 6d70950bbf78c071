// Stand-in for Minecraft's BuiltInRegistries, written from this project's callers.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    /** Every item, vanilla or modded; see Items for the ones registered at start. */
    public static final Registry<Item> ITEM = new Registry<>();

    private BuiltInRegistries() {}
}

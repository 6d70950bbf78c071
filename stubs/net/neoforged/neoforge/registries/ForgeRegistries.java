// Stand-in for NeoForge's ForgeRegistries, written from this project's callers.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    /** The item registry: the same one as BuiltInRegistries.ITEM. */
    public static final Registry<Item> ITEMS = BuiltInRegistries.ITEM;

    private ForgeRegistries() {}
}

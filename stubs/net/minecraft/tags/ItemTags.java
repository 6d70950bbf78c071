// Stand-in for Minecraft's ItemTags, written from this project's callers.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> LOGS = TagKey.create(ResourceLocation.parse("minecraft:logs"));
    public static final TagKey<Item> PLANKS = TagKey.create(ResourceLocation.parse("minecraft:planks"));

    private ItemTags() {}
}

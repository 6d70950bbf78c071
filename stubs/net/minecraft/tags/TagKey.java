// Stand-in for Minecraft's TagKey, written from this project's callers.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/** The id of a tag of Ts (items or blocks); items and blocks carry a set of these. */
public record TagKey<T>(ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceLocation location) {
        return new TagKey<>(location);
    }

    @Override
    public String toString() {
        return "#" + location;
    }
}

// Stand-in for Minecraft's ResourceKey, written from this project's callers.
package net.minecraft.resources;

/** The id of a T inside the registry named `registry`, such as a level's dimension. */
public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
    public static <T> ResourceKey<T> create(ResourceLocation registry, ResourceLocation location) {
        return new ResourceKey<>(registry, location);
    }
}

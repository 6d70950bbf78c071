// Stand-in for Minecraft's DataComponents, written from this project's callers.
package net.minecraft.core.component;

public final class DataComponents {
    /** Marks food; the stand-in keeps only the nutrition it gives. */
    public static final DataComponentType<Integer> FOOD = new DataComponentType<>("minecraft:food");

    private DataComponents() {}
}

// Stand-in for Minecraft's DataComponents, written from this project's callers.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;

public final class DataComponents {
    /** Marks food; the stand-in keeps only the nutrition it gives. */
    public static final DataComponentType<Integer> FOOD = new DataComponentType<>("minecraft:food");
    /** A stack's own name, which sets it apart from unnamed stacks of the same item. */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");

    private DataComponents() {}
}

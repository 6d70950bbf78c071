// Stand-in for Minecraft's DataComponentType, written from this project's callers.
package net.minecraft.core.component;

/** The key of one kind of item data; T is the type of its value. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for Minecraft's EnumProperty, written from this project's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A property whose values are constants of an enum. */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    public EnumProperty(String name, List<T> possibleValues) {
        super(name, possibleValues);
    }

    /** A property taking every constant of the enum, the first as default. */
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, List.of(type.getEnumConstants()));
    }
}

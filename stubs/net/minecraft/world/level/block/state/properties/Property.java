// Stand-in for Minecraft's Property, written from this project's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named setting of a block state, with its possible values; the first is the default. */
public class Property<T> {
    /**
     * Properties are equal only by identity here; Minecraft compares their class and name.
     */
    private final String name;
    private final List<T> possibleValues;

    public Property(String name, List<T> possibleValues) {
        this.name = name;
        this.possibleValues = List.copyOf(possibleValues);
    }

    public List<T> getPossibleValues() {
        return possibleValues;
    }

    @Override
    public String toString() {
        return name;
    }
}

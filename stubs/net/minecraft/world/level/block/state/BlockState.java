// Stand-in for Minecraft's BlockState, written from this project's callers.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with a value for each of its properties. Immutable: setValue gives a new state. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    /** A state of the block holding these values; Block.defaultBlockState() is the usual start. */
    public BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = new LinkedHashMap<>(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(TagKey<Block> tag) {
        return block.getTags().contains(tag);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException(block + " has no property " + property);
        }
        return (T) values.get(property);
    }

    /** This state with the property set to the value. */
    public <T> BlockState setValue(Property<T> property, T value) {
        if (!values.containsKey(property) || !property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException(block + " cannot take " + property + "=" + value);
        }
        Map<Property<?>, Object> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    /**
     * Equal states are distinct objects here, unlike Minecraft, which shares one instance per
     * state; compare with equals, not ==.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override
    public int hashCode() {
        return 31 * block.hashCode() + values.hashCode();
    }

    @Override
    public String toString() {
        return values.isEmpty() ? block.toString() : block + values.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(",", "[", "]"));
    }
}

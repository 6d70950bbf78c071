// Stand-in for Minecraft's Block, written from this project's callers.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A kind of block, with its id, its tags and its properties. */
public class Block {
    private final ResourceLocation id;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;

    public Block(ResourceLocation id, Set<TagKey<Block>> tags) {
        this(id, tags, List.of());
    }

    /** A block whose states carry these properties, each at its first value by default. */
    protected Block(ResourceLocation id, Set<TagKey<Block>> tags, List<Property<?>> properties) {
        this.id = id;
        this.tags = Set.copyOf(tags);
        Map<Property<?>, Object> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.getPossibleValues().get(0));
        }
        this.defaultState = new BlockState(this, values);
    }

    public ResourceLocation getId() {
        return id;
    }

    public Set<TagKey<Block>> getTags() {
        return tags;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The block entity a newly placed block of this kind gets, or null for none. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}

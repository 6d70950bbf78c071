// Stand-in for Minecraft's Item, written from this project's callers.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * A kind of item. A modded item is just an item whose id has another namespace. Register it in
 * BuiltInRegistries.ITEM (Items.byId does) so registry lookups find it.
 */
public class Item {
    private final ResourceLocation id;
    private final int maxStackSize;
    private final DataComponentMap components;
    private final Set<TagKey<Item>> tags;

    /** A plain item: stacks to 64, no data, no tags. */
    public Item(ResourceLocation id) {
        this(id, 64, DataComponentMap.EMPTY, Set.of());
    }

    public Item(ResourceLocation id, int maxStackSize, DataComponentMap components, Set<TagKey<Item>> tags) {
        this.id = id;
        this.maxStackSize = maxStackSize;
        this.components = components;
        // Tags are fixed when the item is made; in Minecraft, item tags come from data packs.
        this.tags = Set.copyOf(tags);
    }

    /** `item.<namespace>.<path>`. */
    public String getDescriptionId() {
        return "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** The namespace of the mod that adds the item. */
    public String getCreatorModId(ItemStack stack) {
        return id.getNamespace();
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** The data every new stack of this item starts with. */
    public DataComponentMap components() {
        return components;
    }

    public Set<TagKey<Item>> getTags() {
        return tags;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}

// Stand-in for Minecraft's Items, written from this project's callers.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;

/** Some vanilla items, registered when this class loads. */
public final class Items {
    /** What an empty stack holds. */
    public static final Item AIR = register("air", 64, null, Set.of());
    /**
     * Each item gets only the tags listed here; in Minecraft tags come from data packs, and the
     * oak log, for one, is also in the oak_logs tag.
     */
    public static final Item OAK_LOG = register("oak_log", 64, null, Set.of(ItemTags.LOGS));
    public static final Item BIRCH_LOG = register("birch_log", 64, null, Set.of(ItemTags.LOGS));
    public static final Item OAK_PLANKS = register("oak_planks", 64, null, Set.of(ItemTags.PLANKS));
    public static final Item STICK = register("stick", 64, null, Set.of());
    public static final Item BREAD = register("bread", 64, 5, Set.of());
    public static final Item APPLE = register("apple", 64, 4, Set.of());
    public static final Item COOKED_BEEF = register("cooked_beef", 64, 8, Set.of());
    public static final Item IRON_INGOT = register("iron_ingot", 64, null, Set.of());
    public static final Item GOLD_INGOT = register("gold_ingot", 64, null, Set.of());
    public static final Item DIAMOND = register("diamond", 64, null, Set.of());
    public static final Item COAL = register("coal", 64, null, Set.of());
    public static final Item DIRT = register("dirt", 64, null, Set.of());
    public static final Item COBBLESTONE = register("cobblestone", 64, null, Set.of());
    public static final Item STONE = register("stone", 64, null, Set.of());
    public static final Item STONE_PICKAXE = register("stone_pickaxe", 1, null, Set.of());
    public static final Item WOODEN_SWORD = register("wooden_sword", 1, null, Set.of());
    public static final Item WHEAT_SEEDS = register("wheat_seeds", 64, null, Set.of());
    public static final Item TORCH = register("torch", 64, null, Set.of());

    private Items() {}

    /** The item registered under `ns:path`, registering a plain new one when there is none. */
    public static synchronized Item byId(String id) {
        ResourceLocation location = ResourceLocation.parse(id);
        Item item = BuiltInRegistries.ITEM.get(location);
        return item != null ? item : BuiltInRegistries.ITEM.register(location, new Item(location));
    }

    /** Registers a vanilla item; a non-null nutrition makes it food. */
    private static Item register(String path, int maxStackSize, Integer nutrition, Set<TagKey<Item>> tags) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", path);
        // Food data here is only the nutrition count, while in Minecraft the food component also
        // holds saturation.
        DataComponentMap components = DataComponentMap.EMPTY.with(DataComponents.FOOD, nutrition);
        return BuiltInRegistries.ITEM.register(id, new Item(id, maxStackSize, components, tags));
    }
}

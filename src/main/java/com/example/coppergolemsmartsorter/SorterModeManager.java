/*
 * Keeps each golem's sorting mode in a weak identity map, treating a null or never-set entity as
 * mode 0, and advances the mode when a player uses an empty main hand on a copper golem. Most of
 * the other methods are thin casts from Object to game types, so callers holding untyped
 * references can read targets, containers and stacks. categoryIndex maps a stack to a category
 * number from 0 to 24 by testing for food first and then walking CATEGORIES in order.
 */
package com.example.coppergolemsmartsorter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers.TransportItemTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Each golem's sorting mode, the player interaction that cycles it, and the typed helpers the
 * reflective routers look up here. Modes: 0 vanilla, 1 item, 2 category, 3 mod.
 */
public final class SorterModeManager {
    /**
     * Indexed by mode number; its length of 4 is the modulus the modes cycle through.
     */
    private static final String[] MODE_NAMES = {"vanilla", "item", "category", "mod"};
    /**
     * Identity keys mean two entities never share an entry, and weak keys let an entry go with its
     * golem.
     */
    private static final Map<Object, Integer> MODES = new WeakIdentityMap<>();

    /**
     * index is the number categoryIndex returns; words are tried in the order given.
     */
    private record Category(int index, String... words) {}

    /**
     * Tried in order, the first match wins; food (12) is checked before these. A word matches when
     * the item's path contains it, "=word" when the path equals it, "tag:word" when a tag id
     * contains it. Anything else is 24.
     */
    private static final List<Category> CATEGORIES = List.of(
            new Category(23, "spawn_egg", "_head", "skull", "command_block", "structure_", "barrier", "debug_stick"),
            new Category(21, "enchanted_book", "experience_bottle", "enchanting_table", "totem", "ender_eye", "end_crystal",
                    "nether_star", "beacon", "conduit"),
            new Category(11, "helmet", "chestplate", "leggings", "boots", "horse_armor", "elytra"),
            new Category(10, "sword", "=bow", "crossbow", "trident", "arrow", "mace", "shield"),
            new Category(9, "pickaxe", "_axe", "shovel", "_hoe", "shears", "fishing_rod", "flint_and_steel", "brush", "compass",
                    "clock", "spyglass", "lead"),
            new Category(17, "minecart", "boat", "raft", "rail", "saddle"),
            new Category(13, "potion", "glass_bottle", "nether_wart", "brewing_stand", "cauldron", "blaze_powder",
                    "fermented_spider_eye", "glistering"),
            new Category(14, "redstone", "repeater", "comparator", "piston", "observer", "hopper", "dropper", "dispenser", "lever",
                    "daylight_detector", "tripwire", "note_block", "tnt"),
            new Category(18, "chest", "barrel", "shulker_box", "furnace", "smoker", "crafting_table", "anvil", "grindstone", "loom",
                    "stonecutter", "smithing_table", "cartography_table", "fletching_table", "lectern", "composter"),
            new Category(20, "paper", "book", "map", "name_tag"),
            new Category(19, "music_disc", "jukebox", "painting", "item_frame", "armor_stand", "flower_pot", "pottery_sherd",
                    "decorated_pot"),
            new Category(22, "prismarine", "nautilus_shell", "heart_of_the_sea", "sponge", "coral", "sea_pickle"),
            new Category(2, "_ore", "raw_", "ancient_debris"),
            new Category(4, "ingot", "nugget", "diamond", "emerald", "lapis", "coal", "quartz", "amethyst", "netherite"),
            new Category(3, "tag:logs", "tag:planks", "_log", "_wood", "planks", "stick"),
            new Category(8, "wool", "carpet", "banner", "_bed"),
            new Category(7, "_dye", "ink_sac"),
            new Category(6, "bone", "string", "feather", "leather", "gunpowder", "slime_ball", "ender_pearl", "spider_eye",
                    "rotten_flesh", "blaze_rod", "ghast_tear", "phantom_membrane", "honeycomb", "egg"),
            new Category(5, "sapling", "seeds", "flower", "tulip", "dandelion", "poppy", "orchid", "leaves", "vine", "mushroom",
                    "kelp", "cactus", "sugar_cane", "bamboo", "wheat"),
            new Category(15, "torch", "lantern", "glass", "candle", "glowstone", "end_rod"),
            new Category(16, "netherrack", "nether_brick", "soul_sand", "soul_soil", "end_stone", "chorus", "nylium", "basalt",
                    "blackstone"),
            new Category(1, "dirt", "grass_block", "podzol", "mycelium", "sand", "gravel", "clay", "mud", "snow", "ice", "moss"),
            new Category(0, "stone", "cobble", "brick", "deepslate", "andesite", "diorite", "granite", "tuff", "calcite", "concrete",
                    "terracotta", "obsidian"));

    private SorterModeManager() {}

    /**
     * Returns 0 both for a null entity and for one whose mode was never set.
     */
    public static int getMode(Object entity) {
        Integer mode = entity == null ? null : MODES.get(entity);
        return mode == null ? 0 : mode;
    }

    /**
     * No range check here; handleForgeInteract only ever stores values 0 to 3.
     */
    public static void setMode(Object entity, int mode) {
        MODES.put(entity, mode);
    }

    /** An empty main hand on a copper golem moves it to the next mode and tells the player. */
    public static void handleForgeInteract(PlayerInteractEvent.EntityInteract event) {
        // Returns without touching the event unless the main hand is used, it holds nothing, and
        // the target is a copper golem, so other uses reach the game unchanged.
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getItemStack().isEmpty()
                || !(event.getTarget() instanceof CopperGolemEntity golem))
            return;
        // Wraps from 3 to 0: (3 + 1) % 4 = 0, so the next mode after mod is vanilla.
        int mode = (getMode(golem) + 1) % MODE_NAMES.length;
        setMode(golem, mode);
        // Passing true shows the text above the hotbar rather than in chat.
        event.getEntity().displayClientMessage(
                Component.literal("Copper golem sorter mode " + mode + ": " + MODE_NAMES[mode]), true);
        // Cancelling with SUCCESS ends the interaction here, so no other handling of this use on
        // the golem follows.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    static Object blockState(Object blockEntity) {
        return ((BlockEntity) blockEntity).getBlockState();
    }

    static Object createTarget(Object blockEntity, Object level) {
        return TransportItemTarget.tryCreatePossibleTarget((BlockEntity) blockEntity, (Level) level);
    }

    static Object targetContainer(Object target) {
        return ((TransportItemTarget) target).container();
    }

    static Object targetPos(Object target) {
        return ((TransportItemTarget) target).pos();
    }

    static String targetKey(Object target) {
        // A position's string form is the storage key; LogicalContainerKey returns keys in this
        // same form so both halves of a double chest can match.
        return String.valueOf(((TransportItemTarget) target).pos());
    }

    static boolean inside(Object area, Object pos) {
        BlockPos block = (BlockPos) pos;
        // Tests the block's integer corner against the box, not the block's centre.
        return ((AABB) area).contains(block.getX(), block.getY(), block.getZ());
    }

    static boolean isStackEmpty(Object stack) {
        // A null stack counts as empty, so callers need no separate null check.
        return stack == null || ((ItemStack) stack).isEmpty();
    }

    static int containerSize(Object container) {
        return ((Container) container).getContainerSize();
    }

    static Object containerGet(Object container, int slot) {
        return ((Container) container).getItem(slot);
    }

    static int stackCount(Object stack) {
        return ((ItemStack) stack).getCount();
    }

    static Object stackItem(Object stack) {
        return ((ItemStack) stack).getItem();
    }

    /** An empty slot that may take the stack, or a stack of the same item and components below its max. */
    static boolean canAccept(Object container, Object stack, Object ignored) {
        Container target = (Container) container;
        ItemStack carried = (ItemStack) stack;
        // Returns on the first slot that fits. A chest whose matching stacks are all at their
        // maximum and which has no free slot returns false.
        for (int slot = 0; slot < target.getContainerSize(); slot++) {
            ItemStack existing = target.getItem(slot);
            // An empty slot defers to canPlaceItem, so slot restrictions still apply. A partial
            // stack must be the same item with the same components and below its maximum.
            if (existing.isEmpty() ? target.canPlaceItem(slot, carried)
                    : ItemStack.isSameItemSameComponents(existing, carried) && existing.getCount() < existing.getMaxStackSize())
                return true;
        }
        return false;
    }

    static Set<String> semanticTagIds(Object stack, Object item) {
        // Each tag becomes its full id string, so "tag:logs" is matched against a string such as
        // "minecraft:logs".
        return ((ItemStack) stack).getTags().map(tag -> tag.location().toString()).collect(Collectors.toSet());
    }

    static int categoryIndex(Object stack) {
        // Anything that is not an ItemStack, or is empty, falls into the last category, 24.
        if (!(stack instanceof ItemStack item) || item.isEmpty())
            return 24;
        // Food is tested before the table, so a food item whose path contains "compass" gets 12,
        // not 9.
        if (NeoStack.isFoodItem(item))
            return 12;
        // Only the registry path is compared, so the namespace plays no part: a mod's item with
        // path "iron_ingot" lands in 4.
        String path = BuiltInRegistries.ITEM.getKey(item.getItem()).getPath();
        Set<String> tags = semanticTagIds(item, item.getItem());
        for (Category category : CATEGORIES) {
            for (String word : category.words()) {
                // Order decides ties: "redstone_block" contains "stone", but category 14 comes
                // earlier and wins. "=bow" needs the whole path, so "bowl" is not caught by
                // category 10.
                if (word.startsWith("=") ? path.equals(word.substring(1))
                        : word.startsWith("tag:") ? tags.stream().anyMatch(tag -> tag.contains(word.substring(4)))
                        : path.contains(word))
                    return category.index();
            }
        }
        // Nothing in the table matched.
        return 24;
    }
}

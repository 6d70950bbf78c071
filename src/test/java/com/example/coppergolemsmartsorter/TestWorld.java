/*
 * Builds a level for the tests: input copper chests and plain storage chests at y = 64, and golems
 * whose sorting mode is set by that many main-hand interactions from one shared player. Every
 * placed container is recorded in order, so count and total can add up items across all chests,
 * living entities' main hands and dropped item entities. The tests check item movement with these
 * sums.
 */
package com.example.coppergolemsmartsorter;

import java.util.ArrayList;
import java.util.List;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;
import com.github.smallinger.copperagebackport.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** A level for the jobs' tests: copper chest inputs, storage chests, and golems set by a player's hand. */
final class TestWorld {
    final ServerLevel level = new ServerLevel();
    final Player player = new Player(level);
    /**
     * Containers in placement order; tests reach them by index, so the input created first is
     * index 0.
     */
    final List<Container> containers = new ArrayList<>();

    Container input(int x, int z, ItemStack... items) {
        return place(ModBlocks.COPPER_CHEST, x, z, items);
    }

    Container chest(int x, int z, ItemStack... items) {
        return place(Blocks.CHEST, x, z, items);
    }

    /**
     * The block must create a block entity that is a Container, or the cast fails. The given
     * stacks fill slots 0, 1, 2 and so on in order.
     */
    private Container place(Block block, int x, int z, ItemStack... items) {
        BlockPos pos = new BlockPos(x, 64, z);
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        Container container = (Container) level.getBlockEntity(pos);
        for (int slot = 0; slot < items.length; slot++)
            container.setItem(slot, items[slot]);
        containers.add(container);
        return container;
    }

    /**
     * mode is the number of times the player uses its main hand on the golem, so 0 leaves the
     * golem untouched.
     */
    CopperGolemEntity golem(double x, double z, int mode) {
        CopperGolemEntity golem = new CopperGolemEntity(level);
        golem.setPos(x, 64, z);
        level.addFreshEntity(golem);
        for (int use = 0; use < mode; use++)
            player.interactOn(golem, InteractionHand.MAIN_HAND);
        return golem;
    }

    void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++)
            level.tick();
    }

    static ItemStack stack(Item item, int count) {
        return new ItemStack(item, count);
    }

    /**
     * Sums every slot holding the item, so stacks split across slots count together.
     */
    static int count(Container container, Item item) {
        int count = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++)
            if (container.getItem(slot).getItem() == item)
                count += container.getItem(slot).getCount();
        return count;
    }

    /** How many of the item the level holds: in its chests, in the golems' hands and dropped. */
    int total(Item item) {
        int total = 0;
        for (Container container : containers)
            total += count(container, item);
        for (Entity entity : level.getEntities()) {
            // Each living entity contributes only its main hand, and each item entity its dropped
            // stack; other entities add nothing.
            ItemStack stack = entity instanceof LivingEntity living ? living.getMainHandItem()
                    : entity instanceof ItemEntity dropped ? dropped.getItem() : ItemStack.EMPTY;
            if (stack.getItem() == item)
                total += stack.getCount();
        }
        return total;
    }
}

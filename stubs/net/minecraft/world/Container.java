// Stand-in for Minecraft's Container, written from this project's callers.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** A numbered set of item slots. */
public interface Container {
    int getContainerSize();

    /** The stack in the slot, ItemStack.EMPTY when it holds nothing; the live stack, not a copy. */
    ItemStack getItem(int slot);

    /** Puts the stack in the slot, cut down to what the slot can hold. */
    void setItem(int slot, ItemStack stack);

    /** Splits up to count items off the slot's stack and returns them. */
    ItemStack removeItem(int slot, int count);

    /** Marks the contents as changed. */
    void setChanged();

    boolean isEmpty();

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    default int getMaxStackSize() {
        return 99;
    }

    /** How many of this stack's item one slot holds. */
    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }
}

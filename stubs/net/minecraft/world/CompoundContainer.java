// Stand-in for Minecraft's CompoundContainer, written from this project's callers.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Two containers seen as one, such as both halves of a double chest: first's slots, then second's. */
public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int getContainerSize() {
        return first.getContainerSize() + second.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        int split = first.getContainerSize();
        return slot < split ? first.getItem(slot) : second.getItem(slot - split);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int split = first.getContainerSize();
        if (slot < split) {
            first.setItem(slot, stack);
        } else {
            second.setItem(slot - split, stack);
        }
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        int split = first.getContainerSize();
        return slot < split ? first.removeItem(slot, count) : second.removeItem(slot - split, count);
    }

    @Override
    public void setChanged() {
        first.setChanged();
        second.setChanged();
    }

    @Override
    public boolean isEmpty() {
        return first.isEmpty() && second.isEmpty();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        int split = first.getContainerSize();
        return slot < split ? first.canPlaceItem(slot, stack) : second.canPlaceItem(slot - split, stack);
    }

    @Override
    public int getMaxStackSize() {
        // Takes the smaller limit of the two halves; vanilla Minecraft returns only the first
        // container's limit.
        return Math.min(first.getMaxStackSize(), second.getMaxStackSize());
    }
}

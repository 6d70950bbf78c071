/*
 * Reports whether an object is an ItemStack carrying the food data component; anything else yields
 * false.
 */
package com.example.coppergolemsmartsorter;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public final class NeoStack {
    public static boolean isFoodItem(Object stack) {
        return stack instanceof ItemStack s && s.has(DataComponents.FOOD);
    }
}

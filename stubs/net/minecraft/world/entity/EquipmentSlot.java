// Stand-in for Minecraft's EquipmentSlot, written from this project's callers.
package net.minecraft.world.entity;

/**
 * Only the hand slots here; Minecraft also has armor slots.
 */
public enum EquipmentSlot {
    MAINHAND,
    OFFHAND
}

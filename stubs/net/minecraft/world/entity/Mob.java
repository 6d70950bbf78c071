// Stand-in for Minecraft's Mob, written from this project's callers.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A living entity with memories and a navigation that walks it. */
public class Mob extends LivingEntity {
    private final Brain brain = new Brain();
    private final PathNavigation navigation = new PathNavigation(this);
    private final Set<EquipmentSlot> guaranteedDrops = EnumSet.noneOf(EquipmentSlot.class);

    public Mob(Level level) {
        super(level);
    }

    public Brain getBrain() {
        return brain;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    /** The item in the slot will be dropped when the mob dies. */
    public void setGuaranteedDrop(EquipmentSlot slot) {
        // Only recorded here; no death ever drops it, unlike Minecraft.
        guaranteedDrops.add(slot);
    }

    /** Drops the stack as an item entity at the mob's position; null for an empty stack. */
    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        Vec3 at = position();
        ItemEntity dropped = new ItemEntity(level(), at.x(), at.y(), at.z(), stack);
        level().addFreshEntity(dropped);
        return dropped;
    }
}

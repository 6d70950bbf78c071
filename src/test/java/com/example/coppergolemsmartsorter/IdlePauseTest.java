/*
 * With storage full of dirt, the golem has nowhere to put the iron. The golem is ticked until its
 * transport cooldown memory appears, and the cooldown must be 100 with the golem within two blocks
 * of the input. A far walk target must then be cleared within one tick while the golem stays put.
 * Finally one storage slot is freed, and all five ingots must arrive within 300 ticks.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.TestWorld.count;
import static com.example.coppergolemsmartsorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import com.github.smallinger.copperagebackport.ModMemoryTypes;
import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Job 8: with nothing to move, a sorting golem waits at the nearest input and stays put. */
@ExtendWith(LoaderExtension.class)
class IdlePauseTest {
    @Test
    void aGolemWithNothingToMovePausesAtTheInputAndStaysPut() {
        TestWorld world = new TestWorld();
        Container input = world.input(0, 0, stack(Items.IRON_INGOT, 5));
        Container storage = world.chest(6, 0);
        // Filling every slot with dirt leaves the iron with no room, so nothing can be moved.
        for (int slot = 0; slot < storage.getContainerSize(); slot++)
            storage.setItem(slot, stack(Items.DIRT, 64));
        CopperGolemEntity golem = world.golem(4.5, 0.5, 1);

        Optional<Integer> cooldown = Optional.empty();
        // Stops at the first tick the cooldown memory exists, giving up after 300 ticks.
        for (int tick = 0; tick < 300 && cooldown.isEmpty(); tick++) {
            world.tick(1);
            cooldown = golem.getBrain().getMemory(ModMemoryTypes.TRANSPORT_ITEMS_COOLDOWN_TICKS.get());
        }
        assertEquals(Optional.of(100), cooldown);
        // A squared distance of 4.0 means within 2 blocks of the input block's centre.
        assertTrue(new BlockPos(0, 64, 0).distToCenterSqr(golem.position()) <= 4.0);

        // A walk target 12 blocks away checks that a pausing golem is held and does not leave.
        golem.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(new BlockPos(12, 64, 0), 0.5F, 1));
        world.tick(1);
        assertFalse(golem.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET));
        assertTrue(new BlockPos(0, 64, 0).distToCenterSqr(golem.position()) <= 4.0);

        // One freed slot is enough room for all 5 ingots.
        storage.setItem(3, ItemStack.EMPTY);
        world.tick(300);
        assertEquals(5, count(storage, Items.IRON_INGOT));
    }
}

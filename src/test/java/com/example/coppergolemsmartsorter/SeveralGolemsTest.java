/*
 * Two item-mode golems share one input and one storage chest that has room for only 16 more iron.
 * The level is stepped one tick at a time, and on every tick the iron in both golems' hands plus
 * the chest's iron must stay at or below 64.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.TestWorld.count;
import static com.example.coppergolemsmartsorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import net.minecraft.world.Container;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Job 9: golems working the same chests share one plan. */
@ExtendWith(LoaderExtension.class)
class SeveralGolemsTest {
    @Test
    void twoGolemsNeverCarryMoreToAChestThanItHasRoomFor() {
        TestWorld world = new TestWorld();
        Container input = world.input(0, 0, stack(Items.IRON_INGOT, 16), stack(Items.IRON_INGOT, 16));
        Container storage = world.chest(5, 0, stack(Items.IRON_INGOT, 48));
        // Dirt fills slots 1 onward, so iron can only top up the 48 in slot 0, which leaves room
        // for 64 - 48 = 16.
        for (int slot = 1; slot < storage.getContainerSize(); slot++)
            storage.setItem(slot, stack(Items.DIRT, 64));
        List<CopperGolemEntity> golems = List.of(world.golem(2.5, 1.5, 1), world.golem(2.5, -0.5, 1));

        for (int tick = 0; tick < 600; tick++) {
            world.tick(1);
            int carried = golems.stream().mapToInt(golem -> golem.getMainHandItem().getCount()).sum();
            assertTrue(carried + count(storage, Items.IRON_INGOT) <= 64, "tick " + tick + ": carrying " + carried);
        }

        assertEquals(64, count(storage, Items.IRON_INGOT));
        assertEquals(16, count(input, Items.IRON_INGOT));
        // total also counts hands and dropped items, so 32 input plus 48 stored iron must still
        // make 80: nothing lost or duplicated.
        assertEquals(80, world.total(Items.IRON_INGOT));
    }
}

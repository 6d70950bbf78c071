/*
 * A golem with no hand interactions, mode 0, carries 20 logs from the input into the chest that
 * already holds logs and ignores the chest of dirt. With 16 items per trip, this takes two trips.
 * The loop runs until the cooldown memory first appears, and the test expects a cooldown of 100
 * ticks.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.TestWorld.count;
import static com.example.coppergolemsmartsorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import com.github.smallinger.copperagebackport.ModMemoryTypes;
import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import net.minecraft.world.Container;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Job 4: mode 0 carries items as the backport does; only the idle cooldown is shorter. */
@ExtendWith(LoaderExtension.class)
class VanillaModeTest {
    @Test
    void aModeZeroGolemMovesTheInputAsTheBackportDoesAndCoolsDownFor100Ticks() {
        TestWorld world = new TestWorld();
        Container input = world.input(0, 0, stack(Items.OAK_LOG, 20));
        Container logs = world.chest(3, 0, stack(Items.OAK_LOG, 5));
        Container dirt = world.chest(-2, 0, stack(Items.DIRT, 5));
        CopperGolemEntity golem = world.golem(1.5, 0.5, 0);

        Optional<Integer> cooldown = Optional.empty();
        // The loop exits on the first tick the cooldown exists, before any later tick counts it
        // down, so it sees the value as set.
        for (int tick = 0; tick < 600 && cooldown.isEmpty(); tick++) {
            world.tick(1);
            cooldown = golem.getBrain().getMemory(ModMemoryTypes.TRANSPORT_ITEMS_COOLDOWN_TICKS.get());
        }

        assertEquals(0, count(input, Items.OAK_LOG));
        assertEquals(25, count(logs, Items.OAK_LOG));
        // The dirt chest holds no logs, so the golem never leaves logs there.
        assertEquals(0, count(dirt, Items.OAK_LOG));
        assertEquals(Optional.of(100), cooldown);
    }
}

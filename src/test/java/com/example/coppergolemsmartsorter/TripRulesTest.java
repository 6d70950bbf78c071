/*
 * Tests the pickup and delivery steps of one trip by an item-mode golem. pickupAfter plans a trip,
 * lets a callback change the world, and then calls the pickup hook directly. It checks that the
 * hook cancels the backport's pickup and that the golem's hand and the input show the expected
 * counts. The delivery test fills a chest so that iron can only top up one stack or one freed
 * slot.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.TestWorld.count;
import static com.example.coppergolemsmartsorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.Consumer;

import com.github.smallinger.copperagebackport.ModMemoryTypes;
import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A trip's pickup and delivery: a stale plan takes nothing, and a delivery tops up before it opens slots. */
@ExtendWith(LoaderExtension.class)
class TripRulesTest {
    /** Plans a trip of 10 iron from an input to an empty chest, changes the world, then lets the pickup run. */
    private static void pickupAfter(Consumer<TestWorld> change, int handCount, int inputIron) throws Exception {
        TestWorld world = new TestWorld();
        Container input = world.input(0, 0, stack(Items.IRON_INGOT, 10));
        world.chest(6, 0);
        CopperGolemEntity golem = world.golem(3.5, 0.5, 1);
        // One tick lets the golem choose its trip before the world is changed.
        world.tick(1);
        change.accept(world);
        // A cancellable callback named after the backport's pickUpItems method.
        CallbackInfo callback = new CallbackInfo("pickUpItems", true);

        // The hook must handle the pickup and cancel the backport's own.
        assertTrue(SorterFixes.pickup(behavior(golem), golem, input, callback));

        assertTrue(callback.isCancelled());
        assertEquals(handCount, golem.getMainHandItem().getCount());
        assertEquals(inputIron, count(input, Items.IRON_INGOT));
    }

    private static TransportItemsBetweenContainers behavior(CopperGolemEntity golem) throws Exception {
        // The golem keeps its transport behavior in a private field, so it is read by reflection.
        Field field = CopperGolemEntity.class.getDeclaredField("transportItems");
        field.setAccessible(true);
        return (TransportItemsBetweenContainers) field.get(golem);
    }

    @Test
    void aPickupTakesThePlannedStackUnlessThePlanIsStale() throws Exception {
        // No change: the golem takes all 10 planned iron, and the input is left empty.
        pickupAfter(world -> {}, 10, 0);
        // The input's iron is swapped for 10 dirt: the golem takes nothing, not even the dirt, and
        // no iron is left.
        pickupAfter(world -> ((Container) world.level.getBlockEntity(new BlockPos(0, 64, 0))).setItem(0, stack(Items.DIRT, 10)), 0, 0);
        pickupAfter(world -> {
            // Index 1 is the empty storage chest, since the input was placed first.
            Container storage = world.containers.get(1);
            for (int slot = 0; slot < storage.getContainerSize(); slot++)
                storage.setItem(slot, stack(Items.DIRT, 64));
        }, 0, 10);
        // The golem already holds 3 gold: its hand stays at 3, and the input keeps its 10 iron.
        pickupAfter(world -> world.level.getEntities().stream().filter(CopperGolemEntity.class::isInstance).findFirst()
                .ifPresent(golem -> ((CopperGolemEntity) golem).setItemSlot(EquipmentSlot.MAINHAND, stack(Items.GOLD_INGOT, 3))), 3, 10);
    }

    @Test
    void aDeliveryTopsUpMatchingStacksFirstAndKeepsWhatDoesNotFit() {
        TestWorld world = new TestWorld();
        Container storage = world.chest(5, 0);
        for (int slot = 1; slot < storage.getContainerSize(); slot++)
            storage.setItem(slot, stack(Items.DIRT, 64));
        // Slot 0 stays empty and slot 5 holds 60 iron, so the chest has room for 4 + 64 iron.
        storage.setItem(5, stack(Items.IRON_INGOT, 60));
        CopperGolemEntity golem = world.golem(2.5, 0.5, 1);
        golem.setItemSlot(EquipmentSlot.MAINHAND, stack(Items.IRON_INGOT, 10));

        // Stops as soon as the hand is empty, or after 100 ticks.
        for (int tick = 0; tick < 100 && !golem.getMainHandItem().isEmpty(); tick++)
            world.tick(1);
        assertEquals(64, storage.getItem(5).getCount());
        // 4 of the 10 iron top up slot 5 to 64, and only the other 6 take the empty slot 0.
        assertEquals(6, storage.getItem(0).getCount());

        storage.setItem(0, stack(Items.DIRT, 64));
        storage.setItem(5, stack(Items.IRON_INGOT, 60));
        golem.setItemSlot(EquipmentSlot.MAINHAND, stack(Items.IRON_INGOT, 64));
        // This time no slot is empty, so the golem waits until its hand first changes from 64.
        for (int tick = 0; tick < 100 && golem.getMainHandItem().getCount() == 64; tick++)
            world.tick(1);
        // Only the 4 that fit in slot 5 leave the hand; the golem keeps the other 60.
        assertEquals(60, golem.getMainHandItem().getCount());
        assertEquals(64, storage.getItem(5).getCount());
        Set<GlobalPos> visited = golem.getBrain().getMemory(ModMemoryTypes.VISITED_BLOCK_POSITIONS.get()).orElseThrow();
        // Because iron was left over, the chest is now in the visited set, which the target search
        // skips until the memories are cleared.
        assertTrue(visited.contains(GlobalPos.of(world.level.dimension(), new BlockPos(5, 64, 0))));
    }
}

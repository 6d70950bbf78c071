/*
 * Runs a golem in item mode (one hand interaction), category mode (two) or namespace mode (three)
 * over an input and several storage chests. Each test ticks the level for thousands of ticks and
 * checks where each item ends up. It also checks, through world.total, that no item was lost or
 * duplicated along the way.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.TestWorld.count;
import static com.example.coppergolemsmartsorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs 5, 6 and 7: golems sort the input into storage and tidy the storage, by item, category and mod. */
@ExtendWith(LoaderExtension.class)
class SortingModesTest {
    @Test
    void itemModeGathersEachItemInTheChestHoldingMostOfIt() {
        TestWorld world = new TestWorld();
        // Iron starts in both chests, 10 in a and 3 in b, so the input's 16 iron and b's 3 must
        // all end up in a.
        Container input = world.input(0, 0, stack(Items.IRON_INGOT, 16), stack(Items.DIRT, 4));
        Container a = world.chest(4, -2, stack(Items.IRON_INGOT, 10));
        Container b = world.chest(4, 2, stack(Items.IRON_INGOT, 3), stack(Items.DIRT, 5));
        world.golem(2.5, 0.5, 1);

        world.tick(2000);

        assertTrue(input.isEmpty());
        // 16 from the input + 10 already in a + 3 moved out of b = 29.
        assertEquals(29, count(a, Items.IRON_INGOT));
        // Dirt starts with 4 in the input and 5 in b. Either chest may become its home, as long as
        // all 9 end up together.
        assertTrue(count(a, Items.DIRT) == 9 || count(b, Items.DIRT) == 9);
        assertEquals(29, world.total(Items.IRON_INGOT));
        assertEquals(9, world.total(Items.DIRT));
    }

    @Test
    void categoryModeGivesEachCategoryAHomeAndMovesMisplacedStacksThere() {
        TestWorld world = new TestWorld();
        Container input = world.input(0, 0, stack(Items.OAK_LOG, 20), stack(Items.BREAD, 6), stack(Items.WOODEN_SWORD, 1));
        List<Container> storage = List.of(
                world.chest(4, -2, stack(Items.OAK_PLANKS, 12)),
                world.chest(4, 0, stack(Items.BREAD, 5)),
                world.chest(4, 2, stack(Items.STONE_PICKAXE, 1), stack(Items.OAK_LOG, 7)));
        world.golem(2.5, 0.5, 2);

        world.tick(3000);

        assertTrue(input.isEmpty());
        // Logs must join the planks rather than the third chest, where 7 logs started: 20 + 7 = 27
        // logs next to the 12 planks.
        assertTrue(storage.stream().anyMatch(chest -> count(chest, Items.OAK_LOG) == 27 && count(chest, Items.OAK_PLANKS) == 12));
        assertTrue(storage.stream().anyMatch(chest -> count(chest, Items.BREAD) == 11));
        assertEquals(27, world.total(Items.OAK_LOG));
        assertEquals(12, world.total(Items.OAK_PLANKS));
        assertEquals(11, world.total(Items.BREAD));
        // The tools are only counted, not located: the level must still hold one of each.
        assertEquals(1, world.total(Items.WOODEN_SWORD));
        assertEquals(1, world.total(Items.STONE_PICKAXE));
    }

    @Test
    void categoryModeOverflowsAFullHomeOnceAndThenSettles() {
        TestWorld world = new TestWorld();
        Container input = world.input(0, 0, stack(Items.BREAD, 64), stack(Items.BREAD, 40));
        Container home = world.chest(4, -2, stack(Items.BREAD, 50));
        // Slot 0 holds 50 bread, slot 1 stays empty and apples fill the rest, so the home can take
        // 14 + 64 = 78 more bread, up to 128.
        for (int slot = 2; slot < home.getContainerSize(); slot++)
            home.setItem(slot, stack(Items.APPLE, 64));
        Container other = world.chest(4, 2, stack(Items.STONE, 3));
        world.golem(1.5, 0.5, 2);

        world.tick(3000);
        // Snapshot after 3000 ticks. During the next 1000 ticks, no bread may move between the two
        // chests on any tick.
        int[] settled = {count(home, Items.BREAD), count(other, Items.BREAD)};
        for (int tick = 0; tick < 1000; tick++) {
            world.tick(1);
            assertArrayEquals(settled, new int[] {count(home, Items.BREAD), count(other, Items.BREAD)});
        }

        assertTrue(input.isEmpty());
        // 104 input bread minus the 78 that fit at home leaves 26 for the other chest.
        assertArrayEquals(new int[] {128, 26}, settled);
    }

    @Test
    void modModeGivesEachNamespaceOneHomeChest() {
        TestWorld world = new TestWorld();
        // Two items outside the minecraft namespace that share one namespace.
        Item cogwheel = Items.byId("create:cogwheel");
        Item shaft = Items.byId("create:shaft");
        Container input = world.input(0, 0, stack(cogwheel, 10), stack(Items.DIRT, 8), stack(shaft, 4));
        List<Container> storage = List.of(
                world.chest(4, -2, stack(Items.STONE, 20), stack(cogwheel, 3)),
                world.chest(4, 0, stack(shaft, 6), stack(Items.COBBLESTONE, 9)),
                world.chest(4, 2));
        world.golem(2.5, 0.5, 3);

        world.tick(3000);

        assertTrue(input.isEmpty());
        // The first two chests each start with both namespaces, so stacks must move between chests
        // before one chest holds all the non-minecraft items.
        assertTrue(storage.stream().anyMatch(chest -> count(chest, cogwheel) == 13 && count(chest, shaft) == 10));
        assertTrue(storage.stream().anyMatch(chest ->
                count(chest, Items.STONE) == 20 && count(chest, Items.COBBLESTONE) == 9 && count(chest, Items.DIRT) == 8));
        assertEquals(13, world.total(cogwheel));
        assertEquals(8, world.total(Items.DIRT));
    }
}

/*
 * Writes a config with a horizontal search range of 3 before the test runs. An item-mode golem at
 * x = 0.5 then has a near chest and a far chest that already holds iron. The input's iron must go
 * to the empty chest two blocks away, while the chest six blocks out is left untouched.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.TestWorld.count;
import static com.example.coppergolemsmartsorter.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.Container;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Job 1: the loader starts the mod, whose config file sets the golem's search box. */
@ExtendWith(LoaderExtension.class)
class StartAndConfigTest {
    static void prepareGameDirectory(Path gameDir) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        // Only the horizontal range is set; the vertical range is not written.
        Files.writeString(gameDir.resolve("config/coppergolemsmartsorter-common.toml"), "horizontalSearchRange = 3\n");
    }

    @Test
    void aSortingGolemUsesOnlyTheChestsInsideTheConfiguredRange() {
        TestWorld world = new TestWorld();
        // The input sits between the golem and the far chest.
        Container input = world.input(1, 0, stack(Items.IRON_INGOT, 10));
        Container near = world.chest(-2, 0);
        // In item mode this chest would be the iron's home, since it already holds 30. It lies
        // beyond the range of 3, so it must stay at 30.
        Container far = world.chest(6, 0, stack(Items.IRON_INGOT, 30));
        world.golem(0.5, 0.5, 1);

        world.tick(400);

        assertEquals(0, count(input, Items.IRON_INGOT));
        // All 10 iron end up in the empty chest because it is the only storage inside the range.
        assertEquals(10, count(near, Items.IRON_INGOT));
        assertEquals(30, count(far, Items.IRON_INGOT));
    }
}

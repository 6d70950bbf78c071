/*
 * Checks that search ranges read from the config file are held within bounds, and that a golem
 * riding a player searches only one block horizontally.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The config's ranges are clamped, and a riding golem searches one block. */
@ExtendWith(LoaderExtension.class)
class SorterConfigTest {
    /**
     * Both ranges are out of bounds: 300 horizontally and 0 vertically.
     */
    static void prepareGameDirectory(Path gameDir) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/coppergolemsmartsorter-common.toml"),
                "horizontalSearchRange = 300\nverticalSearchRange = 0\n");
    }

    @Test
    void rangesAreClampedAndARidingGolemSearchesOneBlock() {
        TestWorld world = new TestWorld();
        CopperGolemEntity golem = world.golem(0.5, 0.5, 1);

        // The configured 300 comes back as 256, and 0 comes back as 1.
        assertEquals(256, SorterConfig.horizontal(null, golem));
        assertEquals(1, SorterConfig.vertical());

        // As a passenger of the player, the golem's horizontal range drops to 1 even with 256
        // configured.
        golem.startRiding(world.player);
        assertEquals(1, SorterConfig.horizontal(null, golem));
    }
}

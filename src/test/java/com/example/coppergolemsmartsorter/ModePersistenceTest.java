/*
 * Checks that a golem's mode survives saveWithoutId followed by load into a new entity, and that
 * loading data without the mode entry keeps the mode the golem already had.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Job 3: a golem's mode goes with its saved data. */
@ExtendWith(LoaderExtension.class)
class ModePersistenceTest {
    @Test
    void theModeIsSavedAndLoadedWithTheGolem() {
        TestWorld world = new TestWorld();
        // The golem helper's third argument gives mode 2 here.
        CompoundTag saved = world.golem(0.5, 0.5, 2).saveWithoutId(new CompoundTag());

        CopperGolemEntity loaded = new CopperGolemEntity(world.level);
        loaded.load(saved);

        assertEquals(2, SorterModeManager.getMode(loaded));
    }

    @Test
    void dataWithoutTheKeyLeavesTheModeAsItWas() {
        TestWorld world = new TestWorld();
        CopperGolemEntity golem = world.golem(0.5, 0.5, 1);

        // An empty tag carries no mode entry.
        golem.load(new CompoundTag());

        assertEquals(1, SorterModeManager.getMode(golem));
    }
}

/*
 * Checks that an empty main-hand use cycles a golem's mode and sends a message, and that a held
 * item, the off hand or a non-golem target changes nothing and sends no message.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Job 2: a player's empty main hand cycles a golem's mode. */
@ExtendWith(LoaderExtension.class)
class ModeSwitchTest {
    @Test
    void emptyHandUsesCycleTheModeAndTellThePlayer() {
        TestWorld world = new TestWorld();
        // The helper reaches mode 3 through three uses, which explains the three messages, the
        // third naming "3: mod".
        CopperGolemEntity golem = world.golem(0.5, 0.5, 3);

        assertEquals(3, SorterModeManager.getMode(golem));
        assertEquals(3, world.player.getReceivedMessages().size());
        assertTrue(world.player.getReceivedMessages().get(2).getString().contains("3: mod"));
        // A fourth use wraps from 3 back to 0.
        assertEquals(InteractionResult.SUCCESS, world.player.interactOn(golem, InteractionHand.MAIN_HAND));
        assertEquals(0, SorterModeManager.getMode(golem));
    }

    @Test
    void anItemInHandTheOffHandOrAnotherEntityChangeNothing() {
        TestWorld world = new TestWorld();
        CopperGolemEntity golem = world.golem(0.5, 0.5, 0);
        Player other = new Player(world.level);

        // A stick in hand must not change the mode.
        world.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        world.player.interactOn(golem, InteractionHand.MAIN_HAND);
        world.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The off hand is ignored even when it holds nothing.
        world.player.interactOn(golem, InteractionHand.OFF_HAND);
        // A player is not a copper golem, so this use must leave it without a mode.
        world.player.interactOn(other, InteractionHand.MAIN_HAND);

        assertEquals(0, SorterModeManager.getMode(golem));
        assertEquals(0, SorterModeManager.getMode(other));
        // No messages proves none of the three uses reached the mode switch.
        assertTrue(world.player.getReceivedMessages().isEmpty());
    }
}

/*
 * Listens on the game event bus for player-entity interactions and passes every such event
 * straight to SorterModeManager.handleForgeInteract, with no filtering here.
 */
package com.example.coppergolemsmartsorter;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = CopperGolemSmartSorter.MOD_ID, bus = EventBusSubscriber.Bus.GAME)
public final class ModeInteractionHandler {
    private ModeInteractionHandler() {}

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        SorterModeManager.handleForgeInteract(event);
    }
}

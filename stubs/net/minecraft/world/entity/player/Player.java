// Stand-in for Minecraft's Player, written from this project's callers.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** A player; it keeps the messages shown to it. */
public class Player extends LivingEntity {
    private final List<Component> receivedMessages = new ArrayList<>();

    public Player(Level level) {
        super(level);
    }

    /** Shows the message to the player, in chat or over the hotbar. */
    public void displayClientMessage(Component message, boolean overlay) {
        // Overlay is ignored, so every message goes into one list.
        receivedMessages.add(message);
    }

    public List<Component> getReceivedMessages() {
        return Collections.unmodifiableList(receivedMessages);
    }

    /**
     * Uses the hand on the target. The game bus hears it first: a listener that cancels the event
     * decides the result, otherwise the entity does nothing and the result is PASS.
     */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event =
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }
}

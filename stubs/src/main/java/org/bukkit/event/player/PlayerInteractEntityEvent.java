// Stand-in for Paper's API (not the real server): a player right-clicks an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity clicked;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public PlayerInteractEntityEvent(Player player, Entity clicked, EquipmentSlot hand) {
        super(player);
        this.clicked = clicked;
        this.hand = hand;
    }

    public Entity getRightClicked() { return clicked; }
    public EquipmentSlot getHand() { return hand; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}

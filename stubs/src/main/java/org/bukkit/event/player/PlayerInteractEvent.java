// Stand-in for Paper's API (not the real server): a player clicks with one hand.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final Block block;
    private final BlockFace face;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, Block block, BlockFace face, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.block = block;
        this.face = face;
        this.hand = hand;
    }

    public Action getAction() { return action; }
    public Block getClickedBlock() { return block; }
    public BlockFace getBlockFace() { return face; }
    public EquipmentSlot getHand() { return hand; }
    public boolean isCancelled() { return cancelled; }
    /**
     * Here this is a plain flag, whereas in Paper cancelling denies both block use and item use.
     */
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}

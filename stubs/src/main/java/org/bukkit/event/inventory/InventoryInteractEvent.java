// Stand-in for Paper's API (not the real server): a player acts on an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private boolean cancelled;

    protected InventoryInteractEvent(InventoryView view) { super(view); }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}

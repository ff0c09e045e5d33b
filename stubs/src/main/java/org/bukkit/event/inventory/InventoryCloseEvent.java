// Stand-in for Paper's API (not the real server): a player's open view closes.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(InventoryView view) { super(view); }

    public HumanEntity getPlayer() { return view.getPlayer(); }
}

// Stand-in for Paper's API (not the real server): a drag over the open view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(InventoryView view) { super(view); }
}

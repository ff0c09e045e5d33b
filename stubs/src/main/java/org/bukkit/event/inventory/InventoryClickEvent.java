// Stand-in for Paper's API (not the real server): a click on a slot of the open view (only the top inventory is modelled).
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int slot;
    private final boolean left;

    public InventoryClickEvent(InventoryView view, int slot, boolean left) {
        super(view);
        this.slot = slot;
        this.left = left;
    }

    public int getSlot() { return slot; }
    public boolean isLeftClick() { return left; }
    public boolean isRightClick() { return !left; }

    public Inventory getClickedInventory() {
        return slot >= 0 && slot < getInventory().getSize() ? getInventory() : null;
    }

    public ItemStack getCurrentItem() {
        Inventory inv = getClickedInventory();
        return inv == null ? null : inv.getItem(slot);
    }
}

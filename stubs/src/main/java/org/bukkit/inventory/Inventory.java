// Stand-in for Paper's API (not the real server): a titled row of item slots.
package org.bukkit.inventory;

public class Inventory {
    private final ItemStack[] items;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() { return title; }
    public int getSize() { return items.length; }
    public synchronized ItemStack getItem(int slot) { return items[slot]; }
    public synchronized void setItem(int slot, ItemStack item) { items[slot] = item; }
    public synchronized ItemStack[] getContents() { return items.clone(); }
}

// Stand-in for Paper's API (not the real server): an item of one material with its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    /** A copy; null for AIR. */
    public ItemMeta getItemMeta() {
        return type == Material.AIR ? null : meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }
}

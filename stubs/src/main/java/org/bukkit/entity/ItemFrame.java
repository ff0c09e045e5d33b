// Stand-in for Paper's API (not the real server): an item frame.
package org.bukkit.entity;

import org.bukkit.Location;

public class ItemFrame extends Hanging {
    public ItemFrame(Location location) { super(EntityType.ITEM_FRAME, location); }
}

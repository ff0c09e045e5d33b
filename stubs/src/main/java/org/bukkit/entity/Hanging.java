// Stand-in for Paper's API (not the real server): a hanging entity.
package org.bukkit.entity;

import org.bukkit.Location;

public class Hanging extends Entity {
    public Hanging(EntityType type, Location location) { super(type, location); }
}

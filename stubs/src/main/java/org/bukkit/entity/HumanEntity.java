// Stand-in for Paper's API (not the real server): a human entity (Player is the only kind here).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public abstract class HumanEntity extends Entity {
    protected HumanEntity(EntityType type, Location location, UUID id) { super(type, location, id); }

    public abstract String getName();
}

// Stand-in for Paper's API (not the real server): an entity in a world, with glowing and per-plugin metadata.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public class Entity {
    private final EntityType type;
    private final UUID id;
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    protected volatile Location location;
    private volatile boolean glowing;

    public Entity(EntityType type, Location location) { this(type, location, UUID.randomUUID()); }

    protected Entity(EntityType type, Location location, UUID id) {
        this.type = type;
        this.location = location.clone();
        this.id = id;
    }

    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public UUID getUniqueId() { return id; }
    public boolean isGlowing() { return glowing; }
    /**
     * Only a stored flag in this stub; in Paper, setting it also makes the entity render with a
     * glowing outline for clients.
     */
    public void setGlowing(boolean glowing) { this.glowing = glowing; }

    public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }

    /** Replaces the value of the same owning plugin. */
    public void setMetadata(String key, MetadataValue value) {
        metadata.compute(key, (k, old) -> {
            List<MetadataValue> l = old == null ? new ArrayList<>() : new ArrayList<>(old);
            l.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
            l.add(value);
            return l;
        });
    }

    public void removeMetadata(String key, Plugin owner) {
        metadata.computeIfPresent(key, (k, old) -> {
            List<MetadataValue> l = new ArrayList<>(old);
            l.removeIf(v -> v.getOwningPlugin() == owner);
            return l.isEmpty() ? null : l;
        });
    }
}

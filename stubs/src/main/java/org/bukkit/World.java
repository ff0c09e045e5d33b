// Stand-in for Paper's API (not the real server): an in-memory world: blocks (AIR until set) and entities; players are the server's.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.hanging.HangingBreakEvent;

public class World {
    private final Server server;
    private final String name;
    private final Map<String, Block> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }

    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    /** Entities and players whose position lies in the box of half-extents dx, dy, dz around l. */
    public Collection<Entity> getNearbyEntities(Location l, double dx, double dy, double dz) {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(getPlayers());
        all.removeIf(e -> { Location p = e.getLocation(); return Math.abs(p.getX() - l.getX()) > dx
                || Math.abs(p.getY() - l.getY()) > dy || Math.abs(p.getZ() - l.getZ()) > dz; });
        return all;
    }

    public Entity spawnEntity(Location l, EntityType type) {
        if (type == EntityType.PLAYER) throw new IllegalArgumentException("players join through Server.addPlayer");
        Entity e = type == EntityType.ITEM_FRAME ? new ItemFrame(l) : new Entity(type, l);
        entities.add(e);
        return e;
    }

    /** Heard by this world's players within 16 * max(1, volume) blocks. */
    public void playSound(Location l, String sound, float volume, float pitch) {
        for (Player p : getPlayers()) {
            if (p.getLocation().distance(l) <= 16 * Math.max(1, volume)) p.playSound(l, sound, volume, pitch);
        }
    }

    /** Host: breaks a hanging entity for a non-entity cause; returns !cancelled. */
    public boolean breakHanging(Hanging h, HangingBreakEvent.RemoveCause cause) {
        return breakHanging(new HangingBreakEvent(h, cause));
    }

    /** Fires the event and, unless it is cancelled, removes the hanging entity. */
    public boolean breakHanging(HangingBreakEvent e) {
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        entities.remove(e.getEntity());
        return true;
    }
}

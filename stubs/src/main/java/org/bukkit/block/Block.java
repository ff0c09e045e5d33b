// Stand-in for Paper's API (not the real server): one block position of a world; the same object for the same position.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;
    private volatile Material type = Material.AIR;

    public Block(World world, int x, int y, int z) {
        this.world = world; this.x = x; this.y = y; this.z = z;
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + type + "}"; }
}

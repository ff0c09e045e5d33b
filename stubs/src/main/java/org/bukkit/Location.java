// Stand-in for Paper's API (not the real server): a position with yaw and pitch in a world.
package org.bukkit;

import java.util.Objects;
import org.bukkit.block.Block;

public class Location implements Cloneable {
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Block getBlock() { return world.getBlockAt(this); }

    public Location add(double dx, double dy, double dz) {
        x += dx; y += dy; z += dz;
        return this;
    }

    public double distanceSquared(Location o) {
        if (o == null || o.world == null || world == null) throw new IllegalArgumentException("Cannot measure distance to a null world");
        if (o.world != world) throw new IllegalArgumentException("Cannot measure distance between " + world.getName() + " and " + o.world.getName());
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Location o) { return Math.sqrt(distanceSquared(o)); }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Worlds are compared by identity and coordinates with ==, so 0.0 equals -0.0 and NaN
        // never matches itself; Bukkit compares the bits of each double instead.
        return o instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z && l.yaw == yaw && l.pitch == pitch;
    }

    @Override
    public int hashCode() { return Objects.hash(world, x, y, z, yaw, pitch); }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}

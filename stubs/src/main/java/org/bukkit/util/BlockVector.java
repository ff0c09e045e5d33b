// Stand-in for Paper's API (not the real server): a vector naming a block position.
package org.bukkit.util;

public class BlockVector extends Vector {
    public BlockVector(double x, double y, double z) { super(x, y, z); }
}

// Stand-in for Paper's API (not the real server): block faces.
package org.bukkit.block;

public enum BlockFace { NORTH, EAST, SOUTH, WEST, UP, DOWN, SELF }

// Stand-in for MapEngine's API (not the real library): only what the plug-in calls.
package de.pianoman911.mapengine.api.clientside;

import org.bukkit.block.BlockFace;
import org.bukkit.util.BlockVector;

public interface IDisplayProvider {
    /** 128x128 pixels per block between the two corners (inclusive), facing direction. */
    IMapDisplay createBasic(BlockVector a, BlockVector b, BlockFace direction);
}

// Stand-in for Paper's API (not the real server): the hit of a ray trace.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this.hitPosition = hitPosition;
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
    }

    public Vector getHitPosition() { return hitPosition; }
    public Block getHitBlock() { return hitBlock; }
    public BlockFace getHitBlockFace() { return hitBlockFace; }
}

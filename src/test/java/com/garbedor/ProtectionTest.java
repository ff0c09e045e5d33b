/*
 * Checks that the blocks of a screen and the item frames near it resist breaking, damage, use and
 * physics removal by ordinary players, while a player with mcv.admin may do each of these. Blocks
 * and frames far from the screen get no protection. The screen is built by TestServer.createScreen
 * on the wall at z = 5 (x 0..1, y 64..65), and every check runs against that one screen.
 */
package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.hanging.HangingBreakEvent.RemoveCause;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtectionTest {

    @TempDir
    File dir;

    @Test
    void screenBlocksAndNearbyItemFramesAreProtectedUnlessAdmin() throws Exception {
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        t.createScreen(alice);
        Player bob = t.join("bob", 2.5, 0.5, 0);
        Player admin = t.join("admin", 3.5, 0.5, 0);
        admin.givePermission("mcv.admin");

        // (0, 64, 5) is a corner of the screen's wall, so Bob's break is cancelled and the stone
        // stays.
        Block wall = t.world.getBlockAt(0, 64, 5);
        assertFalse(bob.breakBlock(wall));
        assertEquals(Material.STONE, wall.getType());
        // (15, 63, 15) is floor stone laid by TestServer, well away from the screen.
        assertTrue(bob.breakBlock(t.world.getBlockAt(15, 63, 15)), "block far from the screen protected");
        assertTrue(admin.breakBlock(wall));

        // Half a block in front of the wall, so this frame counts as near the screen.
        ItemFrame frame = (ItemFrame) t.world.spawnEntity(new Location(t.world, 0.5, 64.5, 4.5), EntityType.ITEM_FRAME);
        assertFalse(bob.damageEntity(frame));
        assertTrue(admin.damageEntity(frame));
        assertFalse(bob.breakHanging(frame));
        // Removal by physics is cancelled too, not only removal by a player.
        assertFalse(t.world.breakHanging(frame, RemoveCause.PHYSICS));
        assertFalse(bob.interactEntity(frame));
        assertTrue(admin.interactEntity(frame));
        // Sneaking lets a player without the permission use a protected frame; it is turned off
        // again so the later checks run unsneaking.
        bob.setSneaking(true);
        assertTrue(bob.interactEntity(frame), "a sneaking player may use the frame");
        bob.setSneaking(false);
        assertTrue(admin.breakHanging(frame));

        // At (15.5, 64, 15.5) the frame is far from the screen, so damage, use and physics removal
        // all go through.
        ItemFrame far = (ItemFrame) t.world.spawnEntity(new Location(t.world, 15.5, 64, 15.5), EntityType.ITEM_FRAME);
        assertTrue(bob.damageEntity(far));
        assertTrue(bob.interactEntity(far));
        assertTrue(t.world.breakHanging(far, RemoveCause.PHYSICS));
    }
}

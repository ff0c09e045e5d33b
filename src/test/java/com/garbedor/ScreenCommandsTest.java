/*
 * Drives three chat commands through a player. /mcv arms a two-corner selection made by left
 * clicks and builds a screen; /delrvc removes the screen the player looks at, but only if they own
 * it; /resourcepack reports when no pack exists. Replies are checked against Chinese substrings of
 * the newest chat line, which the last helper reads.
 */
package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbedor.model.VideoScreen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenCommandsTest {

    @TempDir
    File dir;

    /**
     * Returns "" when no message has arrived, so a failed contains check shows a readable message
     * instead of throwing.
     */
    private static String last(Player p) {
        List<String> m = p.getReceivedMessages();
        return m.isEmpty() ? "" : m.get(m.size() - 1);
    }

    @Test
    void mcvNeedsPermissionThenTwoLeftClicksCreateAScreenShowingTheLogo() throws Exception {
        // A solid red 64x48 logo.png in the data folder; the new screen should show it, checked by
        // the colour at its centre.
        BufferedImage logo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = logo.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 64, 48);
        ImageIO.write(logo, "png", new File(dir, "logo.png"));
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        Block a = t.world.getBlockAt(0, 64, 5), b = t.world.getBlockAt(1, 65, 5);
        a.setType(Material.STONE);
        b.setType(Material.STONE);

        alice.performCommand("mcv");
        assertTrue(last(alice).contains("你没有权限"), last(alice));
        // /mcv was refused because Alice lacks mcv.create, so these corner clicks build nothing.
        alice.leftClickBlock(a);
        alice.leftClickBlock(b);
        assertTrue(t.engine.displays().isEmpty());

        alice.givePermission("mcv.create");
        alice.performCommand("mcv");
        assertTrue(last(alice).contains("第一个角"), last(alice));
        int before = alice.getReceivedMessages().size();
        // A sneaking right-click elsewhere must neither reply nor reset the selection. The message
        // count stays the same, and the next left click still reports the second corner.
        alice.setSneaking(true);
        alice.rightClickBlock(t.world.getBlockAt(8, 63, 8));
        alice.setSneaking(false);
        assertEquals(before, alice.getReceivedMessages().size());
        alice.leftClickBlock(a);
        assertTrue(last(alice).contains("第二个角"), "sneaking right-click changed the selection: " + last(alice));
        alice.leftClickBlock(b);
        assertTrue(last(alice).contains("屏幕创建成功"), last(alice));

        VideoScreen screen = t.plugin.getScreenManager().getAllScreens().iterator().next();
        // Alice stands at z 0.5 looking south (yaw 0) at the wall at z = 5, and the screen faces
        // north, back toward her.
        assertEquals(BlockFace.NORTH, screen.getFacing());
        // 2x2 blocks at 128 pixels per map give 256 by 256.
        assertEquals(256, t.display(0).pixelWidth());
        assertEquals(256, t.display(0).pixelHeight());
        assertTrue(t.display(0).isSpawned(alice));
        // After 9 ticks nothing is drawn; the tenth tick produces the first view. Its centre pixel
        // (128, 128) must match red within 10 per channel.
        t.server.tick(9);
        assertNull(t.display(0).view(alice));
        t.server.tick();
        int rgb = t.display(0).view(alice).getRGB(128, 128);
        assertTrue(TestServer.near(rgb, Color.RED, 10), Integer.toHexString(rgb));
    }

    @Test
    void delrvcDeletesTheLookedAtScreenOnlyForItsOwner() throws Exception {
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        t.createScreen(alice);
        World w = t.world;
        // Fill the whole 2x2 wall with stone, not only the two corners createScreen set.
        for (int x = 0; x <= 1; x++) {
            for (int y = 64; y <= 65; y++) {
                w.getBlockAt(x, y, 5).setType(Material.STONE);
            }
        }
        Player bob = t.join("bob", 0.5, 0.5, 0);
        // Bob is refused first for lacking mcv.delete and then, with it, because the screen is
        // Alice's; the screen count stays 1.
        bob.performCommand("delrvc");
        assertTrue(last(bob).contains("你没有权限"), last(bob));
        bob.givePermission("mcv.delete");
        bob.performCommand("delrvc");
        assertTrue(last(bob).contains("你没有权限"), last(bob));
        assertEquals(1, t.plugin.getScreenManager().getAllScreens().size());

        alice.givePermission("mcv.delete");
        // Yaw 180 faces north, away from the wall, so she looks at no screen; yaw 0 turns her back
        // toward it.
        alice.teleport(new Location(w, 0.5, 64, 0.5, 180, 0));
        alice.performCommand("delrvc");
        assertTrue(last(alice).contains("你没有看着屏幕"), last(alice));
        alice.teleport(new Location(w, 0.5, 64, 0.5, 0, 0));
        alice.performCommand("delrvc");
        assertTrue(last(alice).contains("屏幕已删除"), last(alice));
        assertTrue(t.plugin.getScreenManager().getAllScreens().isEmpty());
        // Deleting the screen also despawns its display for Alice.
        assertFalse(t.display(0).isSpawned(alice));
    }

    @Test
    void resourcepackWithoutAPackSaysNoneExists() throws Exception {
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        alice.performCommand("resourcepack");
        assertTrue(alice.getReceivedMessages().toString().contains("当前没有可用的资源包"), alice.getReceivedMessages().toString());
        assertTrue(alice.getResourcePackUrls().isEmpty());
    }
}

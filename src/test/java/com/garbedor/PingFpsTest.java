/*
 * Checks per-viewer frame rates under ping. Three players watch one screen while bob and carol get
 * high pings. The test counts how often each player's view of the centre pixel changes over 40
 * ticks, then reads their boss bars.
 */
package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbedor.model.VideoScreen;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PingFpsTest {

    @TempDir
    File dir;

    @Test
    void pingSetsEachViewersFpsFramePaceAndBossBar() throws Exception {
        TestServer.video(new File(dir, "video/clip.mp4"), 64, 48, 20, 3, false);
        // Default ping rule: threshold 40 ms, 1 fps less per 5 ms above it.
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        Player bob = t.join("bob", 1.5, 0.5, 0);
        Player carol = t.join("carol", -0.5, 0.5, 0);
        VideoScreen screen = t.createScreen(alice);
        bob.setPing(100);
        carol.setPing(500);
        t.world.getBlockAt(2, 64, 5).setType(Material.STONE_BUTTON);
        alice.rightClickBlock(t.world.getBlockAt(2, 64, 5));
        alice.clickSlot(0, true);
        TestServer.clearMenuCooldown();
        // Opens the local list, then picks clip; the cooldown reset lets the second click count.
        alice.clickSlot(0, true);
        t.waitFor(() -> !screen.isLoadingVideo() && screen.getTotalFrames() > 0, "video loaded");
        alice.closeInventory();
        t.world.getBlockAt(-1, 64, 5).setType(Material.OAK_BUTTON);
        alice.rightClickBlock(t.world.getBlockAt(-1, 64, 5));
        assertTrue(screen.isPlaying());
        t.server.tick(20);

        Player[] viewers = {alice, bob, carol};
        int[] changes = new int[3];
        int[] rgb = new int[3];
        for (int tick = 0; tick <= 40; tick++) {
            for (int i = 0; i < 3; i++) {
                int now = t.display(0).view(viewers[i]).getRGB(128, 128);
                // Tick 0 only records the starting colour; each later tick adds one when the
                // colour differs.
                changes[i] += tick > 0 && now != rgb[i] ? 1 : 0;
                rgb[i] = now;
            }
            t.server.tick();
        }
        // For bob, 100 - 40 = 60 ms over takes 12 fps off, leaving 8 fps and 16 frames in 40
        // ticks. For carol, 460 ms over takes 92 off, and the boss bar shows 0 fps.
        assertArrayEquals(new int[] {40, 16, 1}, changes, "frames in 40 ticks at ping 0, 100, 500");
        assertTrue(bob.getBossBarTitles().toString().contains("帧率: 8 | 延迟: 100ms"), bob.getBossBarTitles().toString());
        assertTrue(alice.getBossBarTitles().toString().contains("帧率: 20 | 延迟: 0ms"), alice.getBossBarTitles().toString());
        assertTrue(carol.getBossBarTitles().toString().contains("帧率: 0 | 延迟: 500ms"), carol.getBossBarTitles().toString());
    }
}

/*
 * Checks what right-clicking buttons beside a created screen does. A stone button close enough
 * opens the main menu, and one farther off is left alone. An oak button starts or pauses the
 * selected video, or with none selected only gives a hint. Each test starts its own test server in
 * a temporary folder and joins a player before placing buttons.
 */
package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbedor.model.VideoScreen;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ButtonsTest {

    @TempDir
    File dir;

    /**
     * Turns the block at (x, 64, 5) into the given button type; only x varies between calls.
     */
    private static Block button(TestServer t, int x, Material type) {
        Block b = t.world.getBlockAt(x, 64, 5);
        b.setType(type);
        return b;
    }

    private static String last(Player p) {
        List<String> m = p.getReceivedMessages();
        return m.get(m.size() - 1);
    }

    @Test
    void stoneButtonNearTheScreenOpensTheMenuAndWoodenButtonHintsWithoutVideo() throws Exception {
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        t.createScreen(alice);

        // At x = 3 the plugin does not take the click: rightClickBlock returns true and the open
        // view is still the player's own Crafting one.
        assertTrue(alice.rightClickBlock(button(t, 3, Material.STONE_BUTTON)), "button 2.5 blocks away used");
        assertEquals("Crafting", alice.getOpenInventory().getTitle());

        // At x = 2 the click is consumed and the menu opens; with no video files, chat reports
        // none available and slot 0 holds a white shulker box.
        assertFalse(alice.rightClickBlock(button(t, 2, Material.STONE_BUTTON)));
        assertTrue(alice.getReceivedMessages().toString().contains("没有可用的视频"), alice.getReceivedMessages().toString());
        assertEquals(Material.WHITE_SHULKER_BOX, alice.getOpenInventory().getTopInventory().getItem(0).getType());
        alice.closeInventory();

        // With no video selected, the oak button only answers with a hint to use the stone button
        // first.
        assertFalse(alice.rightClickBlock(button(t, -1, Material.OAK_BUTTON)));
        assertTrue(last(alice).contains("请先使用石头按钮打开菜单选择视频"), last(alice));
    }

    @Test
    void woodenButtonStartsTheSelectedVideoAndPausesIt() throws Exception {
        TestServer.video(new File(dir, "video/clip.mp4"), 64, 48, 20, 2, false);
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        VideoScreen screen = t.createScreen(alice);
        alice.rightClickBlock(button(t, 2, Material.STONE_BUTTON));
        // Slot 0 opens the local list, then slot 0 there picks clip; resetting the menu cooldown
        // lets the second click count.
        alice.clickSlot(0, true);
        TestServer.clearMenuCooldown();
        alice.clickSlot(0, true);
        t.waitFor(() -> !screen.isLoadingVideo() && screen.getTotalFrames() > 0, "video loaded");
        alice.closeInventory();

        Block wooden = button(t, -1, Material.OAK_BUTTON);
        // The first press starts playback and the second, five ticks later, pauses it.
        alice.rightClickBlock(wooden);
        assertTrue(screen.isPlaying(), last(alice));
        t.server.tick(5);
        alice.rightClickBlock(wooden);
        assertTrue(last(alice).contains("视频已暂停"), last(alice));
        assertTrue(screen.isPaused() && !screen.isPlaying());
        // The centre pixel of display 0 as alice sees it, read right after pausing, must not
        // change over five more ticks.
        int frozen = t.display(0).view(alice).getRGB(128, 128);
        t.server.tick(5);
        assertEquals(frozen, t.display(0).view(alice).getRGB(128, 128), "frames still drawn after pause");
    }
}

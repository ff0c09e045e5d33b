package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbedor.model.VideoScreen;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaybackFlowTest {

    @TempDir
    File dir;

    @Test
    void selectingAVideoInTheMenuDrawsFrameZero() throws Exception {
        TestServer.video(new File(dir, "video/clip.mp4"), 64, 48, 10, 3, true);
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        VideoScreen screen = t.createScreen(alice);
        t.world.getBlockAt(2, 64, 5).setType(Material.STONE_BUTTON);
        alice.rightClickBlock(t.world.getBlockAt(2, 64, 5));
        assertEquals(Material.WHITE_SHULKER_BOX, alice.getOpenInventory().getTopInventory().getItem(0).getType());
        alice.clickSlot(0, true);
        TestServer.clearMenuCooldown();
        alice.clickSlot(0, true);
        t.waitFor(() -> !screen.isLoadingVideo() && screen.getTotalFrames() > 0, "video loaded");
        int rgb = t.display(0).view(alice).getRGB(128, 128);
        assertTrue(TestServer.near(rgb, TestServer.frameColor(0), 40), Integer.toHexString(rgb));
        t.waitFor(() -> t.plugin.getResourcePackManager().hasPlayerLoadedResourcePack(alice), "pack loaded");
    }
}

/*
 * Exercises a playing local clip through the main menu. select() starts a test server, picks the
 * clip and waits for frame 0 and the resource pack. press() reopens the menu for each command.
 * Frames are checked by comparing the centre pixel with the generator's colour for a frame index.
 */
package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbedor.model.VideoScreen;

import java.io.File;
import java.lang.reflect.Field;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A local video selected in the menu, played, paused, resumed, restarted, looped or stopped. */
class PlaybackTest {

    @TempDir
    File dir;
    TestServer t;
    Player alice;
    VideoScreen screen;

    /** A 3 s 20 fps clip with a tone, selected in the local list; waits for frame 0 and alice's pack. */
    private void select(String... config) throws Exception {
        // 20 fps for 3 s gives 60 frames, with audio.
        TestServer.video(new File(dir, "video/clip.mp4"), 64, 48, 20, 3, true);
        t = new TestServer(dir, config).start();
        alice = t.join("alice", 0.5, 0.5, 0);
        screen = t.openMenu(alice);
        TestServer.click(alice, 0, true);
        TestServer.click(alice, 0, true);
        t.waitFor(() -> !screen.isLoadingVideo() && screen.getTotalFrames() > 0, "video loaded");
        t.waitFor(() -> t.plugin.getResourcePackManager().hasPlayerLoadedResourcePack(alice), "pack loaded");
        assertTrue(shows(alice, 0), "frame 0 drawn on selection");
    }

    /** Reopens the main menu with the button and clicks a slot, past both click cooldowns. */
    private void press(int slot) throws Exception {
        // Zeroing the last play/pause click time lets back-to-back presses through.
        Field last = VideoScreen.class.getDeclaredField("lastPlayPauseClickTime");
        last.setAccessible(true);
        last.setLong(screen, 0);
        alice.rightClickBlock(t.world.getBlockAt(2, 64, 5));
        TestServer.click(alice, slot, true);
    }

    private int rgb(Player p) {
        return t.display(0).view(p).getRGB(128, 128);
    }

    private boolean shows(Player p, int frame) {
        return TestServer.near(rgb(p), TestServer.frameColor(frame), 40);
    }

    @Test
    void playPauseResumeRestartAndLoop() throws Exception {
        select();
        press(49);
        t.server.tick(10);
        // One frame per tick at 20 fps: after 10 ticks, frame 9 is shown.
        assertTrue(screen.isPlaying() && shows(alice, 9), "frames advance");
        assertTrue(alice.getPlayedSounds().contains("mcv:audio_0"), "audio chunk 0 to the pack-loaded viewer");

        press(49);
        assertTrue(screen.isPaused());
        String lore = TestServer.slot(alice, 49);
        // Pulls out of the lore the frame number between 暂停位置: and the slash.
        int paused = Integer.parseInt(lore.replaceAll(".*暂停位置: (\\d+)/.*", "$1"));
        assertTrue(paused > 0 && shows(alice, paused), lore);
        int still = rgb(alice);
        t.server.tick(20);
        assertEquals(still, rgb(alice), "view stays while paused");
        Player bob = t.join("bob", 1.5, 1.5, 0);
        t.waitFor(() -> t.display(0).view(bob) != null, "bob shown the screen");
        // bob joins while playback is paused and must be shown the same still frame.
        assertEquals(still, rgb(bob), "a newcomer sees the paused frame");

        press(49);
        t.server.tick(5);
        assertTrue(screen.isPlaying() && shows(alice, paused + 5), "resume continues");

        // Slot 53 restarts; one tick later frame 0 is shown, so k ticks show frame k - 1.
        press(53);
        t.server.tick(1);
        assertTrue(shows(alice, 0), "restart starts at frame 0");
        // With 60 frames, 64 more ticks reach frame 64, which wraps to 64 - 60 = 4.
        t.server.tick(screen.getTotalFrames() + 4);
        assertTrue(screen.isPlaying() && shows(alice, 4), "loop wraps to the start");
    }

    @Test
    void aSelectionWhileAnotherLoadsReplacesIt() throws Exception {
        // a is 320x240 and lasts 8 s, so it is slow to prepare; b is 64x48 for 1 s, so it has 20
        // frames.
        TestServer.video(new File(dir, "video/a.mp4"), 320, 240, 20, 8, false);
        TestServer.video(new File(dir, "video/b.mp4"), 64, 48, 20, 1, false);
        t = new TestServer(dir).start();
        alice = t.join("alice", 0.5, 0.5, 0);
        screen = t.openMenu(alice);
        TestServer.click(alice, 0, true);
        TestServer.click(alice, 0, true);
        // b is picked while a is still loading.
        TestServer.click(alice, 1, true);
        t.waitFor(() -> new File(dir, "cache/a_256x192.mp4").exists() && !screen.isLoadingVideo(), "a transcoded, b loaded");
        // Ticks up to 2000 times but stops as soon as the frame count leaves 20, which would then
        // fail the next check.
        t.server.tickUntil(() -> screen.getTotalFrames() != 20, 2000);
        assertEquals(20, screen.getTotalFrames(), "the earlier load's cache replaced b's");
        assertEquals("b", screen.getCurrentVideo());
    }

    @Test
    void withoutLoopPlaybackStopsAtTheEnd() throws Exception {
        select("loop: true", "loop: false");
        press(49);
        // Two ticks past the last frame with loop off, playback has ended and slot 49 shows green
        // wool.
        t.server.tick(screen.getTotalFrames() + 2);
        assertFalse(screen.isPlaying());
        alice.rightClickBlock(t.world.getBlockAt(2, 64, 5));
        assertEquals(Material.GREEN_WOOL, alice.getOpenInventory().getTopInventory().getItem(49).getType());
    }
}

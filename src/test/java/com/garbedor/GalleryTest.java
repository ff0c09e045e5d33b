/*
 * Builds image sets from solid-colour PNGs under douyin/ and checks them through the menu. The
 * first test covers listing, drawing image 1 at once, transition pre-rendering, the audio pack
 * built from audio.mp3, and playback with its sound. The second checks that a later viewer sees
 * the set rather than an earlier video. It also checks that transition frames are letterboxed like
 * the stills.
 */
package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbedor.model.VideoScreen;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ShortBuffer;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Douyin image set with audio.mp3 is listed, loaded as a gallery with its audio pack, and played. */
class GalleryTest {

    @TempDir
    File dir;

    /**
     * Writes a 64x48 PNG of one colour, creating the set folder if needed.
     */
    private static void png(File file, Color color) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    @Test
    void imageSetIsLoadedWithTransitionsAndItsAudioPackThenPlays() throws Exception {
        File set = new File(dir, "douyin/相册");
        png(new File(set, "1.png"), Color.RED);
        png(new File(set, "2.png"), Color.BLUE);
        // Two-channel MP3 at 44.1 kHz; the buffer holds 2 × 44100 × 3 interleaved samples, which
        // is 3 s of a quiet sine tone.
        try (FFmpegFrameRecorder mp3 = new FFmpegFrameRecorder(new File(set, "audio.mp3"), 2)) {
            mp3.setFormat("mp3");
            mp3.setSampleRate(44100);
            mp3.start();
            short[] pcm = new short[2 * 44100 * 3];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (short) (8000 * Math.sin(i * 0.03));
            }
            mp3.recordSamples(44100, 2, ShortBuffer.wrap(pcm));
            mp3.stop();
        }
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        VideoScreen screen = t.openMenu(alice);
        // Slot 2 of the main menu opens the Douyin list, where the image set is shown as a
        // painting.
        TestServer.click(alice, 2, true);
        assertEquals(Material.PAINTING, alice.getOpenInventory().getTopInventory().getItem(0).getType());
        TestServer.click(alice, 0, true);
        // Image 1 is already drawn here, before the transitions finish rendering.
        assertTrue(TestServer.near(t.display(0).view(alice).getRGB(128, 128), Color.RED, 10), "image 1 drawn");
        t.waitFor(() -> alice.getBossBarTitles().contains("图集已加载: 相册"), "transitions pre-rendered");
        // Waits for the audio transcode and for alice to have the pack, whose zip is named after
        // the set.
        t.waitFor(() -> !screen.isTranscodingAudio() && t.plugin.getResourcePackManager().hasPlayerLoadedResourcePack(alice),
                "audio pack loaded");
        assertTrue(new File(dir, "resourcepack/相册.zip").exists());

        alice.rightClickBlock(t.world.getBlockAt(2, 64, 5));
        // Slot 49 of the main menu starts playback, and the first audio chunk is played to alice.
        TestServer.click(alice, 49, true);
        assertTrue(screen.isPlaying() && screen.isGallery());
        assertTrue(alice.getPlayedSounds().contains("mcv:audio_0"));
    }

    @Test
    void transitionFramesArePlacedLikeTheStills() throws Exception {
        File set = new File(dir, "douyin/横图");
        png(new File(set, "1.png"), Color.GREEN);
        png(new File(set, "2.png"), Color.BLUE);
        TestServer.video(new File(dir, "video/clip.mp4"), 64, 48, 20, 1, false);
        // The text pair switches audio-enabled from true to false, so no audio pack is waited on.
        TestServer t = new TestServer(dir, "audio-enabled: true", "audio-enabled: false").start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        VideoScreen screen = t.openMenu(alice);
        // A video first, then the image set; a newcomer is shown the image, not the video's frame.
        TestServer.click(alice, 0, true);
        TestServer.click(alice, 0, true);
        t.waitFor(() -> !screen.isLoadingVideo() && screen.getTotalFrames() > 0, "video loaded");
        TestServer.click(alice, 45, true);
        TestServer.click(alice, 2, true);
        TestServer.click(alice, 0, true);
        t.waitFor(() -> alice.getBossBarTitles().contains("图集已加载: 横图"), "transitions pre-rendered");
        // bob joins only after the set has loaded, and after 40 ticks he must be shown image 1.
        Player bob = t.join("bob", 1.5, 0.5, 0);
        t.server.tick(40);
        assertTrue(TestServer.near(t.display(0).view(bob).getRGB(128, 128), Color.GREEN, 10), "bob sees image 1, not the video's red frame 0");
        alice.rightClickBlock(t.world.getBlockAt(2, 64, 5));
        TestServer.click(alice, 49, true);
        // 64x48 images on the 256x256 screen are drawn 256x192 at y = 32; jump to 7.5 s, inside the transition
        int above = t.display(0).view(alice).getRGB(128, 16);
        // Moving the private start time 7.5 s back puts playback inside the transition without
        // waiting.
        Field start = VideoScreen.class.getDeclaredField("galleryPlaybackStartTime");
        start.setAccessible(true);
        start.setLong(screen, System.currentTimeMillis() - 7500);
        t.server.tick(10);
        BufferedImage view = t.display(0).view(alice);
        assertFalse(TestServer.near(view.getRGB(128, 128), Color.GREEN, 10), "transition frame drawn");
        // Row 16 lies above the image band that starts at y = 32, so its colour staying the same
        // shows the transition frame uses the still's placement.
        assertEquals(above, view.getRGB(128, 16), "transition frame centred like the still");
    }
}

/*
 * Covers VideoManager both through the menu and called directly. A readable local video is listed
 * with resolution and duration, while a file FFmpeg cannot open is left out. transcodeVideo scales
 * to the requested size at 20 fps, reports progress through its callback and reuses an output it
 * has already made in the cache folder.
 */
package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbedor.manager.VideoManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VideoManager lists local videos with their info and transcodes them into a reused cache. */
class VideoManagerTest {

    @TempDir
    File dir;

    @Test
    void localVideoIsListedWithResolutionAndDurationAndAnUnreadableOneIsNot() throws Exception {
        TestServer.video(new File(dir, "video/clip.mp4"), 64, 48, 10, 3, false);
        Files.writeString(new File(dir, "video/broken.mp4").toPath(), "not a video");
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        t.openMenu(alice);
        TestServer.click(alice, 0, true);
        String item = TestServer.slot(alice, 0);
        // 30 frames at 10 fps list as 00:03.
        assertTrue(item.startsWith("clip |") && item.contains("分辨率: 64x48") && item.contains("时长: 00:03"), item);
        // broken would sort before clip, so an empty slot 1 shows that the unreadable file was
        // left out rather than placed elsewhere.
        assertEquals("", TestServer.slot(alice, 1));
    }

    @Test
    void transcodeGivesTheExactSizeAt20FpsAndReusesTheCache() throws Exception {
        File source = TestServer.video(new File(dir, "video/clip.mp4"), 64, 48, 10, 3, false);
        File broken = new File(dir, "video/broken.mp4");
        Files.writeString(broken.toPath(), "not a video");
        VideoManager videos = new TestServer(dir).start().plugin.getVideoManager();
        AtomicInteger calls = new AtomicInteger();
        // The callback only counts its calls, to prove progress was reported.
        File out = videos.transcodeVideo(source, 48, 32, (frame, total, percent) -> calls.incrementAndGet());
        assertTrue(calls.get() > 0);
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(out)) {
            grabber.start();
            assertEquals(48, grabber.getImageWidth());
            assertEquals(32, grabber.getImageHeight());
            assertEquals(20.0, grabber.getFrameRate(), 0.01);
            int frames = 0;
            while (grabber.grabImage() != null) {
                frames++;
            }
            // 3 s at 20 fps is 60 frames, although the source has only 30.
            assertEquals(60, frames);
        }
        long modified = out.lastModified();
        calls.set(0);
        // The same source at the same size returns the same file, unmodified, with no progress
        // calls.
        assertEquals(out, videos.transcodeVideo(source, 48, 32, (frame, total, percent) -> calls.incrementAndGet()));
        assertEquals(modified, out.lastModified());
        assertEquals(0, calls.get());

        // An unreadable source returns null even with a null callback, and the cache then holds
        // only the one output made above.
        assertNull(videos.transcodeVideo(broken, 48, 32, null));
        assertArrayEquals(new String[] {out.getName()}, videos.getCacheFolder().list());
    }
}

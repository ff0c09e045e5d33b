/*
 * Checks FrameCacheManager on a generated 10-frame clip. A cache of three frames must drop the
 * least recently read one. A frame read after clearing the cache must show the right content, even
 * when reaching it needs a backward seek.
 */
package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbedor.manager.FrameCacheManager;
import com.garbedor.model.VideoFile;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrameCacheManagerTest {

    @TempDir
    File dir;

    /** A 10-frame clip in a cache of 3 frames. Preload size 0: no background preloading, so only getFrame fills it. */
    private FrameCacheManager openCache() throws Exception {
        File file = TestServer.video(new File(dir, "clip.mp4"), 64, 48, 10, 1, false);
        MCVPlugin plugin = new TestServer(dir).start().plugin;
        // The clip is 64x48 with 10 frames over 1 s at 10 fps, matching the generated file; the
        // cache holds 3 frames and preloads 0.
        FrameCacheManager cache = new FrameCacheManager(plugin, new VideoFile("clip", file, 64, 48, 10, 1, 10), 3, 0);
        cache.initialize();
        return cache;
    }

    @Test
    void fullCacheEvictsTheLeastRecentlyUsedFrame() throws Exception {
        FrameCacheManager cache = openCache();
        BufferedImage f0 = cache.getFrame(0);
        BufferedImage f1 = cache.getFrame(1);
        cache.getFrame(2);
        // Reading frame 0 again makes frame 1 the least recent, so frame 3 evicts it, leaving {2,
        // 0, 3}; reading 1 back then evicts 2.
        assertSame(f0, cache.getFrame(0));
        cache.getFrame(3);
        assertEquals(3, cache.getCachedFrameCount());
        assertSame(f0, cache.getFrame(0));
        assertNotSame(f1, cache.getFrame(1));
        assertEquals(3, cache.getCachedFrameCount());
        cache.shutdown();
    }

    @Test
    void aFrameReachedBySeekingShowsThatFrame() throws Exception {
        FrameCacheManager cache = openCache();
        int rgb = cache.getFrame(5).getRGB(32, 24);
        // After clearCache the grabber still stands past frame 5: frame 0 is sought again.
        cache.clearCache();
        int first = cache.getFrame(0).getRGB(32, 24);
        cache.shutdown();
        // Colours are compared within a tolerance of 40 against the colour the generator paints
        // for each frame, not exactly.
        assertTrue(TestServer.near(rgb, TestServer.frameColor(5), 40), Integer.toHexString(rgb));
        assertTrue(TestServer.near(first, TestServer.frameColor(0), 40), Integer.toHexString(first));
    }
}

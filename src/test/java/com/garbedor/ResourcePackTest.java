package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbedor.manager.ResourcePackManager;
import com.garbedor.model.VideoScreen;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The audio pack's content, serving, hash, host fallback and who hears its sounds. */
class ResourcePackTest {

    @TempDir
    File dir;

    @Test
    void packHasOneSoundPerChunkIsServedWithItsHashFallsBackToTheNextHostAndPlaysToLoadedViewers() throws Exception {
        // 11 seconds of tone make two sound chunks, audio_0 and audio_1, as the zip check below
        // expects.
        TestServer.video(new File(dir, "video/tone.mp4"), 64, 48, 4, 11, true);
        TestServer t = new TestServer(dir, "- 127.0.0.1", "- mcv-test.invalid\n    - 127.0.0.1", "fps: 20", "fps: 10").start();
        ResourcePackManager packs = t.plugin.getResourcePackManager();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        Player carol = t.join("carol", 1.5, 0.5, 0);
        // Carol declines packs, so she is sent a URL but never counts as having loaded the pack.
        carol.setDeclinePacks(true);
        t.server.tick(25); // their join tasks run before the screen exists
        VideoScreen screen = t.openMenu(alice);
        // On the main menu, slot 0 opens the local video list; in that list, slot 0 picks tone,
        // the only video.
        TestServer.click(alice, 0, true);
        TestServer.click(alice, 0, true);
        // waitFor ticks the server for up to 60000 ticks until both hold.
        t.waitFor(() -> packs.hasPlayerLoadedResourcePack(alice) && screen.getViewers().contains(carol.getUniqueId()),
                "pack loaded, carol a viewer");
        String first = "http://mcv-test.invalid:" + t.packPort + "/audio.zip";
        String second = "http://127.0.0.1:" + t.packPort + "/audio.zip";
        // Alice was offered both URLs in host order; the .invalid name cannot resolve, so she
        // reaches the second one.
        assertEquals(List.of(first, second), alice.getResourcePackUrls());
        // Carol declines, so only the first host was offered to her.
        assertEquals(Set.of(first), Set.copyOf(carol.getResourcePackUrls()));
        assertFalse(packs.hasPlayerLoadedResourcePack(carol));

        // The pack is stored under resourcepack/ and named after the video.
        File pack = new File(dir, "resourcepack/tone.zip");
        try (ZipFile zip = new ZipFile(pack)) {
            assertEquals(Set.of("pack.mcmeta", "assets/mcv/sounds.json", "assets/mcv/sounds/audio_0.ogg",
                    "assets/mcv/sounds/audio_1.ogg"), zip.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
            String sounds = new String(zip.getInputStream(zip.getEntry("assets/mcv/sounds.json")).readAllBytes());
            assertTrue(sounds.contains("\"mcv:audio_1\""), sounds);
        }
        byte[] served;
        // Fetched through the second host, the one that resolves.
        try (InputStream in = new URL(second).openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(Files.readAllBytes(pack.toPath()), served);
        alice.performCommand("resourcepack");
        // /resourcepack offers the pack again starting from the first host, which becomes her
        // third URL.
        assertEquals(first, alice.getResourcePackUrls().get(2));
        // The hash sent is the hex SHA-1 of exactly the bytes the server returned.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(served)), alice.getLastResourcePackHash());

        // Right-clicking the button reopens the menu; slot 49 starts playback, which the sound
        // heard two ticks later confirms.
        alice.rightClickBlock(t.world.getBlockAt(2, 64, 5));
        TestServer.click(alice, 49, true);
        t.server.tick(2);
        assertTrue(alice.getPlayedSounds().contains("mcv:audio_0"));
        // Carol has not loaded the pack, so she hears no sound from the mcv namespace.
        assertTrue(carol.getPlayedSounds().stream().noneMatch(s -> s.startsWith("mcv:")));
        // Frames advance 20 a second whatever video.fps says (10 here): chunk 1 starts at 10 s, after a resume too.
        t.server.tick(150);
        // 152 ticks in, at 20 ticks a second, is 7.6 s: still short of the 10 s mark where chunk 1
        // begins.
        assertFalse(alice.getPlayedSounds().contains("mcv:audio_1"), "chunk 1 at 7.5 s");
        int firstChunkPlays = Collections.frequency(alice.getPlayedSounds(), "mcv:audio_0");
        // Pause then resume; 60 more ticks bring playback to 212 ticks, about 10.6 s, past chunk
        // 1's start.
        screen.pausePlayback();
        screen.resumePlayback();
        t.server.tick(60);
        assertTrue(alice.getPlayedSounds().contains("mcv:audio_1"));
        // Resuming must not replay chunk 0, so its count stays as it was before the pause.
        assertEquals(firstChunkPlays, Collections.frequency(alice.getPlayedSounds(), "mcv:audio_0"), "chunk 0 restarted on resume");
    }
}

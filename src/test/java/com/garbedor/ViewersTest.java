/*
 * Runs the in-memory test server through a screen's life as seen by a second player. Bob must see
 * Alice's screen only after twenty ticks. Teleports then show and hide it depending on his
 * distance from the screen's centre. A player in another world must cause no logged task
 * exception. Finally, the per-player timer kept in the plugin's join listener must be cancelled
 * once Bob quits.
 */
package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewersTest {

    @TempDir
    File dir;

    /**
     * Reads a private field by reflection; getDeclaredField searches only the owner's own class,
     * so a field declared in a superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    @SuppressWarnings("unchecked")
    void viewDistanceJoinAndQuitDecideWhoSeesTheScreen() throws Exception {
        TestServer t = new TestServer(dir, "view-distance: 15", "view-distance: 8").start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        t.createScreen(alice);
        Player bob = t.join("bob", 0.5, 40.5, 0);
        // Nineteen ticks after joining, Bob must not see the screen yet; the twentieth tick (one
        // second at 20 ticks per second) must show it.
        t.server.tick(19);
        assertFalse(t.display(0).isSpawned(bob));
        t.server.tick();
        assertTrue(t.display(0).isSpawned(bob), "screens not shown 1 s after join");

        // The screen's centre is (0.5, 64.5, 5); view-distance 8.
        bob.teleport(new Location(t.world, 0.5, 64, -5.5));
        // At z -5.5 Bob is about 10.5 blocks from the centre (dz 10.5, dy 0.5), beyond 8, so after
        // twenty ticks neither the screen nor the viewer-seat message may appear.
        t.server.tick(20);
        assertFalse(t.display(0).isSpawned(bob), "still shown 10.5 blocks away");
        assertFalse(bob.getReceivedMessages().toString().contains("你已进入视频观看席"));
        // At z -1.5 the gap is about 6.5 blocks, inside 8, so Bob becomes a viewer and gets the
        // message.
        bob.teleport(new Location(t.world, 0.5, 64, -1.5));
        t.server.tick(20);
        assertTrue(t.display(0).isSpawned(bob), "not a viewer 6.5 blocks away");
        assertTrue(bob.getReceivedMessages().toString().contains("你已进入视频观看席"));
        // At z 40.5, about 35.5 blocks away, the screen must be despawned again.
        bob.teleport(new Location(t.world, 0.5, 64, 40.5));
        t.server.tick(20);
        assertFalse(t.display(0).isSpawned(bob), "still shown after walking out");

        // A player in another world: the join's screen pass and the FPS timer run without error.
        Player carol = t.server.addPlayer("carol", new Location(t.server.createWorld("world_nether"), 0.5, 64, 0.5, 0, 0));
        // The stub server's loggers print to stdout, so stdout is captured to search for a task
        // failure; finally restores it even if a tick throws.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            t.server.tick(40);
        } finally {
            System.setOut(out);
        }
        assertFalse(log.toString(StandardCharsets.UTF_8).contains("generated an exception"), log.toString(StandardCharsets.UTF_8));
        assertFalse(carol.getReceivedMessages().toString().contains("你已进入视频观看席"));

        // The task is taken from the listener's playerTasks map by Bob's UUID before he quits, so
        // it can still be checked after removePlayer.
        BukkitTask timer = ((Map<?, BukkitTask>) field(field(t.plugin, "playerJoinListener"), "playerTasks")).get(bob.getUniqueId());
        t.server.removePlayer(bob);
        assertTrue(timer.isCancelled(), "per-player timer runs on after quit");
    }
}

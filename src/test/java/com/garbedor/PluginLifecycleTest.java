/*
 * Checks enabling and disabling. With MapEngine present, the plugin spawns screens and opens its
 * pack server, and disabling removes both. Without MapEngine it warns on load, retries once 100
 * ticks later and then disables. If the service is registered before the retry, the retry enables
 * the plugin fully instead.
 */
package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pianoman911.mapengine.api.MapEngineApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {

    @TempDir
    File dir;

    @Test
    void enablesWithMapEngineAndDisableClosesPackServerAndRemovesScreens() throws Exception {
        TestServer t = new TestServer(dir).start();
        assertTrue(t.plugin.isEnabled());
        Player alice = t.join("alice", 0.5, 0.5, 0);
        t.createScreen(alice);
        assertTrue(t.display(0).isSpawned(alice));
        // Connecting proves the pack server listens on packPort.
        new Socket("127.0.0.1", t.packPort).close();

        t.server.getPluginManager().disablePlugin(t.plugin);
        assertFalse(t.display(0).isSpawned(alice), "viewer still sees the screen");
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", t.packPort).close(), "pack server still open");
    }

    @Test
    void withoutMapEngineItWarnsRetriesOnceAfter100TicksThenDisables() throws Exception {
        TestServer t = new TestServer(dir);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Standard out is captured only while loading, to find the warning, and is restored in
        // finally even if loading throws.
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        JavaPlugin plugin;
        try {
            plugin = t.server.loadPlugin(dir);
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("MapEngine 未加载"), "no warning");
        // The plugin is still enabled after 99 ticks; the 100th tick runs the retry, which fails.
        t.server.tick(99);
        assertTrue(plugin.isEnabled());
        t.server.tick();
        assertFalse(plugin.isEnabled(), "still enabled after the failed retry");

        // The service showing up before the retry: the retry enables the plug-in fully.
        TestServer late = new TestServer(new File(dir, "late"));
        late.server.loadPlugin(late.dataFolder);
        late.server.tick(50);
        // The service is registered at tick 50, before the retry at tick 100.
        late.server.getServicesManager().register(MapEngineApi.class, late.engine, null, ServicePriority.Normal);
        late.server.tick(50);
        Player bob = late.join("bob", 0.5, 0.5, 0);
        // With mcv.create, /mcv answers with the first-corner prompt, which shows the late-enabled
        // plugin handles commands.
        bob.givePermission("mcv.create");
        bob.performCommand("mcv");
        assertTrue(bob.getReceivedMessages().toString().contains("请左键点击屏幕的第一个角"), bob.getReceivedMessages().toString());
    }
}

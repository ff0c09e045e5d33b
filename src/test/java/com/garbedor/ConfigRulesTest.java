/*
 * Checks ConfigManager on a started plugin. validateConfig must accept each numeric bound at its
 * edge and report each path one step outside, as well as an empty resource-pack host. getMessage
 * must replace only complete placeholder pairs.
 */
package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garbedor.manager.ConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigRulesTest {

    @TempDir
    File dir;

    /** Path, lowest and highest valid value. */
    static final Object[][] BOUNDS = {
        {"video.fps", 1, 60}, {"video.transcode-threads", 1, 16}, {"screen.view-distance", 5, 100},
        {"player.ping-threshold", 0, 500}, {"cache.max-size", 10, 1000}, {"cache.max-memory-mb", 64, 4096},
        {"resourcepack.port", 1, 65535},
    };

    /** Sets every bounded value to its low or high edge plus offset; returns the paths validateConfig reports. */
    static List<String> report(ConfigManager manager, FileConfiguration config, boolean high, int offset) {
        for (Object[] b : BOUNDS) {
            // With high set the upper edge is used; for example, video.fps becomes 60 + 1 = 61 at
            // offset 1, or 1 - 1 = 0 at offset -1.
            config.set((String) b[0], (int) b[high ? 2 : 1] + offset);
        }
        List<String> paths = new ArrayList<>();
        for (String error : manager.validateConfig()) {
            // Each error starts with its path and a colon; an error without a colon would make
            // substring throw.
            paths.add(error.substring(0, error.indexOf(':')));
        }
        return paths;
    }

    @Test
    void validateConfigBoundsAreInclusive() throws Exception {
        MCVPlugin plugin = new TestServer(dir).start().plugin;
        ConfigManager manager = plugin.getConfigManager();
        FileConfiguration config = plugin.getConfig();
        List<String> all = new ArrayList<>();
        for (Object[] b : BOUNDS) {
            all.add((String) b[0]);
        }
        assertEquals(List.of(), report(manager, config, false, 0));
        assertEquals(List.of(), report(manager, config, true, 0));
        // Lists are compared in order, so errors must come out in BOUNDS order.
        assertEquals(all, report(manager, config, false, -1));
        assertEquals(all, report(manager, config, true, 1));

        // Puts every bound back on a valid edge so the host entry is the only error left; its
        // index counts from 0.
        report(manager, config, false, 0);
        config.set("resourcepack.hosts", List.of("10.0.0.1", ""));
        assertEquals(List.of("resourcepack.hosts[1]: IP地址不能为空"), manager.validateConfig());
    }

    @Test
    void getMessageReplacesPairsOnlyAndKeepsAmpersandsInValues() throws Exception {
        ConfigManager manager = new TestServer(dir).start().plugin.getConfigManager();
        // The trailing {list} has no value and stays as text, and the & inside A&cB is kept as it
        // is.
        assertEquals("§6[MCV] §r§a下载完成: §fA&cB§a，请在 {list} 列表中查看",
                manager.getMessage("download-complete", "{name}", "A&cB", "{list}"));
        assertEquals("§6[MCV] §r§a下载完成: §fx§a，请在 bilibili 列表中查看",
                manager.getMessage("download-complete", "{list}", "bilibili", "{name}", "x"));
        // An unknown key yields only the prefix.
        assertEquals("§6[MCV] §r", manager.getMessage("no-such-key"));
    }
}

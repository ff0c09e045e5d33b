/*
 * Exercises the settings page, opened from slot 45 of the screen menu. Each toggle or cycle button
 * replies in chat and relabels itself, and either changes the screen or writes config.yml, which
 * onDisk rereads from disk. The press helper checks the reply and the label after each click. last
 * is VideoListTest's helper, which expects at least one message.
 */
package com.garbedor;

import static com.garbedor.TestServer.click;
import static com.garbedor.TestServer.slot;
import static com.garbedor.VideoListTest.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbedor.model.VideoScreen;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @TempDir
    File dir;

    /**
     * Set by openSettings, which each test must call before press.
     */
    Player alice;

    VideoScreen openSettings(String... config) throws Exception {
        TestServer t = new TestServer(dir, config).start();
        alice = t.join("alice", 0.5, 0.5, 0);
        VideoScreen screen = t.openMenu(alice);
        // Slot 45 of the main menu opens the settings page.
        click(alice, 45, true);
        return screen;
    }

    YamlConfiguration onDisk() {
        return YamlConfiguration.loadConfiguration(new File(dir, "config.yml"));
    }

    /** Clicks the slot and checks the reply and the button's new label. */
    void press(int slot, boolean left, String reply, String label) throws Exception {
        // Uses TestServer.click, which clears the menu cooldown first, so presses can follow each
        // other at once.
        click(alice, slot, left);
        assertEquals(reply, last(alice));
        assertTrue(slot(alice, slot).startsWith(label), slot(alice, slot));
    }

    @Test
    void broadcastAudioSourceAndPackAudioToggle() throws Exception {
        VideoScreen screen = openSettings();
        // Each toggle is pressed twice, so it ends where it started and both directions get
        // checked.
        press(10, true, "操作广播已关闭", "操作广播: 关闭");
        assertFalse(screen.isBroadcastEnabled());
        press(10, true, "操作广播已开启", "操作广播: 开启");
        assertTrue(screen.isBroadcastEnabled());

        press(11, true, "音频来源已切换为: 屏幕", "音频来源: 屏幕");
        assertEquals(VideoScreen.AudioSource.SCREEN, screen.getAudioSource());
        press(11, true, "音频来源已切换为: 玩家", "音频来源: 玩家");

        press(12, true, "资源包音频已关闭", "资源包音频: 关闭");
        // The default is the opposite value, so the check also fails when the key is missing.
        assertFalse(onDisk().getBoolean("resourcepack.audio-enabled", true));
        press(12, true, "资源包音频已开启", "资源包音频: 开启");
        assertTrue(onDisk().getBoolean("resourcepack.audio-enabled", false));
    }

    @Test
    void transitionAndRotationCycleAndLengthStaysWithinOneToForty() throws Exception {
        // The replacement pair changes the configured transition length from 10 to 38 ticks, so
        // the length steps start at 38.
        openSettings("transition-duration-ticks: 10", "transition-duration-ticks: 38");
        // The cycle order after the configured type; eight presses come back round to the fade
        // type at the end.
        String[] types = {"向左滑动", "向右滑动", "向上滑动", "向下滑动", "放大", "缩小", "无", "淡入淡出"};
        for (String type : types) {
            press(14, true, "专场动画已切换为: " + type, "图集专场动画: " + type);
        }
        String[] rotations = {"顺时针90°", "旋转180°", "逆时针90°", "不旋转"};
        for (String rotation : rotations) {
            press(16, true, "画面旋转已切换为: " + rotation, "画面旋转: " + rotation);
        }
        assertEquals("NONE", onDisk().getString("display.rotation-mode"));

        // Traced from 38. A left click adds 5, capped at 40 (38→40, 40→40, and 1→6 at the end). A
        // right click subtracts 5, floored at 1 (40→35, down to 5→1, then 1→1).
        int[] lengths = {40, 40, 35, 30, 25, 20, 15, 10, 5, 1, 1, 6};
        for (int i = 0; i < lengths.length; i++) {
            // Left clicks are used only for the first two steps and the last one. The reply
            // converts ticks to seconds at 20 a tick-second with one decimal, e.g. 35 gives 1.8.
            press(15, i < 2 || i == lengths.length - 1, "专场动画时长已设置为: " + lengths[i] + " tick ("
                    + String.format("%.1f", lengths[i] / 20.0) + "秒)", "专场动画时长: " + lengths[i] + " tick");
        }
        assertEquals(6, onDisk().getInt("gallery.transition-duration-ticks", 0));
    }

    @Test
    void reloadReportsSuccessOrTheOutOfRangeValue() throws Exception {
        openSettings();
        // Slot 31 reloads the configuration file.
        click(alice, 31, true);
        assertTrue(alice.getReceivedMessages().contains("========== 配置重载成功 =========="));

        Path config = new File(dir, "config.yml").toPath();
        // 101 is just over the allowed 5-100 range. The reload still succeeds, but it lists a
        // warning naming the key, the range and the value.
        Files.writeString(config, Files.readString(config).replace("view-distance: 15", "view-distance: 101"));
        click(alice, 31, true);
        assertTrue(alice.getReceivedMessages().contains("========== 配置重载成功(有警告) =========="));
        assertTrue(alice.getReceivedMessages().contains("⚠ screen.view-distance: 可视距离必须在 5-100 之间 (当前: 101)"),
                String.join("\n", alice.getReceivedMessages()));
        // The reload button keeps its label after a reload with warnings.
        assertTrue(slot(alice, 31).startsWith("重载配置文件"));
    }
}

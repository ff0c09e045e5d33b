/*
 * Checks the main menu's counts and settings. Zero-filled files give known sizes for each folder's
 * entry. Slot 46 cycles the size mode and slot 45 opens more settings. The back arrow there must
 * lead to a main menu whose buttons still work.
 */
package com.garbedor;

import static com.garbedor.TestServer.click;
import static com.garbedor.TestServer.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbedor.model.VideoScreen;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainMenuTest {

    @TempDir
    File dir;

    /**
     * Writes n zero bytes and makes the parent folders; only the size matters to the counts.
     */
    static void bytes(File file, int n) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[n]);
    }

    static String title(Player p) {
        return p.getOpenInventory().getTitle();
    }

    @Test
    void mainMenuCountsEachFolderAndCyclesTheSizeMode() throws Exception {
        File local = TestServer.video(new File(dir, "video/clip.mp4"), 64, 48, 10, 1, false);
        bytes(new File(dir, "bilibili/b1.mp4"), 1000);
        bytes(new File(dir, "bilibili/b2.mp4"), 1048);
        bytes(new File(dir, "bilibili/notes.txt"), 9000);
        bytes(new File(dir, "douyin/d1.mp4"), 1000);
        bytes(new File(dir, "douyin/set/1.png"), 300);
        bytes(new File(dir, "douyin/set/2.jpg"), 300);
        bytes(new File(dir, "douyin/set/audio.mp3"), 200);
        bytes(new File(dir, "douyin/set/cover.png"), 9000);
        bytes(new File(dir, "douyin/empty/audio.mp3"), 9000);
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        VideoScreen screen = t.openMenu(alice);

        // The local entry's size is the clip's bytes divided by 1024, shown with one decimal.
        assertTrue(slot(alice, 0).contains("视频数量: 1 | 硬盘占用: " + String.format("%.1f KB", local.length() / 1024.0)),
                slot(alice, 0));
        // b1 and b2 make 1000 + 1048 = 2048 bytes, or 2.0 KB; notes.txt is not counted.
        assertTrue(slot(alice, 1).contains("视频数量: 2 | 硬盘占用: 2.0 KB"), slot(alice, 1));
        // d1, 1.png, 2.jpg and set's audio.mp3 give 1000 + 300 + 300 + 200 = 1800 bytes, or 1.8
        // KB. cover.png is not counted, and neither is the folder holding only audio. set is the
        // one image set.
        assertTrue(slot(alice, 2).contains("视频数量: 1 | 图集数量: 1 | 硬盘占用: 1.8 KB"), slot(alice, 2));

        // Three clicks from the default give stretch, fill and adapt in turn, each confirmed in
        // chat, ending at ADAPT.
        String[] cycle = {"拉伸", "填充", "适应"};
        for (String mode : cycle) {
            click(alice, 46, true);
            assertTrue(slot(alice, 46).startsWith("尺寸模式: " + mode), slot(alice, 46));
            assertEquals("尺寸模式已切换为: " + mode, alice.getReceivedMessages().get(alice.getReceivedMessages().size() - 1));
        }
        assertEquals(VideoScreen.SizeMode.ADAPT, screen.getSizeMode());

        click(alice, 45, true);
        assertTrue(title(alice).contains("更多设置"), title(alice));
    }

    /** After settings and its back arrow, the main menu's buttons were dead (isSettingsMenu stayed set). */
    @Test
    void mainMenuButtonsWorkAfterComingBackFromSettings() throws Exception {
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        t.openMenu(alice);
        click(alice, 45, true);
        // Slot 45 opens settings, and slot 49 there goes back.
        click(alice, 49, true);
        assertTrue(title(alice).contains("MCV 主菜单"), title(alice));
        click(alice, 0, true);
        assertTrue(title(alice).contains("本地视频列表"), title(alice));
    }
}

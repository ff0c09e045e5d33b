/*
 * Covers the video list menus reached from slots 0, 1 and 2 of the main menu: the local video
 * folder of real mp4s, and the bilibili and douyin folders of raw files. A page holds 45 entries
 * in slots 0-44. Slot 45 goes to the previous page, 48 changes the sort, 50 toggles delete mode
 * and 53 goes to the next page. New files are detected when the list is opened or a page is
 * turned.
 */
package com.garbedor;

import static com.garbedor.TestServer.click;
import static com.garbedor.TestServer.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoListTest {

    @TempDir
    File dir;

    /**
     * Takes the part before the first " | " of each of the first count slots. An empty slot adds
     * only a space, which trim drops at the end, so "v45 v46 " gives "v45 v46".
     */
    static String names(Player p, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(slot(p, i).split(" \\| ")[0]).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Throws when no message has arrived; callers always click something first.
     */
    static String last(Player p) {
        List<String> m = p.getReceivedMessages();
        return m.get(m.size() - 1);
    }

    @Test
    void bilibiliListPagesByFortyFiveAndPicksUpNewFiles() throws Exception {
        // 46 files is one more than a page: v00..v44 land on page 1 and v45 on page 2. The files
        // are 100 raw bytes, so their info shows 0x0 and 0 frames.
        for (int i = 0; i < 46; i++) {
            MainMenuTest.bytes(new File(dir, String.format("bilibili/v%02d.mp4", i)), 100);
        }
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        t.openMenu(alice);
        click(alice, 1, true);
        assertTrue(alice.getOpenInventory().getTitle().contains("Bilibili视频列表"));
        assertEquals("检测到 46 个新视频！", last(alice));
        assertTrue(slot(alice, 0).startsWith("v00 | 类型: 视频 | 分辨率: 0x0 | 帧数: 0"), slot(alice, 0));
        assertTrue(slot(alice, 44).startsWith("v44 |"), slot(alice, 44));
        assertTrue(slot(alice, 53).contains("共 2 页"), slot(alice, 53));

        // Added while page 1 is open; it is found when the next page opens and sorts after v45.
        MainMenuTest.bytes(new File(dir, "bilibili/v46.mp4"), 100);
        click(alice, 53, true);
        assertTrue(alice.getReceivedMessages().contains("检测到 1 个新视频！"));
        assertEquals("v45 v46", names(alice, 3));
        assertTrue(slot(alice, 53).contains("已到达最后一页"), slot(alice, 53));
        // Clicking next page on the last page stays put.
        click(alice, 53, true);
        assertEquals("v45 v46", names(alice, 3));

        // Previous page returns to page 1; on page 1 the same slot goes back to the main menu.
        click(alice, 45, true);
        assertTrue(slot(alice, 45).contains("当前第 1 页"), slot(alice, 45));
        assertTrue(slot(alice, 0).startsWith("v00 |"));
        click(alice, 45, true);
        assertTrue(alice.getOpenInventory().getTitle().contains("MCV 主菜单"));
    }

    @Test
    void sortCyclesNameTimeSizeDurationThenNameDescending() throws Exception {
        // sizes c < a < b, durations b < a < c, times b < c < a
        TestServer.video(new File(dir, "video/a.mp4"), 64, 48, 10, 2, false).setLastModified(3_000_000);
        // At 25 fps for 1 s and 2 fps for 3 s, the durations come out b 1 s, a 2 s, c 3 s. The
        // lastModified values, in milliseconds, give the time order b, c, a.
        TestServer.video(new File(dir, "video/b.mp4"), 96, 72, 25, 1, false).setLastModified(1_000_000);
        TestServer.video(new File(dir, "video/c.mp4"), 64, 48, 2, 3, false).setLastModified(2_000_000);
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        t.openMenu(alice);
        click(alice, 0, true);
        assertEquals("a b c", names(alice, 3));
        // The list starts sorted by name ascending. Each press of slot 48 moves to the next key in
        // ascending order, and wrapping back to name turns it descending.
        String[][] cycle = {{"时间 ↑", "b c a"}, {"大小 ↑", "c a b"}, {"时长 ↑", "b a c"}, {"名称 ↓", "c b a"}};
        for (String[] step : cycle) {
            click(alice, 48, true);
            assertEquals("排序方式: " + step[0], last(alice));
            assertEquals(step[1], names(alice, 3), step[0]);
        }
    }

    @Test
    void deleteModeDeletesOnlyOnASecondClickOnTheSameEntry() throws Exception {
        File x = new File(dir, "douyin/x.mp4");
        File y = new File(dir, "douyin/y.mp4");
        MainMenuTest.bytes(x, 100);
        MainMenuTest.bytes(y, 100);
        File xPack = new File(dir, "resourcepack/x.zip");
        MainMenuTest.bytes(xPack, 100);
        MainMenuTest.bytes(new File(dir, "resourcepack/y.zip"), 100);
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        t.openMenu(alice);
        click(alice, 2, true);
        // With delete mode on, a first click only asks for confirmation. Clicking a different
        // entry moves the pending confirmation to that entry instead of deleting anything.
        click(alice, 50, true);
        assertTrue(slot(alice, 50).startsWith("删除模式: 开启"), slot(alice, 50));
        click(alice, 0, true);
        assertTrue(alice.getReceivedMessages().contains("你确定要删除名为 x 的视频吗？"));
        click(alice, 1, true);
        assertTrue(alice.getReceivedMessages().contains("你确定要删除名为 y 的视频吗？"));
        assertTrue(x.exists() && y.exists());
        // A second click on the same entry deletes y and the pack zip with its base name, keeps x
        // and x.zip, and turns delete mode off.
        click(alice, 1, true);
        assertFalse(y.exists() || new File(dir, "resourcepack/y.zip").exists());
        assertTrue(x.exists() && xPack.exists(), "only the deleted entry's pack goes");
        assertTrue(alice.getReceivedMessages().contains("视频 y 已删除"));
        assertEquals("x", names(alice, 2));
        assertTrue(slot(alice, 50).startsWith("删除模式: 关闭"), slot(alice, 50));
    }

    @Test
    void deletedLocalVideoLeavesTheList() throws Exception {
        File a = TestServer.video(new File(dir, "video/a.mp4"), 64, 48, 10, 1, false);
        TestServer.video(new File(dir, "video/b.mp4"), 64, 48, 10, 1, false);
        TestServer t = new TestServer(dir).start();
        Player alice = t.join("alice", 0.5, 0.5, 0);
        t.openMenu(alice);
        click(alice, 0, true);
        click(alice, 50, true);
        // Clicking entry a twice in delete mode deletes the local mp4, and the redrawn list shows
        // only b.
        click(alice, 0, true);
        click(alice, 0, true);
        assertFalse(a.exists());
        assertEquals("b", names(alice, 2));
    }
}

/*
 * Drives the chat download flow against a local site that serves one video and one image set. A
 * player clicks the menu's name tag and types a line in chat. The test then checks which files
 * land under the data folder, which provider files name the player, and which chat lines are
 * swallowed instead of broadcast. Each test must call start() first, because it fills the shared
 * fields.
 */
package com.garbedor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.sites.SiteStandIn;

/** The name tag asks for a link in chat; Bilibili and Douyin links download with their provider. */
class ChatListenerTest {

    @TempDir
    File dir;
    TestServer t;
    Player alice;
    SiteStandIn site;
    File siteDir;

    private void start() throws Exception {
        siteDir = new File(dir, "site");
        TestServer.video(new File(siteDir, "测试视频.mp4"), 64, 48, 10, 1, false);
        File set = new File(siteDir, "图集A");
        set.mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(set, "1.png"));
        ImageIO.write(new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB), "png", new File(set, "2.png"));
        // Only the bytes are compared later, so this file need not be real audio; it is saved
        // under the name audio.mp3.
        Files.writeString(new File(set, "music.mp3").toPath(), "ID3 not really audio");
        site = new SiteStandIn(siteDir, 0);
        site.start();
        // Each public host is given with a local site address beside it, so links typed in chat
        // are answered by the local site.
        t = new TestServer(new File(dir, "data"), "https://api.bilibili.com", site.base(), "https://b23.tv", site.base() + "/b23",
                "https://www.iesdouyin.com", site.base(), "https://v.douyin.com", site.base() + "/v").start();
        alice = t.join("alice", 0.5, 0.5, 0);
        t.openMenu(alice);
    }

    /** The menu's name tag (slot 52), then the line in chat; waits for the download's outcome when one starts. */
    private void send(String line) throws Exception {
        alice.rightClickBlock(t.world.getBlockAt(2, 64, 5));
        TestServer.click(alice, 52, true);
        // Messages before this index are ignored, so only replies to this line are examined; the
        // line must draw at least one reply or said.get(before) throws.
        int before = alice.getReceivedMessages().size();
        alice.chat(line);
        List<String> said = alice.getReceivedMessages();
        // When a download begins, this waits for a complete or failed message after the line, so
        // callers can check the files right away.
        if (said.get(before).contains("开始下载")) {
            t.waitFor(() -> said.subList(before, said.size()).stream().anyMatch(m -> m.contains("下载完成") || m.contains("下载失败")),
                    "download of " + line);
        }
    }

    private void assertCopied(File expected, String actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(new File(t.dataFolder, actual).toPath()), actual);
    }

    @Test
    void bilibiliShortLinkAndDouyinShareTextDownloadWithTheirProvider() throws Exception {
        start();
        // The item with a video and the first one without, which is the image set.
        SiteStandIn.Item video = site.items().stream().filter(i -> i.video() != null).findFirst().orElseThrow();
        SiteStandIn.Item set = site.items().stream().filter(i -> i.video() == null).findFirst().orElseThrow();
        send("https://b23.tv/" + video.bvid());
        assertCopied(new File(siteDir, "测试视频.mp4"), "bilibili/测试视频.mp4");
        // The provider file maps the saved title to the player who sent the link.
        assertTrue(Files.readString(new File(t.dataFolder, "video_providers.yml").toPath()).contains("测试视频: alice"));
        alice.rightClickBlock(t.world.getBlockAt(2, 64, 5));
        // Slot 1 of the main menu opens the Bilibili list, whose first entry names alice as
        // provider in its lore.
        TestServer.click(alice, 1, true);
        assertTrue(TestServer.slot(alice, 0).contains("提供者: alice"), TestServer.slot(alice, 0));

        // The link sits inside share text with words before and after it, and the v.douyin.com
        // link has to be picked out of it.
        send("3.14 复制打开抖音，看看【图集A】好看 https://v.douyin.com/" + set.douyinId() + "/ abc:/");
        assertCopied(new File(siteDir, "图集A/1.png"), "douyin/图集A/1.png");
        assertCopied(new File(siteDir, "图集A/2.png"), "douyin/图集A/2.png");
        assertCopied(new File(siteDir, "图集A/music.mp3"), "douyin/图集A/audio.mp3");
        assertTrue(Files.readString(new File(t.dataFolder, "douyin_providers.yml").toPath()).contains("图集A: alice"));
        site.stop();
    }

    @Test
    void cancelNoLinkAndAMissingVideoLeaveNothingAndEndTheWait() throws Exception {
        start();
        // cancel ends the wait, so the next line, hello, is ordinary chat.
        send("cancel");
        alice.chat("hello");
        send("no link here");
        alice.chat("still here");
        // The local site has no video with this BV id, so the download fails with a
        // video-not-found message.
        send("https://www.bilibili.com/video/BV1999999999");
        alice.chat("bye");
        List<String> said = alice.getReceivedMessages();
        assertTrue(said.stream().anyMatch(m -> m.contains("已取消下载")), said.toString());
        assertTrue(said.stream().anyMatch(m -> m.contains("没有找到支持的链接")));
        assertTrue(said.stream().anyMatch(m -> m.contains("下载失败: 视频不存在")));
        assertTrue(said.containsAll(List.of("<alice> hello", "<alice> still here", "<alice> bye")));
        assertFalse(said.stream().anyMatch(m -> m.startsWith("<alice> cancel") || m.startsWith("<alice> no link")
                || m.startsWith("<alice> https")));
        // list() returns null for a folder that was never made; either way the folder must hold
        // nothing.
        for (String folder : new String[] {"bilibili", "douyin"}) {
            String[] left = new File(t.dataFolder, folder).list();
            assertEquals(0, left == null ? 0 : left.length, folder);
        }
        assertFalse(new File(t.dataFolder, "video_providers.yml").exists());
        site.stop();
    }
}

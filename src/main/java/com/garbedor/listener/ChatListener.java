/*
 * Turns a link typed into chat after the download prompt into media files under the plugin's data
 * folder. onPlayerChat consumes the message of a player whom VideoMenu marked as waiting, clears
 * that mark, picks the first Bilibili or Douyin URL in the text, and hands the work to an
 * asynchronous task so the chat thread returns at once. downloadBilibili and downloadDouyin
 * resolve short links with a non-redirecting client, query the service's JSON API through getJson,
 * stream media through download, and then append a "name: player" line via recordProvider. The
 * sanitized name is reported back to the player, and any exception becomes a failure message
 * instead.
 */
package com.garbedor.listener;

import com.garbedor.MCVPlugin;
import com.garbedor.menu.VideoMenu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/**
 * 聊天监听器
 * 接收视频下载按钮之后玩家在聊天框输入的链接，下载 Bilibili 视频、抖音视频或抖音图集
 */
public class ChatListener implements Listener {

    /**
     * Header value sent with every request that request() builds, covering API calls, short-link
     * lookups and media downloads alike.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    /**
     * Matches only http or https URLs whose host is letters, digits, dots or hyphens, with an
     * optional path of URL-safe characters; any character outside that set, such as a Chinese
     * comma after the link, ends the match, so text around a shared link is dropped.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("https?://[A-Za-z0-9.-]+(/[A-Za-z0-9._~%/?#=&+:-]*)?");
    /**
     * A BV id is "BV" plus exactly ten letters or digits; the first such run anywhere in the
     * (possibly resolved) link is used.
     */
    private static final Pattern BVID_PATTERN = Pattern.compile("BV[0-9A-Za-z]{10}");
    /**
     * Group 1 captures the numeric work id after /video/ or /note/, e.g. ".../note/123?x=1" gives
     * "123".
     */
    private static final Pattern DOUYIN_ID_PATTERN = Pattern.compile("/(?:video|note)/(\\d+)");
    /**
     * Used with find() in a loop, so the last image extension in the URL path wins;
     * case-insensitive, so ".JPEG" also matches.
     */
    private static final Pattern IMAGE_EXT_PATTERN = Pattern.compile("\\.(webp|jpe?g|png)", Pattern.CASE_INSENSITIVE);

    private final MCVPlugin plugin;
    /**
     * Shared by getJson and download; follows normal redirects (all except HTTPS to HTTP), so
     * media URLs that bounce to another host still download, and waits at most 15 s to connect.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(15)).build();
    /**
     * Short links are resolved by reading their redirect target, never by following it.
     */
    private final HttpClient shortLinkClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(15)).build();

    public ChatListener(MCVPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Only a player marked by VideoMenu's download button is handled; their line is not broadcast.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Every other chat line passes through untouched; LOWEST priority runs this handler first,
        // so listeners that ignore cancelled events never see the link.
        if (!VideoMenu.isWaitingForUrl(player)) {
            return;
        }
        event.setCancelled(true);
        // The mark is cleared before the message is examined, so a single answer, even one with no
        // usable link, ends the prompt and the button must be pressed again to retry.
        VideoMenu.clearWaitingForUrl(player);

        String message = event.getMessage().trim();
        // Typing cancel in any letter case abandons the prompt without a download.
        if (message.equalsIgnoreCase("cancel")) {
            player.sendMessage(plugin.getConfigManager().getMessage("download-cancelled"));
            return;
        }

        String bilibiliLink = null;
        String douyinLink = null;
        Matcher matcher = URL_PATTERN.matcher(message);
        // Stops at the first URL whose host is b23.tv or ends in bilibili.com or douyin.com, e.g.
        // m.bilibili.com or v.douyin.com; URLs for other hosts are skipped and the search moves
        // on.
        while (matcher.find() && bilibiliLink == null && douyinLink == null) {
            String host = URI.create(matcher.group()).getHost().toLowerCase();
            if (host.equals("b23.tv") || host.endsWith("bilibili.com")) {
                bilibiliLink = matcher.group();
            } else if (host.endsWith("douyin.com")) {
                douyinLink = matcher.group();
            }
        }
        if (bilibiliLink == null && douyinLink == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("download-no-link"));
            return;
        }

        player.sendMessage(plugin.getConfigManager().getMessage("download-started"));
        // Copied into effectively final locals because the lambda cannot capture the variables
        // reassigned in the loop above.
        String finalBilibiliLink = bilibiliLink;
        String finalDouyinLink = douyinLink;
        // Network and disk work runs on a scheduler worker; exactly one of the two links is
        // non-null here, and it decides both the downloader and the list name shown to the player.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String name = finalBilibiliLink != null
                        ? downloadBilibili(finalBilibiliLink, player.getName())
                        : downloadDouyin(finalDouyinLink, player.getName());
                String list = finalBilibiliLink != null ? "Bilibili视频" : "抖音视频";
                player.sendMessage(plugin.getConfigManager().getMessage("download-complete", "{name}", name, "{list}", list));
            } catch (Exception e) {
                plugin.getLogger().warning("[MCV] 下载失败: " + e.getMessage());
                // String.valueOf turns a null exception message into the text "null" so the
                // replacement still has a value.
                player.sendMessage(plugin.getConfigManager().getMessage("download-failed", "{reason}", String.valueOf(e.getMessage())));
            }
        });
    }

    /**
     * 下载 Bilibili 视频（标题和 cid 来自 view 接口，MP4 地址来自 playurl 接口）
     */
    private String downloadBilibili(String link, String provider) throws Exception {
        // Short b23.tv links carry no BV id, so they are first replaced by their redirect target;
        // only the link's path is kept and sent to the configured short-link base.
        if (URI.create(link).getHost().equalsIgnoreCase("b23.tv")) {
            link = resolveShortLink(plugin.getConfig().getString("download.bilibili-short-link", "https://b23.tv"), link);
        }
        Matcher bvid = BVID_PATTERN.matcher(link);
        if (!bvid.find()) {
            throw new IOException("链接中没有视频号");
        }
        String api = plugin.getConfig().getString("download.bilibili-api", "https://api.bilibili.com");
        // The view response supplies the title and the cid; a non-zero code means the API reported
        // an error, such as an unknown id.
        JsonObject view = getJson(api + "/x/web-interface/view?bvid=" + bvid.group());
        if (view.get("code").getAsInt() != 0) {
            throw new IOException("视频不存在: " + bvid.group());
        }
        JsonObject data = view.getAsJsonObject("data");
        // The title becomes the file name; if sanitizing leaves nothing usable, the BV id is used
        // instead.
        String name = safeFileName(data.get("title").getAsString(), bvid.group());
        // Needs both the BV id and the cid read from the view response, so the two requests must
        // run in this order.
        JsonObject playUrl = getJson(api + "/x/player/playurl?bvid=" + bvid.group() + "&cid=" + data.get("cid").getAsLong()
                + "&qn=64&fnval=1&platform=html5");
        if (playUrl.get("code").getAsInt() != 0) {
            throw new IOException("无法获取视频地址");
        }
        // Only the first entry of data.durl is downloaded.
        String videoUrl = playUrl.getAsJsonObject("data").getAsJsonArray("durl").get(0).getAsJsonObject().get("url").getAsString();

        File folder = new File(plugin.getDataFolder(), "bilibili");
        // Saved as bilibili/<name>.mp4, replacing any existing file of that name, with the site as
        // Referer on the media request.
        download(videoUrl, new File(folder, name + ".mp4"), "https://www.bilibili.com/");
        // Recorded only after the file is in place, so a failed download leaves no provider line.
        recordProvider("video_providers.yml", name, provider);
        return name;
    }

    /**
     * 下载抖音视频或图集（作品信息来自 iteminfo 接口）
     */
    private String downloadDouyin(String link, String provider) throws Exception {
        // Only v.douyin.com is treated as a short link; other douyin.com links must already
        // contain /video/ or /note/ followed by digits.
        if (URI.create(link).getHost().equalsIgnoreCase("v.douyin.com")) {
            link = resolveShortLink(plugin.getConfig().getString("download.douyin-short-link", "https://v.douyin.com"), link);
        }
        Matcher id = DOUYIN_ID_PATTERN.matcher(link);
        if (!id.find()) {
            throw new IOException("链接中没有作品号");
        }
        String api = plugin.getConfig().getString("download.douyin-api", "https://www.iesdouyin.com");
        // getAsJsonArray yields null when item_list is absent, which the next check treats the
        // same as an empty list: no such work.
        JsonArray items = getJson(api + "/web/api/v2/aweme/iteminfo/?item_ids=" + id.group(1)).getAsJsonArray("item_list");
        if (items == null || items.size() == 0) {
            throw new IOException("作品不存在: " + id.group(1));
        }
        JsonObject item = items.get(0).getAsJsonObject();
        // The work's description serves as its name; an empty or unusable description falls back
        // to the numeric id.
        String name = safeFileName(item.get("desc").getAsString(), id.group(1));
        File douyinFolder = new File(plugin.getDataFolder(), "douyin");
        JsonElement images = item.get("images");

        // No non-empty images array means an ordinary video: the first play_addr URL is saved as
        // douyin/<name>.mp4 and logged in video_providers.yml, the same file Bilibili downloads
        // use.
        if (images == null || !images.isJsonArray() || images.getAsJsonArray().size() == 0) {
            String videoUrl = item.getAsJsonObject("video").getAsJsonObject("play_addr")
                    .getAsJsonArray("url_list").get(0).getAsString();
            download(videoUrl, new File(douyinFolder, name + ".mp4"), "https://www.douyin.com/");
            recordProvider("video_providers.yml", name, provider);
            return name;
        }

        // 图集：图片按顺序保存为 1.<ext>, 2.<ext> ...，音乐保存为 audio.mp3
        File setFolder = new File(douyinFolder, name);
        int number = 1;
        for (JsonElement image : images.getAsJsonArray()) {
            String imageUrl = image.getAsJsonObject().getAsJsonArray("url_list").get(0).getAsString();
            // The query string is cut off before matching so parameters cannot supply the
            // extension; with no match the default webp stays, and jpeg is normalized, so
            // "a.JPEG?x=1" is saved as jpg.
            Matcher ext = IMAGE_EXT_PATTERN.matcher(imageUrl.split("\\?")[0]);
            String extension = "webp";
            while (ext.find()) {
                extension = ext.group(1).toLowerCase().replace("jpeg", "jpg");
            }
            // Post-increment makes the first image 1.<ext>; numbering follows the order of the
            // images array.
            download(imageUrl, new File(setFolder, number++ + "." + extension), "https://www.douyin.com/");
        }
        // music is optional and may be missing, JSON null or a non-object, all treated as no
        // audio.
        JsonObject music = item.has("music") && item.get("music").isJsonObject() ? item.getAsJsonObject("music") : null;
        if (music != null && music.has("play_url")) {
            String audioUrl = music.getAsJsonObject("play_url").getAsJsonArray("url_list").get(0).getAsString();
            File audioFile = new File(setFolder, "audio.mp3");
            // A URL whose path already ends in .mp3 is saved directly; any other format is
            // downloaded to audio.source, converted by transcodeToMp3 into audio.mp3, and the
            // source file deleted.
            if (audioUrl.split("\\?")[0].toLowerCase().endsWith(".mp3")) {
                download(audioUrl, audioFile, "https://www.douyin.com/");
            } else {
                File source = new File(setFolder, "audio.source");
                download(audioUrl, source, "https://www.douyin.com/");
                transcodeToMp3(source, audioFile);
                source.delete();
            }
        }
        // Image sets are logged in douyin_providers.yml rather than video_providers.yml.
        recordProvider("douyin_providers.yml", name, provider);
        return name;
    }

    /**
     * Asks the configured short-link host for the link's path and returns its redirect target.
     */
    private String resolveShortLink(String base, String link) throws Exception {
        HttpResponse<Void> response = shortLinkClient.send(request(base + URI.create(link).getRawPath(), null),
                HttpResponse.BodyHandlers.discarding());
        // A response without a Location header fails the download with an IOException.
        return response.headers().firstValue("Location").orElseThrow(() -> new IOException("短链接无效"));
    }

    /**
     * Every outgoing request gets a 60 s response timeout and the fixed User-Agent; Referer is
     * added only when non-null, which getJson and resolveShortLink never pass.
     */
    private HttpRequest request(String url, String referer) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60)).header("User-Agent", USER_AGENT);
        if (referer != null) {
            builder.header("Referer", referer);
        }
        return builder.build();
    }

    private JsonObject getJson(String url) throws Exception {
        HttpResponse<String> response = httpClient.send(request(url, null), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Anything but 200 is an error; the body must then be a JSON object or parsing throws.
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + ": " + url);
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Downloads to a temporary file beside the target, then moves it into place.
     */
    private void download(String url, File target, String referer) throws Exception {
        // Creates bilibili/, douyin/ or an image-set folder on first use.
        target.getParentFile().mkdirs();
        // The body streams to <target>.part so a half-finished transfer never occupies the final
        // name.
        File partial = new File(target.getPath() + ".part");
        HttpResponse<Path> response = httpClient.send(request(url, referer),
                HttpResponse.BodyHandlers.ofFile(partial.toPath()));
        if (response.statusCode() != 200) {
            // A non-200 body has already been written to the part file, so it is removed before
            // failing.
            partial.delete();
            throw new IOException("HTTP " + response.statusCode() + ": " + url);
        }
        // REPLACE_EXISTING lets a repeat download of the same title overwrite the earlier file.
        Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Decodes the downloaded audio with FFmpeg and re-encodes it as 192 kbps MP3 at the source
     * sample rate.
     */
    private void transcodeToMp3(File source, File target) throws Exception {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(source)) {
            grabber.start();
            // The channel count falls back to 1 when the grabber reports none, so the recorder is
            // never created with zero channels.
            try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(target, Math.max(1, grabber.getAudioChannels()))) {
                recorder.setFormat("mp3");
                recorder.setSampleRate(grabber.getSampleRate());
                recorder.setAudioBitrate(192000);
                recorder.start();
                Frame frame;
                // grabSamples returns only audio frames, and null at the end of the stream.
                while ((frame = grabber.grabSamples()) != null) {
                    recorder.record(frame);
                }
                // stop() writes out the remaining encoded audio before the try block closes the
                // recorder.
                recorder.stop();
            }
            grabber.stop();
        }
    }

    /**
     * 记录提供者（"名称: 玩家名"，VideoMenu 按同样的格式读取）
     */
    private synchronized void recordProvider(String fileName, String name, String provider) throws IOException {
        // synchronized because downloads by different players run on separate workers and append
        // to the same files; the writer opens in append mode with UTF-8.
        try (FileWriter writer = new FileWriter(new File(plugin.getDataFolder(), fileName), StandardCharsets.UTF_8, true)) {
            writer.write(name + ": " + provider + System.lineSeparator());
        }
    }

    /**
     * Characters that file systems or the provider files' "name: provider" lines cannot take become "_".
     */
    private static String safeFileName(String title, String fallback) {
        // Also collapses whitespace runs to one space, e.g. "A/B: C" becomes "A_B_ C".
        String name = title.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t§#]", "_").replaceAll("\\s+", " ").trim();
        // Cut to 60 UTF-16 chars and trimmed again so the cut leaves no trailing space.
        if (name.length() > 60) {
            name = name.substring(0, 60).trim();
        }
        // Titles that end up empty or start with a dot (which would give a hidden name or one like
        // "..") use the fallback id.
        return name.isEmpty() || name.startsWith(".") ? fallback : name;
    }
}

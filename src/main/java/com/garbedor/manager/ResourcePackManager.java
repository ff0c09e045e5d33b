/*
 * Builds a resource pack holding a video's audio as 10-second Ogg chunks, serves the current pack
 * from a small built-in HTTP server, sends it to players, tracks their responses and plays chunks
 * as sounds. generateAudioResourcePack builds or reuses resourcepack/<video>.zip off the main
 * thread, then on the main thread makes it current, resets load and playback state and runs the
 * caller's callback. sendResourcePackWithVerification registers a set of players to wait for;
 * status events move a player to the next configured URL on failure or mark them finished, and a
 * batch's callback runs once its set is empty. Sound audio_<n> plays chunk n, so the chunk count
 * read from the pack bounds playback.
 */
package com.garbedor.manager;

import com.garbedor.MCVPlugin;
import com.garbedor.model.VideoFile;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/**
 * 资源包管理器
 * 把视频音频切成 10 秒的 Ogg 块并打包成资源包，通过内置 HTTP 服务器提供下载，
 * 跟踪每个玩家的加载状态并播放音频块
 */
public class ResourcePackManager {

    /**
     * Namespace for sounds.json, the asset path and every sound name, e.g. mcv:audio_3.
     */
    private static final String NAMESPACE = "mcv";
    /**
     * Chunk n covers source time from n × 10 s up to (n + 1) × 10 s, in the microseconds FFmpeg
     * frames report.
     */
    private static final long CHUNK_MICROS = 10_000_000L; // 10秒一个音频块

    private final MCVPlugin plugin;
    /**
     * Null when the port could not be bound or after shutdown; shutdown checks this.
     */
    private HttpServer httpServer;

    /**
     * The pack served at /audio.zip and sent to players; null until one has been generated.
     */
    private volatile File currentPack;
    /**
     * SHA-1 hex of the current pack file, passed with every setResourcePack call; null when no
     * pack is current.
     */
    private volatile String packHash;
    /**
     * Number of .ogg entries in the current pack; playAudioChunkForPlayer ignores indexes at or
     * beyond it.
     */
    private volatile int chunkCount;

    /**
     * Players whose client reported SUCCESSFULLY_LOADED for the current pack; emptied whenever a
     * new pack becomes current, and a player is removed on quit.
     */
    private final Set<UUID> loadedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Index into ConfigManager's URL list that each player was last sent.
     */
    private final Map<UUID, Integer> playerUrlIndex = new ConcurrentHashMap<>();
    /**
     * Last chunk played directly to each player, so stopAudioForPlayer can stop that exact sound.
     */
    private final Map<UUID, Integer> playingChunks = new ConcurrentHashMap<>();
    /**
     * Last chunk played from the screen location, -1 when none; stopped for every player whose
     * audio is stopped.
     */
    private volatile int screenChunk = -1;
    /**
     * Each verification waits for its players; its callback runs when the set is empty.
     */
    private final List<PendingVerification> pendingVerifications = new ArrayList<>();

    /**
     * One batch of players waiting for the pack; its waiting set is concurrent and emptied by
     * finishPlayer.
     */
    private static class PendingVerification {
        private final Set<UUID> waiting;
        private final Runnable onDone;

        private PendingVerification(Set<UUID> waiting, Runnable onDone) {
            this.waiting = waiting;
            this.onDone = onDone;
        }
    }

    public ResourcePackManager(MCVPlugin plugin) {
        this.plugin = plugin;
        // The server starts as soon as the manager exists, before any pack is built; until then
        // /audio.zip answers 404.
        startHttpServer();
    }

    /**
     * 启动资源包 HTTP 服务器
     */
    private void startHttpServer() {
        int port = plugin.getConfigManager().getResourcePackPort();
        try {
            // Binds every local address on the configured port; backlog 0 leaves the system
            // default.
            httpServer = HttpServer.create(new InetSocketAddress(port), 0);
            httpServer.createContext("/audio.zip", exchange -> {
                // Read once into a local so a pack swap mid-request cannot change which file is
                // checked and sent.
                File pack = currentPack;
                if (pack == null || !pack.exists()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // The whole zip is loaded into memory so the exact Content-Length can be sent
                // before the body.
                byte[] data = Files.readAllBytes(pack.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            });
            httpServer.start();
            plugin.getLogger().info("[MCV] 资源包 HTTP 服务器已启动，端口: " + port);
        } catch (IOException e) {
            // A bind failure is logged rather than thrown, and the manager keeps working without a
            // server.
            httpServer = null;
            plugin.getLogger().severe("[MCV] 资源包 HTTP 服务器启动失败 (端口 " + port + "): " + e.getMessage());
        }
    }

    public void shutdown() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
    }

    public File getPackFile(String videoName) {
        // Packs are cached per video name as resourcepack/<name>.zip, so a later generation for
        // the same video skips buildPack.
        return new File(new File(plugin.getDataFolder(), "resourcepack"), videoName + ".zip");
    }

    public boolean hasAudioResourcePack(String videoName) {
        return getPackFile(videoName).exists();
    }

    public boolean hasResourcePack() {
        return currentPack != null;
    }

    public String getPackHash() {
        return packHash;
    }

    /**
     * 生成音频资源包（异步），完成后成为当前资源包，并在主线程运行 onDone
     */
    public void generateAudioResourcePack(VideoFile videoFile, Runnable onDone) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            File pack = getPackFile(videoFile.getName());
            String hash = null;
            int chunks = 0;
            try {
                // An existing zip is reused as-is; only a missing one is built from the video
                // file.
                if (!pack.exists()) {
                    buildPack(videoFile.getFile(), pack);
                }
                // Hash and chunk count are recomputed from the zip every time, so a reused pack
                // also gets its values.
                hash = sha1Hex(Files.readAllBytes(pack.toPath()));
                try (ZipFile zip = new ZipFile(pack)) {
                    // Counting .ogg entries gives the chunk count, e.g. a 95 s track yields
                    // audio_0 to audio_9, so 10.
                    chunks = (int) zip.stream().filter(e -> e.getName().endsWith(".ogg")).count();
                }
            } catch (Exception e) {
                plugin.getLogger().severe("[MCV] 音频资源包生成失败: " + videoFile.getName() + " - " + e.getMessage());
                // On failure the current pack becomes null, which stops sending and playback until
                // another generation succeeds.
                pack = null;
            }
            File finalPack = pack;
            String finalHash = hash;
            int finalChunks = chunks;
            // State is swapped on the main thread; load and playback tracking is reset because it
            // refers to the previous pack, and onDone runs even when generation failed.
            Bukkit.getScheduler().runTask(plugin, () -> {
                currentPack = finalPack;
                packHash = finalHash;
                chunkCount = finalChunks;
                loadedPlayers.clear();
                playingChunks.clear();
                screenChunk = -1;
                if (finalPack != null) {
                    plugin.getLogger().info("[MCV] 音频资源包已就绪: " + finalPack.getName() + " (" + finalChunks + " 个音频块)");
                }
                if (onDone != null) {
                    onDone.run();
                }
            });
        });
    }

    /**
     * Cuts the audio into 10 s Ogg Vorbis chunks and zips them with pack.mcmeta and sounds.json.
     */
    private void buildPack(File source, File pack) throws Exception {
        // Chunks go into a fresh temporary directory, are zipped, then deleted along with it.
        File workDir = Files.createTempDirectory("mcv-audio").toFile();
        List<File> chunkFiles = new ArrayList<>();
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(source)) {
            // FFmpeg's own Vorbis encoder only takes stereo.
            grabber.setAudioChannels(2);
            grabber.start();
            FFmpegFrameRecorder recorder = null;
            int chunk = -1;
            Frame frame;
            try {
                // The loop runs only while the grabber reports audio channels, and ends at the end
                // of the stream.
                while (grabber.getAudioChannels() > 0 && (frame = grabber.grabSamples()) != null) {
                    // Chunk index comes from the frame timestamp, with negatives clamped to 0: a
                    // frame at 23.4 s (23,400,000 µs) goes to chunk 2.
                    int frameChunk = (int) (Math.max(0, frame.timestamp) / CHUNK_MICROS);
                    // A change of index closes the open recorder and starts audio_<index>.ogg; the
                    // null test covers the very first frame.
                    if (frameChunk != chunk || recorder == null) {
                        if (recorder != null) {
                            recorder.close();
                        }
                        chunk = frameChunk;
                        File chunkFile = new File(workDir, "audio_" + chunk + ".ogg");
                        chunkFiles.add(chunkFile);
                        recorder = new FFmpegFrameRecorder(chunkFile, 2);
                        recorder.setFormat("ogg");
                        recorder.setAudioCodec(avcodec.AV_CODEC_ID_VORBIS);
                        // strict=experimental lets FFmpeg use its built-in Vorbis encoder, which
                        // it marks experimental.
                        recorder.setAudioOption("strict", "experimental");
                        // Each chunk keeps the source sample rate, with the two channels requested
                        // from the grabber.
                        recorder.setSampleRate(grabber.getSampleRate());
                        recorder.start();
                    }
                    recorder.record(frame);
                }
            } finally {
                // Closes the last open recorder even when grabbing throws, so its file is finished
                // or released.
                if (recorder != null) {
                    recorder.close();
                }
            }
            grabber.stop();
        }

        // sounds.json maps each event audio_<n> to mcv:audio_<n> with stream set, e.g.
        // {"audio_0":{"sounds":[{"name":"mcv:audio_0","stream":true}]}}.
        StringBuilder sounds = new StringBuilder("{");
        for (File chunkFile : chunkFiles) {
            String name = chunkFile.getName().replace(".ogg", "");
            // A length above 1 means an entry already follows the opening brace, so a comma is
            // needed.
            if (sounds.length() > 1) {
                sounds.append(",");
            }
            sounds.append("\"").append(name).append("\":{\"sounds\":[{\"name\":\"")
                    .append(NAMESPACE).append(":").append(name).append("\",\"stream\":true}]}");
        }
        sounds.append("}");

        pack.getParentFile().mkdirs();
        // Zipped under <pack>.part and renamed only when complete, so hasAudioResourcePack never
        // sees a partial zip.
        File partial = new File(pack.getPath() + ".part");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(partial))) {
            putEntry(zip, "pack.mcmeta",
                    "{\"pack\":{\"pack_format\":34,\"description\":\"MCV 视频音频\"}}".getBytes(StandardCharsets.UTF_8));
            putEntry(zip, "assets/" + NAMESPACE + "/sounds.json", sounds.toString().getBytes(StandardCharsets.UTF_8));
            for (File chunkFile : chunkFiles) {
                putEntry(zip, "assets/" + NAMESPACE + "/sounds/" + chunkFile.getName(), Files.readAllBytes(chunkFile.toPath()));
            }
        }
        for (File chunkFile : chunkFiles) {
            chunkFile.delete();
        }
        workDir.delete();
        // A failed rename becomes an IOException, which generateAudioResourcePack logs.
        if (!partial.renameTo(pack)) {
            throw new IOException("无法保存资源包 " + pack.getName());
        }
    }

    private static void putEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * Lowercase hex, two digits per byte: the 20 digest bytes give a 40-character string.
     */
    private static String sha1Hex(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * 发送资源包给一组玩家，所有玩家加载成功、拒绝或所有地址都下载失败后运行 onDone
     */
    public void sendResourcePackWithVerification(Set<Player> players, Runnable onDone) {
        Set<UUID> waiting = ConcurrentHashMap.newKeySet();
        // Nobody is waited for when no pack is current or the set is empty, so onDone then runs at
        // once.
        if (currentPack != null) {
            for (Player player : players) {
                waiting.add(player.getUniqueId());
            }
        }
        if (waiting.isEmpty()) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        // Registered before any pack is sent so every status response for these players finds the
        // batch.
        synchronized (pendingVerifications) {
            pendingVerifications.add(new PendingVerification(waiting, onDone));
        }
        for (Player player : players) {
            sendResourcePackToNewPlayer(player);
        }
    }

    /**
     * 发送当前资源包给单个玩家（从第一个地址开始）
     */
    public void sendResourcePackToNewPlayer(Player player) {
        // No-op without a current pack; always starts from URL index 0.
        if (currentPack == null) {
            return;
        }
        sendPack(player, 0);
    }

    private void sendPack(Player player, int urlIndex) {
        // The index is remembered so a failure status can advance to the next URL.
        playerUrlIndex.put(player.getUniqueId(), urlIndex);
        player.setResourcePack(plugin.getConfigManager().getResourcePackUrl(urlIndex), packHash);
    }

    /**
     * 处理玩家的资源包状态
     */
    public void onPlayerResourcePackStatus(Player player, PlayerResourcePackStatusEvent.Status status) {
        UUID playerId = player.getUniqueId();
        switch (status) {
            case SUCCESSFULLY_LOADED:
                loadedPlayers.add(playerId);
                finishPlayer(playerId);
                break;
            case DECLINED:
                finishPlayer(playerId);
                break;
            case FAILED_DOWNLOAD:
            case INVALID_URL:
                // Try the next configured host; give up after the last one.
                int next = playerUrlIndex.getOrDefault(playerId, 0) + 1;
                // With three URLs, failures at index 0 and 1 retry at 1 and 2, while a failure at
                // 2 finishes the player.
                if (currentPack != null && next < plugin.getConfigManager().getResourcePackUrlCount()) {
                    sendPack(player, next);
                } else {
                    finishPlayer(playerId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes the player from every pending batch; batches left empty are dropped and their
     * callbacks collected.
     */
    private void finishPlayer(UUID playerId) {
        playerUrlIndex.remove(playerId);
        List<Runnable> done = new ArrayList<>();
        synchronized (pendingVerifications) {
            pendingVerifications.removeIf(pending -> {
                pending.waiting.remove(playerId);
                if (pending.waiting.isEmpty() && pending.onDone != null) {
                    done.add(pending.onDone);
                }
                return pending.waiting.isEmpty();
            });
        }
        // Callbacks run after the lock is released, so one that registers a new verification does
        // not change the list during removeIf.
        done.forEach(Runnable::run);
    }

    public boolean hasPlayerLoadedResourcePack(Player player) {
        return loadedPlayers.contains(player.getUniqueId());
    }

    public boolean hasAtLeastOneLoaded() {
        // Checks only players currently online.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (loadedPlayers.contains(player.getUniqueId())) {
                return true;
            }
        }
        return false;
    }

    public void onPlayerQuit(Player player) {
        loadedPlayers.remove(player.getUniqueId());
        playingChunks.remove(player.getUniqueId());
        // Quitting counts as finished, so no batch keeps waiting on a player who left.
        finishPlayer(player.getUniqueId());
    }

    private static String soundName(int chunk) {
        return NAMESPACE + ":audio_" + chunk;
    }

    /**
     * 播放音频块：给玩家播放，或者从屏幕位置播放（此时 player 为 null）
     */
    public void playAudioChunkForPlayer(Player player, int chunk, Location screenCenter, boolean fromScreen) {
        // Out-of-range chunks, including the index just past the last, are ignored silently.
        if (currentPack == null || chunk < 0 || chunk >= chunkCount) {
            return;
        }
        if (fromScreen) {
            if (screenCenter != null && screenCenter.getWorld() != null) {
                // Positional sound at the screen center, heard by players nearby; volume and pitch
                // 1.
                screenCenter.getWorld().playSound(screenCenter, soundName(chunk), 1.0f, 1.0f);
                screenChunk = chunk;
            }
        } else if (player != null) {
            player.playSound(player.getLocation(), soundName(chunk), 1.0f, 1.0f);
            playingChunks.put(player.getUniqueId(), chunk);
        }
    }

    /**
     * 从指定时间所在的音频块开始播放
     */
    public void startAudioForPlayer(Player player, double seconds) {
        // Seconds to chunk: 25.7 s gives 25,700,000 µs / 10,000,000 = chunk 2; playback starts at
        // that chunk's beginning, not mid-chunk.
        playAudioChunkForPlayer(player, (int) (seconds * 1_000_000L / CHUNK_MICROS), null, false);
    }

    public void onPlayerResourcePackLoaded(Player player, double seconds) {
        startAudioForPlayer(player, seconds);
    }

    public void stopAudioForPlayer(Player player) {
        // Removing the entry makes a repeated stop do nothing for the direct sound.
        Integer chunk = playingChunks.remove(player.getUniqueId());
        if (chunk != null) {
            player.stopSound(soundName(chunk));
        }
        // The screen chunk is stopped only in this player's client; screenChunk itself stays set.
        if (screenChunk >= 0) {
            player.stopSound(soundName(screenChunk));
        }
    }

    public void stopAudioForPlayers(Set<Player> players) {
        for (Player player : players) {
            stopAudioForPlayer(player);
        }
    }
}

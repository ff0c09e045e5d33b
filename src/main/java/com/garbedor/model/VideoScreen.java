/*
 * Drives one block-aligned map screen: it builds a MapEngine display between two corners, keeps
 * the set of nearby viewers, and draws video frames or gallery images to them as scaled,
 * optionally dithered drawing spaces. Loading a video transcodes it off the main thread, publishes
 * a FrameCacheManager guarded by a generation counter, pre-scales frames and shows frame 0.
 * Playback is a one-tick timer that advances a shared frame, which per-player accumulators
 * throttle. Gallery mode keeps an image list, pre-renders transition frames asynchronously and
 * times its own one-tick loop by wall clock. Audio goes to the resource pack manager in ten-second
 * chunks.
 */
package com.garbedor.model;

import com.garbedor.MCVPlugin;
import com.garbedor.manager.ConfigManager;
import com.garbedor.manager.FrameCacheManager;

import de.pianoman911.mapengine.api.MapEngineApi;
import de.pianoman911.mapengine.api.clientside.IMapDisplay;
import de.pianoman911.mapengine.api.drawing.IDrawingSpace;
import de.pianoman911.mapengine.api.util.Converter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BlockVector;
import org.bytedeco.javacv.FFmpegFrameGrabber;

public class VideoScreen {
    private final UUID id;
    private final Location cornerA;
    private final Location cornerB;
    private final BlockFace facing;
    private final UUID owner;
    private String currentVideo;
    /**
     * True while either the video playback timer or the gallery timer is meant to run.
     * pausePlayback clears it and sets isPaused instead, so a paused screen is told apart from a
     * stopped one by checking both flags.
     */
    private boolean isPlaying;
    /**
     * Raised at the start of loadVideo and lowered on the main thread once the new load has
     * rendered frame 0 or found no frames, or by loadGallery. A superseded load returns before
     * touching it, leaving the newer job to clear it.
     */
    private boolean isLoadingVideo;
    private int loadGeneration; // 每次加载递增，被取代的加载任务据此放弃
    /**
     * Only the gallery audio path sets this. It goes true when the audio resource pack is
     * requested, and false in the completion callback or when the request throws.
     */
    private boolean isTranscodingAudio;
    /**
     * Index of the last frame the video timer processed, read by getCurrentFrame, getProgress and
     * the delayed redraw in respawn. loadVideo resets it to 0 once a load completes.
     */
    private int currentFrame;
    private FrameCacheManager frameCache;
    /**
     * UUIDs of players who currently have the display spawned, maintained by spawn, respawn,
     * despawn and despawnAll. It is a concurrent set, and getViewers hands out only a read-only
     * view of it.
     */
    private final Set<UUID> viewers;
    private SizeMode sizeMode;
    private AudioSource audioSource = AudioSource.PLAYER; // 默认播放给观众
    private long lastPlayPauseClickTime = 0; // 上次播放/暂停点击时间
    /**
     * Example: a click recorded at 1000 ms makes canClickPlayPause false at 1400 ms (400 < 500)
     * and true again from 1500 ms.
     */
    private static final long CLICK_COOLDOWN_MS = 500; // 点击冷却时间（毫秒）

    /**
     * ADAPT fits the whole picture inside the screen keeping its aspect, leaving bars on two
     * sides. STRETCH fills both axes ignoring aspect. FILL covers the screen keeping aspect, so
     * the overflow is cut off evenly by negative draw offsets.
     */
    public enum SizeMode {
        ADAPT,
        STRETCH,
        FILL
    }

    /**
     * 音频播放源
     */
    public enum AudioSource {
        PLAYER,   // 播放给每个观众
        SCREEN    // 从屏幕位置播放
    }
    private IMapDisplay display;
    private final MCVPlugin plugin;
    private final MapEngineApi mapEngineApi;
    /**
     * One boss bar per viewer UUID, created lazily with computeIfAbsent so repeated spawn, load or
     * play calls reuse the same bar instead of stacking new ones. The same bar shows loading,
     * playback, pause and gallery states.
     */
    private final Map<UUID, BossBar> playerBossBars = new ConcurrentHashMap<>();
    private int pingUpdateTaskId = -1;
    private int distanceCheckTaskId = -1;
    /**
     * This timer refreshes each viewer's boss bar title, progress and colour every 10 ticks. It is
     * replaced whenever the playback loop is started, is cancelled only there or in destroy, and
     * does nothing while isPlaying is false.
     */
    private BukkitTask pingUpdateBukkitTask;
    private BukkitTask distanceCheckBukkitTask;
    private BukkitTask playbackBukkitTask;
    /**
     * Per-player target frame rate set through setPlayerFPS; a missing entry is read as 20, i.e.
     * one frame every tick. Entries are not removed on despawn, so a player keeps the setting when
     * coming back into range.
     */
    private final Map<UUID, Integer> playerFPSMap = new ConcurrentHashMap<>();
    /**
     * Frame index last sent to each viewer by the video timer. The boss bar timer derives each
     * player's time and progress from it, not from the shared playhead.
     */
    private final Map<UUID, Integer> playerFrameMap = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> playerTickMap = new ConcurrentHashMap<>();
    /**
     * Ticks accumulated per viewer since that viewer last received a frame. A frame is sent once
     * the count reaches the player's ticks-per-frame and the surplus is carried over, so
     * fractional rates average out.
     */
    private final Map<UUID, Double> playerFrameAccumulatorMap = new ConcurrentHashMap<>();
    /**
     * Shared playhead of the video timer. It advances by exactly one per tick however many viewers
     * receive the frame, and getCurrentVideoTimeSeconds converts it to audio time.
     */
    private int serverCurrentFrame = 0;
    /**
     * Transcoded videos are built at this rate, which equals the server's 20 ticks per second, so
     * one frame per tick plays in real time; a 600-frame cache lasts 30 seconds.
     */
    private static final double DEFAULT_VIDEO_FPS = 20.0;
    private int lastPlayedAudioChunk = -1;  // 上次播放的音频块索引

    // 暂停/恢复功能字段
    private boolean isPaused = false;
    /**
     * Copy of the playhead taken by pausePlayback and restored by resumePlayback; stopPlayback and
     * restartPlayback zero it.
     */
    private int pausedFrame = 0;

    // 预缩放缓存系统 - 在视频加载时预先缩放所有帧
    private final Map<Integer, BufferedImage> preScaledFrameCache = new ConcurrentHashMap<>();
    /**
     * Time of the last heap check. Starting at 0 makes the very first check run immediately; later
     * ones run at most every 5 seconds.
     */
    private long lastMemoryCheckTime = 0;

    // 预计算的像素尺寸（每个方块128像素）
    private int cachedPixelWidth = 0;
    private int cachedPixelHeight = 0;

    // 性能优化相关字段
    private final Map<UUID, BufferedImage> lastFrames = new ConcurrentHashMap<>();

    // 资源包补发窗口跟踪
    private long videoLoadTime = 0;  // 视频加载完成时间
    private long videoEndTime = 0;   // 视频播放结束时间
    /**
     * shouldSendResourcePack compares both timestamps against this 60 000 ms window; a timestamp
     * of 0 counts as no window.
     */
    private static final long RESOURCE_PACK_SEND_WINDOW_MS = 60000; // 1分钟窗口

    // 广播设置
    private boolean broadcastEnabled = true;

    /**
     * 获取广播设置
     * 
     * @return true=广播已开启，false=广播已关闭
     */
    public boolean isBroadcastEnabled() {
        return broadcastEnabled;
    }

    /**
     * 设置广播开关
     * 
     * @param enabled true=开启广播，false=关闭广播
     */
    public void setBroadcastEnabled(boolean enabled) {
        this.broadcastEnabled = enabled;
    }

    /**
     * 获取音频播放源
     * 
     * @return PLAYER=播放给观众，SCREEN=从屏幕位置播放
     */
    public AudioSource getAudioSource() {
        return audioSource;
    }

    /**
     * 设置音频播放源
     * 
     * @param source PLAYER=播放给观众，SCREEN=从屏幕位置播放
     */
    public void setAudioSource(AudioSource source) {
        this.audioSource = source;
    }

    /**
     * 切换音频播放源
     * 
     * @return 切换后的音频源
     */
    public AudioSource cycleAudioSource() {
        this.audioSource = (this.audioSource == AudioSource.PLAYER) ? AudioSource.SCREEN : AudioSource.PLAYER;
        return this.audioSource;
    }

    /**
     * 获取音频源显示名称
     * 
     * @return 音频源名称
     */
    public String getAudioSourceDisplayName() {
        return this.audioSource == AudioSource.PLAYER ? "玩家" : "屏幕";
    }

    /**
     * Only stores state and takes the MapEngine API from the plugin's static accessor. No display
     * exists until createDisplay runs, so spawning, rendering and the logo before that either
     * return early or log a warning. Size mode starts at ADAPT and audio at PLAYER.
     */
    public VideoScreen(UUID id, Location cornerA, Location cornerB, BlockFace facing, UUID owner, MCVPlugin plugin) {
        this.id = id;
        this.cornerA = cornerA;
        this.cornerB = cornerB;
        this.facing = facing;
        this.owner = owner;
        this.plugin = plugin;
        this.mapEngineApi = MCVPlugin.getMapEngineApi();
        this.currentVideo = null;
        this.isPlaying = false;
        this.currentFrame = 0;
        this.frameCache = null;
        this.viewers = ConcurrentHashMap.newKeySet();
        this.sizeMode = SizeMode.ADAPT;
    }

    /**
     * If the MapEngine API is missing, it logs and returns with display still null and no distance
     * check started; every spawn and render then stays a no-op.
     */
    public void createDisplay() {
        if (mapEngineApi == null) {
            plugin.getLogger().severe("MapEngineApi is not initialized!");
            return;
        }

        BlockVector vecA = new BlockVector(cornerA.getBlockX(), cornerA.getBlockY(), cornerA.getBlockZ());
        BlockVector vecB = new BlockVector(cornerB.getBlockX(), cornerB.getBlockY(), cornerB.getBlockZ());

        // Both corners move by the same one-block step, so the rectangle is shifted in front of
        // the wall it was marked on without changing size; the facing is also passed to
        // createBasic.
        vecA = adjustForFacing(vecA, facing);
        vecB = adjustForFacing(vecB, facing);

        display = mapEngineApi.displayProvider().createBasic(vecA, vecB, facing);
        // Started before the logo so viewers are picked up by the once-per-second distance check.
        // The logo is scheduled 10 ticks (half a second) later and is drawn only for players
        // already in viewers at that moment; later arrivals get content from respawn's delayed
        // redraw.
        startDistanceCheck();

        // Search for interaction entities near the screen and make them glow
        searchAndGlowInteractionEntities();

        Bukkit.getScheduler().runTaskLater(plugin, () -> showLogo(), 10L);
        plugin.getLogger().info("Display created for screen " + id);
    }

    /**
     * getNearbyEntities takes half-extents, so the 5 passed on each axis searches a 10-block cube
     * around the screen centre. Entities are matched by the type's enum name string "INTERACTION",
     * and this method only ever turns glowing on.
     */
    private void searchAndGlowInteractionEntities() {
        // Get the screen center location
        Location center = getCenter();

        int searchRadius = 5; // Search within a 5 block radius

        // Get all entities around the screen center
        for (Entity entity : center.getWorld().getNearbyEntities(center, searchRadius, searchRadius,
                searchRadius)) {
            // Check if the entity is an interaction entity (using entity type name check)
            if (entity.getType().name().equals("INTERACTION")) {
                entity.setGlowing(true);
            }
        }
    }

    /**
     * Width runs along X for north- and south-facing screens and along Z for every other facing;
     * height always runs along Y, and both are inclusive. Example: corners at x 10 and 13, y 64
     * and 66 on a north-facing screen give 4 × 3 blocks, which callers multiply by 128 into 512 ×
     * 384 pixels.
     */
    private int[] calculateScreenDimensions() {
        int width, height;

        if (facing == BlockFace.NORTH || facing == BlockFace.SOUTH) {
            width = Math.abs(cornerA.getBlockX() - cornerB.getBlockX()) + 1;
            height = Math.abs(cornerA.getBlockY() - cornerB.getBlockY()) + 1;
        } else {
            width = Math.abs(cornerA.getBlockZ() - cornerB.getBlockZ()) + 1;
            height = Math.abs(cornerA.getBlockY() - cornerB.getBlockY()) + 1;
        }

        return new int[] { width, height };
    }

    /**
     * Moves one block along the face's direction: NORTH is −Z, SOUTH +Z, EAST +X, WEST −X, and any
     * other face is returned unchanged. Example: (5, 64, 10) facing NORTH becomes (5, 64, 9).
     */
    private BlockVector adjustForFacing(BlockVector vec, BlockFace facing) {
        double x = vec.getX();
        double y = vec.getY();
        double z = vec.getZ();

        switch (facing) {
            case NORTH:
                z -= 1;
                break;
            case SOUTH:
                z += 1;
                break;
            case EAST:
                x += 1;
                break;
            case WEST:
                x -= 1;
                break;
            default:
                break;
        }

        return new BlockVector(x, y, z);
    }

    /**
     * Stored per UUID and read by both the video and gallery timers. Those timers cap values above
     * 20 at 20, and treat 0 or less as one frame every 40 ticks.
     */
    public void setPlayerFPS(Player player, int fps) {
        playerFPSMap.put(player.getUniqueId(), fps);
    }

    private int getPlayerFPS(Player player) {
        return playerFPSMap.getOrDefault(player.getUniqueId(), 20);
    }

    /**
     * Tries a public getPing method on the player's runtime class first, then a public int field
     * named ping on the object returned by getHandle. Any exception on both paths returns 0, so a
     * 0 ms ping in the boss bar can also mean neither lookup succeeded.
     */
    private int getPlayerPing(Player player) {
        try {
            Method getPingMethod = player.getClass().getMethod("getPing");
            return (int) getPingMethod.invoke(player);
        } catch (Exception e) {
            try {
                Object entityPlayer = player.getClass().getMethod("getHandle").invoke(player);
                return entityPlayer.getClass().getField("ping").getInt(entityPlayer);
            } catch (Exception ex) {
                return 0;
            }
        }
    }

    /**
     * The logo path is resolved against the plugin data folder. A missing file, an unreadable
     * image or a null display each log and return without drawing. Read errors are caught by the
     * outer handler, drawing errors by the inner one.
     */
    public void showLogo() {
        String logoPath = plugin.getConfigManager().getLogoPath();
        File logoFile = new File(plugin.getDataFolder(), logoPath);

        if (!logoFile.exists()) {
            plugin.getLogger().warning("Logo file not found: " + logoPath);
            return;
        }

        try {
            BufferedImage logo = ImageIO.read(logoFile);
            if (logo == null) {
                plugin.getLogger().severe("Failed to read logo image");
                return;
            }

            if (display == null) {
                plugin.getLogger().severe("Display is null when trying to show logo");
                return;
            }

            try {
                // A single drawing space is used for every online viewer, added below as
                // receivers; with no viewers it is flushed with no receivers.
                IDrawingSpace input = mapEngineApi.pipeline().createDrawingSpace(display);

                int[] dimensions = calculateScreenDimensions();
                int screenWidth = dimensions[0];
                int screenHeight = dimensions[1];
                int pixelWidth = screenWidth * 128;
                int pixelHeight = screenHeight * 128;

                int x = 0;
                int y = 0;

                // The offsets reproduce the size that scaleImage picks for the same mode and must
                // stay in step with it. Example with a 512 × 384 screen and a 1920 × 1080 logo:
                // ADAPT scale min(0.267, 0.356) gives 512 × 288 at (0, 48); FILL scale 0.356 gives
                // 682 × 384 at (−85, 0), cropping 85 pixels each side.
                switch (sizeMode) {
                    case STRETCH:
                        x = 0;
                        y = 0;
                        break;
                    case ADAPT:
                        double fitScale = Math.min((double) pixelWidth / logo.getWidth(),
                                (double) pixelHeight / logo.getHeight());
                        int fitWidth = (int) (logo.getWidth() * fitScale);
                        int fitHeight = (int) (logo.getHeight() * fitScale);
                        x = (pixelWidth - fitWidth) / 2;
                        y = (pixelHeight - fitHeight) / 2;
                        break;
                    case FILL:
                        double fillScale = Math.max((double) pixelWidth / logo.getWidth(),
                                (double) pixelHeight / logo.getHeight());
                        int fillWidth = (int) (logo.getWidth() * fillScale);
                        int fillHeight = (int) (logo.getHeight() * fillScale);
                        x = (pixelWidth - fillWidth) / 2;
                        y = (pixelHeight - fillHeight) / 2;
                        break;
                }

                BufferedImage scaledLogo = scaleImage(logo, pixelWidth, pixelHeight, sizeMode);

                for (UUID viewerId : viewers) {
                    Player viewer = Bukkit.getPlayer(viewerId);
                    if (viewer != null && viewer.isOnline()) {
                        input.ctx().receivers().add(viewer);
                    }
                }

                // The dithering option is read on every draw, so changing it takes effect on the
                // next frame without reloading.
                if (plugin.getConfigManager().isDitheringEnabled()) {
                    input.ctx().converter(Converter.FLOYD_STEINBERG);
                }

                input.image(scaledLogo, x, y);
                input.flush();
            } catch (Exception e) {
                plugin.getLogger().severe("Error showing logo: " + e.getMessage());
                e.printStackTrace();
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load logo: " + e.getMessage());
        }
    }

    /**
     * Only logs when the display is missing. During playback the player also gets a boss bar and,
     * if resource pack audio is on and the pack is already loaded, audio starting at the current
     * playhead time. No frame is drawn here; the next playback tick or another render supplies
     * one.
     */
    public void spawn(Player player) {
        if (display != null) {
            display.spawn(player);
            viewers.add(player.getUniqueId());
            if (isPlaying) {
                BossBar playerBossBar = playerBossBars.computeIfAbsent(player.getUniqueId(),
                        id -> Bukkit.createBossBar("", BarColor.BLUE, BarStyle.SOLID,
                                BarFlag.PLAY_BOSS_MUSIC));
                playerBossBar.addPlayer(player);
                
                // 启用资源包音频 - 如果玩家已加载资源包，立即开始播放
                if (plugin.getConfigManager().isResourcePackAudioEnabled() && currentVideo != null) {
                    if (plugin.getResourcePackManager().hasPlayerLoadedResourcePack(player)) {
                        plugin.getResourcePackManager().startAudioForPlayer(player, getCurrentVideoTimeSeconds());
                    }
                }
            }
        } else {
            plugin.getLogger().warning("Cannot spawn player: display is null");
        }
    }

    /**
     * Skipped entirely while the display is null. Otherwise it drops the viewer, the boss bar and
     * the remembered frame, and asks the resource pack manager to stop that player's audio; the
     * player's FPS setting survives.
     */
    public void despawn(Player player) {
        if (display != null) {
            display.despawn(player);
            viewers.remove(player.getUniqueId());
            BossBar playerBossBar = playerBossBars.remove(player.getUniqueId());
            if (playerBossBar != null) {
                playerBossBar.removePlayer(player);
                playerBossBar.removeAll();
            }
            lastFrames.remove(player.getUniqueId());
            
            // 停止资源包音频
            plugin.getResourcePackManager().stopAudioForPlayer(player);
        }
    }

    /**
     * Despawning before spawning makes the client receive the display again even if it already had
     * it; the distance check calls this for every player entering range. Players whose pack is not
     * loaded are sent the pack instead of starting audio.
     */
    public void respawn(Player player) {
        if (display != null) {
            display.despawn(player);
            display.spawn(player);
            viewers.add(player.getUniqueId());
            if (isPlaying) {
                BossBar playerBossBar = playerBossBars.computeIfAbsent(player.getUniqueId(),
                        id -> Bukkit.createBossBar("", BarColor.BLUE, BarStyle.SOLID,
                                BarFlag.PLAY_BOSS_MUSIC));
                playerBossBar.addPlayer(player);
                
                // 启用资源包音频 - 发送资源包并开始播放
                if (plugin.getConfigManager().isResourcePackAudioEnabled() && currentVideo != null) {
                    if (plugin.getResourcePackManager().hasPlayerLoadedResourcePack(player)) {
                        // 已加载资源包，直接开始播放
                        plugin.getResourcePackManager().startAudioForPlayer(player, getCurrentVideoTimeSeconds());
                    } else {
                        // 发送资源包
                        plugin.getResourcePackManager().sendResourcePackToNewPlayer(player);
                    }
                }
            }
            // Ten ticks later, whatever the screen currently holds is redrawn for all viewers: the
            // current gallery image, else the current video frame, else the logo.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (isGallery && !galleryImages.isEmpty()) {
                    renderGalleryImage(currentImageIndex);
                } else if (currentVideo != null && frameCache != null && frameCache.getTotalFrames() > 0) {
                    // Clamped into the cache's range so a stale index still draws something; e.g.
                    // currentFrame 250 with 200 frames draws frame 199.
                    int currentFrame = Math.max(0, Math.min(this.currentFrame, frameCache.getTotalFrames() - 1));
                    renderFrame(currentFrame);
                } else {
                    showLogo();
                }
            }, 10L);
        } else {
            plugin.getLogger().warning("Cannot respawn player: display is null");
        }
    }

    /**
     * Only viewers still online are despawned and lose their boss bar; afterwards the whole viewer
     * set and the per-player frame memory are cleared regardless.
     */
    public void despawnAll() {
        if (display != null) {
            for (UUID viewerId : new ArrayList<>(viewers)) {
                Player player = Bukkit.getPlayer(viewerId);
                if (player != null && player.isOnline()) {
                    display.despawn(player);
                    BossBar playerBossBar = playerBossBars.remove(viewerId);
                    if (playerBossBar != null) {
                        playerBossBar.removePlayer(player);
                        playerBossBar.removeAll();
                    }
                }
            }
            viewers.clear();
            lastFrames.clear();
        }
    }

    /**
     * Stops whichever playback is running, leaves gallery mode and drops the old caches, then
     * starts an asynchronous load. A call during loading supersedes the earlier job: it neither
     * publishes its cache nor finishes the load.
     */
    public void loadVideo(VideoFile videoFile) {
        // Only logged: the earlier job keeps running until it reaches one of its generation
        // checks, and then gives up.
        if (isLoadingVideo) {
            plugin.getLogger().info("[MCV] Cancel current loading video, load new video: " + videoFile.getName());
        }

        isLoadingVideo = true;

        // Checked before isGallery is reset below, because that flag decides which of the two
        // timers is cancelled.
        if (isPlaying) {
            if (isGallery) {
                stopGalleryPlayback();
            } else {
                stopPlayback();
            }
        }

        // 视频加载时清理图集状态和转场缓存
        isGallery = false;
        clearGalleryTransitionCache();

        int generation;
        // The generation increment and the release of the old cache happen under the same lock the
        // loader thread uses for its publish check, so an older job cannot slip its cache in
        // between.
        synchronized (this) {
            generation = ++loadGeneration;
            if (frameCache != null) {
                frameCache.shutdown();
                frameCache = null;
            }
        }

        // 清理旧的预缩放缓存
        clearPreScaledCache();

        this.currentVideo = videoFile.getName();
        // Opens the one-minute resource pack resend window from now. Clearing videoEndTime means
        // only this window counts until playback of the new video stops.
        videoLoadTime = System.currentTimeMillis();
        videoEndTime = 0;
        int[] dimensions = calculateScreenDimensions();
        int screenBlockWidth = dimensions[0];
        int screenBlockHeight = dimensions[1];

        // 每个方块128像素
        int screenPixelWidth = screenBlockWidth * 128;
        int screenPixelHeight = screenBlockHeight * 128;

        // 缓存像素尺寸供后续使用
        this.cachedPixelWidth = screenPixelWidth;
        this.cachedPixelHeight = screenPixelHeight;

        // Picks the transcode size by fitting the video's aspect into the screen's pixel box.
        // Example: 1920 × 1080 (1.778) on 512 × 384 (1.333) is wider, so it becomes 512 × 288; a
        // 720 × 1280 portrait video (0.5625) gets height 384 and width 216.
        double videoAspectRatio = (double) videoFile.getWidth() / videoFile.getHeight();
        double screenAspectRatio = (double) screenPixelWidth / screenPixelHeight;

        int width, height;
        if (videoAspectRatio > screenAspectRatio) {
            width = screenPixelWidth;
            height = (int) (width / videoAspectRatio);
        } else {
            height = screenPixelHeight;
            width = (int) (height * videoAspectRatio);
        }

        // Odd sizes are rounded down to the next even number, e.g. 217 becomes 216; width and
        // height are handled independently.
        width = width % 2 == 0 ? width : width - 1;
        height = height % 2 == 0 ? height : height - 1;

        int finalWidth = width;
        int finalHeight = height;

        // 为所有当前观众显示进度条（每个玩家独立）
        for (UUID viewerId : viewers) {
            // Only players already viewing get a loading bar; someone arriving mid-load sees none
            // until playback starts.
            BossBar playerBossBar = playerBossBars.computeIfAbsent(viewerId,
                    id -> Bukkit.createBossBar("", BarColor.BLUE, BarStyle.SOLID,
                            BarFlag.PLAY_BOSS_MUSIC));
            playerBossBar.setTitle("加载中: " + videoFile.getName());
            playerBossBar.setProgress(0);
            playerBossBar.setVisible(true);
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null && viewer.isOnline()) {
                playerBossBar.addPlayer(viewer);
            }
        }

        // 使用 Bukkit 调度器异步转码
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Runs on a scheduler worker: transcode, build and initialise the cache, publish it if
            // still current, warm and pre-scale frames, then return to the main thread. Each
            // progress callback is rescheduled onto the main thread and clamped to 0–1 from the
            // percentage.
            File transcodedFile = plugin.getVideoManager().transcodeVideo(videoFile.getFile(), finalWidth, finalHeight,
                    (currentFrame, totalFrames, progressPercent) -> {
                        // 在主线程中更新 BossBar
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            for (UUID viewerId : viewers) {
                                BossBar playerBossBar = playerBossBars.get(viewerId);
                                if (playerBossBar != null) {
                                    playerBossBar.setProgress(Math.min(1.0, Math.max(0, progressPercent / 100.0)));
                                    playerBossBar.setTitle("转码中: " + videoFile.getName() + " (" + progressPercent + "%)");
                                }
                            }
                        });
                    });

            // The cache is described as 20 fps whatever the source rate. The frame count is
            // duration × 20, rounded; e.g. 12.34 s gives 247 frames.
            double targetFps = DEFAULT_VIDEO_FPS;
            int targetFrameCount = (int) Math.round(videoFile.getDuration() * targetFps);

            // The descriptor name carries the output size, e.g. "clip_512x288".
            VideoFile transcodedVideoFile = new VideoFile(
                    videoFile.getName() + "_" + finalWidth + "x" + finalHeight,
                    transcodedFile,
                    finalWidth,
                    finalHeight,
                    targetFrameCount,
                    videoFile.getDuration(),
                    targetFps);

            int maxCacheSize = plugin.getConfigManager().getMaxCacheSize();
            int preloadSize = plugin.getConfigManager().getPreloadSize();
            // The cache is built and initialised outside the lock, so the lock is held only for
            // the short publish check below.
            FrameCacheManager cache = new FrameCacheManager(plugin, transcodedVideoFile, maxCacheSize, preloadSize);
            cache.initialize();
            synchronized (this) {
                // 期间已开始新的加载：放弃本次加载，不覆盖新的缓存
                if (generation != loadGeneration) {
                    // If loadVideo or loadGallery has raised the generation since this job took
                    // its number, the freshly built cache is shut down and nothing from this load
                    // is published.
                    cache.shutdown();
                    return;
                }
                frameCache = cache;
            }

            // Requests the first frames, up to 200 (10 seconds at 20 fps), from the cache and
            // queues one main-thread progress update per frame. An empty cache skips the loop, so
            // the division never sees 0.
            int preloadFrames = Math.min(200, cache.getTotalFrames());
            for (int i = 0; i < preloadFrames; i++) {
                final int frameIndex = i;
                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (UUID viewerId : viewers) {
                        BossBar playerBossBar = playerBossBars.get(viewerId);
                        if (playerBossBar != null) {
                            playerBossBar.setProgress(Math.min(1.0, Math.max(0, (double) frameIndex / preloadFrames)));
                            playerBossBar.setTitle("缓存帧: " + videoFile.getName() + " (" + frameIndex + "/" + preloadFrames + ")");
                        }
                    }
                });
                cache.getFrame(i);
            }

            // 预缩放并缓存所有帧
            preScaleAndCacheFrames(videoFile.getName());

            // UI 更新必须在主线程
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Checked again on the main thread because a newer load or a gallery may have
                // started during pre-scaling; a superseded job then leaves currentFrame, the bars
                // and isLoadingVideo to the newer one.
                if (generation != loadGeneration) {
                    return;
                }
                // 隐藏 BossBar（进度条）
                currentFrame = 0;
                for (UUID viewerId : viewers) {
                    BossBar playerBossBar = playerBossBars.get(viewerId);
                    if (playerBossBar != null) {
                        playerBossBar.setVisible(false);
                        playerBossBar.removeAll();
                    }
                }
                // Frame 0 is drawn as a still. The audio resource pack is generated only when
                // frames exist, and when generation completes the pack is sent to players within
                // view distance, with an empty completion callback.
                if (frameCache.getTotalFrames() > 0) {
                    renderFrame(0);
                    // 不自动开始播放，等待用户点击
                    isLoadingVideo = false;
                    
                    // 生成音频资源包
                    plugin.getResourcePackManager().generateAudioResourcePack(videoFile, () -> {
                        // 资源包生成完成后发送给附近玩家并验证
                        plugin.getResourcePackManager().sendResourcePackWithVerification(getNearbyPlayers(), () -> {
                        });
                    });
                } else {
                    isLoadingVideo = false;
                    plugin.getLogger().severe("[MCV] Cannot load video frames: " + videoFile.getName());
                }
            });
        });
    }

    /**
     * 获取附近玩家列表
     * @return 附近玩家集合
     */
    private Set<Player> getNearbyPlayers() {
        // Unlike viewers, this set is rebuilt from every online player on each call. A player is
        // included when in the screen centre's world and within the configured view distance in
        // straight-line terms; e.g. 30 blocks away with a view distance of 32 is included.
        Set<Player> players = new HashSet<>();
        int viewDistance = plugin.getConfigManager().getViewDistance();
        Location screenCenter = getCenter();
        
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.getWorld().equals(screenCenter.getWorld())) {
                double distance = player.getLocation().distance(screenCenter);
                if (distance <= viewDistance) {
                    players.add(player);
                }
            }
        }
        return players;
    }

    /**
     * 开始播放（资源包已在 loadVideo 阶段发送并等待验证）
     */
    public void startPlaybackWithAudio() {
        startPlayback();
    }

    /**
     * Runs on the loader thread after the cache is published: each frame is fetched, scaled to the
     * cached screen size in the current size mode, and stored by index. Missing frames are skipped
     * and progress is posted every 50th frame (0, 50, 100 …). The loop ends early once the memory
     * check reports usage beyond 1.5 × the limit.
     */
    private void preScaleAndCacheFrames(String videoName) {
        if (frameCache == null || cachedPixelWidth <= 0 || cachedPixelHeight <= 0) {
            return;
        }

        int totalFrames = frameCache.getTotalFrames();
        int[] scaledDimensions = null;

        for (int i = 0; i < totalFrames; i++) {
            if (checkMemoryAndCleanIfNeeded(i)) {
                break;
            }

            BufferedImage frame = frameCache.getFrame(i);
            if (frame == null) {
                continue;
            }

            if (scaledDimensions == null) {
                scaledDimensions = calculateScaledDimensions(frame, cachedPixelWidth, cachedPixelHeight, sizeMode);
            }

            BufferedImage scaledFrame = scaleImage(frame, cachedPixelWidth, cachedPixelHeight, sizeMode);
            if (scaledFrame != null) {
                preScaledFrameCache.put(i, scaledFrame);
            }

            final int frameIndex = i;
            if (frameIndex % 50 == 0) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (UUID viewerId : viewers) {
                        BossBar playerBossBar = playerBossBars.get(viewerId);
                        if (playerBossBar != null) {
                            playerBossBar
                                    .setProgress(Math.min(1.0, Math.max(0, (double) frameIndex / totalFrames)));
                            playerBossBar.setTitle("预缩放: " + videoName + " (" + frameIndex + "/" + totalFrames + ")");
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns false without measuring if the last check was under 5 seconds ago. Otherwise it
     * compares heap in use (total minus free, in MB) with the configured limit; when over, it
     * trims pre-scaled frames, and it reports true only above 1.5 × the limit. Example with a 1024
     * MB limit: 1300 MB trims and continues, 1600 MB trims and stops pre-scaling.
     */
    private boolean checkMemoryAndCleanIfNeeded(int currentFrameIndex) {
        long currentTime = System.currentTimeMillis();
        long memoryCheckInterval = 5000;

        if (currentTime - lastMemoryCheckTime < memoryCheckInterval) {
            return false;
        }

        lastMemoryCheckTime = currentTime;

        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        long usedMemoryMB = usedMemory / (1024 * 1024);
        long maxCacheMemoryMB = plugin.getConfigManager().getMaxMemoryMB();

        if (usedMemoryMB > maxCacheMemoryMB) {
            // Aims to keep half of the cached frames by dropping the lowest indices, but only
            // those more than 10 frames behind the frame being processed. Example: frames 0–299
            // cached while processing 300 keeps 150 and removes 0–149, all of which are below 290.
            int framesToKeep = preScaledFrameCache.size() / 2;
            List<Integer> frameIndices = new ArrayList<>(preScaledFrameCache.keySet());
            Collections.sort(frameIndices);

            int framesToRemove = frameIndices.size() - framesToKeep;
            for (int i = 0; i < framesToRemove && i < frameIndices.size(); i++) {
                int frameIdx = frameIndices.get(i);
                if (frameIdx < currentFrameIndex - 10) {
                    preScaledFrameCache.remove(frameIdx);
                }
            }

            if (plugin.getConfigManager().isShowMemoryInfo()) {
                plugin.getLogger().info("[MCV] Memory usage reached " + usedMemoryMB + "MB, cleaned old cache frames");
            }

            return usedMemoryMB > maxCacheMemoryMB * 1.5;
        }

        return false;
    }

    /**
     * Each image is flushed to release its cached resources before the map is emptied.
     */
    private void clearPreScaledCache() {
        for (BufferedImage frame : preScaledFrameCache.values()) {
            if (frame != null) {
                frame.flush();
            }
        }
        preScaledFrameCache.clear();
    }

    /**
     * Out-of-range indices and a null cache or display make it a silent no-op; each online viewer
     * is rendered separately through renderFrameForPlayer.
     */
    public void renderFrame(int frameIndex) {
        if (frameIndex < 0 || frameCache == null || frameIndex >= frameCache.getTotalFrames() || display == null) {
            return;
        }

        for (UUID viewerId : viewers) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null && viewer.isOnline()) {
                renderFrameForPlayer(frameIndex, viewer);
            }
        }
    }

    /**
     * Fetches the frame from the cache, rotates it per configuration, scales it to the full screen
     * pixel box in the current size mode, and draws it centred for this one player, remembering
     * the scaled image in lastFrames. Scaling is repeated per player and per call. Any exception
     * is logged, so one bad frame does not end the timer that calls this.
     */
    private void renderFrameForPlayer(int frameIndex, Player player) {
        if (frameIndex < 0 || frameCache == null || frameIndex >= frameCache.getTotalFrames() || display == null) {
            return;
        }

        BufferedImage frame = frameCache.getFrame(frameIndex);
        if (frame == null) {
            return;
        }

        try {
            // 应用画面旋转效果
            ConfigManager.RotationMode rotationMode = plugin.getConfigManager().getRotationModeEnum();
            // Rotation happens before the size and offset are worked out, so a 90° or 270° turn
            // swaps width and height before fitting.
            frame = rotateImage(frame, rotationMode);

            int[] dimensions = calculateScreenDimensions();
            int screenWidth = dimensions[0];
            int screenHeight = dimensions[1];
            int pixelWidth = screenWidth * 128;
            int pixelHeight = screenHeight * 128;

            int x = 0;
            int y = 0;

            // Same offset arithmetic as showLogo and renderImageToDisplay, matching the size
            // scaleImage returns for the mode.
            switch (sizeMode) {
                case STRETCH:
                    x = 0;
                    y = 0;
                    break;
                case ADAPT:
                    double fitScale = Math.min((double) pixelWidth / frame.getWidth(),
                            (double) pixelHeight / frame.getHeight());
                    int fitWidth = (int) (frame.getWidth() * fitScale);
                    int fitHeight = (int) (frame.getHeight() * fitScale);
                    x = (pixelWidth - fitWidth) / 2;
                    y = (pixelHeight - fitHeight) / 2;
                    break;
                case FILL:
                    double fillScale = Math.max((double) pixelWidth / frame.getWidth(),
                            (double) pixelHeight / frame.getHeight());
                    int fillWidth = (int) (frame.getWidth() * fillScale);
                    int fillHeight = (int) (frame.getHeight() * fillScale);
                    x = (pixelWidth - fillWidth) / 2;
                    y = (pixelHeight - fillHeight) / 2;
                    break;
            }

            BufferedImage scaledFrame = scaleImage(frame, pixelWidth, pixelHeight, sizeMode);

            UUID playerId = player.getUniqueId();
            lastFrames.put(playerId, scaledFrame);

            IDrawingSpace input = mapEngineApi.pipeline().createDrawingSpace(display);
            input.ctx().receivers().add(player);

            if (plugin.getConfigManager().isDitheringEnabled()) {
                input.ctx().converter(Converter.FLOYD_STEINBERG);
            }

            input.image(scaledFrame, x, y);
            input.flush();
        } catch (Exception e) {
            plugin.getLogger().severe("[MCV] Render frame error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A no-op while already playing or with no frames. It always starts at frame 0 with audio
     * chunk tracking reset; pause and resume is the path that keeps the position. Per-viewer
     * counters are created only for players viewing now, and later viewers fall back to the maps'
     * defaults.
     */
    public void startPlayback() {
        if (isPlaying || frameCache == null || frameCache.getTotalFrames() <= 0) {
            return;
        }

        isPlaying = true;
        isPaused = false;
        serverCurrentFrame = 0;
        lastPlayedAudioChunk = -1;

        for (UUID viewerId : viewers) {
            playerFrameMap.put(viewerId, 0);
            playerTickMap.put(viewerId, 0);
            playerFrameAccumulatorMap.put(viewerId, 0.0);

            BossBar playerBossBar = playerBossBars.computeIfAbsent(viewerId,
                    id -> Bukkit.createBossBar("", BarColor.BLUE, BarStyle.SOLID,
                            BarFlag.PLAY_BOSS_MUSIC));
            playerBossBar.setTitle("播放中: " + (currentVideo != null ? currentVideo : "未知"));
            playerBossBar.setProgress(0);
            playerBossBar.setVisible(true);

            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null && viewer.isOnline()) {
                playerBossBar.addPlayer(viewer);
            }
        }

        startPlaybackLoop();
    }

    /**
     * Any previous playback timer is cancelled first, so two timers never advance the same
     * playhead. The frame timer runs every tick, starting from the first tick.
     */
    private void startPlaybackLoop() {
        if (playbackBukkitTask != null) {
            playbackBukkitTask.cancel();
        }

        playbackBukkitTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // If isPlaying was cleared elsewhere, the timer ends itself through stopPlayback,
            // which also cancels this task.
            if (!isPlaying) {
                stopPlayback();
                return;
            }

            // Handles a playhead that is already at or past the end when the tick starts. With
            // looping on, it rewinds to 0 and resets each viewer's accumulator and frame;
            // otherwise playback stops before drawing.
            if (serverCurrentFrame >= frameCache.getTotalFrames()) {
                if (plugin.getConfigManager().isLoop()) {
                    serverCurrentFrame = 0;
                    for (UUID viewerId : viewers) {
                        playerFrameAccumulatorMap.put(viewerId, 0.0);
                        playerFrameMap.put(viewerId, 0);
                    }
                } else {
                    stopPlayback();
                    return;
                }
            }

            for (UUID viewerId : new ArrayList<>(viewers)) {
                Player player = Bukkit.getPlayer(viewerId);
                if (player == null || !player.isOnline()) {
                    continue;
                }

                // Ticks per frame is 20 / min(fps, 20), or 40 for fps ≤ 0. Example at 8 fps: 2.5
                // ticks, so the accumulator fires at 3, 2.5, 3, 2.5 on ticks 3, 5, 8 and 10,
                // giving 4 frames per 10 ticks. Frames in between are skipped rather than delayed,
                // since the playhead keeps advancing.
                int playerFps = getPlayerFPS(player);
                double ticksPerFrame;
                if (playerFps <= 0) {
                    ticksPerFrame = 40.0;
                } else {
                    int targetFps = Math.min(playerFps, 20);
                    ticksPerFrame = 20.0 / targetFps;
                }

                double accumulator = playerFrameAccumulatorMap.getOrDefault(viewerId, 0.0);
                accumulator += 1.0;

                if (accumulator >= ticksPerFrame) {
                    renderFrameForPlayer(serverCurrentFrame, player);
                    playerFrameMap.put(viewerId, serverCurrentFrame);
                    accumulator -= ticksPerFrame;
                    playerFrameAccumulatorMap.put(viewerId, accumulator);
                } else {
                    playerFrameAccumulatorMap.put(viewerId, accumulator);
                }
            }

            // currentFrame records the frame handled this tick before the playhead moves on, so
            // after the increment it trails serverCurrentFrame by one.
            currentFrame = serverCurrentFrame;
            serverCurrentFrame++;

            // 资源包音频处理
            if (plugin.getConfigManager().isResourcePackAudioEnabled()) {
                // The chunk index is the playhead time divided by 10 s, using the already
                // incremented playhead; e.g. frame 437 gives 21.85 s, which is chunk 2. Each chunk
                // is triggered once, when the index changes.
                int currentAudioChunk = (int) (getCurrentVideoTimeSeconds() / 10.0);  // 10秒一个音频块
                
                if (currentAudioChunk != lastPlayedAudioChunk && currentVideo != null) {
                    lastPlayedAudioChunk = currentAudioChunk;
                    
                    Location screenCenter = getCenter();
                    // SCREEN mode asks the resource pack manager for one positional playback at
                    // the screen centre with a null player. PLAYER mode plays the chunk to each
                    // online viewer whose pack is loaded; other viewers hear nothing.
                    boolean isPlayingFromScreen = (audioSource == AudioSource.SCREEN);
                    
                    // 根据音频源决定播放方式
                    if (isPlayingFromScreen) {
                        // 从屏幕位置播放音频块
                        plugin.getResourcePackManager().playAudioChunkForPlayer(
                            null, 
                            currentAudioChunk, 
                            screenCenter,
                            true  // 从屏幕位置播放
                        );
                    } else {
                        // 播放给每个已加载资源包的观众
                        for (UUID viewerId : viewers) {
                            Player player = Bukkit.getPlayer(viewerId);
                            if (player != null && player.isOnline()) {
                                if (plugin.getResourcePackManager().hasPlayerLoadedResourcePack(player)) {
                                    plugin.getResourcePackManager().playAudioChunkForPlayer(
                                        player, 
                                        currentAudioChunk, 
                                        screenCenter,
                                        false  // 播放给玩家
                                    );
                                }
                            }
                        }
                    }
                }
            }

            // A second end check after the increment, so the tick that draws the last frame also
            // loops or stops. This branch resets each viewer's frame but not the accumulators.
            if (serverCurrentFrame >= frameCache.getTotalFrames()) {
                if (plugin.getConfigManager().isLoop()) {
                    serverCurrentFrame = 0;
                    for (UUID viewerId : viewers) {
                        playerFrameMap.put(viewerId, 0);
                    }
                } else {
                    stopPlayback();
                    return;
                }
            }
        }, 0L, 1L);

        if (pingUpdateBukkitTask != null) {
            pingUpdateBukkitTask.cancel();
        }

        // Times come from the frame count at 20 fps and from each player's last sent frame.
        // Example: 1200 frames is 60 s ("01:00"), and a player at frame 450 sees "00:22" with
        // progress 0.375.
        pingUpdateBukkitTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!isPlaying) {
                return;
            }

            double totalDuration = frameCache.getTotalFrames() / DEFAULT_VIDEO_FPS;
            String totalTimeStr = formatTime(totalDuration);

            for (UUID viewerId : viewers) {
                Player player = Bukkit.getPlayer(viewerId);
                if (player == null || !player.isOnline()) {
                    continue;
                }

                BossBar playerBossBar = playerBossBars.get(viewerId);
                if (playerBossBar == null) {
                    continue;
                }

                int playerFps = getPlayerFPS(player);
                int ping = getPlayerPing(player);

                int playerCurrentFrame = playerFrameMap.getOrDefault(viewerId, 0);
                double progress = Math.min(1.0, Math.max(0.0, (double) playerCurrentFrame / frameCache.getTotalFrames()));

                // The frame is capped at the last index before conversion, so the displayed time
                // never passes the final frame's second.
                double currentDuration = Math.min(playerCurrentFrame, frameCache.getTotalFrames() - 1) / DEFAULT_VIDEO_FPS;
                String currentTimeStr = formatTime(currentDuration);

                playerBossBar.setProgress(progress);
                playerBossBar.setTitle(currentTimeStr + " / " + totalTimeStr + " | 帧率: " + playerFps + " | 延迟: " + ping + "ms");
                playerBossBar.setColor(BarColor.BLUE);
            }
        }, 0L, 10L);

    }

    /**
     * Floors to whole seconds and never rolls minutes into hours: 3725.9 s becomes "62:05".
     */
    private String formatTime(double seconds) {
        int totalSeconds = (int) Math.floor(seconds);
        int minutes = totalSeconds / 60;
        int secs = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, secs);
    }

    /**
     * 获取当前视频播放时间（秒）
     * @return 当前视频时间（秒）
     */
    public double getCurrentVideoTimeSeconds() {
        // Returns 0 when there are no frames. After stopPlayback the playhead is also 0, so spawn
        // then starts audio from the beginning.
        if (frameCache == null || frameCache.getTotalFrames() <= 0) {
            return 0;
        }
        // 播放帧按转码后的 20 FPS 每 tick 前进一帧
        return serverCurrentFrame / DEFAULT_VIDEO_FPS;
    }

    /**
     * Resets the playhead and pause state so the next start is from frame 0. The end time is
     * stamped only when playback was actually running, so repeated stop calls do not extend the
     * resend window. Audio is stopped for players found by distance, and boss bars are hidden but
     * kept for reuse.
     */
    public void stopPlayback() {
        // 保存播放状态，用于判断是否需要记录播放结束时间
        boolean wasPlaying = isPlaying;
        
        isPlaying = false;
        isPaused = false;
        pausedFrame = 0;
        serverCurrentFrame = 0;
        lastPlayedAudioChunk = -1;
        
        // 记录播放结束时间（只记录本次播放结束的时间）
        if (wasPlaying && currentVideo != null) {
            videoEndTime = System.currentTimeMillis();
        }

        if (playbackBukkitTask != null) {
            playbackBukkitTask.cancel();
            playbackBukkitTask = null;
        }

        playerFrameMap.clear();
        playerTickMap.clear();
        playerFrameAccumulatorMap.clear();

        // 停止所有玩家的音频
        plugin.getResourcePackManager().stopAudioForPlayers(getNearbyPlayers());

        for (UUID viewerId : viewers) {
            BossBar playerBossBar = playerBossBars.get(viewerId);
            if (playerBossBar != null) {
                playerBossBar.setVisible(false);
                playerBossBar.removeAll();
            }
        }
    }

    /**
     * 暂停播放
     * * 暂停后保存当前帧位置，并停止音频播放
     * * 暂停时进度条会变成黄色
     */
    public void pausePlayback() {
        // Paused means isPaused true with isPlaying false. The frame timer is cancelled, but the
        // boss bar timer keeps running and returns early, so the yellow paused title stays until
        // resume.
        if (!isPlaying) {
            return;
        }

        isPaused = true;
        pausedFrame = serverCurrentFrame;
        isPlaying = false;

        // 停止播放循环
        if (playbackBukkitTask != null) {
            playbackBukkitTask.cancel();
            playbackBukkitTask = null;
        }

        // 停止所有玩家的音频
        plugin.getResourcePackManager().stopAudioForPlayers(getNearbyPlayers());

        // 进度条显示暂停状态
        for (UUID viewerId : viewers) {
            BossBar playerBossBar = playerBossBars.get(viewerId);
            if (playerBossBar != null) {
                playerBossBar.setColor(BarColor.YELLOW);
                playerBossBar.setTitle("⏸ 已暂停: " + (currentVideo != null ? currentVideo : "未知"));
            }
        }
    }

    /**
     * 恢复播放
     * * 从暂停的帧位置继续播放
     */
    public void resumePlayback() {
        // Requires an actual pause and a loaded cache. Each viewer's reported frame jumps to the
        // resume point while accumulators keep whatever they held. The boss bars go back to blue,
        // and the bar timer restarts along with the loop.
        if (!isPaused || frameCache == null || frameCache.getTotalFrames() <= 0) {
            return;
        }

        isPlaying = true;
        isPaused = false;
        serverCurrentFrame = pausedFrame;

        // 重新计算当前音频块
        // The current chunk is marked as already played, so no sound is restarted on resume. Audio
        // resumes at the next 10 s boundary.
        lastPlayedAudioChunk = (int) (getCurrentVideoTimeSeconds() / 10.0);

        // 恢复每个玩家的帧计数
        for (UUID viewerId : viewers) {
            playerFrameMap.put(viewerId, serverCurrentFrame);
        }

        // 恢复播放循环
        startPlaybackLoop();

        // 进度条恢复播放状态
        for (UUID viewerId : viewers) {
            Player player = Bukkit.getPlayer(viewerId);
            if (player != null) {
                BossBar playerBossBar = playerBossBars.computeIfAbsent(viewerId,
                        id -> Bukkit.createBossBar("", BarColor.BLUE, BarStyle.SOLID,
                                BarFlag.PLAY_BOSS_MUSIC));
                playerBossBar.addPlayer(player);
                playerBossBar.setColor(BarColor.BLUE);
            }
        }
    }

    /**
     * 检查是否处于暂停状态
     * @return 如果已暂停返回 true
     */
    public boolean isPaused() {
        return isPaused;
    }

    /**
     * 重新开始播放
     */
    public void restartPlayback() {
        // 如果是图集，调用图集重新播放方法
        if (isGallery) {
            restartGalleryPlayback();
            return;
        }

        // Video path: stopPlayback zeroes the playhead, then both branches end in startPlayback
        // from frame 0; the audio condition only chooses which entry point is used.
        isPaused = false;
        pausedFrame = 0;
        stopPlayback();

        // 资源包已在 loadVideo 阶段发送并验证，直接开始播放
        if (plugin.getConfigManager().isResourcePackAudioEnabled()
                && plugin.getResourcePackManager().hasAtLeastOneLoaded()) {
            startPlaybackWithAudio();
        } else {
            startPlayback();
        }
    }

    /**
     * 重新开始图集播放
     */
    public void restartGalleryPlayback() {
        // Resets the image index and audio timing, then starts again. startGalleryPlayback sets
        // its own fresh start time and returns early if transitions are not ready yet.
        stopGalleryPlayback();
        currentImageIndex = 0;
        galleryAudioChunkIndex = 0;
        galleryPlaybackStartTime = 0;
        startGalleryPlayback();
    }

    /**
     * Created once per screen and kept until destroy; a second createDisplay does not start
     * another. It runs every 20 ticks after a 20-tick delay.
     */
    private void startDistanceCheck() {
        if (distanceCheckBukkitTask != null) {
            return;
        }

        distanceCheckBukkitTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            checkViewerDistances();
        }, 20L, 20L);
    }

    /**
     * Players in another world count as infinitely far. Entering range triggers respawn and a
     * welcome message, plus the resource pack when a video is loaded, pack audio is on and the
     * resend window is open; leaving range despawns. Example with view distance 32: 31.9 blocks
     * enters, 32.1 leaves.
     */
    private void checkViewerDistances() {
        int viewDistance = plugin.getConfigManager().getViewDistance();
        Location screenCenter = getCenter();

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // 不同世界的玩家视为超出范围
            double distance = player.getWorld().equals(screenCenter.getWorld())
                    ? player.getLocation().distance(screenCenter) : Double.MAX_VALUE;

            if (distance <= viewDistance) {
                if (!viewers.contains(player.getUniqueId())) {
                    respawn(player);

                    Component welcomeMessage = Component.text()
                            .append(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501", NamedTextColor.GOLD))
                            .append(Component.newline())
                            .append(Component.text("  🎬 你已进入视频观看席", NamedTextColor.GREEN))
                            .append(Component.newline())
                            .append(Component.text("  蹲下右键屏幕打开菜单", NamedTextColor.GRAY))
                            .append(Component.newline())
                            .append(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501", NamedTextColor.GOLD))
                            .build();

                    player.sendMessage(welcomeMessage);

                    // 只有在资源包补发窗口内才发送资源包
                    if (currentVideo != null && plugin.getConfigManager().isResourcePackAudioEnabled() && shouldSendResourcePack()) {
                        plugin.getResourcePackManager().sendResourcePackToNewPlayer(player);
                    }
                }
            } else {
                if (viewers.contains(player.getUniqueId())) {
                    despawn(player);
                }
            }
        }
    }

    /**
     * Timers are stopped before despawning, so no tick draws into a screen being torn down.
     * Afterwards every bar, the remaining timers, the frame cache and the pre-scaled frames are
     * released, and the display reference is simply dropped.
     */
    public void destroy() {
        if (isGallery) {
            stopGalleryPlayback();
        }
        stopPlayback();
        despawnAll();

        if (display != null) {
            display = null;
        }

        for (BossBar playerBossBar : playerBossBars.values()) {
            playerBossBar.setVisible(false);
            playerBossBar.removeAll();
        }
        playerBossBars.clear();

        if (pingUpdateBukkitTask != null) {
            pingUpdateBukkitTask.cancel();
            pingUpdateBukkitTask = null;
        }

        if (distanceCheckBukkitTask != null) {
            distanceCheckBukkitTask.cancel();
            distanceCheckBukkitTask = null;
        }

        if (frameCache != null) {
            frameCache.shutdown();
            frameCache = null;
        }

        clearPreScaledCache();
    }

    /**
     * Returns a new opaque RGB image of the mode's size, not padded to the target, so callers
     * supply the centring offset; alpha is lost because of TYPE_INT_RGB. Example in ADAPT: 1920 ×
     * 1080 into 512 × 384 is scaled by 0.2667 to 512 × 288.
     */
    private BufferedImage scaleImage(BufferedImage source, int targetWidth, int targetHeight, SizeMode mode) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        int newWidth, newHeight;

        switch (mode) {
            case STRETCH:
                newWidth = targetWidth;
                newHeight = targetHeight;
                break;
            case ADAPT:
                double fitScale = Math.min((double) targetWidth / sourceWidth, (double) targetHeight / sourceHeight);
                newWidth = (int) (sourceWidth * fitScale);
                newHeight = (int) (sourceHeight * fitScale);
                break;
            case FILL:
                double fillScale = Math.max((double) targetWidth / sourceWidth, (double) targetHeight / sourceHeight);
                newWidth = (int) (sourceWidth * fillScale);
                newHeight = (int) (sourceHeight * fillScale);
                break;
            default:
                fitScale = Math.min((double) targetWidth / sourceWidth, (double) targetHeight / sourceHeight);
                newWidth = (int) (sourceWidth * fitScale);
                newHeight = (int) (sourceHeight * fitScale);
                break;
        }

        // A degenerate size falls back to the unscaled source; e.g. a 1 × 10000 image in ADAPT
        // into 512 × 384 has scale 0.0384, giving width 0.
        if (newWidth <= 0 || newHeight <= 0) {
            return source;
        }

        BufferedImage scaled = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = scaled.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.drawImage(source, 0, 0, newWidth, newHeight, null);
        g2d.dispose();

        return scaled;
    }

    /**
     * 旋转图像
     * @param source 源图像
     * @param rotationMode 旋转模式
     * @return 旋转后的图像
     */
    private BufferedImage rotateImage(BufferedImage source, ConfigManager.RotationMode rotationMode) {
        // NONE, and any mode outside the three rotations, returns the source itself. The picture
        // is drawn centred on the new canvas and rotated about the canvas centre, so for 90° and
        // 270° the whole picture lands on the swapped canvas. Example: 640 × 360 at 90° uses a 360
        // × 640 canvas and draws at (−140, 140) before rotating.
        if (rotationMode == ConfigManager.RotationMode.NONE) {
            return source;
        }

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        int newWidth, newHeight;
        int rotationDegrees;

        switch (rotationMode) {
            case ROTATE_90:
                newWidth = sourceHeight;
                newHeight = sourceWidth;
                rotationDegrees = 90;
                break;
            case ROTATE_180:
                newWidth = sourceWidth;
                newHeight = sourceHeight;
                rotationDegrees = 180;
                break;
            case ROTATE_270:
                newWidth = sourceHeight;
                newHeight = sourceWidth;
                rotationDegrees = 270;
                break;
            default:
                return source;
        }

        // A BufferedImage cannot be constructed with TYPE_CUSTOM, so such sources are drawn into
        // an RGB canvas; other types are kept.
        BufferedImage rotated = new BufferedImage(newWidth, newHeight,
                source.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : source.getType());

        Graphics2D g2d = rotated.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // 绕新图像中心旋转
        double radians = Math.toRadians(rotationDegrees);
        g2d.rotate(radians, newWidth / 2.0, newHeight / 2.0);

        // 将原图居中绘制
        int drawX = (newWidth - sourceWidth) / 2;
        int drawY = (newHeight - sourceHeight) / 2;
        g2d.drawImage(source, drawX, drawY, null);

        g2d.dispose();

        return rotated;
    }

    /**
     * 应用转场效果
     * @param fromImage 起始图像
     * @param toImage 目标图像
     * @param transitionType 转场类型
     * @param progress 进度 (0.0 - 1.0)
     * @return 转场后的图像
     */
    private BufferedImage applyTransition(BufferedImage fromImage, BufferedImage toImage,
                                          ConfigManager.TransitionType transitionType, double progress) {
        // Progress runs from 0 (all source) to 1 (all target). If one image is missing the other
        // is returned, and if both are missing the result is null. The target is stretched to the
        // source's size first, so every effect works on equal sizes.
        if (fromImage == null && toImage == null) {
            return null;
        }
        if (fromImage == null) {
            return toImage;
        }
        if (toImage == null) {
            return fromImage;
        }

        int width = fromImage.getWidth();
        int height = fromImage.getHeight();

        // 确保两张图像尺寸一致
        if (toImage.getWidth() != width || toImage.getHeight() != height) {
            toImage = scaleImage(toImage, width, height, SizeMode.STRETCH);
        }

        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        // NONE and unlisted types make a hard cut at progress 0.5 and return one of the inputs,
        // not the result buffer allocated above.
        switch (transitionType) {
            case NONE:
                // 无转场，直接切换
                return progress < 0.5 ? fromImage : toImage;

            case FADE:
                // 渐变效果：透明度混合
                return applyFadeTransition(fromImage, toImage, result, progress);

            case SLIDE_LEFT:
                // 向左滑动
                return applySlideTransition(fromImage, toImage, result, progress, true);

            case SLIDE_RIGHT:
                // 向右滑动
                return applySlideTransition(fromImage, toImage, result, progress, false);

            case SLIDE_UP:
                // 向上滑动
                return applySlideVerticalTransition(fromImage, toImage, result, progress, true);

            case SLIDE_DOWN:
                // 向下滑动
                return applySlideVerticalTransition(fromImage, toImage, result, progress, false);

            case ZOOM_IN:
                // 放大进入
                return applyZoomTransition(fromImage, toImage, result, progress, true);

            case ZOOM_OUT:
                // 缩小退出
                return applyZoomTransition(fromImage, toImage, result, progress, false);

            default:
                return progress < 0.5 ? fromImage : toImage;
        }
    }

    /**
     * 渐变转场效果
     */
    private BufferedImage applyFadeTransition(BufferedImage fromImage, BufferedImage toImage,
                                               BufferedImage result, double progress) {
        // Per-pixel linear blend of red, green and blue, ignoring alpha. Example at progress 0.25:
        // source red 200 and target red 40 give 200 × 0.75 + 40 × 0.25 = 160.
        int width = result.getWidth();
        int height = result.getHeight();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int fromRGB = fromImage.getRGB(x, y);
                int toRGB = toImage.getRGB(x, y);

                // RGB 透明度混合
                int fromR = (fromRGB >> 16) & 0xFF;
                int fromG = (fromRGB >> 8) & 0xFF;
                int fromB = fromRGB & 0xFF;

                int toR = (toRGB >> 16) & 0xFF;
                int toG = (toRGB >> 8) & 0xFF;
                int toB = toRGB & 0xFF;

                // 线性插值
                int r = (int) (fromR * (1 - progress) + toR * progress);
                int g = (int) (fromG * (1 - progress) + toG * progress);
                int b = (int) (fromB * (1 - progress) + toB * progress);

                // 确保颜色值在 0-255 范围内
                r = Math.min(255, Math.max(0, r));
                g = Math.min(255, Math.max(0, g));
                b = Math.min(255, Math.max(0, b));

                int rgb = (r << 16) | (g << 8) | b;
                result.setRGB(x, y, rgb);
            }
        }

        return result;
    }

    /**
     * 水平滑动转场效果
     */
    private BufferedImage applySlideTransition(BufferedImage fromImage, BufferedImage toImage,
                                                BufferedImage result, double progress, boolean left) {
        int width = result.getWidth();
        int height = result.getHeight();
        // Both pictures move by width × progress. At 0.5 on a 512-wide frame, a left slide draws
        // the source at x −256 and the target at x 256.
        int offset = (int) (width * progress);

        Graphics2D g2d = result.createGraphics();

        if (left) {
            // 向左滑动：起始图像向左移出，目标图像从右边移入
            int fromX = -offset;
            int toX = width - offset;
            g2d.drawImage(fromImage, fromX, 0, null);
            g2d.drawImage(toImage, toX, 0, null);
        } else {
            // 向右滑动：起始图像向右移出，目标图像从左边移入
            int fromX = offset;
            int toX = offset - width;
            g2d.drawImage(fromImage, fromX, 0, null);
            g2d.drawImage(toImage, toX, 0, null);
        }

        g2d.dispose();
        return result;
    }

    /**
     * 垂直滑动转场效果
     */
    private BufferedImage applySlideVerticalTransition(BufferedImage fromImage, BufferedImage toImage,
                                                        BufferedImage result, double progress, boolean up) {
        int width = result.getWidth();
        int height = result.getHeight();
        // Same as the horizontal slide, along Y. At 0.25 on a 384-high frame, an upward slide
        // draws the source at y −96 and the target at y 288.
        int offset = (int) (height * progress);

        Graphics2D g2d = result.createGraphics();

        if (up) {
            // 向上滑动：起始图像向上移出，目标图像从下方移入
            int fromY = -offset;
            int toY = height - offset;
            g2d.drawImage(fromImage, 0, fromY, null);
            g2d.drawImage(toImage, 0, toY, null);
        } else {
            // 向下滑动：起始图像向下移出，目标图像从上方移入
            int fromY = offset;
            int toY = offset - height;
            g2d.drawImage(fromImage, 0, fromY, null);
            g2d.drawImage(toImage, 0, toY, null);
        }

        g2d.dispose();
        return result;
    }

    /**
     * 缩放转场效果
     */
    private BufferedImage applyZoomTransition(BufferedImage fromImage, BufferedImage toImage,
                                               BufferedImage result, double progress, boolean zoomIn) {
        int width = result.getWidth();
        int height = result.getHeight();

        Graphics2D g2d = result.createGraphics();
        // The canvas is filled with the graphics context's current colour before the alpha-blended
        // draws. In zoom-in the source grows from 100 % to 150 % while fading out, and the target
        // fades in at full size; in zoom-out the target grows from 50 % to 100 % while the source
        // fades. Example: zoom-in at 0.4 on a 512-wide frame scales the source to 614 px, drawn at
        // x −51.
        g2d.fillRect(0, 0, width, height);

        if (zoomIn) {
            // 放大进入：起始图像逐渐放大并淡出，目标图像全屏淡入
            double fromScale = 1.0 + progress * 0.5; // 起始图像放大
            int fromW = (int) (width * fromScale);
            int fromH = (int) (height * fromScale);
            int fromX = (width - fromW) / 2;
            int fromY = (height - fromH) / 2;

            // 起始图像透明度逐渐降低
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (1.0 - progress)));
            g2d.drawImage(fromImage, fromX, fromY, fromW, fromH, null);

            // 目标图像全屏显示
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) progress));
            g2d.drawImage(toImage, 0, 0, width, height, null);
        } else {
            // 缩小退出：起始图像全屏淡出，目标图像从中心放大显现
            double toScale = 0.5 + progress * 0.5; // 目标图像从小变大
            int toW = (int) (width * toScale);
            int toH = (int) (height * toScale);
            int toX = (width - toW) / 2;
            int toY = (height - toH) / 2;

            // 起始图像全屏显示后逐渐淡出
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (1.0 - progress)));
            g2d.drawImage(fromImage, 0, 0, width, height, null);

            // 目标图像从中心放大
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) progress));
            g2d.drawImage(toImage, toX, toY, toW, toH, null);
        }

        g2d.dispose();
        return result;
    }

    /**
     * Mirrors the size rules of scaleImage without drawing; the two must change together.
     */
    private int[] calculateScaledDimensions(BufferedImage source, int targetWidth, int targetHeight, SizeMode mode) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        int newWidth, newHeight;

        switch (mode) {
            case STRETCH:
                newWidth = targetWidth;
                newHeight = targetHeight;
                break;
            case ADAPT:
                double fitScale = Math.min((double) targetWidth / sourceWidth, (double) targetHeight / sourceHeight);
                newWidth = (int) (sourceWidth * fitScale);
                newHeight = (int) (sourceHeight * fitScale);
                break;
            case FILL:
                double fillScale = Math.max((double) targetWidth / sourceWidth, (double) targetHeight / sourceHeight);
                newWidth = (int) (sourceWidth * fillScale);
                newHeight = (int) (sourceHeight * fillScale);
                break;
            default:
                fitScale = Math.min((double) targetWidth / sourceWidth, (double) targetHeight / sourceHeight);
                newWidth = (int) (sourceWidth * fitScale);
                newHeight = (int) (sourceHeight * fitScale);
                break;
        }

        return new int[] { newWidth, newHeight };
    }

    public UUID getId() {
        return id;
    }

    public Location getCornerA() {
        return cornerA;
    }

    public Location getCornerB() {
        return cornerB;
    }

    public BlockFace getFacing() {
        return facing;
    }

    public UUID getOwner() {
        return owner;
    }

    public String getCurrentVideo() {
        return currentVideo;
    }

    /**
     * A read-only view over the live set, so it reflects later spawns and despawns.
     */
    public Set<UUID> getViewers() {
        return Collections.unmodifiableSet(viewers);
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isLoadingVideo() {
        return isLoadingVideo;
    }

    public boolean isTranscodingAudio() {
        return isTranscodingAudio;
    }

    /**
     * 检查是否可以点击播放/暂停按钮
     * @return 如果冷却时间已过可以点击返回 true
     */
    public boolean canClickPlayPause() {
        return System.currentTimeMillis() - lastPlayPauseClickTime >= CLICK_COOLDOWN_MS;
    }

    /**
     * 记录播放/暂停按钮点击时间
     */
    public void recordPlayPauseClick() {
        lastPlayPauseClickTime = System.currentTimeMillis();
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    public int getTotalFrames() {
        return frameCache != null ? frameCache.getTotalFrames() : 0;
    }

    /**
     * Percentage 0–100 from currentFrame, e.g. frame 150 of 600 gives 25.0; returns 0 without a
     * cache.
     */
    public double getProgress() {
        if (frameCache != null && frameCache.getTotalFrames() > 0) {
            return (double) currentFrame / frameCache.getTotalFrames() * 100.0;
        }
        return 0.0;
    }

    /**
     * Uses the raw corner coordinates with tolerances of 2.0 on X and 1.5 on Y and Z; Z widens to
     * 2.0 for north- and south-facing screens. Example: corners at x 10 and 13 accept x from 8 to
     * 15, so x 15.5 is out.
     */
    public boolean isInRange(Location location) {
        double minX = Math.min(cornerA.getX(), cornerB.getX());
        double maxX = Math.max(cornerA.getX(), cornerB.getX());
        double minY = Math.min(cornerA.getY(), cornerB.getY());
        double maxY = Math.max(cornerA.getY(), cornerB.getY());
        double minZ = Math.min(cornerA.getZ(), cornerB.getZ());
        double maxZ = Math.max(cornerA.getZ(), cornerB.getZ());

        double xTolerance = 2.0;
        double yTolerance = 1.5;
        double zTolerance = 1.5;

        switch (facing) {
            case NORTH:
            case SOUTH:
                zTolerance = 2.0;
                break;
            case EAST:
            case WEST:
                xTolerance = 2.0;
                break;
            default:
                break;
        }

        double locX = location.getX();
        double locY = location.getY();
        double locZ = location.getZ();

        return locX >= minX - xTolerance && locX <= maxX + xTolerance &&
                locY >= minY - yTolerance && locY <= maxY + yTolerance &&
                locZ >= minZ - zTolerance && locZ <= maxZ + zTolerance;
    }

    /**
     * Plain average of the two corners in cornerA's world, e.g. x 10 and 13 give 11.5. Distance
     * checks and positional audio use this point.
     */
    public Location getCenter() {
        double x = (cornerA.getX() + cornerB.getX()) / 2;
        double y = (cornerA.getY() + cornerB.getY()) / 2;
        double z = (cornerA.getZ() + cornerB.getZ()) / 2;
        return new Location(cornerA.getWorld(), x, y, z);
    }

    /**
     * 获取地图显示对象
     * @return 地图显示对象
     */
    public IMapDisplay getDisplay() {
        return display;
    }

    public SizeMode getSizeMode() {
        return sizeMode;
    }

    public void setSizeMode(SizeMode sizeMode) {
        this.sizeMode = sizeMode;
    }

    /**
     * Rotates ADAPT → STRETCH → FILL → ADAPT. The next render uses the new mode, while frames
     * already in the pre-scaled cache keep the old one.
     */
    public SizeMode cycleSizeMode() {
        switch (sizeMode) {
            case ADAPT:
                sizeMode = SizeMode.STRETCH;
                break;
            case STRETCH:
                sizeMode = SizeMode.FILL;
                break;
            case FILL:
                sizeMode = SizeMode.ADAPT;
                break;
        }
        return sizeMode;
    }

    public String getSizeModeDisplayName() {
        switch (sizeMode) {
            case ADAPT:
                return "适应";
            case STRETCH:
                return "拉伸";
            case FILL:
                return "填充";
            default:
                return "未知";
        }
    }

    /**
     * 检查是否需要发送资源包给新玩家
     * 视频加载完成后或播放结束后1分钟内
     * 新玩家进入范围会补发资源包
     * @return 如果需要发送返回 true
     */
    public boolean shouldSendResourcePack() {
        // Example: after a load at time T, a player entering at T + 45 s receives the pack, but
        // one entering at T + 75 s does not unless playback also stopped within the last 60
        // seconds.
        long currentTime = System.currentTimeMillis();
        
        // 检查是否在视频加载后1分钟内
        if (videoLoadTime > 0 && (currentTime - videoLoadTime) <= RESOURCE_PACK_SEND_WINDOW_MS) {
            return true;
        }
        
        // 检查是否在播放结束后1分钟内
        if (videoEndTime > 0 && (currentTime - videoEndTime) <= RESOURCE_PACK_SEND_WINDOW_MS) {
            return true;
        }
        
        return false;
    }

    /**
     * 获取视频加载完成时间戳
     * @return 时间戳（毫秒）
     */
    public long getVideoLoadTime() {
        return videoLoadTime;
    }

    /**
     * 获取视频播放结束时间戳
     * @return 时间戳（毫秒）
     */
    public long getVideoEndTime() {
        return videoEndTime;
    }

    // ==================== 图集播放相关 ====================

    private boolean isGallery = false;                    // 是否为图集播放模式
    /**
     * Gallery image files in display order. Only loadGallery fills it, and currentImageIndex and
     * the transition cache keys index into it.
     */
    private List<File> galleryImages = new ArrayList<>(); // 图集图片列表
    private int currentImageIndex = 0;                    // 当前图片索引
    private File galleryAudioFile = null;                 // 图集音频文件
    private BukkitTask galleryPlaybackTask = null;  // 图集播放定时任务
    private BukkitTask galleryAudioTask = null;     // 图集音频播放任务

    /**
     * 160 ticks is 8 s. The gallery timer uses literal 8.0 s cycles with a 1.0 s transition, so
     * changing this constant alone changes only the duration estimate used when the audio length
     * is unknown.
     */
    private static final long GALLERY_IMAGE_INTERVAL_TICKS = 160;        // 图片切换间隔（8秒）
    private static final int GALLERY_AUDIO_CHUNK_SECONDS = 10;           // 音频块大小（秒）
    private static final long GALLERY_AUDIO_CHECK_INTERVAL_TICKS = 20;   // 音频检查间隔（1秒）

    // 转场动画相关
    private static final int GALLERY_TRANSITION_DURATION_TICKS = 20;     // 转场动画持续时间（1秒）
    private static final int GALLERY_TRANSITION_START_OFFSET_TICKS = 150; // 转场开始时间（图片展示7.5秒后开始）
    private BufferedImage lastGalleryImage = null;                        // 上一张图片（用于转场效果）

    private int galleryAudioChunkIndex = 0;               // 图集音频当前块索引
    private long galleryPlaybackStartTime = 0;            // 图集播放开始时间（用于音画同步）
    private double galleryAudioDuration = 0;              // 图集音频时长（秒）
    private boolean galleryTransitionCacheReady = false;  // 转场缓存是否就绪
    /**
     * Keyed "i_to_j" with j = (i + 1) mod image count, so the last entry wraps to 0. Each list
     * holds up to 21 frames, for progress 0, 0.05 … 1.0.
     */
    private Map<String, List<BufferedImage>> galleryTransitionCache = new ConcurrentHashMap<>(); // 转场帧缓存
    private Map<UUID, Integer> galleryPlayerFrameMap = new ConcurrentHashMap<>(); // 玩家转场帧索引
    private Map<UUID, Double> galleryPlayerAccumulatorMap = new ConcurrentHashMap<>(); // 玩家帧累加器
    private int galleryCurrentTransitionFrame = 0;        // 当前转场帧索引
    private boolean isInTransition = false;               // 是否正在转场

    /**
     * 检查是否为图集播放模式
     * @return 如果是图集模式返回true
     */
    public boolean isGallery() {
        return isGallery;
    }

    /**
     * 加载图集
     * @param galleryDir 图集文件夹
     */
    public void loadGallery(File galleryDir) {
        // Listing, sorting, the audio probe and the first image all run on the calling thread;
        // only the transition pre-render goes to a worker. Whichever playback is running is
        // stopped first, checked before isGallery is set.
        if (isPlaying) {
            // 确保停止图集播放而不是普通视频播放
            if (isGallery) {
                stopGalleryPlayback();
            } else {
                stopPlayback();
            }
        }

        // 清理之前的转场缓存
        clearGalleryTransitionCache();

        // 设置图集模式，并让仍在进行的视频加载放弃
        isGallery = true;
        // Raising the generation makes a video load still in flight give up at its next check;
        // loading is marked finished at once.
        synchronized (this) {
            loadGeneration++;
        }
        isLoadingVideo = false;

        galleryImages.clear();
        currentImageIndex = 0;
        galleryTransitionCacheReady = false;
        galleryAudioDuration = 0;

        // 获取所有图片文件，按数字顺序排序
        File[] imageFiles = galleryDir.listFiles((dir, name) -> {
            // Matches only .webp, .png and .jpg, by lower-case suffix.
            String lower = name.toLowerCase();
            return lower.endsWith(".webp") || lower.endsWith(".png") || lower.endsWith(".jpg");
        });

        // An empty or unlistable folder returns with gallery mode on and no images, so
        // startGalleryPlayback then returns at once.
        if (imageFiles == null || imageFiles.length == 0) {
            plugin.getLogger().warning("图集文件夹为空: " + galleryDir.getName());
            return;
        }

        // 按文件名中的数字排序
        Arrays.sort(imageFiles, (a, b) -> {
            // Compares the digits in each name as a number, so img2 sorts before img10. When a
            // name has no digits, or too many for an int, parseInt throws and that pair falls back
            // to plain name order.
            try {
                int numA = Integer.parseInt(a.getName().replaceAll("\\D", ""));
                int numB = Integer.parseInt(b.getName().replaceAll("\\D", ""));
                return Integer.compare(numA, numB);
            } catch (NumberFormatException e) {
                return a.getName().compareTo(b.getName());
            }
        });

        for (File img : imageFiles) {
            galleryImages.add(img);
        }

        // 获取音频文件和时长
        File audioFile = new File(galleryDir, "audio.mp3");
        // The audio must be named audio.mp3 and sit in the gallery folder.
        if (audioFile.exists()) {
            galleryAudioFile = audioFile;
            // 获取音频时长
            try {
                FFmpegFrameGrabber grabber =
                    new FFmpegFrameGrabber(audioFile);
                grabber.start();
                // FFmpeg reports length in microseconds, e.g. 95 500 000 becomes 95.5 s. Without
                // audio, or if the probe fails, the length is estimated as images × 8 s; e.g. 12
                // images give 96 s.
                galleryAudioDuration = grabber.getLengthInTime() / 1000000.0;
                grabber.stop();
            } catch (Exception e) {
                // 如果获取音频时长失败，使用图片数量估算
                galleryAudioDuration = galleryImages.size() * (GALLERY_IMAGE_INTERVAL_TICKS / 20.0);
            }
        } else {
            galleryAudioFile = null;
            // 没有音频，使用图片数量估算时长
            galleryAudioDuration = galleryImages.size() * (GALLERY_IMAGE_INTERVAL_TICKS / 20.0);
        }

        // The gallery folder's name takes the place of the video name in bar titles and in the
        // resend window check.
        currentVideo = galleryDir.getName();
        videoLoadTime = System.currentTimeMillis();

        // 加载第一张图片
        renderGalleryImage(0);

        // 更新进度条 - 显示正在预渲染
        for (UUID viewerId : viewers) {
            BossBar playerBossBar = playerBossBars.computeIfAbsent(viewerId,
                    id -> Bukkit.createBossBar("", BarColor.YELLOW, BarStyle.SOLID));
            playerBossBar.setTitle("§e正在预渲染转场动画...");
            playerBossBar.setProgress(0);
            playerBossBar.setVisible(true);
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null && viewer.isOnline()) {
                playerBossBar.addPlayer(viewer);
            }
        }

        plugin.getLogger().info("图集加载完成: " + galleryDir.getName() + " (" + galleryImages.size() + " 张图片)");

        // 预渲染转场效果
        final String galleryName = galleryDir.getName();
        // Transitions are rendered on a worker, and the ready flag is set only in the main-thread
        // task that follows; startGalleryPlayback refuses to start until then.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            preRenderGalleryTransitions();

            // 回到主线程完成加载
            Bukkit.getScheduler().runTask(plugin, () -> {
                galleryTransitionCacheReady = true;

                // 更新进度条
                for (UUID viewerId : viewers) {
                    BossBar playerBossBar = playerBossBars.get(viewerId);
                    if (playerBossBar != null) {
                        playerBossBar.setTitle("§a图集已加载: " + galleryName);
                        playerBossBar.setProgress(1.0);
                        playerBossBar.setColor(BarColor.BLUE);
                    }
                }

                // 如果有音频，生成音频资源包并发送给客户端
                if (galleryAudioFile != null && galleryAudioFile.exists() && plugin.getConfigManager().isResourcePackAudioEnabled()) {
                    // Audio pack work starts after the transition cache is ready, and only when
                    // the file exists and pack audio is enabled.
                    generateAndSendGalleryAudioResourcePack(galleryName, galleryAudioFile);
                }
            });
        });
    }

    /**
     * 预渲染图集转场效果
     * 为每对相邻图片之间的转场生成所有帧
     */
    private void preRenderGalleryTransitions() {
        // Runs on a worker. Every readable image is loaded, rotated and ADAPT-scaled to the
        // screen; then, for each image, a list of transition frames to the next one (wrapping) is
        // stored in the cache. With transition type NONE nothing is cached, and the gallery timer
        // then draws the next image directly.
        if (galleryImages.isEmpty()) {
            return;
        }

        int[] dimensions = calculateScreenDimensions();
        int screenBlockWidth = dimensions[0];
        int screenBlockHeight = dimensions[1];
        int screenPixelWidth = screenBlockWidth * 128;
        int screenPixelHeight = screenBlockHeight * 128;

        // 获取旋转和转场配置
        ConfigManager.RotationMode rotationMode = plugin.getConfigManager().getRotationModeEnum();
        ConfigManager.TransitionType transitionType = plugin.getConfigManager().getTransitionTypeEnum();

        // 如果没有转场效果，不需要预渲染
        if (transitionType == ConfigManager.TransitionType.NONE) {
            return;
        }

        // 预加载所有图片
        List<BufferedImage> loadedImages = new ArrayList<>();
        for (File imageFile : galleryImages) {
            try {
                BufferedImage img = ImageIO.read(imageFile);
                if (img != null) {
                    img = rotateImage(img, rotationMode);
                    img = scaleImage(img, screenPixelWidth, screenPixelHeight, SizeMode.ADAPT);
                    loadedImages.add(img);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("无法读取图片: " + imageFile.getName());
            }
        }

        if (loadedImages.isEmpty()) {
            return;
        }

        // 为每对相邻图片生成转场帧
        final int totalTransitions = loadedImages.size();
        // Progress counts finished transitions; with 12 images, the third finished transition
        // posts 25 % (3/12).
        int completedTransitions = 0;

        // n loaded images produce n transitions, including last → first; a single image produces
        // "0_to_0".
        for (int i = 0; i < loadedImages.size(); i++) {
            BufferedImage fromImage = loadedImages.get(i);
            BufferedImage toImage = loadedImages.get((i + 1) % loadedImages.size());
            String key = i + "_to_" + ((i + 1) % loadedImages.size());

            List<BufferedImage> transitionFrames = new ArrayList<>();
            // The loop is inclusive over 0..20, so each transition gets 21 frames at progress
            // steps of 0.05.
            for (int frame = 0; frame <= GALLERY_TRANSITION_DURATION_TICKS; frame++) {
                double progress = (double) frame / GALLERY_TRANSITION_DURATION_TICKS;
                BufferedImage transitionFrame = applyTransition(fromImage, toImage, transitionType, progress);
                if (transitionFrame != null) {
                    transitionFrames.add(transitionFrame);
                }
            }
            galleryTransitionCache.put(key, transitionFrames);

            // 更新进度
            completedTransitions++;
            final int progress = completedTransitions;
            final int percent = (int) ((double) progress / totalTransitions * 100);
            final double progressBar = (double) progress / totalTransitions;

            Bukkit.getScheduler().runTask(plugin, () -> {
                for (UUID viewerId : viewers) {
                    BossBar playerBossBar = playerBossBars.get(viewerId);
                    if (playerBossBar != null) {
                        playerBossBar.setTitle("§e正在预渲染转场动画... " + percent + "%");
                        playerBossBar.setProgress(progressBar);
                    }
                }
            });
        }

        plugin.getLogger().info("图集转场预渲染完成: " + galleryTransitionCache.size() + " 个转场");
    }

    /**
     * 清理图集转场缓存
     */
    private void clearGalleryTransitionCache() {
        // Frames are flushed before the map is cleared, and the ready flag drops so playback
        // cannot start on the emptied cache.
        for (List<BufferedImage> frames : galleryTransitionCache.values()) {
            for (BufferedImage frame : frames) {
                if (frame != null) {
                    frame.flush();
                }
            }
        }
        galleryTransitionCache.clear();
        galleryTransitionCacheReady = false;
    }

    /**
     * 生成图集音频资源包并发送给客户端
     */
    private void generateAndSendGalleryAudioResourcePack(String galleryName, File audioFile) {
        // The busy flag is set on the calling thread and cleared either in the generation callback
        // or when the request throws. The descriptor passes zero for size, frame count, duration
        // and rate; only the name and the audio file carry real values.
        isTranscodingAudio = true;

        // 更新进度条
        for (UUID viewerId : viewers) {
            BossBar playerBossBar = playerBossBars.get(viewerId);
            if (playerBossBar != null) {
                playerBossBar.setTitle("§e正在转码音频资源包...");
                playerBossBar.setColor(BarColor.YELLOW);
            }
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // 创建虚拟的 VideoFile 对象用于生成音频资源包
                VideoFile tempVideoFile = new VideoFile(
                    galleryName,  // 视频名称
                    audioFile,    // 音频文件路径
                    0,            // 宽度
                    0,            // 高度
                    0,            // 帧数
                    0.0,          // 时长
                    0.0           // FPS
                );

                // 生成音频资源包
                plugin.getResourcePackManager().generateAudioResourcePack(tempVideoFile, () -> {
                    isTranscodingAudio = false;

                    // 转码完成后，发送资源包给客户端
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // After generation, the pack is sent to players within view distance, and
                        // the bar returns to the loaded title once the verification callback runs.
                        plugin.getResourcePackManager().sendResourcePackWithVerification(getNearbyPlayers(), () -> {
                            // 更新进度条
                            for (UUID viewerId : viewers) {
                                BossBar playerBossBar = playerBossBars.get(viewerId);
                                if (playerBossBar != null) {
                                    playerBossBar.setTitle("§a图集已加载: " + galleryName);
                                    playerBossBar.setColor(BarColor.BLUE);
                                }
                            }
                        });
                    });
                });
            } catch (Exception e) {
                isTranscodingAudio = false;
                plugin.getLogger().warning("图集音频资源包生成失败: " + e.getMessage());

                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (UUID viewerId : viewers) {
                        BossBar playerBossBar = playerBossBars.get(viewerId);
                        if (playerBossBar != null) {
                            playerBossBar.setTitle("§c音频资源包生成失败");
                            playerBossBar.setColor(BarColor.RED);
                        }
                    }
                });
            }
        });
    }

    /**
     * 渲染图集图片
     * @param index 图片索引
     */
    private void renderGalleryImage(int index) {
        // Reads the file from disk on every call and records the index before reading, so a failed
        // read still moves currentImageIndex. The image is rotated, fitted to even dimensions with
        // the same formula as a video transcode, and handed to renderImageToDisplay, which scales
        // it again for the size mode.
        if (index < 0 || index >= galleryImages.size()) {
            return;
        }

        currentImageIndex = index;
        File imageFile = galleryImages.get(index);

        try {
            BufferedImage image = ImageIO.read(imageFile);
            if (image == null) {
                plugin.getLogger().warning("无法读取图片: " + imageFile.getName());
                return;
            }

            // 应用旋转效果
            ConfigManager.RotationMode rotationMode = plugin.getConfigManager().getRotationModeEnum();
            image = rotateImage(image, rotationMode);

            int[] dimensions = calculateScreenDimensions();
            int screenBlockWidth = dimensions[0];
            int screenBlockHeight = dimensions[1];
            int screenPixelWidth = screenBlockWidth * 128;
            int screenPixelHeight = screenBlockHeight * 128;

            // 计算缩放尺寸
            double imageAspectRatio = (double) image.getWidth() / image.getHeight();
            double screenAspectRatio = (double) screenPixelWidth / screenPixelHeight;

            int width, height;
            // Example: a 1000 × 1000 image on a 512 × 384 screen has aspect 1.0, below 1.333, so
            // it becomes 384 × 384; a 2000 × 1000 image is wider and becomes 512 × 256.
            if (imageAspectRatio > screenAspectRatio) {
                width = screenPixelWidth;
                height = (int) (width / imageAspectRatio);
            } else {
                height = screenPixelHeight;
                width = (int) (height * imageAspectRatio);
            }

            width = width % 2 == 0 ? width : width - 1;
            height = height % 2 == 0 ? height : height - 1;

            // 缩放图片
            BufferedImage scaledImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaledImage.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, width, height, null);
            g.dispose();

            renderImageToDisplay(scaledImage);

        } catch (Exception e) {
            plugin.getLogger().warning("渲染图集图片失败: " + e.getMessage());
        }
    }

    /**
     * 渲染图集图片（带转场效果）
     * @param newIndex 新图片索引
     * @param previousImage 上一张图片
     */
    private void renderGalleryImageWithTransition(int newIndex, BufferedImage previousImage) {
        // Blends live instead of using the pre-rendered cache: it schedules transitionDuration + 1
        // delayed tasks, the i-th after i ticks at progress i / duration. Example with 10 ticks:
        // 11 draws at progress 0, 0.1 … 1.0.
        if (newIndex < 0 || newIndex >= galleryImages.size()) {
            return;
        }

        File imageFile = galleryImages.get(newIndex);

        try {
            BufferedImage newImage = ImageIO.read(imageFile);
            if (newImage == null) {
                plugin.getLogger().warning("无法读取图片: " + imageFile.getName());
                return;
            }

            // 应用旋转效果
            ConfigManager.RotationMode rotationMode = plugin.getConfigManager().getRotationModeEnum();
            newImage = rotateImage(newImage, rotationMode);

            int[] dimensions = calculateScreenDimensions();
            int screenBlockWidth = dimensions[0];
            int screenBlockHeight = dimensions[1];
            int screenPixelWidth = screenBlockWidth * 128;
            int screenPixelHeight = screenBlockHeight * 128;

            // 计算缩放尺寸
            double imageAspectRatio = (double) newImage.getWidth() / newImage.getHeight();
            double screenAspectRatio = (double) screenPixelWidth / screenPixelHeight;

            int width, height;
            if (imageAspectRatio > screenAspectRatio) {
                width = screenPixelWidth;
                height = (int) (width / imageAspectRatio);
            } else {
                height = screenPixelHeight;
                width = (int) (height * imageAspectRatio);
            }

            width = width % 2 == 0 ? width : width - 1;
            height = height % 2 == 0 ? height : height - 1;

            // 缩放新图片
            BufferedImage scaledNewImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaledNewImage.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(newImage, 0, 0, width, height, null);
            g.dispose();

            // 获取转场配置
            ConfigManager.TransitionType transitionType = plugin.getConfigManager().getTransitionTypeEnum();
            int transitionDuration = plugin.getConfigManager().getTransitionDurationTicks();

            // 如果没有转场效果或转场时间为0，直接渲染
            if (transitionType == ConfigManager.TransitionType.NONE || transitionDuration <= 0) {
                // With no transition type or a zero duration, the new image is drawn at once.
                currentImageIndex = newIndex;
                renderImageToDisplay(scaledNewImage);
                return;
            }

            // 启动转场动画任务
            currentImageIndex = newIndex;

            // 创建转场动画
            for (int i = 0; i <= transitionDuration; i++) {
                final int frameIndex = i;
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    double progress = (double) frameIndex / transitionDuration;
                    BufferedImage transitionImage = applyTransition(previousImage, scaledNewImage, transitionType, progress);

                    if (transitionImage != null) {
                        renderImageToDisplay(transitionImage);
                    }
                }, i);
            }

        } catch (Exception e) {
            plugin.getLogger().warning("渲染图集图片失败: " + e.getMessage());
        }
    }

    /**
     * 渲染图片到显示屏
     * @param image 图片
     */
    private void renderImageToDisplay(BufferedImage image) {
        // Scales once for the size mode and draws that same image to every online viewer, each
        // through its own drawing space, recording it in lastFrames.
        if (display == null || image == null) {
            return;
        }

        try {
            int[] dimensions = calculateScreenDimensions();
            int screenBlockWidth = dimensions[0];
            int screenBlockHeight = dimensions[1];
            int screenPixelWidth = screenBlockWidth * 128;
            int screenPixelHeight = screenBlockHeight * 128;

            int x = 0;
            int y = 0;

            switch (sizeMode) {
                case STRETCH:
                    x = 0;
                    y = 0;
                    break;
                case ADAPT:
                    double fitScale = Math.min((double) screenPixelWidth / image.getWidth(),
                            (double) screenPixelHeight / image.getHeight());
                    int fitWidth = (int) (image.getWidth() * fitScale);
                    int fitHeight = (int) (image.getHeight() * fitScale);
                    x = (screenPixelWidth - fitWidth) / 2;
                    y = (screenPixelHeight - fitHeight) / 2;
                    break;
                case FILL:
                    double fillScale = Math.max((double) screenPixelWidth / image.getWidth(),
                            (double) screenPixelHeight / image.getHeight());
                    int fillWidth = (int) (image.getWidth() * fillScale);
                    int fillHeight = (int) (image.getHeight() * fillScale);
                    x = (screenPixelWidth - fillWidth) / 2;
                    y = (screenPixelHeight - fillHeight) / 2;
                    break;
            }

            BufferedImage scaledImage = scaleImage(image, screenPixelWidth, screenPixelHeight, sizeMode);

            // 发送给所有观众
            for (UUID viewerId : viewers) {
                Player viewer = Bukkit.getPlayer(viewerId);
                if (viewer != null && viewer.isOnline()) {
                    lastFrames.put(viewerId, scaledImage);

                    IDrawingSpace input = mapEngineApi.pipeline().createDrawingSpace(display);
                    input.ctx().receivers().add(viewer);

                    if (plugin.getConfigManager().isDitheringEnabled()) {
                        input.ctx().converter(Converter.FLOYD_STEINBERG);
                    }

                    input.image(scaledImage, x, y);
                    input.flush();
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("渲染图片到显示失败: " + e.getMessage());
        }
    }

    /**
     * 启动图集播放
     */
    public void startGalleryPlayback() {
        // Needs gallery mode, images and a ready transition cache; if the cache is not ready, the
        // bars turn red and nothing starts. Timing comes from the wall clock since the start, so a
        // late tick shows the image for the actual elapsed time rather than a tick count.
        if (!isGallery || galleryImages.isEmpty()) {
            return;
        }

        // 检查转场缓存是否就绪
        if (!galleryTransitionCacheReady) {
            for (UUID viewerId : viewers) {
                BossBar playerBossBar = playerBossBars.get(viewerId);
                if (playerBossBar != null) {
                    playerBossBar.setTitle("§c转场动画尚未准备好，请稍候...");
                    playerBossBar.setColor(BarColor.RED);
                }
            }
            return;
        }

        isPlaying = true;
        isPaused = false;

        isInTransition = false;
        galleryCurrentTransitionFrame = 0;
        galleryAudioChunkIndex = -1;  // 强制立即播放第一个音频块
        galleryPlaybackStartTime = System.currentTimeMillis();

        // 清空玩家帧索引
        galleryPlayerFrameMap.clear();
        galleryPlayerAccumulatorMap.clear();

        // 渲染第一张图片
        renderGalleryImage(0);

        // 更新进度条
        updateGalleryBossBar();

        // 启动图集播放定时任务（每tick更新，用于处理转场动画）
        galleryPlaybackTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (isPaused || !isPlaying) {
                return;
            }

            // 计算已播放时间
            long elapsedMs = System.currentTimeMillis() - galleryPlaybackStartTime;
            double elapsedSeconds = elapsedMs / 1000.0;

            // 检查是否播放完毕
            if (galleryAudioDuration > 0 && elapsedSeconds >= galleryAudioDuration) {
                // 图集播放结束
                stopGalleryPlayback();
                // Ends when elapsed time reaches the audio length or the estimated length; the bar
                // stays visible in green.
                for (UUID viewerId : viewers) {
                    BossBar playerBossBar = playerBossBars.get(viewerId);
                    if (playerBossBar != null) {
                        playerBossBar.setTitle("§a图集播放完成: " + currentVideo);
                        playerBossBar.setProgress(1.0);
                        playerBossBar.setColor(BarColor.GREEN);
                    }
                }
                return;
            }

            // 计算转场动画
            // 每张图片周期8秒：前7秒静止，最后1秒转场（20帧）
            double galleryCycleSeconds = 8.0;
            double transitionDurationSeconds = 1.0;
            double staticDurationSeconds = galleryCycleSeconds - transitionDurationSeconds;
            // Example: at 21.3 s elapsed, cycle 2 is 5.3 s in, the static phase of image 2 mod
            // count. At 23.5 s the cycle is 7.5 s in, halfway through the transition, which gives
            // target frame 10.
            double cycleProgress = elapsedSeconds % galleryCycleSeconds;
            
            int cycleIndex = (int)(elapsedSeconds / galleryCycleSeconds);
            int imageIndex = cycleIndex % galleryImages.size();
            
            // During the static phase the image is redrawn only when the index changes or a
            // transition has just ended, and the per-player transition counters are reset at that
            // point.
            if (cycleProgress < staticDurationSeconds) {
                // 静止阶段
                if (isInTransition || currentImageIndex != imageIndex) {
                    // 从转场结束，确保是目标图片
                    isInTransition = false;
                    currentImageIndex = imageIndex;
                    renderGalleryImage(currentImageIndex);
                    galleryPlayerFrameMap.clear();
                    galleryPlayerAccumulatorMap.clear();
                }
            } else {
                // 转场阶段 - 播放 current -> next
                if (!isInTransition) {
                    // Entering the transition resets the per-player counters. Since each step
                    // draws counter + 1, the first frame a player receives is index 1.
                    isInTransition = true;
                    galleryCurrentTransitionFrame = 0;
                    currentImageIndex = imageIndex;
                    galleryPlayerFrameMap.clear();
                    galleryPlayerAccumulatorMap.clear();
                }

                // 根据转场进度计算帧索引
                double transitionStartProgress = cycleProgress - staticDurationSeconds;
                double transitionProgress = transitionStartProgress / transitionDurationSeconds;
                int targetTransitionFrame = (int)(transitionProgress * GALLERY_TRANSITION_DURATION_TICKS);  // 20fps
                targetTransitionFrame = Math.min(targetTransitionFrame, GALLERY_TRANSITION_DURATION_TICKS);

                if (targetTransitionFrame != galleryCurrentTransitionFrame) {
                    galleryCurrentTransitionFrame = targetTransitionFrame;
                }

                // 为每个玩家渲染转场帧
                renderGalleryTransitionFrameForPlayers(currentImageIndex);
            }

            // 更新进度条
            updateGalleryBossBar();

        }, 0L, 1L);  // 每tick执行一次

        // 启动音频播放任务（使用相对时间同步）
        if (plugin.getConfigManager().isResourcePackAudioEnabled() && galleryAudioFile != null) {
            // 立即播放第一个音频块
            playGalleryAudioChunk(0);
            // Chunk 0 plays at start. Then, every 20 ticks, the wall-clock chunk is recomputed and
            // played when it changes; e.g. 34.2 s elapsed is chunk 3.
            galleryAudioChunkIndex = 0;

            // 每秒检查一次是否需要播放新的音频块
            galleryAudioTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                if (isPaused || !isPlaying || galleryAudioFile == null) {
                    return;
                }

                long elapsedMs = System.currentTimeMillis() - galleryPlaybackStartTime;
                int currentChunkIndex = (int) (elapsedMs / (GALLERY_AUDIO_CHUNK_SECONDS * 1000));

                if (currentChunkIndex != galleryAudioChunkIndex) {
                    galleryAudioChunkIndex = currentChunkIndex;
                    playGalleryAudioChunk(galleryAudioChunkIndex);
                }
            }, GALLERY_AUDIO_CHECK_INTERVAL_TICKS, GALLERY_AUDIO_CHECK_INTERVAL_TICKS);
        }

        plugin.getLogger().info("开始播放图集: " + currentVideo);
    }

    /**
     * 渲染图集转场动画帧
     * @param fromIndex 起始图片索引
     * @param transitionFrame 转场帧索引
     */
    private void renderGalleryTransitionFrame(int fromIndex, int transitionFrame) {
        // Draws the cached frame for one transition step to all viewers, or the next image when
        // the frame or the list is missing.
        int toIndex = (fromIndex + 1) % galleryImages.size();
        String key = fromIndex + "_to_" + toIndex;

        List<BufferedImage> transitionFrames = galleryTransitionCache.get(key);
        if (transitionFrames != null && transitionFrame < transitionFrames.size()) {
            BufferedImage frame = transitionFrames.get(transitionFrame);
            if (frame != null) {
                renderImageToDisplay(frame);
            } else {
                renderGalleryImage(toIndex);
            }
        } else {
            // 如果没有转场帧，直接渲染下一张图片
            renderGalleryImage(toIndex);
        }
    }

    /**
     * 为所有玩家渲染图集转场动画帧（使用FPS帧率控制）
     * @param fromIndex 起始图片索引
     */
    private void renderGalleryTransitionFrameForPlayers(int fromIndex) {
        // Each viewer steps through the cached transition at their own rate, advancing one frame
        // per send and stopping at frame 20. At 20 fps a viewer reaches frame 20 by the end of the
        // 20-tick phase. At 10 fps the accumulator fires every other tick, so the viewer reaches
        // about frame 10 before the static phase shows the next image.
        int toIndex = (fromIndex + 1) % galleryImages.size();
        String key = fromIndex + "_to_" + toIndex;

        List<BufferedImage> transitionFrames = galleryTransitionCache.get(key);
        // Without a cached list, e.g. with transition type NONE, the next image is read and drawn
        // on every tick of the transition phase.
        if (transitionFrames == null || transitionFrames.isEmpty()) {
            // 如果没有转场帧，直接渲染下一张图片
            renderGalleryImage(toIndex);
            return;
        }

        int[] dimensions = calculateScreenDimensions();
        int screenBlockWidth = dimensions[0];
        int screenBlockHeight = dimensions[1];
        int screenPixelWidth = screenBlockWidth * 128;
        int screenPixelHeight = screenBlockHeight * 128;

        // 本 tick 内每个转场帧只缩放一次，看同一帧的玩家共用
        Map<Integer, BufferedImage> placedFrames = new HashMap<>();

        // 为每个玩家根据其FPS渲染转场帧
        for (UUID viewerId : new ArrayList<>(viewers)) {
            Player player = Bukkit.getPlayer(viewerId);
            if (player == null || !player.isOnline()) {
                continue;
            }
            
            int playerFps = getPlayerFPS(player);
            double ticksPerFrame;
            if (playerFps <= 0) {
                ticksPerFrame = 40.0;
            } else {
                int targetFps = Math.min(playerFps, 20);
                ticksPerFrame = 20.0 / targetFps;
            }
            
            double accumulator = galleryPlayerAccumulatorMap.getOrDefault(viewerId, 0.0);
            accumulator += 1.0;
            
            if (accumulator >= ticksPerFrame) {
                // 获取玩家当前的转场帧索引
                int playerCurrentFrame = galleryPlayerFrameMap.getOrDefault(viewerId, 0);
                int nextFrame = Math.min(playerCurrentFrame + 1, GALLERY_TRANSITION_DURATION_TICKS);
                
                if (nextFrame < transitionFrames.size()) {
                    BufferedImage frame = transitionFrames.get(nextFrame);
                    if (frame != null) {
                        // 按 SizeMode 缩放并居中（与 renderImageToDisplay 相同），发送给这个玩家
                        BufferedImage placed = placedFrames.computeIfAbsent(nextFrame,
                                index -> scaleImage(frame, screenPixelWidth, screenPixelHeight, sizeMode));
                        renderImageToPlayer(player, placed, (screenPixelWidth - placed.getWidth()) / 2,
                                (screenPixelHeight - placed.getHeight()) / 2, screenPixelWidth, screenPixelHeight);
                    }
                }
                
                galleryPlayerFrameMap.put(viewerId, nextFrame);
                accumulator -= ticksPerFrame;
                galleryPlayerAccumulatorMap.put(viewerId, accumulator);
            } else {
                galleryPlayerAccumulatorMap.put(viewerId, accumulator);
            }
        }
    }

    /**
     * 渲染图片到指定玩家
     * @param player 目标玩家
     * @param image 图片
     * @param x 显示位置X坐标
     * @param y 显示位置Y坐标
     * @param width 图片宽度
     * @param height 图片高度
     */
    private void renderImageToPlayer(Player player, BufferedImage image, int x, int y, int width, int height) {
        // Draws the image at the given offset for a single receiver, with dithering per
        // configuration; errors are logged.
        if (display == null || image == null) {
            return;
        }
        
        try {
            IDrawingSpace input = mapEngineApi.pipeline().createDrawingSpace(display);
            input.ctx().receivers().add(player);
            
            if (plugin.getConfigManager().isDitheringEnabled()) {
                input.ctx().converter(Converter.FLOYD_STEINBERG);
            }
            
            input.image(image, x, y);
            input.flush();
        } catch (Exception e) {
            plugin.getLogger().warning("渲染图片给玩家失败: " + e.getMessage());
        }
    }

    /**
     * 更新图集播放进度条
     */
    private void updateGalleryBossBar() {
        // With a known length, progress is elapsed time over that length, e.g. 30 s of 96 s gives
        // 0.3125. Otherwise it is the image position, e.g. image 3 of 12 gives 0.25.
        long elapsedMs = System.currentTimeMillis() - galleryPlaybackStartTime;
        double progress = 0;

        if (galleryAudioDuration > 0) {
            progress = Math.min(1.0, elapsedMs / (galleryAudioDuration * 1000));
        } else {
            progress = (double) (currentImageIndex + 1) / galleryImages.size();
        }

        for (UUID viewerId : viewers) {
            BossBar playerBossBar = playerBossBars.get(viewerId);
            if (playerBossBar != null) {
                playerBossBar.setTitle("§b图集播放: " + currentVideo + " (" + (currentImageIndex + 1) + "/" + galleryImages.size() + ")");
                playerBossBar.setProgress(progress);
                playerBossBar.setColor(BarColor.BLUE);
            }
        }
    }

    /**
     * 播放图集音频块
     * @param chunkIndex 音频块索引
     */
    private void playGalleryAudioChunk(int chunkIndex) {
        // Same routing as the video timer: one positional playback at the screen centre for
        // SCREEN, otherwise a per-viewer playback for each viewer with a loaded pack.
        if (galleryAudioFile == null || !galleryAudioFile.exists()) {
            return;
        }

        Location screenCenter = getCenter();
        boolean isPlayingFromScreen = (audioSource == AudioSource.SCREEN);

        if (isPlayingFromScreen) {
            // 从屏幕位置播放音频块
            plugin.getResourcePackManager().playAudioChunkForPlayer(
                null,
                chunkIndex,
                screenCenter,
                true  // 从屏幕位置播放
            );
        } else {
            // 播放给观众：检查哪些玩家有资源包
            for (UUID viewerId : viewers) {
                Player player = Bukkit.getPlayer(viewerId);
                if (player != null && player.isOnline()) {
                    if (plugin.getResourcePackManager().hasPlayerLoadedResourcePack(player)) {
                        plugin.getResourcePackManager().playAudioChunkForPlayer(
                            player,
                            chunkIndex,
                            screenCenter,
                            false  // 播放给玩家
                        );
                    }
                }
            }
        }
    }

    /**
     * 停止图集播放
     */
    public void stopGalleryPlayback() {
        // Cancels both gallery timers and stops audio for nearby players. Unlike stopPlayback, it
        // leaves the bars visible in yellow and keeps the current image index.
        if (galleryPlaybackTask != null) {
            galleryPlaybackTask.cancel();
            galleryPlaybackTask = null;
        }

        if (galleryAudioTask != null) {
            galleryAudioTask.cancel();
            galleryAudioTask = null;
        }

        isPlaying = false;
        isPaused = false;

        // 停止所有玩家的音频
        plugin.getResourcePackManager().stopAudioForPlayers(getNearbyPlayers());

        for (UUID viewerId : viewers) {
            BossBar playerBossBar = playerBossBars.get(viewerId);
            if (playerBossBar != null) {
                playerBossBar.setTitle("§e图集已停止: " + currentVideo);
                playerBossBar.setColor(BarColor.YELLOW);
            }
        }
    }

    /**
     * 获取图集图片数量
     * @return 图片数量
     */
    public int getGalleryImageCount() {
        return galleryImages.size();
    }

    /**
     * 获取当前图片索引
     * @return 当前图片索引
     */
    public int getCurrentImageIndex() {
        return currentImageIndex;
    }
}

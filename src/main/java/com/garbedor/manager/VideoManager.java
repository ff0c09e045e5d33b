/*
 * Keeps an in-memory index of .mp4 files in the configured video folder, keyed by file name
 * without extension, with size, frame count, duration and frame rate read through FFmpeg.
 * transcodeVideo converts a source into a silent 20 fps MP4 of a requested size in cache/, reusing
 * an existing result, and reports whole-percent progress through a callback. The running flag
 * shared with shutdown lets a transcode stop between frames, and its partial output is discarded.
 */
package com.garbedor.manager;

import com.garbedor.MCVPlugin;
import com.garbedor.model.VideoFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/**
 * 视频管理器
 * 负责扫描本地视频文件夹、读取视频信息以及转码
 */
public class VideoManager {

    /**
     * Transcoded videos run at 20 fps, one frame per server tick.
     */
    private static final int TARGET_FPS = 20;
    /**
     * 50,000 µs: output frame n is due at n × 50,000 µs.
     */
    private static final long MICROS_PER_TARGET_FRAME = 1_000_000L / TARGET_FPS;

    private final MCVPlugin plugin;
    private final File videoFolder;
    private final File cacheFolder;
    /**
     * Keyed by file name minus .mp4; scanVideos never replaces an existing entry.
     */
    private final Map<String, VideoFile> videos = new ConcurrentHashMap<>();
    /**
     * Cleared by shutdown; a running transcode checks it between frames and gives up.
     */
    private volatile boolean running = true;

    /**
     * 转码进度回调
     */
    @FunctionalInterface
    public interface TranscodeProgressCallback {
        void onProgress(int currentFrame, int totalFrames, int progressPercent);
    }

    public VideoManager(MCVPlugin plugin) {
        this.plugin = plugin;
        this.videoFolder = new File(plugin.getDataFolder(), plugin.getConfigManager().getVideoFolder());
        this.cacheFolder = new File(plugin.getDataFolder(), "cache");
        // Folders are created before the first scan so it has a directory to list.
        videoFolder.mkdirs();
        cacheFolder.mkdirs();
        scanVideos();
    }

    public File getVideoFolder() {
        return videoFolder;
    }

    public File getCacheFolder() {
        return cacheFolder;
    }

    /**
     * 扫描视频文件夹，加入尚未记录的 .mp4 文件，移除已不存在的文件
     */
    public void scanVideos() {
        // Entries whose file was deleted are dropped first; a file replaced under the same name
        // keeps its old info.
        videos.values().removeIf(video -> !video.getFile().exists());
        File[] files = videoFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp4"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Strips the last four characters; the filter guarantees .mp4 in any case, so Clip.MP4
            // becomes Clip.
            String name = file.getName().substring(0, file.getName().length() - 4);
            if (videos.containsKey(name)) {
                continue;
            }
            try {
                VideoFile video = loadVideoInfoFromFile(file);
                if (video != null) {
                    videos.put(name, video);
                }
            } catch (Exception e) {
                // An unreadable file is logged and skipped; since it never enters the map, the
                // next scan tries it again.
                plugin.getLogger().warning("[MCV] 无法读取视频信息: " + file.getName() + " - " + e.getMessage());
            }
        }
    }

    public List<VideoFile> getAllVideos() {
        return new ArrayList<>(videos.values());
    }

    public VideoFile getVideo(String name) {
        return videos.get(name);
    }

    public boolean hasVideos() {
        return !videos.isEmpty();
    }

    /**
     * 读取视频信息（宽高、帧数、时长、帧率）
     * Throws when FFmpeg cannot open the file.
     */
    public VideoFile loadVideoInfoFromFile(File file) throws Exception {
        // Case-insensitive strip, giving the same key scanVideos uses.
        String name = file.getName().replaceFirst("(?i)\\.mp4$", "");
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();
            // Duration converts microseconds to seconds, e.g. 90,500,000 µs gives 90.5.
            VideoFile video = new VideoFile(name, file, grabber.getImageWidth(), grabber.getImageHeight(),
                    grabber.getLengthInVideoFrames(), grabber.getLengthInTime() / 1_000_000.0, grabber.getFrameRate());
            grabber.stop();
            return video;
        }
    }

    /**
     * 转码视频为 20 FPS、指定尺寸、无音频的 MP4，保存到缓存文件夹（已存在则直接复用）
     * @return 转码后的文件，失败时返回 null
     */
    public File transcodeVideo(File source, int width, int height, TranscodeProgressCallback callback) {
        String baseName = source.getName().replaceFirst("(?i)\\.mp4$", "");
        // The cache name includes the size, e.g. clip.mp4 at 128x72 becomes clip_128x72.mp4, so
        // each size is transcoded once; a zero-length file is not reused.
        File output = new File(cacheFolder, baseName + "_" + width + "x" + height + ".mp4");
        if (output.exists() && output.length() > 0) {
            return output;
        }
        // Written under another name and renamed when complete, so an interrupted run is never reused.
        File partial = new File(cacheFolder, output.getName() + ".part");
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(source);
             FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(partial, width, height, 0)) {
            // The grabber scales every frame to the target size.
            grabber.setImageWidth(width);
            grabber.setImageHeight(height);
            grabber.start();
            // Expected output frames from duration: 12.3 s × 20 = 246.
            int totalFrames = (int) Math.round(grabber.getLengthInTime() / 1_000_000.0 * TARGET_FPS);

            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            recorder.setFrameRate(TARGET_FPS);
            // A keyframe every 20 frames, i.e. once per second of output.
            recorder.setGopSize(TARGET_FPS);
            recorder.setVideoQuality(2);
            recorder.setVideoOption("threads", String.valueOf(plugin.getConfigManager().getTranscodeThreads()));
            recorder.start();

            // Output frame n shows at n / 20 s: each source frame is written once for every output
            // time that falls before the next source frame, so frames repeat or drop as the rates need.
            Frame previous = null;
            int written = 0;
            int lastPercent = -1;
            Frame frame;
            while (running && (frame = grabber.grabImage()) != null) {
                // Example with a 30 fps source A, B, C, D at 0, 33,333, 66,667, 100,000 µs: A is
                // written for 0 µs when B arrives, B for 50,000 µs when C arrives, and D for
                // 100,000 µs; C is dropped because no output time falls between 66,667 and
                // 100,000.
                while (previous != null && written * MICROS_PER_TARGET_FRAME < frame.timestamp) {
                    recorder.record(previous);
                    written++;
                    lastPercent = reportProgress(callback, written, totalFrames, lastPercent);
                }
                // Cloned because the grabber reuses its Frame object on the next grab.
                previous = frame.clone();
            }
            // The last source frame repeats until the expected count is reached, and is written at
            // least once so a single-frame source still yields a video.
            while (running && previous != null && (written < totalFrames || written == 0)) {
                recorder.record(previous);
                written++;
                lastPercent = reportProgress(callback, written, totalFrames, lastPercent);
            }
            // Shutdown ends up in the catch below, which deletes the part file and returns null.
            if (!running) {
                throw new IllegalStateException("插件已关闭");
            }
            recorder.stop();
            grabber.stop();
        } catch (Exception e) {
            plugin.getLogger().severe("[MCV] 视频转码失败: " + source.getName() + " - " + e.getMessage());
            partial.delete();
            return null;
        }
        if (!partial.renameTo(output)) {
            plugin.getLogger().severe("[MCV] 无法保存转码文件: " + output.getName());
            partial.delete();
            return null;
        }
        return output;
    }

    /**
     * Calls the callback only when the whole percentage changes.
     */
    private int reportProgress(TranscodeProgressCallback callback, int written, int totalFrames, int lastPercent) {
        // Integer percent, capped at 100 because written can exceed totalFrames: 123 of 246 frames
        // gives 50, and an unknown total stays at 0.
        int percent = totalFrames > 0 ? Math.min(100, written * 100 / totalFrames) : 0;
        if (callback != null && percent != lastPercent) {
            callback.onProgress(written, totalFrames, percent);
        }
        return percent;
    }

    /**
     * 停止转码任务
     */
    public void shutdown() {
        running = false;
    }
}

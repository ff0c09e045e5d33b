/*
 * Holds one playable source's fixed facts: display name, file on disk, pixel width and height,
 * frame count, duration in seconds and frame rate. The constructor sets them all once and getters
 * read them back; the only derived value is the mm:ss duration text.
 */
package com.garbedor.model;

import java.io.File;

/**
 * 视频文件信息
 * Immutable description of a video (or an image set's folder, or a gallery's audio file).
 * Duration is in seconds.
 */
public class VideoFile {

    private final String name;
    private final File file;
    private final int width;
    private final int height;
    private final int frameCount;
    private final double duration;
    private final double fps;

    public VideoFile(String name, File file, int width, int height, int frameCount, double duration, double fps) {
        this.name = name;
        this.file = file;
        this.width = width;
        this.height = height;
        this.frameCount = frameCount;
        this.duration = duration;
        this.fps = fps;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public double getDuration() {
        return duration;
    }

    /**
     * 格式化时长（mm:ss），与 VideoMenu.formatDuration 相同：向下取整，分钟不封顶
     */
    public String getFormattedDuration() {
        // Flooring drops the fraction first, so 125.9 s becomes 125 and "02:05", and 6000 s gives
        // "100:00" because minutes are not folded into hours.
        int totalSeconds = (int) Math.floor(duration);
        return String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}

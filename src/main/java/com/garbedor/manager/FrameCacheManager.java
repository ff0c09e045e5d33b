/*
 * Decodes frames of one video file on demand with FFmpeg and keeps the decoded images in a bounded
 * cache that evicts the least recently used frame. initialize() sets totalFrames, and getFrame
 * returns null for every index until it has succeeded. getFrame serves cached frames directly;
 * otherwise it decodes under extractLock, caches the result, and queues a background preload of
 * the following frames on a single worker thread. lruLock guards the recency set together with the
 * counters, and extractLock keeps grabber access to one thread at a time. shutdown stops the
 * grabber before it stops the executor and empties the cache.
 */
package com.garbedor.manager;

import com.garbedor.MCVPlugin;
import com.garbedor.model.VideoFile;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * 帧缓存管理器
 * 
 * 功能：
 * 1. LRU (Least Recently Used) 缓存策略
 * 2. 可配置的最大缓存大小
 * 3. 缓存帧数达到上限时自动移除最旧的帧
 * 4. 预加载后续帧
 * 5. 估算内存使用量
 * 6. 线程安全
 */
public class FrameCacheManager {
    
    private final MCVPlugin plugin;
    private final VideoFile videoFile;
    private final int maxCacheSize;  // 最大缓存帧数
    private final int preloadSize;    // 预加载帧数
    
    /**
     * Cache hits read this map without taking lruLock. Inserts and removals happen under lruLock
     * so that the map stays in step with lruOrder and the counters.
     */
    private final ConcurrentHashMap<Integer, BufferedImage> frameCache;
    /**
     * LinkedHashSet is not thread-safe, so it is only changed while lruLock is held. Its first
     * element is the least recently used frame.
     */
    private final LinkedHashSet<Integer> lruOrder; // LRU顺序（最近访问的在末尾）
    private final AtomicInteger cacheSize;
    private final AtomicInteger estimatedMemoryKB;
    
    private final Java2DFrameConverter frameConverter;
    private final ExecutorService preloadExecutor;
    private final ReentrantLock lruLock; // LRU操作锁
    private final ReentrantLock extractLock; // 帧提取锁（FFmpegFrameGrabber并发访问不安全）
    
    private FFmpegFrameGrabber grabber;
    private int totalFrames;
    /**
     * Starting at -1 lets the first request for frame 0 read from the start without a seek,
     * because 0 - 1 equals -1.
     */
    private int lastExtractedFrame = -1; // 最后提取的帧号，用于优化顺序播放
    private boolean isInitialized = false;
    /**
     * volatile because the calling thread reads it and the preload thread clears it.
     */
    private volatile boolean isPreloading = false; // 防止重复预加载
    
    public FrameCacheManager(MCVPlugin plugin, VideoFile videoFile, int maxCacheSize, int preloadSize) {
        this.plugin = plugin;
        this.videoFile = videoFile;
        this.maxCacheSize = maxCacheSize;
        this.preloadSize = preloadSize;
        
        this.frameCache = new ConcurrentHashMap<>();
        this.lruOrder = new LinkedHashSet<>();
        this.cacheSize = new AtomicInteger(0);
        this.estimatedMemoryKB = new AtomicInteger(0);
        this.frameConverter = new Java2DFrameConverter();
        // A single thread means preload jobs run one at a time, in the order they were submitted.
        this.preloadExecutor = Executors.newSingleThreadExecutor();
        this.lruLock = new ReentrantLock();
        this.extractLock = new ReentrantLock();
    }
    
    /**
     * 初始化帧抓取器
     */
    public synchronized void initialize() {
        if (isInitialized) {
            return;
        }
        
        try {
            grabber = new FFmpegFrameGrabber(videoFile.getFile());
            grabber.start();
            totalFrames = grabber.getLengthInVideoFrames();
            // On failure the flag stays false and totalFrames stays 0, so getFrame returns null
            // for any index.
            isInitialized = true;
            
            plugin.getLogger().info("[MCV] 帧缓存管理器初始化完成 - 总帧数: " + totalFrames + 
                ", 缓存大小: " + maxCacheSize);
        } catch (Exception e) {
            plugin.getLogger().severe("[MCV] 帧缓存管理器初始化失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取指定帧（优先从缓存，未命中则提取）
     */
    public BufferedImage getFrame(int frameIndex) {
        if (frameIndex < 0 || frameIndex >= totalFrames) {
            return null;
        }
        
        // 1. 尝试从缓存获取
        BufferedImage cachedFrame = frameCache.get(frameIndex);
        if (cachedFrame != null) {
            // 更新LRU顺序
            updateLRU(frameIndex);
            // 触发预加载
            triggerPreload(frameIndex);
            return cachedFrame;
        }
        
        // 2. 缓存未命中，提取帧（使用锁保护FFmpegFrameGrabber）
        // 顺序播放时：如果上一帧是 frameIndex-1，可以直接继续提取，无需seek
        BufferedImage frame = extractFrameSafe(frameIndex);
        if (frame != null) {
            addToCache(frameIndex, frame);
            // 触发预加载
            triggerPreload(frameIndex);
        }
        
        return frame;
    }
    
    /**
     * 更新LRU顺序
     */
    private void updateLRU(int frameIndex) {
        lruLock.lock();
        try {
            // 将访问的帧移到末尾（最近使用）
            lruOrder.remove(frameIndex);
            lruOrder.add(frameIndex);
        } finally {
            lruLock.unlock();
        }
    }
    
    /**
     * 提取指定帧（使用锁保护FFmpegFrameGrabber）
     */
    private BufferedImage extractFrameSafe(int frameIndex) {
        extractLock.lock();
        try {
            // 双重检查：可能另一个线程已经提取并缓存了
            BufferedImage cachedFrame = frameCache.get(frameIndex);
            if (cachedFrame != null) {
                return cachedFrame;
            }
            
            return extractFrame(frameIndex);
        } finally {
            extractLock.unlock();
        }
    }
    
    /**
     * 提取指定帧
     */
    private BufferedImage extractFrame(int frameIndex) {
        try {
            // 优化：如果上一帧是 frameIndex-1，可以直接继续提取，无需seek
            // 否则才进行seek操作
            if (lastExtractedFrame != frameIndex - 1) {
                // Sequential reads skip the seek. After frame 10, a request for 11 just grabs the
                // next image, while a request for 15 seeks first. Preloads walk upward one frame
                // at a time, so they stay on the fast path.
                grabber.setVideoFrameNumber(frameIndex);
            }
            
            Frame frame = grabber.grabImage();
            if (frame == null) {
                return null;
            }
            
            // 转换为 BufferedImage
            BufferedImage image = frameConverter.convert(frame);
            if (image == null) {
                return null;
            }
            
            // 深拷贝一份，避免 FFmpegFrameGrabber 复用 Frame 对象的问题
            BufferedImage copy = new BufferedImage(
                image.getWidth(),
                image.getHeight(),
                BufferedImage.TYPE_INT_RGB
            );
            Graphics2D g = copy.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
            
            // Updated only when a frame was produced; failed grabs leave the previous value in
            // place.
            lastExtractedFrame = frameIndex;
            return copy;
            
        } catch (Exception e) {
            plugin.getLogger().warning("[MCV] 提取帧失败: " + frameIndex + " - " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 添加帧到缓存
     */
    private void addToCache(int frameIndex, BufferedImage frame) {
        lruLock.lock();
        try {
            // 检查是否已在缓存中
            if (frameCache.containsKey(frameIndex)) {
                return;
            }
            
            // 如果缓存已满，移除最旧的帧
            while (cacheSize.get() >= maxCacheSize && !lruOrder.isEmpty()) {
                Integer oldestKey = lruOrder.iterator().next();
                lruOrder.remove(oldestKey);
                BufferedImage removed = frameCache.remove(oldestKey);
                if (removed != null) {
                    cacheSize.decrementAndGet();
                    // 更新内存估算
                    int removedMemory = estimateFrameMemory(removed);
                    estimatedMemoryKB.addAndGet(-removedMemory);
                }
            }
            
            // 添加新帧
            frameCache.put(frameIndex, frame);
            lruOrder.add(frameIndex);
            cacheSize.incrementAndGet();
            
            // 更新内存估算
            int frameMemory = estimateFrameMemory(frame);
            estimatedMemoryKB.addAndGet(frameMemory);
            
        } finally {
            lruLock.unlock();
        }
    }
    
    /**
     * 估算帧的内存使用量（KB）
     */
    private int estimateFrameMemory(BufferedImage frame) {
        if (frame == null) {
            return 0;
        }
        
        // 估算：宽度 * 高度 * 4字节（每像素一个 int）
        int pixels = frame.getWidth() * frame.getHeight();
        int bytesPerPixel = 4;
        // Example: 1280x720 gives 921600 pixels, times 4 bytes is 3686400 bytes, which is 3600 KB.
        return (pixels * bytesPerPixel) / 1024; // KB
    }
    
    /**
     * 触发预加载（异步）
     */
    private void triggerPreload(int currentFrame) {
        // The flag allows only one preload job to be queued or running at a time; requests made
        // meanwhile are dropped, not queued.
        if (isPreloading) {
            return;
        }
        
        final int preloadStart = currentFrame + 1;
        // Both ends are inclusive. With current frame 100, preloadSize 50 and 120 total frames,
        // the range is 101 to 119. At the last frame the start passes the end, so no job is
        // submitted.
        final int preloadEnd = Math.min(currentFrame + preloadSize, totalFrames - 1);
        
        // 检查是否需要预加载
        boolean needsPreload = false;
        for (int i = preloadStart; i <= preloadEnd; i++) {
            if (!frameCache.containsKey(i)) {
                needsPreload = true;
                break;
            }
        }
        
        if (!needsPreload) {
            return;
        }
        
        // 异步预加载
        isPreloading = true;
        preloadExecutor.submit(() -> {
            try {
                preloadFrames(preloadStart, preloadEnd);
            } finally {
                // Cleared in finally, so a failed preload still lets later calls start a new one.
                isPreloading = false;
            }
        });
    }
    
    /**
     * 预加载帧范围
     */
    private void preloadFrames(int startFrame, int endFrame) {
        for (int i = startFrame; i <= endFrame; i++) {
            if (!frameCache.containsKey(i)) {
                // Goes through the same lock and double-check as getFrame, so playback and
                // preloading never use the grabber at the same time.
                BufferedImage frame = extractFrameSafe(i);
                if (frame != null) {
                    addToCache(i, frame);
                }
            }
        }
    }
    
    /**
     * 获取总帧数
     */
    public int getTotalFrames() {
        return totalFrames;
    }
    
    /**
     * 获取当前缓存大小
     */
    public int getCachedFrameCount() {
        return cacheSize.get();
    }
    
    /**
     * 获取估算的内存使用量（MB）
     */
    public int getEstimatedMemoryMB() {
        // Integer division truncates, so an estimate under 1024 KB reports 0 MB.
        return estimatedMemoryKB.get() / 1024;
    }
    
    /**
     * 清理缓存
     */
    public void clearCache() {
        lruLock.lock();
        try {
            frameCache.clear();
            lruOrder.clear();
            cacheSize.set(0);
            estimatedMemoryKB.set(0);
            // Makes the next extraction seek, frame 0 included.
            lastExtractedFrame = -2;
        } finally {
            lruLock.unlock();
        }
    }
    
    /**
     * 关闭并清理资源
     */
    public synchronized void shutdown() {
        // 等待正在进行的帧提取结束再关闭抓取器
        extractLock.lock();
        try {
            if (grabber != null) {
                grabber.stop();
                grabber = null;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[MCV] 关闭帧抓取器失败: " + e.getMessage());
        } finally {
            extractLock.unlock();
        }
        
        // ExecutorService.shutdown lets an already submitted preload finish but accepts no new
        // tasks.
        preloadExecutor.shutdown();
        clearCache();
        // Reset last, so a later initialize() call would open a new grabber.
        isInitialized = false;
    }
}

/*
 * Wraps the plugin's FileConfiguration in typed getters. Each getter reads a fixed key and falls
 * back to a default written in the code, so callers get a value even when the key is absent. The
 * config reference is taken at construction and replaced by reload(), and every setter writes into
 * that object and then saves through the plugin. Resource-pack URLs are built from the configured
 * host list and port. Two nested enums turn the stored transition and rotation names into
 * constants, with fallbacks for unknown names. validateConfig checks value ranges and returns
 * readable errors instead of throwing.
 */
package com.garbedor.manager;

import com.garbedor.MCVPlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * 配置管理器
 * 负责加载和管理配置文件
 */
public class ConfigManager {
    
    private final MCVPlugin plugin;
    /**
     * Not final because reload() swaps in the plugin's freshly loaded configuration. Keeping the
     * old object would return stale values after a reload.
     */
    private FileConfiguration config;
    
    public ConfigManager(MCVPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }
    
    /**
     * 获取消息
     */
    public String getMessage(String path) {
        // The prefix is read on every call. A missing message key yields an empty string, so the
        // result is just the prefix. translateAlternateColorCodes turns "&" codes into the
        // section-sign colour codes the client renders, so "&6" becomes gold.
        String prefix = config.getString("messages.prefix", "&6[MCV] &r");
        String message = config.getString("messages." + path, "");
        String fullMessage = prefix + message;
        return ChatColor.translateAlternateColorCodes('&', fullMessage);
    }
    
    /**
     * 获取消息（带参数替换）
     */
    public String getMessage(String path, String... replacements) {
        // Replacements are read as (placeholder, value) pairs, and a trailing unpaired entry is
        // ignored. For example, ("{a}", "x", "{b}") replaces {a} with x and skips {b}. The
        // substitution runs after colour translation, so "&" codes inside values are not
        // converted.
        String message = getMessage(path);
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace(replacements[i], replacements[i + 1]);
            }
        }
        return message;
    }
    
    /**
     * 获取视频文件夹
     */
    public String getVideoFolder() {
        return config.getString("video.folder", "video");
    }
    
    /**
     * 获取默认 FPS
     */
    public int getFps() {
        return config.getInt("video.fps", 20);
    }
    
    /**
     * 获取视频 FPS（同 getFps()）
     */
    public int getVideoFps() {
        // Alias that returns the same value as getFps().
        return getFps();
    }
    
    /**
     * 是否循环播放
     */
    public boolean isLoop() {
        return config.getBoolean("video.loop", true);
    }
    
    /**
     * 获取转码线程数
     */
    public int getTranscodeThreads() {
        return config.getInt("video.transcode-threads", 3);
    }
    
    /**
     * 获取按钮交互距离
     */
    public int getButtonRange() {
        return config.getInt("screen.button-range", 2);
    }
    
    /**
     * 获取可视距离
     */
    public int getViewDistance() {
        return config.getInt("screen.view-distance", 15);
    }
    
    /**
     * 获取 Logo 路径
     */
    public String getLogoPath() {
        return config.getString("screen.logo", "logo.png");
    }
    
    /**
     * 是否启用抖动
     */
    public boolean isDitheringEnabled() {
        return config.getBoolean("screen.dithering", false);
    }
    
    /**
     * 获取抖动强度
     */
    public int getDitheringStrength() {
        return config.getInt("screen.dithering-strength", 5);
    }
    
    /**
     * 是否启用ping检测
     */
    public boolean isPingCheckEnabled() {
        return config.getBoolean("player.ping-check-enabled", true);
    }
    
    /**
     * 获取延迟检测间隔（Tick）
     */
    public long getPingCheckIntervalTicks() {
        return config.getLong("player.ping-check-interval-ticks", 20L);
    }
    
    /**
     * 获取延迟阈值（ms）
     */
    public int getPingThreshold() {
        return config.getInt("player.ping-threshold", 40);
    }
    
    /**
     * 获取延迟触发降帧间隔
     */
    public int getPingFpsReduceInterval() {
        return config.getInt("player.ping-fps-reduce-interval", 5);
    }
    
    /**
     * 获取最大缓存大小
     */
    public int getMaxCacheSize() {
        return config.getInt("cache.max-size", 200);
    }
    
    /**
     * 获取预加载大小
     */
    public int getPreloadSize() {
        return config.getInt("cache.preload-size", 50);
    }
    
    /**
     * 获取最大内存阈值（MB）
     */
    public long getMaxMemoryMB() {
        return config.getLong("cache.max-memory-mb", 256);
    }
    
    /**
     * 是否启用预缩放
     */
    public boolean isPreScaleEnabled() {
        return config.getBoolean("cache.pre-scale-enabled", true);
    }
    
    /**
     * 获取 BossBar 更新频率
     */
    public int getBossBarUpdateInterval() {
        return config.getInt("performance.bossbar-update-interval", 10);
    }
    
    /**
     * 获取距离检测频率
     */
    public int getDistanceCheckInterval() {
        return config.getInt("performance.distance-check-interval", 20);
    }
    
    /**
     * 是否启用帧共享
     */
    public boolean isFrameSharingEnabled() {
        return config.getBoolean("performance.frame-sharing", true);
    }
    
    /**
     * 是否启用调试模式
     */
    public boolean isDebugEnabled() {
        return config.getBoolean("debug.enabled", false);
    }
    
    /**
     * 是否启用内存信息显示
     */
    public boolean isShowMemoryInfo() {
        return config.getBoolean("debug.show-memory-info", false);
    }
    
    /**
     * 获取资源包 HTTP 服务器端口
     */
    public int getResourcePackPort() {
        return config.getInt("resourcepack.port", 8080);
    }
    
    /**
     * 获取多个资源包HTTP服务器的IP地址列表
     */
    public List<String> getResourcePackHosts() {
        // If the key is missing or lists no hosts, the loopback address is added. Callers
        // therefore get at least one host.
        List<String> hosts = config.getStringList("resourcepack.hosts");
        if (hosts.isEmpty()) {
            hosts.add("127.0.0.1");
        }
        return hosts;
    }
    
    /**
     * 获取所有资源包URL列表（根据hosts和port生成）
     */
    public List<String> getResourcePackUrls() {
        List<String> urls = new ArrayList<>();
        int port = getResourcePackPort();
        for (String host : getResourcePackHosts()) {
            urls.add("http://" + host + ":" + port + "/audio.zip");
        }
        return urls;
    }
    
    /**
     * 获取第一个资源包 HTTP 服务器 IP 地址
     */
    public String getResourcePackHost() {
        List<String> hosts = getResourcePackHosts();
        // The host list always has at least one entry after the fallback above, so this normally
        // returns the first configured host.
        return hosts.isEmpty() ? "127.0.0.1" : hosts.get(0);
    }
    
    /**
     * 获取资源包下载 URL（返回第一个）
     */
    public String getResourcePackUrl() {
        List<String> urls = getResourcePackUrls();
        // The hard-coded literal is used only if the URL list comes back empty; otherwise the
        // first host's URL is returned.
        return urls.isEmpty() ? "http://127.0.0.1:8080/audio.zip" : urls.get(0);
    }
    
    /**
     * 根据索引获取资源包下载 URL
     */
    public String getResourcePackUrl(int index) {
        List<String> urls = getResourcePackUrls();
        // An index that is negative or not below the list size falls back to the first URL. For
        // example, index 5 with two hosts returns the URL for host 0.
        if (index >= 0 && index < urls.size()) {
            return urls.get(index);
        }
        return getResourcePackUrl(); // 返回默认URL
    }
    
    /**
     * 获取资源包URL数量
     */
    public int getResourcePackUrlCount() {
        // Rebuilds the full URL list on each call just to count it.
        return getResourcePackUrls().size();
    }
    
    /**
     * 是否启用资源包音频功能
     */
    public boolean isResourcePackAudioEnabled() {
        return config.getBoolean("resourcepack.audio-enabled", true);
    }
    
    /**
     * 设置资源包音频功能状态
     */
    public void setResourcePackAudioEnabled(boolean enabled) {
        // The value goes into the in-memory config and is written to disk at once through
        // saveConfig.
        config.set("resourcepack.audio-enabled", enabled);
        plugin.saveConfig();
    }
    
    /**
     * 过渡效果类型
     */
    public enum TransitionType {
        /** 无过渡效果 */
        NONE("无"),
        /** 淡入淡出 */
        FADE("淡入淡出"),
        /** 向左滑动 */
        SLIDE_LEFT("向左滑动"),
        /** 向右滑动 */
        SLIDE_RIGHT("向右滑动"),
        /** 向上滑动 */
        SLIDE_UP("向上滑动"),
        /** 向下滑动 */
        SLIDE_DOWN("向下滑动"),
        /** 放大 */
        ZOOM_IN("放大"),
        /** 缩小 */
        ZOOM_OUT("缩小");
        
        private final String displayName;
        
        TransitionType(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * 获取过渡效果类型
     */
    public String getTransitionType() {
        // Stored as the name of a TransitionType constant, such as "FADE".
        return config.getString("gallery.transition-type", "FADE");
    }
    
    /**
     * 设置过渡效果类型
     */
    public void setTransitionType(String type) {
        config.set("gallery.transition-type", type);
        plugin.saveConfig();
    }
    
    /**
     * 获取过渡效果类型枚举
     */
    public TransitionType getTransitionTypeEnum() {
        try {
            // valueOf needs the exact, case-sensitive constant name. "fade" or any unknown name
            // throws IllegalArgumentException and falls back to FADE.
            return TransitionType.valueOf(getTransitionType());
        } catch (IllegalArgumentException e) {
            return TransitionType.FADE;
        }
    }
    
    /**
     * 获取过渡动画持续时间（tick）
     */
    public int getTransitionDurationTicks() {
        return config.getInt("gallery.transition-duration-ticks", 10);
    }
    
    /**
     * 设置过渡动画持续时间（tick）
     */
    public void setTransitionDurationTicks(int ticks) {
        config.set("gallery.transition-duration-ticks", ticks);
        plugin.saveConfig();
    }
    
    /**
     * 屏幕旋转模式
     */
    public enum RotationMode {
        /** 不旋转 */
        NONE("不旋转"),
        /** 顺时针旋转90度 */
        ROTATE_90("顺时针90°"),
        /** 旋转180度 */
        ROTATE_180("旋转180°"),
        /** 逆时针旋转90度 */
        ROTATE_270("逆时针90°");
        
        private final String displayName;
        
        RotationMode(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * 获取屏幕旋转模式
     */
    public String getRotationMode() {
        // Stored as the name of a RotationMode constant.
        return config.getString("display.rotation-mode", "NONE");
    }
    
    /**
     * 设置屏幕旋转模式
     */
    public void setRotationMode(String mode) {
        config.set("display.rotation-mode", mode);
        plugin.saveConfig();
    }
    
    /**
     * 获取屏幕旋转模式枚举
     */
    public RotationMode getRotationModeEnum() {
        try {
            // As with transitions, any name that does not match a constant exactly falls back to
            // NONE.
            return RotationMode.valueOf(getRotationMode());
        } catch (IllegalArgumentException e) {
            return RotationMode.NONE;
        }
    }
    
    /**
     * 获取延迟检测采样数（已废弃）
     * @deprecated 不再使用采样数
     */
    @Deprecated
    public int getPingCheckSamples() {
        return config.getInt("player.ping-check-samples", 5);
    }
    
    /**
     * 获取延迟最大波动范围（已废弃）
     * @deprecated 不再使用波动范围
     */
    @Deprecated
    public int getPingMaxFluctuation() {
        return config.getInt("player.ping-max-fluctuation", 30);
    }
    
    /**
     * 获取延迟检测间隔（毫秒）（已废弃）
     * @deprecated 使用 getPingCheckIntervalTicks() 代替
     */
    @Deprecated
    public long getPingCheckInterval() {
        return config.getLong("player.ping-check-interval", 500);
    }
    
    /**
     * 获取延迟检测延迟（秒）（已废弃）
     * @deprecated 不再使用延迟
     */
    @Deprecated
    public int getPingCheckDelay() {
        return config.getInt("player.ping-check-delay", 3);
    }
    
    /**
     * 重载配置
     */
    public void reload() {
        // The order matters: the plugin must reload its file before getConfig() is fetched again,
        // or the old object would be kept.
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }
    
    /**
     * 验证配置是否合法
     * @return 配置错误列表，空列表表示配置合法
     */
    public List<String> validateConfig() {
        // Each check calls its getter again, so values are read from the current config object at
        // validation time.
        List<String> errors = new ArrayList<>();
        
        // 验证视频配置
        if (getFps() < 1 || getFps() > 60) {
            errors.add("video.fps: 帧率必须在 1-60 之间 (当前: " + getFps() + ")");
        }
        if (getTranscodeThreads() < 1 || getTranscodeThreads() > 16) {
            errors.add("video.transcode-threads: 线程数必须在 1-16 之间 (当前: " + getTranscodeThreads() + ")");
        }
        
        // 验证屏幕配置
        if (getViewDistance() < 5 || getViewDistance() > 100) {
            errors.add("screen.view-distance: 可视距离必须在 5-100 之间 (当前: " + getViewDistance() + ")");
        }
        
        // 验证玩家配置
        if (getPingThreshold() < 0 || getPingThreshold() > 500) {
            errors.add("player.ping-threshold: 延迟阈值必须在 0-500 之间 (当前: " + getPingThreshold() + ")");
        }
        
        // 验证缓存配置
        if (getMaxCacheSize() < 10 || getMaxCacheSize() > 1000) {
            errors.add("cache.max-size: 最大缓存必须在 10-1000 之间 (当前: " + getMaxCacheSize() + ")");
        }
        // The memory limit is in megabytes, so 64 to 4096 MB inclusive passes.
        if (getMaxMemoryMB() < 64 || getMaxMemoryMB() > 4096) {
            errors.add("cache.max-memory-mb: 最大内存必须在 64-4096 MB 之间 (当前: " + getMaxMemoryMB() + ")");
        }
        
        // 验证资源包配置
        int port = getResourcePackPort();
        // Accepts the full TCP port range, 1 to 65535.
        if (port < 1 || port > 65535) {
            errors.add("resourcepack.port: 端口必须在 1-65535 之间 (当前: " + port + ")");
        }
        List<String> hosts = getResourcePackHosts();
        if (hosts.isEmpty()) {
            errors.add("resourcepack.hosts: 至少需要配置一个IP地址");
        }
        for (int i = 0; i < hosts.size(); i++) {
            String host = hosts.get(i);
            // Catches blank entries in the configured host list; each one is reported with its
            // position.
            if (host == null || host.isEmpty()) {
                errors.add("resourcepack.hosts[" + i + "]: IP地址不能为空");
            }
        }
        
        return errors;
    }
}

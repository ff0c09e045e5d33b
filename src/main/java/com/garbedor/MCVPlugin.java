/*
 * Bootstraps the video-screen plugin. On enable it looks up the MapEngine API through the Bukkit
 * services manager; if the API is absent it retries once 100 ticks later, and if it is still
 * missing the plugin disables itself. Once the API is found, delayedEnable builds the five
 * managers, binds the three commands and registers the listeners and the menu handler. Each of
 * these receives this plugin, so they reach one another through its getters. onDisable shuts the
 * managers down in a fixed order, each guarded against null because enabling may have stopped
 * before they were created.
 */
package com.garbedor;

import com.garbedor.command.DelRvcCommand;
import com.garbedor.command.McvCommand;
import com.garbedor.command.ResourcePackCommand;
import com.garbedor.listener.ChatListener;
import com.garbedor.listener.PlayerInteractListener;
import com.garbedor.listener.PlayerJoinListener;
import com.garbedor.listener.ProtectionListener;
import com.garbedor.listener.ResourcePackStatusListener;
import com.garbedor.listener.ScreenInteractListener;
import com.garbedor.manager.ConfigManager;
import com.garbedor.manager.PingCheckManager;
import com.garbedor.manager.ResourcePackManager;
import com.garbedor.manager.ScreenManager;
import com.garbedor.manager.VideoManager;
import com.garbedor.menu.VideoMenu;

import de.pianoman911.mapengine.api.MapEngineApi;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class MCVPlugin extends JavaPlugin {

    /**
     * Set at the very start of onEnable, so static lookups return this plugin even while enabling
     * is still waiting on the retry.
     */
    private static MCVPlugin instance;
    /**
     * Filled by checkMapEngine and stays null until the services manager returns a registered
     * provider.
     */
    private static MapEngineApi mapEngineApi;

    private ConfigManager configManager;
    private VideoManager videoManager;
    private ScreenManager screenManager;
    private PingCheckManager pingCheckManager;
    private ResourcePackManager resourcePackManager;
    private PlayerJoinListener playerJoinListener;

    /**
     * Becomes true only after every manager, command and listener is in place. It reads false
     * during the 100-tick wait and after a failed retry.
     */
    private boolean enabled = false;

    @Override
    public void onEnable() {
        instance = this;

        // 保存默认配置
        saveDefaultConfig();

        // 检查 MapEngine 是否加载
        if (!checkMapEngine()) {
            // 如果 MapEngine 未加载，尝试延迟加载
            getLogger().warning("MapEngine 未加载，将在 5 秒后重试...");
            // 100 ticks is five seconds at the normal 20 ticks per second, which gives MapEngine
            // time to register its service if it loads after this plugin.
            Bukkit.getScheduler().runTaskLater(this, this::delayedEnable, 100L);
            // Returning here leaves every manager null until delayedEnable runs.
            return;
        }

        delayedEnable();
    }

    private boolean checkMapEngine() {
        // Overwrites the static field on each call, so the retry in delayedEnable refreshes it.
        mapEngineApi = Bukkit.getServicesManager().load(MapEngineApi.class);
        return mapEngineApi != null;
    }

    /**
     * Runs either directly from onEnable or once from the scheduled retry; no further retry is
     * scheduled.
     */
    private void delayedEnable() {
        // 再次检查 MapEngine
        if (!checkMapEngine()) {
            getLogger().severe("无法加载 MapEngine API，请确保 MapEngine 插件已安装！");
            getLogger().severe("MCV 插件将禁用。");
            // Disabling leads to onDisable, whose null checks cover managers that were never
            // built.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 初始化管理器
        configManager = new ConfigManager(this);
        // All managers are constructed before any command or listener is registered, so no handler
        // can run against a null manager getter.
        videoManager = new VideoManager(this);
        screenManager = new ScreenManager(this);
        pingCheckManager = new PingCheckManager(this);
        resourcePackManager = new ResourcePackManager(this);

        // 注册命令
        getCommand("mcv").setExecutor(new McvCommand(this));
        getCommand("delrvc").setExecutor(new DelRvcCommand(this));
        getCommand("resourcepack").setExecutor(new ResourcePackCommand(this));

        // 注册监听器
        getServer().getPluginManager().registerEvents(new PlayerInteractListener(this), this);
        // Kept in a field because onDisable must call its shutdown to cancel the per-player timer
        // tasks.
        this.playerJoinListener = new PlayerJoinListener(this);
        getServer().getPluginManager().registerEvents(playerJoinListener, this);
        getServer().getPluginManager().registerEvents(new ScreenInteractListener(this), this);
        getServer().getPluginManager().registerEvents(new ProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new ResourcePackStatusListener(this), this);

        // 注册聊天监听器
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);

        // 注册菜单监听器
        VideoMenu.registerListener(this);

        enabled = true;
        getLogger().info("MCV 视频播放器插件已启用！");
    }

    @Override
    public void onDisable() {
        // 停止玩家加入监听器的定时任务
        if (playerJoinListener != null) {
            // Cancels the per-player repeating tasks first, before the managers those tasks read
            // from are shut down.
            playerJoinListener.shutdown();
            playerJoinListener = null;
        }

        // 停止ping检查任务
        if (pingCheckManager != null) {
            pingCheckManager.shutdown();
            // Cleared so that a repeated onDisable skips this step.
            pingCheckManager = null;
        }

        // 关闭资源包管理器
        if (resourcePackManager != null) {
            // The resource pack manager shuts down before the screens are cleaned up.
            resourcePackManager.shutdown();
        }

        // 清理所有屏幕资源
        if (screenManager != null) {
            screenManager.cleanupAllScreens();
        }

        // 停止视频播放
        if (videoManager != null) {
            // Video playback is stopped last, after every screen has been cleaned up.
            videoManager.shutdown();
        }

        enabled = false;
        getLogger().info("MCV 视频播放器插件已禁用！");
    }

    /**
     * May return a plugin whose managers are still null if called during the MapEngine retry
     * window.
     */
    public static MCVPlugin getInstance() {
        return instance;
    }

    /**
     * Returns null until checkMapEngine has found the service.
     */
    public static MapEngineApi getMapEngineApi() {
        return mapEngineApi;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public VideoManager getVideoManager() {
        return videoManager;
    }

    public ScreenManager getScreenManager() {
        return screenManager;
    }

    public PingCheckManager getPingCheckManager() {
        return pingCheckManager;
    }

    public ResourcePackManager getResourcePackManager() {
        return resourcePackManager;
    }

    /**
     * Reflects the plugin's own flag set at the end of delayedEnable, not Bukkit's isEnabled.
     */
    public boolean isPluginEnabled() {
        return enabled;
    }
}

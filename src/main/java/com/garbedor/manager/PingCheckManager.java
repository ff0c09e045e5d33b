/*
 * Samples every online player's ping on a repeating server task, turns it into a frame-rate cap,
 * and caches both values per player UUID. When a player stands within the configured view distance
 * of any screen's center in the same world, the cap is pushed to every screen. The constructor
 * reads the config and starts the timer at once. The first run comes 20 ticks later and needs the
 * screen manager by then. Callers use removePlayer when a player leaves and shutdown to cancel the
 * task and clear both caches.
 */
package com.garbedor.manager;

import com.garbedor.MCVPlugin;
import com.garbedor.model.VideoScreen;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitTask;

/**
 * 玩家延迟检测管理器
 * 定期检测所有玩家的ping值，并设置相应的FPS限制
 */
public class PingCheckManager {
    
    private final MCVPlugin plugin;
    /**
     * Stays null when ping checking is disabled in config, and is reset to null by shutdown.
     */
    private BukkitTask checkTask;
    
    // 存储每个玩家的ping值和FPS
    private final Map<UUID, Integer> playerPingMap = new ConcurrentHashMap<>();
    /**
     * Entries remain after a player leaves until removePlayer or shutdown is called.
     */
    private final Map<UUID, Integer> playerFpsMap = new ConcurrentHashMap<>();
    
    public PingCheckManager(MCVPlugin plugin) {
        this.plugin = plugin;
        startCheckTask();
    }
    
    /**
     * 启动定期检测任务
     */
    private void startCheckTask() {
        // The enabled flag is read only here, at construction, so changing it later has no effect
        // until a new manager is built.
        if (!plugin.getConfigManager().isPingCheckEnabled()) {
            return;
        }
        
        long intervalTicks = plugin.getConfigManager().getPingCheckIntervalTicks();
        
        // 开始定时检测
        checkTask = Bukkit.getScheduler().runTaskTimer(
            plugin,
            this::checkAllPlayersPing,
            20L,  // 启动后1秒开始
            intervalTicks
        );
    }
    
    /**
     * 检测所有在线玩家的ping值
     */
    private void checkAllPlayersPing() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.isOnline()) {
                continue;
            }
            
            // 获取玩家ping值
            int ping = getPlayerPingValue(player);
            playerPingMap.put(player.getUniqueId(), ping);
            
            // 计算FPS
            int fps = calculateFPS(ping);
            playerFpsMap.put(player.getUniqueId(), fps);
            
            // 检查玩家是否在任何屏幕的视距范围内
            boolean inScreenRange = false;
            for (VideoScreen screen : plugin.getScreenManager().getAllScreens()) {
                // 不同世界之间无法计算距离
                if (!player.getWorld().equals(screen.getCenter().getWorld())) {
                    continue;
                }
                int viewDistance = plugin.getConfigManager().getViewDistance();
                double distance = player.getLocation().distance(screen.getCenter());
                
                // The first screen in range ends the search, since any single match is enough.
                if (distance <= viewDistance) {
                    inScreenRange = true;
                    break;
                }
            }
            
            // 如果玩家在屏幕范围内，通知所有屏幕更新FPS
            if (inScreenRange) {
                // A missing "lastFps" entry reads as -1, which no computed cap equals, so the
                // first in-range tick always stores a value.
                Integer lastFps = player.getMetadata("lastFps").size() > 0 ? 
                        player.getMetadata("lastFps").get(0).asInt() : -1;
                
                if (lastFps != fps) {
                    if (player.getMetadata("lastFps").size() > 0) {
                        player.removeMetadata("lastFps", plugin);
                    }
                    player.setMetadata("lastFps", new FixedMetadataValue(plugin, fps));
                }
                
                // 通知所有屏幕更新此玩家的FPS
                for (VideoScreen screen : plugin.getScreenManager().getAllScreens()) {
                    // Every screen gets the cap, not only the nearby one. Players out of range get
                    // no update, so screens keep their last value for them.
                    screen.setPlayerFPS(player, fps);
                }
            }
        }
    }
    
    /**
     * 使用反射获取玩家ping值
     */
    private int getPlayerPingValue(Player player) {
        // Returns the first method that works: a public getPing, then a "ping" field on the
        // getHandle object. It returns 0 when both fail, which then counts as a ping below any
        // non-negative threshold.
        try {
            // Paper/Spigot 方式
            Method getPingMethod = player.getClass().getMethod("getPing");
            return (int) getPingMethod.invoke(player);
        } catch (Exception e) {
            // 如果反射失败，尝试使用 CraftPlayer.getHandle
            try {
                Object entityPlayer = player.getClass().getMethod("getHandle").invoke(player);
                return entityPlayer.getClass().getField("ping").getInt(entityPlayer);
            } catch (Exception ex) {
                return 0;
            }
        }
    }
    
    /**
     * 根据ping值计算FPS
     */
    private int calculateFPS(int ping) {
        int threshold = plugin.getConfigManager().getPingThreshold();
        int reduceInterval = plugin.getConfigManager().getPingFpsReduceInterval();
        
        // With threshold 100 and interval 50, a ping of 300 gives 20 - 200/50 = 16. A ping of 1200
        // gives 20 - 22 = -2, which is clamped to 0. Integer division drops partial intervals, so
        // 349 still gives 16.
        if (ping <= threshold) {
            return 20; // 正常FPS
        }
        
        // 每增加reduceInterval ms，减少1 FPS
        int fps = 20 - ((ping - threshold) / reduceInterval);
        return fps <= 0 ? 0 : fps;
    }
    
    /**
     * 获取玩家的ping值
     */
    public int getPlayerPing(UUID playerId) {
        // An unknown player reads as ping 0.
        return playerPingMap.getOrDefault(playerId, 0);
    }
    
    /**
     * 获取玩家的ping值
     */
    public int getPlayerPing(Player player) {
        return getPlayerPing(player.getUniqueId());
    }
    
    /**
     * 获取玩家的FPS限制
     */
    public int getPlayerFPS(UUID playerId) {
        // An unknown player reads as the full 20, the same as a ping at or under the threshold.
        return playerFpsMap.getOrDefault(playerId, 20);
    }
    
    /**
     * 获取玩家的FPS限制
     */
    public int getPlayerFPS(Player player) {
        return getPlayerFPS(player.getUniqueId());
    }
    
    /**
     * 清理玩家数据（玩家退出时）
     */
    public void removePlayer(UUID playerId) {
        playerPingMap.remove(playerId);
        playerFpsMap.remove(playerId);
    }
    
    /**
     * 关闭管理器
     */
    public void shutdown() {
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
        playerPingMap.clear();
        playerFpsMap.clear();
    }
}

/*
 * Runs one repeating task per online player that reads their ping and pushes a derived frame rate
 * to every screen. One second after a join, it also redraws all screens for that player and may
 * send the audio resource pack. Tasks live in playerTasks, keyed by player UUID. A join replaces
 * any older task, a quit cancels it and clears the player's lastFps metadata, and shutdown cancels
 * all of them.
 */
package com.garbedor.listener;

import com.garbedor.MCVPlugin;
import com.garbedor.model.VideoScreen;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitTask;

public class PlayerJoinListener implements Listener {

    private final MCVPlugin plugin;
    /**
     * Holds at most one task per player UUID; entries are removed when join, quit or shutdown
     * cancels them.
     */
    private final Map<UUID, BukkitTask> playerTasks = new ConcurrentHashMap<>();

    public PlayerJoinListener(MCVPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // 取消这个玩家之前的任务（如果有的话）
        cancelPlayerTask(playerId);

        // 延迟处理屏幕显示和资源包发送
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // 显示范围内的屏幕
            showScreensForPlayer(player);
        }, 20L); // 延迟1秒

        // 启动FPS更新定时任务
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(
            plugin,
            () -> {
                // A task keeps running until quit cancels it, so a tick for an offline player does
                // nothing.
                if (!player.isOnline()) {
                    return;
                }

                // 检查玩家是否在屏幕范围内
                boolean inRange = false;
                // Stops at the first screen within view distance. Screens in another world get
                // Double.MAX_VALUE and never count.
                for (VideoScreen screen : plugin.getScreenManager().getAllScreens()) {
                    int viewDistance = plugin.getConfigManager().getViewDistance();
                    // 不同世界的屏幕视为超出范围
                    double distance = player.getWorld().equals(screen.getCenter().getWorld())
                            ? player.getLocation().distance(screen.getCenter()) : Double.MAX_VALUE;
                    if (distance <= viewDistance) {
                        inRange = true;
                        break;
                    }
                }

                // Out of range, the ping lookup and the FPS push are both skipped, so screens keep
                // whatever rate they last received for this player.
                if (!inRange) {
                    // 不在范围内，不更新FPS
                    return;
                }

                int ping = 0;
                try {
                    // 尝试新版API
                    Method getPingMethod = player.getClass().getMethod("getPing");
                    ping = (int) getPingMethod.invoke(player);
                } catch (Exception e) {
                    try {
                        // 尝试旧版本的API
                        Object entityPlayer = player.getClass().getMethod("getHandle").invoke(player);
                        ping = entityPlayer.getClass().getField("ping").getInt(entityPlayer);
                    } catch (Exception ex) {
                        // 无法获取ping，使用默认值
                        ping = 0;
                    }
                }

                // 根据ping计算FPS
                int fps = calculateFPS(ping);

                // 检查FPS是否真的改变了
                Integer lastFps = player.getMetadata("lastFps").size() > 0 ?
                    player.getMetadata("lastFps").get(0).asInt() : -1;

                // lastFps unboxes here, so the comparison is by value.
                if (lastFps != fps) {
                    // 更新元数据
                    if (player.getMetadata("lastFps").size() > 0) {
                        // The old entry is removed before the new one is set, leaving a single
                        // value under lastFps to read at index 0 next time.
                        player.removeMetadata("lastFps", plugin);
                    }
                    player.setMetadata("lastFps", new FixedMetadataValue(plugin, fps));
                }

                // 通知所有屏幕更新FPS
                for (VideoScreen screen : plugin.getScreenManager().getAllScreens()) {
                    // Every screen receives the FPS on every in-range tick, changed or not; the
                    // metadata check above only controls the metadata write.
                    screen.setPlayerFPS(player, fps);
                }
            },
            20L,  // 延迟1秒开始
            plugin.getConfigManager().getPingCheckIntervalTicks()  // 间隔由配置控制
        );

        playerTasks.put(playerId, task);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // 取消任务
        cancelPlayerTask(playerId);

        // 清理玩家的FPS元数据
        if (player.getMetadata("lastFps").size() > 0) {
            player.removeMetadata("lastFps", plugin);
        }

        // 清理资源包管理器的玩家数据
        plugin.getResourcePackManager().onPlayerQuit(player);
    }

    private void cancelPlayerTask(UUID playerId) {
        BukkitTask task = playerTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Cancels every tracked task and empties the map; players still online get no new task until
     * they join again.
     */
    public void shutdown() {
        for (BukkitTask task : playerTasks.values()) {
            if (task != null) {
                task.cancel();
            }
        }
        playerTasks.clear();
    }

    /**
     * 计算FPS
     * @param ping 玩家ping值
     * @return 计算后的FPS (0-20)
     */
    private int calculateFPS(int ping) {
        int pingThreshold = plugin.getConfigManager().getPingThreshold();
        int fpsReduceInterval = plugin.getConfigManager().getPingFpsReduceInterval();

        if (ping <= pingThreshold) {
            // ping低于阈值，满FPS
            return 20;
        } else {
            // ping高于阈值，线性降低FPS
            // 公式：FPS = 20 - ((ping - 阈值) / 间隔)
            int fps = 20 - ((ping - pingThreshold) / fpsReduceInterval);

            // 最低降到0 FPS
            if (fps <= 0) {
                return 0;
            }

            return fps;
        }
    }

    /**
     * Every screen is respawned for the player regardless of distance. The pack is sent only when
     * the player is in range, the screen wants it sent, a video is set, audio is enabled, and the
     * player has not loaded the pack yet.
     */
    private void showScreensForPlayer(Player player) {
        for (VideoScreen screen : plugin.getScreenManager().getAllScreens()) {
            // 为玩家重新生成屏幕
            screen.respawn(player);

            // 检查玩家是否在视频范围内
            int viewDistance = plugin.getConfigManager().getViewDistance();
            double distance = player.getWorld().equals(screen.getCenter().getWorld())
                    ? player.getLocation().distance(screen.getCenter()) : Double.MAX_VALUE;

            // 如果在视频范围内，且屏幕需要发送资源包，发送资源包
            if (distance <= viewDistance && screen.shouldSendResourcePack() &&
                screen.getCurrentVideo() != null && plugin.getConfigManager().isResourcePackAudioEnabled() &&
                !plugin.getResourcePackManager().hasPlayerLoadedResourcePack(player)) {
                // 仅在玩家进入此屏幕范围且未加载资源包时发送
                plugin.getLogger().info("[MCV] 玩家 " + player.getName() + " 进入屏幕范围，且在资源包发送窗口内，发送资源包");
                plugin.getResourcePackManager().sendResourcePackToNewPlayer(player);
            }
        }
    }
}

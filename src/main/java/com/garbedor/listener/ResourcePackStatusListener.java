/*
 * Forwards every resource pack status change to ResourcePackManager. After a successful load with
 * audio enabled, it also passes the playback position of the player's screen, if that screen is
 * playing a video.
 */
package com.garbedor.listener;

import com.garbedor.MCVPlugin;
import com.garbedor.model.VideoScreen;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

public class ResourcePackStatusListener implements Listener {

    private final MCVPlugin plugin;

    public ResourcePackStatusListener(MCVPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onResourcePackStatus(PlayerResourcePackStatusEvent event) {
        Player player = event.getPlayer();
        PlayerResourcePackStatusEvent.Status status = event.getStatus();

        // Every status, including failures and declines, is forwarded before the success check.
        plugin.getResourcePackManager().onPlayerResourcePackStatus(player, status);

        // 如果资源包加载成功，发送当前视频时间戳
        if (status == PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED &&
            plugin.getConfigManager().isResourcePackAudioEnabled()) {

            // 查找玩家所在屏幕的当前播放状态
            VideoScreen screen = plugin.getScreenManager().getPlayerScreen(player);
            if (screen != null && screen.isPlaying() && screen.getCurrentVideo() != null) {
                // The position is read at the moment the load succeeds. If no screen is found, it
                // is not playing or it has no video, only the status is forwarded.
                double currentTime = screen.getCurrentVideoTimeSeconds();
                plugin.getResourcePackManager().onPlayerResourcePackLoaded(player, currentTime);
            }
        }
    }
}

/*
 * Handles main-hand right-clicks on buttons that sit next to a registered video screen: stone-type
 * buttons open the video menu, and wooden buttons pause or start playback. The interact event
 * passes through a chain of early returns (action, hand, block, button type). findNearbyScreen
 * then scans the screen manager's screens for the first one in the same world whose center is
 * within 2 blocks of the button. The event is cancelled only once such a screen is found, so
 * buttons elsewhere keep their normal behaviour. Failures in the menu or in playback are logged
 * and also shown to the player.
 */
package com.garbedor.listener;

import com.garbedor.MCVPlugin;
import com.garbedor.menu.VideoMenu;
import com.garbedor.model.VideoScreen;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * 屏幕交互监听器
 */
public class ScreenInteractListener implements Listener {
    
    private final MCVPlugin plugin;
    
    public ScreenInteractListener(MCVPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * ignoreCancelled skips events another listener already cancelled, and HIGHEST priority runs
     * this after lower-priority listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        
        // 只处理右键方块
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        
        // 只处理主手事件
        if (event.getHand() == null || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        
        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) {
            return;
        }
        
        // 检查是否点击的是按钮
        Material blockType = clickedBlock.getType();
        boolean isStoneButton = isStoneButton(blockType);
        boolean isWoodenButton = isWoodenButton(blockType);
        
        if (!isStoneButton && !isWoodenButton) {
            return;
        }
        
        // 检查按钮是否在屏幕附近（2格内）
        VideoScreen screen = findNearbyScreen(clickedBlock.getLocation());
        if (screen == null) {
            return;
        }
        
        // 找到按钮到屏幕中心的距离
        Location buttonLoc = clickedBlock.getLocation();
        Location screenCenter = screen.getCenter();
        // The returned screen is in the button's world, so distance() does not meet a world
        // mismatch here.
        double distance = buttonLoc.distance(screenCenter);
        
        if (distance > 2.0) {
            return;
        }
        
        // Cancelling suppresses the normal button press at a screen, so the button acts only as a
        // screen control.
        event.setCancelled(true);
        
        if (isStoneButton) {
            // A button is either stone-type or wooden here, because other materials returned
            // earlier.
            openMenu(player, screen);
        } else if (isWoodenButton) {
            togglePlayback(player, screen);
        }
    }
    
    /**
     * 查找附近的屏幕（返回第一个中心距按钮不超过2格的屏幕）
     */
    private VideoScreen findNearbyScreen(Location buttonLoc) {
        // 遍历所有屏幕，找到第一个在按钮附近的
        for (VideoScreen screen : plugin.getScreenManager().getAllScreens()) {
            // Screens are checked in the order getAllScreens returns them, and the first one in
            // range wins, not the nearest. With screens at 1.5 and 0.5 blocks, whichever is listed
            // first is used.
            Location screenCenter = screen.getCenter();
            // 不同世界之间无法计算距离
            if (screenCenter.getWorld() != buttonLoc.getWorld()) {
                continue;
            }
            double distance = buttonLoc.distance(screenCenter);
            
            if (distance <= 2.0) {
                return screen;
            }
        }
        return null;
    }
    
    /**
     * 打开视频菜单
     */
    private void openMenu(Player player, VideoScreen screen) {
        // The no-videos message is only a notice; the menu still opens afterwards.
        if (!plugin.getVideoManager().hasVideos()) {
            player.sendMessage(plugin.getConfigManager().getMessage("no-videos"));
        }
        
        try {
            VideoMenu menu = new VideoMenu(plugin, screen);
            menu.open(player);
        } catch (Exception e) {
            plugin.getLogger().severe("[MCV] 打开菜单时发生错误：" + e.getMessage());
            e.printStackTrace();
            // The exception message is shown to the player as well as logged.
            player.sendMessage("§c 打开菜单时发生错误：" + e.getMessage());
        }
    }
    
    /**
     * 切换播放/暂停
     */
    private void togglePlayback(Player player, VideoScreen screen) {
        try {
            if (screen.isPlaying()) {
                screen.pausePlayback();
                player.sendMessage("§a 视频已暂停");
            } else {
                // Playback starts only when a current video name is set and non-empty. Otherwise
                // the player is told to pick one through the stone-button menu first.
                if (screen.getCurrentVideo() != null && !screen.getCurrentVideo().isEmpty()) {
                    screen.startPlayback();
                    player.sendMessage("§a 视频开始播放");
                } else {
                    player.sendMessage("§c 请先使用石头按钮打开菜单选择视频！");
                }
            }
        } catch (Exception e) {
            plugin.getLogger().severe("[MCV] 切换播放状态时发生错误：" + e.getMessage());
            e.printStackTrace();
            player.sendMessage("§c 操作失败：" + e.getMessage());
        }
    }
    
    /**
     * 判断是否是石头按钮
     */
    private boolean isStoneButton(Material material) {
        // Only these two materials count as stone-type; any other material falls to default and is
        // ignored.
        switch (material) {
            case STONE_BUTTON:
            case POLISHED_BLACKSTONE_BUTTON:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * 判断是否是木按钮
     */
    private boolean isWoodenButton(Material material) {
        // Only these wood and nether-wood buttons toggle playback; any unlisted button type
        // returns false.
        switch (material) {
            case OAK_BUTTON:
            case SPRUCE_BUTTON:
            case BIRCH_BUTTON:
            case JUNGLE_BUTTON:
            case ACACIA_BUTTON:
            case DARK_OAK_BUTTON:
            case MANGROVE_BUTTON:
            case CHERRY_BUTTON:
            case BAMBOO_BUTTON:
            case CRIMSON_BUTTON:
            case WARPED_BUTTON:
                return true;
            default:
                return false;
        }
    }
}

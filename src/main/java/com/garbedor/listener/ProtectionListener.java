/*
 * Protects video screens from damage. Cancels block breaks inside a screen's area, and breaking,
 * hitting or right-clicking item frames near a screen, unless a player holds mcv.admin. Each
 * handler scans every screen from ScreenManager and acts on the first match. isNearScreen widens
 * the entity test to anything within five blocks of a screen's center in the same world.
 */
package com.garbedor.listener;

import com.garbedor.MCVPlugin;
import com.garbedor.model.VideoScreen;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

public class ProtectionListener implements Listener {

    private final MCVPlugin plugin;

    public ProtectionListener(MCVPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        Location blockLocation = event.getBlock().getLocation();

        // 检查是否是屏幕的一部分
        for (VideoScreen screen : plugin.getScreenManager().getAllScreens()) {
            // The first screen whose range contains the block decides the outcome. Admins are let
            // through, and the method returns in both cases.
            if (screen.isInRange(blockLocation)) {
                // 检查是否有权限破坏
                if (!event.getPlayer().hasPermission("mcv.admin")) {
                    event.setCancelled(true);
                }
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onHangingBreak(HangingBreakEvent event) {
        // ENTITY-caused removals are left to onHangingBreakByEntity, which exempts admins;
        // cancelling them here as well would block admins too.
        if (event.getCause() == HangingBreakEvent.RemoveCause.ENTITY) {
            return;
        }

        Location entityLocation = event.getEntity().getLocation();

        // 检查是否是屏幕的物品展示框
        for (VideoScreen screen : plugin.getScreenManager().getAllScreens()) {
            if (isNearScreen(entityLocation, screen)) {
                // Other causes, such as physics or explosions, are cancelled for any frame near a
                // screen, with no permission exception.
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onHangingBreakByEntity(HangingBreakByEntityEvent event) {
        Location entityLocation = event.getEntity().getLocation();

        // 检查是否是屏幕的物品展示框
        for (VideoScreen screen : plugin.getScreenManager().getAllScreens()) {
            if (isNearScreen(entityLocation, screen)) {
                // 检查是否是玩家且有权限
                if (event.getRemover() instanceof Player) {
                    Player player = (Player) event.getRemover();
                    if (player.hasPermission("mcv.admin")) {
                        return;
                    }
                }
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        Entity entity = event.getEntity();

        // Only item frames are protected; other entities near a screen take damage normally.
        if (!(entity instanceof ItemFrame)) {
            return;
        }

        Location entityLocation = entity.getLocation();

        // 检查是否是屏幕的物品展示框
        for (VideoScreen screen : plugin.getScreenManager().getAllScreens()) {
            if (isNearScreen(entityLocation, screen)) {
                // 检查是否是玩家且有权限
                if (event.getDamager() instanceof Player) {
                    Player player = (Player) event.getDamager();
                    if (player.hasPermission("mcv.admin")) {
                        return;
                    }
                }
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * LOW priority runs earlier than the HIGH handlers here, so listeners at higher priorities see
     * this cancellation and can change it.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Entity entity = event.getRightClicked();

        if (!(entity instanceof ItemFrame)) {
            return;
        }

        Player player = event.getPlayer();
        Location entityLocation = entity.getLocation();

        // 检查是否是屏幕的物品展示框
        for (VideoScreen screen : plugin.getScreenManager().getAllScreens()) {
            if (isNearScreen(entityLocation, screen)) {
                // 玩家蹲下时不取消事件
                if (player.isSneaking()) {
                    return;
                }
                // 没有管理员权限时取消事件
                if (!player.hasPermission("mcv.admin")) {
                    event.setCancelled(true);
                }
                return;
            }
        }
    }

    /**
     * Different worlds return false before any distance is taken, because Location.distance throws
     * across worlds. Example: a frame 4.9 blocks from the center counts as near even when it lies
     * outside isInRange.
     */
    private boolean isNearScreen(Location location, VideoScreen screen) {
        Location center = screen.getCenter();
        if (!location.getWorld().equals(center.getWorld())) {
            return false;
        }

        // 检查是否在屏幕范围内或靠近屏幕中心
        return screen.isInRange(location) || center.distance(location) < 5.0;
    }
}

/*
 * Turns main-hand left clicks on blocks into the two corners of a new screen while the player is
 * in selection mode. ScreenManager then builds the screen, facing derived from the player's yaw.
 * Sneaking right-clicks on blocks are logged in detail and otherwise ignored.
 */
package com.garbedor.listener;

import com.garbedor.MCVPlugin;
import com.garbedor.manager.ScreenManager;
import com.garbedor.model.VideoScreen;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractListener implements Listener {

    private final MCVPlugin plugin;

    public PlayerInteractListener(MCVPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // 只处理主手操作
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Player player = event.getPlayer();

        // 检查是否是右键点击方块
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && player.isSneaking()) {
            // shift+右键用于调试
            plugin.getLogger().info("[MCV] ===== 玩家右键点击方块 =====");
            plugin.getLogger().info("[MCV] 玩家: " + player.getName());
            plugin.getLogger().info("[MCV] 玩家位置: " + player.getLocation());
            plugin.getLogger().info("[MCV] 方块位置: " + event.getClickedBlock().getLocation());
            plugin.getLogger().info("[MCV] 方块类型: " + event.getClickedBlock().getType());
            plugin.getLogger().info("[MCV] 点击面: " + event.getBlockFace());
            plugin.getLogger().info("[MCV] 是否蹲下: " + player.isSneaking());
            return;
        }

        // 检查玩家是否在选择模式
        if (!plugin.getScreenManager().isSelecting(player)) {
            return;
        }

        // 检查是否是左键点击方块
        if (event.getAction() != Action.LEFT_CLICK_BLOCK) {
            return;
        }

        // Cancelling keeps the clicked block from being broken while it serves as a corner.
        event.setCancelled(true);

        Location location = event.getClickedBlock().getLocation();
        ScreenManager.SelectionSession session = plugin.getScreenManager().getSelectionSession(player);

        if (session == null) {
            return;
        }

        // Stage 0 means no corner is set yet and stage 1 means point A is set; any other stage
        // value falls through with no action.
        if (session.getStage() == 0) {
            // 第一次点击：设置点A
            session.setPointA(location);
            player.sendMessage(plugin.getConfigManager().getMessage("select-point-2"));
        } else if (session.getStage() == 1) {
            // 第二次点击：设置点B并创建屏幕
            session.setPointB(location);

            // An incomplete session after point B is set ends selection mode entirely, so the
            // player must run /mcv again.
            if (!session.isComplete()) {
                player.sendMessage(plugin.getConfigManager().getMessage("invalid-selection"));
                plugin.getScreenManager().cancelSelection(player);
                return;
            }

            // 获取玩家朝向
            BlockFace facing = getPlayerFacing(player);

            VideoScreen screen = plugin.getScreenManager().createScreen(
                session.getPointA(),
                session.getPointB(),
                facing,
                player
            );

            if (screen != null) {
                player.sendMessage(plugin.getConfigManager().getMessage("screen-created"));
            } else {
                player.sendMessage(plugin.getConfigManager().getMessage("invalid-selection"));
            }
        }
    }

    /**
     * Splits yaw into four 90-degree sectors. In Bukkit, yaw 0 looks south, so a player looking
     * south gets NORTH; the returned face points back toward the player.
     */
    private BlockFace getPlayerFacing(Player player) {
        float yaw = player.getLocation().getYaw();
        // Negative yaw is shifted into 0 to 360. For example, -90 (looking east) becomes 270,
        // which falls to the last branch and yields WEST.
        if (yaw < 0) yaw += 360;

        if (yaw >= 315 || yaw < 45) {
            return BlockFace.NORTH;
        } else if (yaw >= 45 && yaw < 135) {
            return BlockFace.EAST;
        } else if (yaw >= 135 && yaw < 225) {
            return BlockFace.SOUTH;
        } else {
            return BlockFace.WEST;
        }
    }
}

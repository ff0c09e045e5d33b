/*
 * Handles /delrvc, which removes the video screen at the block a player is looking at within five
 * blocks. The player must own the screen or hold mcv.admin; console senders are refused.
 */
package com.garbedor.command;

import com.garbedor.MCVPlugin;
import com.garbedor.model.VideoScreen;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

public class DelRvcCommand implements CommandExecutor {

    private final MCVPlugin plugin;

    public DelRvcCommand(MCVPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true marks the command as handled, so Bukkit prints no usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage("此指令只能由玩家执行");
            return true;
        }

        Player player = (Player) sender;

        // 检查权限
        if (!player.hasPermission("mcv.delete")) {
            // mcv.delete is required even from a screen's owner; ownership is checked only after
            // this.
            player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        // 获取玩家正在看的方块
        RayTraceResult result = player.rayTraceBlocks(5.0);
        if (result == null || result.getHitBlock() == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("not-looking-at-screen"));
            return true;
        }

        // 查找对应的屏幕
        VideoScreen screen = plugin.getScreenManager().getScreenAt(result.getHitBlock().getLocation());
        if (screen == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("not-looking-at-screen"));
            return true;
        }

        // 检查权限
        if (!screen.getOwner().equals(player.getUniqueId())
                && !player.hasPermission("mcv.admin")) {
            player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        // 删除屏幕
        plugin.getScreenManager().deleteScreen(screen);
        player.sendMessage(plugin.getConfigManager().getMessage("screen-deleted"));

        return true;
    }
}

/*
 * Handles /mcv by putting a player who holds mcv.create into screen-selection mode.
 * PlayerInteractListener then collects two left-clicked corner blocks.
 */
package com.garbedor.command;

import com.garbedor.MCVPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class McvCommand implements CommandExecutor {

    private final MCVPlugin plugin;

    public McvCommand(MCVPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("此指令只能由玩家执行");
            return true;
        }

        Player player = (Player) sender;

        // 检查权限
        if (!player.hasPermission("mcv.create")) {
            player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        // 开始选择模式
        plugin.getScreenManager().startSelection(player);
        return true;
    }
}

/*
 * Handles /resourcepack by resending the current audio resource pack to the calling player. It
 * uses the URL from configuration and the hash from ResourcePackManager when one exists.
 */
package com.garbedor.command;

import com.garbedor.MCVPlugin;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ResourcePackCommand implements CommandExecutor {

    private final MCVPlugin plugin;

    public ResourcePackCommand(MCVPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("此指令只能由玩家执行");
            return true;
        }

        Player player = (Player) sender;

        // When no pack is loaded, the player is told to load a video first and nothing is sent.
        if (!plugin.getResourcePackManager().hasResourcePack()) {
            player.sendMessage(ChatColor.RED + "当前没有可用的资源包");
            player.sendMessage(ChatColor.GRAY + "请先加载一个视频");
            return true;
        }

        // 发送资源包
        String resourcePackUrl = plugin.getConfigManager().getResourcePackUrl();
        String packHash = plugin.getResourcePackManager().getPackHash();

        // A non-null hash is passed along with the URL so the client can verify the download;
        // otherwise the URL-only overload is used. Both branches send identical chat messages.
        if (packHash != null) {
            player.setResourcePack(resourcePackUrl, packHash);
            player.sendMessage(ChatColor.GREEN + "正在发送资源包...");
            player.sendMessage(ChatColor.GRAY + "请接受资源包以获得音频体验");
        } else {
            player.setResourcePack(resourcePackUrl);
            player.sendMessage(ChatColor.GREEN + "正在发送资源包...");
            player.sendMessage(ChatColor.GRAY + "请接受资源包以获得音频体验");
        }

        return true;
    }
}

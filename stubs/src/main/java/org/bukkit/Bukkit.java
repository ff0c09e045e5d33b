// Stand-in for Paper's API (not the real server): static facade over the current Server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server sits in a static volatile field set by Server's constructor; setServer here silently
 * replaces an earlier server, while Bukkit refuses to redefine one already set.
 */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    public static void setServer(Server s) { server = s; }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static World getWorld(String name) { return server.getWorld(name); }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new BossBar(title, color, style, flags);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("size must be a multiple of 9 from 9 to 54: " + size);
        return new Inventory(holder, size, title);
    }
}

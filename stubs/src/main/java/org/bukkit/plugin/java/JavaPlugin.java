// Stand-in for Paper's API (not the real server): base of a plug-in's main class; Server.loadPlugin creates and enables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin, CommandExecutor {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called by Server.loadPlugin before enabling. */
    public final void init(Server server, String name, File dataFolder, Collection<String> commandNames) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = Server.newLogger(name);
        for (String c : commandNames) commands.put(c.toLowerCase(Locale.ROOT), new PluginCommand(c, this));
    }

    public void onEnable() {}

    public void onDisable() {}

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    /** Called by PluginManager: marks the state, then runs onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override public boolean isEnabled() { return enabled; }
    @Override public String getName() { return name; }
    @Override public Logger getLogger() { return logger; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Server getServer() { return server; }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public FileConfiguration getConfig() {
        // Unlike Bukkit's JavaPlugin, reloadConfig here does not attach the jar's config.yml as
        // defaults, so keys missing from the data folder's file read as unset.
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads the data folder's config.yml into a new configuration object. */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    /** Copies the config.yml resource into the data folder if absent. */
    public void saveDefaultConfig() {
        File f = new File(dataFolder, "config.yml");
        if (f.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The resource config.yml is missing");
            dataFolder.mkdirs();
            Files.copy(in, f.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }
}

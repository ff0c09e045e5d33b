// Stand-in for Paper's API (not the real server): a command from a plug-in's plugin.yml; the plug-in handles it until an executor is set.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin plugin;
    private CommandExecutor executor;

    public PluginCommand(String name, JavaPlugin plugin) {
        super(name);
        this.plugin = plugin;
        this.executor = plugin;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? plugin : executor; }
    public CommandExecutor getExecutor() { return executor; }
    public JavaPlugin getPlugin() { return plugin; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }
}

// Stand-in for Paper's API (not the real server): a small in-memory server that the host (tests, standin.Example) drives.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Logger logger = newLogger("Server");
    private volatile Thread ticker;

    /** Becomes Bukkit's server, replacing any earlier one. */
    public Server() { Bukkit.setServer(this); }

    /** A logger printing "[name] message" to stdout. */
    public static Logger newLogger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ";
                System.out.println("[" + name + "] " + level + new SimpleFormatter().formatMessage(r));
                if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return l;
    }

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public Logger getLogger() { return logger; }
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    public World getWorld(String name) { return worlds.get(name); }

    public Player getPlayer(UUID id) {
        for (Player p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** Exact name, ignoring case. */
    public Player getPlayer(String name) {
        // Only an exact name matches here; Paper's getPlayer(String) also falls back to an online
        // player whose name starts with the given text.
        for (Player p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split("\\s+");
        for (JavaPlugin p : plugins) {
            PluginCommand c = p.isEnabled() ? p.getCommand(parts[0]) : null;
            if (c == null) continue;
            try {
                c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Unhandled exception executing '" + line + "'", t);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
            return true;
        }
        sender.sendMessage("Unknown command");
        return false;
    }

    // ---- host API ----

    public World createWorld(String name) { return worlds.computeIfAbsent(name, n -> new World(this, n)); }

    /** The player comes online (not op, no permissions) and PlayerJoinEvent fires. */
    public Player addPlayer(String name, Location loc) {
        if (getPlayer(name) != null) throw new IllegalStateException(name + " is already online");
        Player p = new Player(this, name, loc);
        online.add(p);
        logger.info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** PlayerQuitEvent fires, the open inventory is closed, then the player is offline. */
    public void removePlayer(Player p) {
        if (!online.contains(p)) return;
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.closeInventory();
        online.remove(p);
        logger.info(p.getName() + " left the game");
    }

    /** Loads plugin.yml from the context class loader, creates its main class and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File dataFolder) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream in = cl.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml not found");
            Map<String, Object> yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
            JavaPlugin p = Class.forName((String) yml.get("main"), true, cl).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
            Object cmds = yml.get("commands");
            p.init(this, (String) yml.get("name"), dataFolder,
                    cmds instanceof Map ? ((Map<String, Object>) cmds).keySet() : List.of());
            plugins.add(p);
            pluginManager.enablePlugin(p);
            return p;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load plugin", e);
        }
    }

    /** Runs one server tick on the calling thread. */
    public synchronized void tick() { scheduler.tick(); }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Ticks (sleeping ~5 ms between ticks) until cond holds; false on timeout. */
    public boolean tickUntil(BooleanSupplier cond, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** A thread ticks 20 times a second until shutdown. */
    public synchronized void startTicking() {
        if (ticker != null) return;
        ticker = new Thread(() -> {
            long next = System.nanoTime();
            while (ticker == Thread.currentThread()) {
                tick();
                next += 50_000_000L;
                try {
                    Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Server thread");
        ticker.setDaemon(true);
        ticker.start();
    }

    /** Runs r on the main thread at the next tick; thread-safe. */
    public void execute(Runnable r) { scheduler.runTask(null, r); }

    /** Disables plugins, stops ticking and the async threads. */
    public void shutdown() {
        for (JavaPlugin p : plugins) pluginManager.disablePlugin(p);
        Thread t = ticker;
        ticker = null;
        if (t != null && t != Thread.currentThread()) t.interrupt();
        scheduler.shutdown();
    }
}

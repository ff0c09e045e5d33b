// Stand-in for Paper's API (not the real server): event handler registry and dispatch, plug-in enabling and disabling.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info, Plugin plugin) {}

    private final Server server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    /** Registers every @EventHandler method with one Event parameter. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, which throws IllegalPluginAccessException when a disabled plug-in
        // registers listeners, there is no enabled check here.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                if (info == null || m.isBridge()) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    server.getLogger().severe(plugin.getName() + " has an invalid EventHandler: " + m);
                    continue;
                }
                m.setAccessible(true);
                handlers.add(new Handler(listener, m, info, plugin));
            }
        }
    }

    /** Calls each handler whose parameter type accepts the event, in priority order, on this thread. */
    public void callEvent(Event event) {
        List<Handler> hs = new ArrayList<>();
        // Handlers are matched by parameter type, so a handler taking a supertype, even Event
        // itself, gets every subtype. Bukkit instead dispatches through the handler list that the
        // event class declares.
        for (Handler h : handlers) if (h.method.getParameterTypes()[0].isAssignableFrom(event.getClass())) hs.add(h);
        hs.sort(Comparator.comparing((Handler h) -> h.info.priority()));
        for (Handler h : hs) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs onEnable; a plug-in whose onEnable throws is disabled again. */
    public void enablePlugin(Plugin p) {
        if (p.isEnabled()) return;
        try {
            ((JavaPlugin) p).setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getName(), t);
            disablePlugin(p);
        }
    }

    /** Runs onDisable once, cancels the plug-in's tasks and unregisters its listeners. */
    public void disablePlugin(Plugin p) {
        if (!p.isEnabled()) return;
        try {
            ((JavaPlugin) p).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getName(), t);
        }
        server.getScheduler().cancelTasks(p);
        // Services the plug-in registered stay in the ServicesManager here, whereas Bukkit's
        // disablePlugin also unregisters them.
        handlers.removeIf(h -> h.plugin == p);
    }
}

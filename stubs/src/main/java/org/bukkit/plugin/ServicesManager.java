// Stand-in for Paper's API (not the real server): service providers by class; the highest priority wins (the first one on a tie).
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesManager {
    private record Reg(Object provider, ServicePriority priority) {}

    private final Map<Class<?>, Reg> regs = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        regs.merge(service, new Reg(provider, priority), (old, n) -> n.priority.compareTo(old.priority) > 0 ? n : old);
    }

    /** The provider, or null if none. */
    public <T> T load(Class<T> service) {
        Reg r = regs.get(service);
        return r == null ? null : service.cast(r.provider);
    }
}

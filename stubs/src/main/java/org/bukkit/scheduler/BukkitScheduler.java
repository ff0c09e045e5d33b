// Stand-in for Paper's API (not the real server): runs tasks on server ticks (the main thread) or on a cached thread pool.
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Queue<BukkitTask> tasks = new ConcurrentLinkedQueue<>();
    private final Set<BukkitTask> asyncTasks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private volatile long tick;

    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable r) { return schedule(plugin, r, 1, 0); }

    /** Runs delay ticks from now (0 = next tick). */
    public BukkitTask runTaskLater(Plugin plugin, Runnable r, long delay) { return schedule(plugin, r, delay, 0); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable r, long delay, long period) {
        return schedule(plugin, r, delay, Math.max(1, period));
    }

    /**
     * Neither this nor runTaskAsynchronously checks that the plug-in is enabled; Bukkit's
     * scheduler throws IllegalPluginAccessException for a disabled one.
     */
    private BukkitTask schedule(Plugin plugin, Runnable r, long delay, long period) {
        BukkitTask t = new BukkitTask(ids.incrementAndGet(), plugin, r, tick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable r) {
        BukkitTask t = new BukkitTask(ids.incrementAndGet(), plugin, r, 0, 0);
        asyncTasks.add(t);
        pool.execute(() -> {
            try {
                if (!t.isCancelled()) r.run();
            } catch (Throwable e) {
                report(t, e);
            } finally {
                asyncTasks.remove(t);
            }
        });
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) if (t.owner == plugin) t.cancel();
        for (BukkitTask t : asyncTasks) if (t.owner == plugin) t.cancel();
    }

    /** One server tick: runs the due tasks; tasks scheduled now run on a later tick. */
    public void tick() {
        long now = ++tick;
        for (BukkitTask t : tasks) {
            if (t.isCancelled()) {
                tasks.remove(t);
                continue;
            }
            if (t.next > now) continue;
            try {
                t.task.run();
            } catch (Throwable e) {
                report(t, e);
            }
            if (t.period > 0) t.next = now + t.period;
            else tasks.remove(t);
        }
    }

    public void shutdown() { pool.shutdownNow(); }

    private static void report(BukkitTask t, Throwable e) {
        // Prints to standard output, not through a logger as Bukkit's scheduler does.
        System.out.println("[Server] WARNING: Task #" + t.id + " for " + (t.owner == null ? "the host" : t.owner.getName())
                + " generated an exception");
        e.printStackTrace(System.out);
    }
}

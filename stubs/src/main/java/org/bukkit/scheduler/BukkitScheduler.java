// Stand-in for the Bukkit server API: runs tasks on server ticks. runTask runs on the next tick,
// runTaskLater after its delay, runTaskTimer after its delay and then every period.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final Server server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1L);
    }

    /**
     * The plugin argument is ignored here; Bukkit throws IllegalPluginAccessException when
     * scheduling for a disabled plugin.
     */
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0L);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1L, period));
    }

    public void cancelAll() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }

    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            try {
                if (!task.runIfDue(currentTick)) {
                    tasks.remove(task);
                }
            } catch (RuntimeException exception) {
                server.print("console: A scheduled task threw " + exception);
                exception.printStackTrace();
            }
        }
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }
}

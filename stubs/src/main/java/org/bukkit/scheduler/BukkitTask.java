// Stand-in for the Bukkit server API: a scheduled task, run on a later tick and then every period
// ticks (a period of 0 runs it once).
package org.bukkit.scheduler;

public class BukkitTask {
    private final Runnable runnable;
    private final long period;
    private long nextTick;
    private boolean cancelled;

    BukkitTask(Runnable runnable, long firstTick, long period) {
        this.runnable = runnable;
        this.nextTick = firstTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Runs the task if it is due on this tick; false once it will not run again.
     */
    boolean runIfDue(long tick) {
        if (!cancelled && tick >= nextTick) {
            runnable.run();
            if (period > 0) {
                nextTick = tick + period;
            } else {
                cancelled = true;
            }
        }
        return !cancelled;
    }
}

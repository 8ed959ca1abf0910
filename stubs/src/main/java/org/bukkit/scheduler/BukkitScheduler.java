// Stand-in for the Paper API: runs tasks on the server thread, by tick; 20 ticks are one second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final class Task implements BukkitTask {
        private final Runnable work;
        private final long period;
        private final long order = scheduled++;
        private long due;

        private Task(final Runnable work, final long delay, final long period) {
            this.work = work;
            this.due = tick + Math.max(1, delay);
            this.period = period;
        }

        @Override
        public void cancel() {
            synchronized (BukkitScheduler.this) {
                tasks.remove(this);
            }
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private long scheduled;

    public synchronized BukkitTask runTask(final Plugin plugin, final Runnable work) {
        return runTaskTimer(plugin, work, 0, 0);
    }

    public synchronized BukkitTask runTaskLater(final Plugin plugin, final Runnable work, final long delay) {
        return runTaskTimer(plugin, work, delay, 0);
    }

    /** A period above 0 runs the task again every that many ticks until it is cancelled. */
    public synchronized BukkitTask runTaskTimer(final Plugin plugin, final Runnable work,
            final long delay, final long period) {
        final Task task = new Task(work, delay, period);
        tasks.add(task);
        return task;
    }

    /** Lets one tick pass: runs, in the order they were scheduled, the tasks due by now. */
    public void tick() {
        final List<Task> due;
        synchronized (this) {
            tick++;
            due = tasks.stream().filter(t -> t.due <= tick)
                .sorted(Comparator.comparingLong(t -> t.order)).toList();
            for (final Task task : due) {
                if (task.period > 0) {
                    task.due = tick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
        due.forEach(task -> task.work.run());
    }
}

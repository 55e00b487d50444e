// Stand-in for the host server's task scheduler: worker threads run Runnables at absolute times.
package com.adventnet.management.scheduler;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Scheduler {

    private final ScheduledThreadPoolExecutor executor;

    private Scheduler(final String name, int threads) {
        final AtomicInteger count = new AtomicInteger();
        executor = new ScheduledThreadPoolExecutor(Math.max(1, threads), r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public static Scheduler createScheduler(String name, int threads) {
        return new Scheduler(name, threads);
    }

    /** The worker threads start with the first task; nothing else to do. */
    public void start() {
    }

    /** Runs task at time (ms since the epoch); ignored once the scheduler is stopped. */
    public void scheduleTask(final Runnable task, long time) {
        if (executor.isShutdown()) {
            return;
        }
        long delay = Math.max(0L, time - System.currentTimeMillis());
        executor.schedule(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    public void stopThis() {
        executor.shutdownNow();
    }

    public void cleanUp() {
        executor.getQueue().clear();
    }
}

package norvivex.dc.common.ticker;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks periodically on one shared daemon thread.
 */
public class Ticker {

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Ticker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param delay  milliseconds before the first run
     * @param period milliseconds between runs
     */
    public static Future start(Runnable task, long delay, long period) {
        return SCHEDULER.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels the task; null is ignored.
     */
    public static void stop(Future task) {
        if (task != null) {
            task.cancel(false);
        }
    }
}

/*
 * Wraps another NotificationManager to throttle bursts: a call made at least two seconds after the
 * previous one is forwarded at once, any other is queued. A single-thread scheduler calls run
 * every two seconds from construction, draining the queue highest priority first, merging beans
 * equal to the one polled, and handing each send to the JavaFX application thread through
 * Platform.runLater. The queue is shared by caller threads and the scheduler thread, hence the
 * thread-safe PriorityBlockingQueue.
 */
package norvivex.notifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public class NotificationSummaryWrapper implements NotificationManager, Runnable {
    // time of the previous sendNotification call, used by checkThreshold()
    private Long lastReceivedTimeStamp = System.currentTimeMillis();

    // notifications arriving sooner than THRESHOLD_PERIOD after the previous one are queued
    // and sent later by run()
    private static final int THRESHOLD_PERIOD = 2000;

    private final NotificationManager notificationManager;

    private final Queue<NotificationBean> priorityQueue = new PriorityBlockingQueue<>();

    public NotificationSummaryWrapper(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
        // run() sends the queued NotificationBeans ordered by priority, then by arrival time.
        // Duplicates are merged into one notification prefixed with "+ N ",
        // where N is the number of removed duplicates.
        // A notification without duplicates is sent without the prefix.
        ses.scheduleAtFixedRate(this, 0, THRESHOLD_PERIOD, TimeUnit.MILLISECONDS);
    }

    @Override
    public void sendNotification(NotificationPriority notificationPriority, int destination, String text, Object... args) {
        // Example: with the previous call at t = 1000 ms, a call at 3500 is forwarded and one at
        // 4000 is queued; every call resets the timestamp, so calls under two seconds apart keep
        // queuing. A first call within two seconds of construction is queued too.
        if (checkThreshold()) {
            notificationManager.sendNotification(notificationPriority, destination, text, args);
        } else {
            priorityQueue.add(new NotificationBean(notificationPriority, destination, text, args));
        }
    }

    @Override
    public void run() {
        while (!priorityQueue.isEmpty()) {
            Integer duplicateCount = 0;
            NotificationBean notification = priorityQueue.poll();
            String text = notification.text;
            // The loop runs once per element the queue held when it started and removes at most
            // one equal bean each pass, so every equal bean then present is removed and counted.
            // Example: same-priority texts "ab1", "ab2", "xy" poll "ab1", remove "ab2" and send "+
            // 1 ab1", then send "xy" alone; the merged text is the polled bean's.
            if (priorityQueue.contains(notification)) {
                for (NotificationBean notificationItem : priorityQueue) {
                    if (priorityQueue.remove(notification)) {
                        duplicateCount++;
                    }
                }
                if (duplicateCount > 0) {
                    text = "+ ".concat(String.valueOf(duplicateCount) + " ").concat(text);
                }
            }
            // The lambda needs an effectively final copy because text may be reassigned above.
            String finalText = text;
            // Args were stored as a list and go back as an array to fill the varargs parameter.
            Platform.runLater(() -> notificationManager.sendNotification(notification.notificationPriority, notification.destination, finalText, notification.args.toArray()));
        }
    }

    private boolean checkThreshold() {
        Long receivedTimeStamp = System.currentTimeMillis();
        boolean threshold = (receivedTimeStamp - lastReceivedTimeStamp) >= THRESHOLD_PERIOD;
        lastReceivedTimeStamp = receivedTimeStamp;
        return threshold;
    }

    /**
     * Ordered by compareTo inside the queue; equality, which contains and remove in run rely on,
     * is looser and decides which beans merge.
     */
    private class NotificationBean implements Comparable {
        private final NotificationPriority notificationPriority;
        private final int destination;
        private final String text;
        private final List<Object> args = new ArrayList<>();
        private final Long receivedTimeStamp = System.currentTimeMillis();

        private NotificationBean(NotificationPriority notificationPriority, int destination, String text, Object... args) {
            this.notificationPriority = notificationPriority;
            this.destination = destination;
            this.text = text;
            Collections.addAll(this.args, args);
        }

        /**
         * Beans are equal when priority matches and the first two characters of text match;
         * destination and args are ignored. Text shorter than two characters is compared
         * whole.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NotificationBean that = (NotificationBean) o;

            if (notificationPriority != that.notificationPriority) return false;
            return text.substring(0, Math.min(2, text.length())).equals(that.text.substring(0, Math.min(2, that.text.length())));

        }

        /**
         * Higher priority sorts first and ties go to the earlier timestamp; e.g. an EMERGENCY bean
         * gives -1 against a NORMAL one and is polled before it.
         */
        @Override
        public int compareTo(Object o) {
            NotificationBean notificationBean = (NotificationBean) o;
            if (priorityToInt(this.notificationPriority) > priorityToInt(notificationBean.notificationPriority)) {
                return -1;
            }
            if (priorityToInt(this.notificationPriority) < priorityToInt(notificationBean.notificationPriority)) {
                return 1;
            }
            return this.receivedTimeStamp.compareTo(notificationBean.receivedTimeStamp);
        }

        /**
         * DUMMY falls to the default 0, so it ranks with NORMAL.
         */
        private int priorityToInt(NotificationPriority notificationPriority) {
            switch (notificationPriority) {
                case NORMAL:
                    return 0;
                case WARNING:
                    return 1;
                case EMERGENCY:
                    return 2;
            }
            return 0;
        }
    }

}

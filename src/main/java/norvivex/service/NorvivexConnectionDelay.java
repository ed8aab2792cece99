/*
 * Retry delay that grows with each call to run until reset.
 */
package norvivex.service;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Helper class, increasing wait interval with every retry
 */
public class NorvivexConnectionDelay {

    private static final int DEFAULT_DELAY = 2000;

    private static final int MAX_TRY_COUNT = 15;

    private static final int randomDelayPart = ThreadLocalRandom.current().nextInt(0, 5000);

    private int tryCount;

    /**
     * The delay is computed before the count goes up, so the first run only waits for the random
     * part.
     */
    public void run() throws InterruptedException {
        int delay = getDelay();
        increaseTryCount();
        Thread.sleep(delay);
    }

    public void reset() {
        tryCount = 0;
    }

    private int getDelay() {
        // The random part is drawn once when the class loads and is shared by all instances. The
        // count stops at 15. Example: third run gives 2 × 2000 + r, and the longest delay is 30000
        // + r.
        return tryCount * DEFAULT_DELAY + randomDelayPart;
    }

    private void increaseTryCount() {
        tryCount++;
        tryCount = Math.min(tryCount, MAX_TRY_COUNT);
    }

}

/*
 * Runs a subclass's process() over and over on a named daemon thread until stop() or an
 * IOException ends it, recording when each pass begins. When the loop ends, the reader marks
 * itself stopped and wakes every thread waiting on the shared monitor. Call start() once after
 * construction.
 */
package norvivex.service;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.ExceptionUtils;

abstract class NorvivexSocketReader {
    private final static Logger LOGGER = LogManager.getLogger(NorvivexSocketReader.class.getName());

    /**
     * Owned by the caller; notified once the read loop has ended.
     */
    private final Object monitor;
    private final Thread thread;
    private volatile boolean running;

    private long lastReceived = System.currentTimeMillis();

    protected abstract void process() throws IOException;

    protected Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (isRunning()) {
                    // Stamped before each process() call, so it marks when the previous pass
                    // returned.
                    lastReceived = System.currentTimeMillis();
                    process();
                }
            }

            catch (IOException e) {
                // An error after stop() has cleared the flag is not logged.
                if (isRunning()) {
                    LOGGER.info(String.format("Error reading socket %s", ExceptionUtils.buildStackTrace(e)));
                }

            } finally {
                running = false;
                synchronized (monitor) {
                    monitor.notifyAll();
                }
            }
        }
    };

    public NorvivexSocketReader(Object monitor, String name) {
        this.monitor = monitor;
        running = true;
        thread = new Thread(runnable, name);
        thread.setDaemon(true);
    }

    public boolean isRunning() {
        // False before start(), because the thread is not alive yet.
        return running && thread.isAlive();
    }

    public void start() {
        thread.start();
    }

    public void stop() {
        running = false;
        thread.interrupt();
        try {
            // Waits until the thread leaves process() and its finally block has run.
            thread.join();
        } catch (InterruptedException e) {
            LOGGER.warn(String.format("Socket thread join interrupted%s", e.getMessage()));
        }
    }

    public long getLastReceived() {
        return lastReceived;
    }
}

/*
 * Launches and supervises the external proxy process through asynchronous callbacks. start pings
 * the port and launches the script only if nothing answers, then tryToStartPinging sends the ping
 * period until accepted, after which a one-second liveness ping runs and the state becomes
 * Started. In parallel, onSetPingPeriod waits for the launched process to exit and schedules a
 * restart. All callbacks share the volatile httpProxyState and quit once it is Stopping or
 * Stopped; the monitor on this object orders stop against the final checks before Started and
 * before a restart.
 */
package norvivex.httpproxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.WorkingDirectoryManager;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.OsUtils;

public class HttpProxyWrapperImpl implements HttpProxyWrapper {

    /**
     * Seeds both retry counters below.
     */
    private static final int START_ATTEMPTS = 10;
    /**
     * Ping period sent to the proxy, in milliseconds; HttpProxyUtils sends it as 4 seconds.
     */
    private static final int APP_STOP_PERIOD = 4000;
    /**
     * Delay in milliseconds between liveness pings once Started.
     */
    private static final int PING_PERIOD = 1000;

    private static final Logger LOGGER = LogManager.getLogger(HttpProxyWrapperImpl.class.getName());
    private static final int ATTEMPT_DELAY_MILLIS = 3000;

    private Process mapProxyProcess;
    private Consumer<Exception> onStartHandler;
    private volatile HttpProxyState httpProxyState = HttpProxyState.Stopped;
    /**
     * Counts unexpected process exits: the tenth exit brings it to 0 and ends restarts, so at most
     * nine restarts happen. Nothing in this class refills it.
     */
    private int startAttemptsLeft = START_ATTEMPTS;
    /**
     * Counts failed attempts to set the ping period: it reaches -1 on the eleventh failure, which
     * stops the wrapper.
     */
    private int startPingAttemptsLeft = START_ATTEMPTS;

    /**
     * Single thread, so liveness ping ticks never overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Handle of the current liveness schedule, so it can be cancelled.
     */
    private volatile Future<?> pingTimerTask;

    @Override
    public void start() {

        httpProxyState = HttpProxyState.Starting;

        LOGGER.warn("Starting http proxy...");

        // If something already answers on the port, no process is launched and mapProxyProcess
        // stays as it was, so onSetPingPeriod has no process to watch.
        HttpProxyUtils.pingHttpProxy(e -> {
            if (e == null) {
                LOGGER.warn("Http proxy is already running.");
            } else {
                startProxy();
            }

            tryToStartPinging(); // doing ping & delay & ping. to update ping rate on proxy.
            // Runs on the executor because onSetPingPeriod blocks in waitFor until the process
            // exits.
            Globals.EXECUTOR_SERVICE.execute(this::onSetPingPeriod);
        });
    }

    @Override
    public synchronized void stop() {
        // Makes repeated calls a no-op.
        if (httpProxyState == HttpProxyState.Stopped) {
            return;
        }
        // Set before tearing down so pending callbacks and restart timers see it and bail out.
        httpProxyState = HttpProxyState.Stopping;

        stopPinging();

        // Only a process this wrapper launched is killed; a proxy found already running is left
        // alone.
        if (mapProxyProcess != null && mapProxyProcess.isAlive()) {
            stopProxy();
        }

        httpProxyState = HttpProxyState.Stopped;
    }

    @Override
    public void setOnStartedHandler(Consumer<Exception> handler) {
        this.onStartHandler = handler;
    }

    private void onSetPingPeriod() {
        try {
            if ((mapProxyProcess == null)) {
                return;
            }

            // Blocks until the launched process exits, whether it crashed or stop killed it; the
            // state check below tells the two apart.
            mapProxyProcess.waitFor();

            if ((httpProxyState == HttpProxyState.Stopping) || (httpProxyState == HttpProxyState.Stopped)) {
                return;
            }

            startAttemptsLeft--;

            if (startAttemptsLeft <= 0) {
                System.err.println(Globals.NOTIFICATION_BUNDLE.getString("httpproxy_start"));
                if (onStartHandler != null) {
                    onStartHandler.accept(new Exception());
                }
                return;
            }

            LOGGER.error(String.format("Http proxy unexpectedly stopped. Restarting... %d attempts left", startAttemptsLeft));

            // Waits ATTEMPT_DELAY_MILLIS, 3000 ms, before relaunching.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Holds the monitor so stop cannot run between the state check and start.
                    synchronized (HttpProxyWrapperImpl.this) {
                        if ((httpProxyState == HttpProxyState.Stopping) || (httpProxyState == HttpProxyState.Stopped)) {
                            return;
                        }
                        start();
                    }
                }
            }, ATTEMPT_DELAY_MILLIS);

        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    private void startProxy() {
        try {
            HttpProxyArguments arguments = new HttpProxyArguments();
            arguments.setPort(HTTP_PROXY_PORT);
            // The tile folder is the working directory plus /tiles, passed to the script as
            // --tileDir.
            arguments.setTileFolder(String.format("%s/tiles", WorkingDirectoryManager.getInstance().getPath()));

            if (OsUtils.isUnix()) {
                // On Unix the script gets the bin folder as its first argument, ahead of the port
                // and tile folder.
                mapProxyProcess = Runtime.getRuntime().exec(arguments.toCommand(
                        String.format("%s/run_http_proxy.sh", Globals.BIN_FOLDER), Globals.BIN_FOLDER));
            } else if (OsUtils.isWindows()) {
                mapProxyProcess = Runtime.getRuntime().exec(arguments.toCommand(
                        String.format("%s/run_http_proxy.bat", Globals.BIN_FOLDER)));
            } else {
                // Caught below like any launch failure and passed to onStartHandler.
                throw new RuntimeException(String.format("Trying to run httpProxy on unknown platform. %s", OsUtils.getOS()));
            }
            // Both output streams are read continuously so the child process does not stall on a
            // full pipe.
            drain(mapProxyProcess.getInputStream());
            drain(mapProxyProcess.getErrorStream());
        } catch (Exception e) {
            LOGGER.error(String.format("Failed to start HttpProxy. %s", ExceptionUtils.buildStackTrace(e)));
            onStartHandler.accept(e);
        }
    }

    private static void drain(InputStream stream) {
        Thread thread = new Thread(() -> {
            try (InputStream in = stream) {
                byte[] buffer = new byte[8192];
                while (in.read(buffer) != -1) {
                    // discard
                }
            } catch (IOException ignored) {}
        });
        // Daemon, so these readers never keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void stopProxy() {
        LOGGER.warn("Stopping http proxy.");
        // Asks the proxy to exit over HTTP, asynchronously, then kills the process regardless and
        // waits for it to exit.
        HttpProxyUtils.killHttpProxy();
        mapProxyProcess.destroyForcibly();
        try {
            mapProxyProcess.waitFor();
        } catch (InterruptedException ignored) {}

        // Cleared so the process is not stopped a second time.
        mapProxyProcess = null;
    }

    private synchronized void stopPinging() {
        LOGGER.error("Stopping http proxy pinging.");
        if (pingTimerTask != null) {
            pingTimerTask.cancel(false);
            pingTimerTask = null;
        }
    }

    /**
     * Repeats until the proxy accepts the ping period; its acceptance marks the start as
     * successful.
     */
    private void tryToStartPinging() {
        HttpProxyUtils.setPingPeriod(APP_STOP_PERIOD, e -> {

            // A stop or a completed start since the request makes this reply irrelevant.
            if (httpProxyState != HttpProxyState.Starting) {
                return;
            }

            if (e == null) {
                // Rechecked under the monitor so stop cannot interleave between this check and
                // setting Started.
                synchronized (HttpProxyWrapperImpl.this) {
                    if (httpProxyState != HttpProxyState.Starting) {
                        return;
                    }
                    startPinging();
                    // The handler is notified before the state becomes Started, still under the
                    // monitor.
                    onStartHandler.accept(null);
                    httpProxyState = HttpProxyState.Started;
                }
                return;
            }

            startPingAttemptsLeft--;
            if (startPingAttemptsLeft < 0) {
                // Gives up: stop changes the state, so other pending callbacks end too.
                stop();
                if (onStartHandler != null) {
                    onStartHandler.accept(new Exception());
                }
                return;
            }

            LOGGER.error(String.format(
                    "Failed to start pinging. Trying again... %d attempts left", startPingAttemptsLeft));

            // Retries after 3000 ms on a timer thread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    tryToStartPinging();
                }
            }, ATTEMPT_DELAY_MILLIS);
        });
    }

    private synchronized void startPinging() {

        LOGGER.warn("Starting http proxy pinging.");

        // Cancels any earlier schedule so only one liveness ping runs.
        if (pingTimerTask != null) {
            pingTimerTask.cancel(false);
        }

        // First tick after 1000 ms, then 1000 ms after each tick ends.
        pingTimerTask = scheduler.scheduleWithFixedDelay(() -> {

            // Ticks do nothing until the start completes or once stopping begins.
            if (httpProxyState != HttpProxyState.Started) {
                return;
            }

            HttpProxyUtils.pingHttpProxy(exception -> {
                if (exception == null) {
                    return;
                }

                // A failed ping is only logged; a crashed process is instead detected and
                // restarted by onSetPingPeriod.
                if (httpProxyState == HttpProxyState.Started) {
                    LOGGER.error(String.format("Ping failed. %s", exception.getMessage()));
                }

            });
        }, PING_PERIOD, PING_PERIOD, TimeUnit.MILLISECONDS);
    }
}

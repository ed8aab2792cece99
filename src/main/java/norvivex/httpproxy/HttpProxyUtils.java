package norvivex.httpproxy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;

public class HttpProxyUtils {

    private static final Logger LOGGER = LogManager.getLogger(HttpProxyUtils.class.getName());

    /**
     * The path ends in the boolean as text, true or false; a failure only prints a stack trace and
     * the caller is never told.
     */
    public static void setSaveSettings(boolean save) {
        Globals.EXECUTOR_SERVICE.execute(() -> {
            try {
                URL url = new URL(String.format("http://localhost:%d/cmd://disk/save/%s", HttpProxyWrapper.HTTP_PROXY_PORT, save));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                conn.getResponseCode();
                LOGGER.warn(String.format("Http proxy activity changed to %b", save));
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        });
    }

    public static void setPingPeriod(int pingPeriod, Consumer<Exception> exceptionConsumer) {
        Globals.EXECUTOR_SERVICE.execute(() -> {
            try {
                URL url = new URL(String.format("http://localhost:%d/cmd://ping/%d", HttpProxyWrapper.HTTP_PROXY_PORT, pingPeriod / 1000));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                conn.getResponseCode();
                LOGGER.warn(String.format("Http proxy ping period has been set to %d", pingPeriod));
            } catch (Exception exception) {
                // Any Exception is caught here, not only IOException, so every failure reaches the
                // consumer, and the null success call below is skipped.
                exceptionConsumer.accept(exception);
                return;
            }
            exceptionConsumer.accept(null);
        });
    }

    /**
     * Serves both to detect an already running proxy before launch and as the repeating liveness
     * check; only IOException reaches the consumer.
     */
    public static void pingHttpProxy(Consumer<IOException> exceptionConsumer) {
        Globals.EXECUTOR_SERVICE.execute(() -> {
            try {
                URL url = new URL(String.format("http://localhost:%d/cmd://ping", HttpProxyWrapper.HTTP_PROXY_PORT));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                    conn.setRequestMethod("GET");
                    conn.connect();
                    conn.getResponseCode();
                } finally {
                    // Closes the connection whether or not the request failed.
                    conn.disconnect();
                }
            } catch (IOException exception) {
                exceptionConsumer.accept(exception);
                return;
            }
            exceptionConsumer.accept(null);
        });
    }

    public static void setCachedSize(int size) {
        Globals.EXECUTOR_SERVICE.execute(() -> {
            try {
                // The size is sent unchanged; a failure only prints a stack trace.
                URL url = new URL(String.format("http://localhost:%d/cmd://mem/size/%d", HttpProxyWrapper.HTTP_PROXY_PORT, size));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                conn.getResponseCode();
                LOGGER.warn(String.format("Http proxy tiles cache changed to %d", size));
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * Every exception is swallowed, so the caller cannot tell whether the proxy received the
     * command.
     */
    public static void killHttpProxy() {
        Globals.EXECUTOR_SERVICE.execute(() -> {
            try {
                URL url = new URL(String.format("http://localhost:%d/cmd://kill", HttpProxyWrapper.HTTP_PROXY_PORT));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                conn.getResponseCode();
            } catch (Exception e) {
                // dont care.
            }
        });
    }
}

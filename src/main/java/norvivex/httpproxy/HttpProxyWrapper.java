/*
 * Contract for starting and stopping the local proxy on a fixed port.
 */
package norvivex.httpproxy;

import java.util.function.Consumer;

public interface HttpProxyWrapper {

    int HTTP_PROXY_PORT = 8080;

    void start();

    void stop();

    void setOnStartedHandler(Consumer<Exception> handler);
}

/*
 * Lifecycle phases of the proxy process, held by HttpProxyWrapperImpl and checked by its
 * callbacks.
 */
package norvivex.httpproxy;

public enum HttpProxyState {
    Stopping,
    Started,
    Stopped,
    Starting,
    Restarting
}

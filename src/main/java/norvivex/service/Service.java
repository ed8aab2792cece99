package norvivex.service;

import norvivex.plugins.ProtocolHandler;

/**
 * A built-in part of the client that listens to protocol messages.
 */
public interface Service {
    ProtocolHandler getProtocolHandler();
}

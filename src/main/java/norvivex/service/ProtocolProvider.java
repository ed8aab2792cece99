package norvivex.service;

import norvivex.plugins.ProtocolHandler;

/**
 * Hands every incoming message to the registered handlers. A null handler is ignored.
 */
public interface ProtocolProvider {
    void addProtocolHandler(ProtocolHandler handler);

    void removeProtocolHandler(ProtocolHandler handler);
}

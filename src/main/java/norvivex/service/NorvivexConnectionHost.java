package norvivex.service;

/**
 * Receives the state of a NorvivexConnection.
 */
public interface NorvivexConnectionHost {
    /**
     * @param state 0 disconnected, 1 connecting, 2 synchronizing
     */
    void setConnectionState(int state);

    void setError(String error);
}

package norvivex.service;

/**
 * Posted on Globals.EVENT_BUS when voice switches between UDP and the TCP tunnel.
 */
public class ConnectionProtocolChangedEvent {
}

package norvivex.plugins.video_call.model;

/**
 * Outgoing for a call this side rings, Incoming for one the participant rings.
 */
public enum VideoCallDirection {
    Incoming, Outgoing
}

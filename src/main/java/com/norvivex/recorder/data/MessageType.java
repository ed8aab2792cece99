package com.norvivex.recorder.data;

/**
 * Kind of a recorded message. The server sends the ordinal as "type".
 */
public enum MessageType {
    Text, File;

    /**
     * An id outside the known kinds gives null.
     */
    public static MessageType fromId(int id) {
        return id >= 0 && id < values().length ? values()[id] : null;
    }
}

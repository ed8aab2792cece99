package com.norvivex.recorder.data;

/**
 * Priority of a recorded message. The server sends the ordinal as "priority".
 */
public enum PriorityLevel {
    NORMAL, EMERGENCY, EVENT;

    /**
     * An unknown id is taken as NORMAL.
     */
    public static PriorityLevel getById(int id) {
        return id >= 0 && id < values().length ? values()[id] : NORMAL;
    }
}

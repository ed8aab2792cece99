package com.norvivex.recorder.kenwood_server.model;

/**
 * Conversion state of a record on the record server, sent there as "raw" or "converting".
 */
public enum RecordStatus {
    RAW, CONVERTING;

    /**
     * Returns null for a value the server sends that is not listed here.
     */
    public static RecordStatus getStatus(String status) {
        for (RecordStatus value : values()) {
            if (value.name().equalsIgnoreCase(status)) {
                return value;
            }
        }
        return null;
    }
}

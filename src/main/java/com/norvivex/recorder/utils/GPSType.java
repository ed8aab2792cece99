package com.norvivex.recorder.utils;

/**
 * Selects the hemisphere letters coordinateToDMS appends: N/S for LAT, E/W for LON.
 */
public enum GPSType {
    LAT,
    LON
}

package com.norvivex.recorder.gui.controllers.userdata.tabs.gps;

import com.norvivex.recorder.data.GpsPosition;

import java.util.List;

/**
 * Told by the GPS tab which positions it loaded for a user.
 */
public interface GpsTabUpdateListener {
    void onGpsTabUpdated(int userId, List<GpsPosition> positions);
}

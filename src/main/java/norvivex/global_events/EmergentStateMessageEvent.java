/*
 * Holds one GeoPoint, set at construction and never changed, for an emergent state message.
 */
package norvivex.global_events;

import norvivex.model.GeoPoint;

public class EmergentStateMessageEvent {

    private final GeoPoint geoPoint;

    public EmergentStateMessageEvent(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }
}

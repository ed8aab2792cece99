/*
 * Stores a position as latitude and longitude in millionths of a degree plus a time value, and
 * renders it as text in two precisions.
 */
package norvivex.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GeoPoint {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm | dd.MM.yyyy");
    private int lat;
    private int lon;
    /**
     * Formatting reads this as milliseconds since the epoch; zero or negative means no time is
     * shown.
     */
    private double time;

    public int getLat() {
        return lat;
    }

    public Double getLatDouble() {
        return parseCoordinate(lat);
    }

    public int getLon() {
        return lon;
    }

    public Double getLonDouble() {
        return parseCoordinate(lon);
    }

    public double getTime() {
        return time;
    }

    public GeoPoint(int lat, int lon, double time) {
        this.lat = lat;
        this.lon = lon;
        this.time = time;
    }

    public GeoPoint(double lat, double lon, double time) {
        // Scales degrees to micro-degrees and truncates toward zero, e.g. 12.3456789 becomes
        // 12345678.
        this.lat = (int) (lat * 1e6);
        this.lon = (int) (lon * 1e6);
        this.time = time;
    }

    @Override
    public String toString() {
        String string = toStringWithoutTime();
        if (time > 0)
            string = string.concat(", ").concat(DATE_FORMAT.format(new Date((long) (time))));
        return string;
    }

    public String toStringWithoutTime() {
        // Rounds to three decimals, e.g. lat 12345678 prints as 12.346.
        return String.format(Locale.US, "%.3f", lat * 1e-6).concat(", ").concat(String.format(Locale.US, "%.3f", lon * 1e-6));
    }

    public String toUIString() {
        // Unlike toString, coordinates here come from parseCoordinate and keep five truncated
        // decimals.
        String uiString = String.valueOf(parseCoordinate(lat)).concat(", ").concat(String.valueOf(parseCoordinate(lon)));
        if (time > 0)
            uiString = uiString.concat(", ").concat(DATE_FORMAT.format(new Date((long) (time))));
        return uiString;
    }

    /**
     * A point at exactly 0,0 counts as empty, whatever its time.
     */
    public boolean isEmpty() {
        return latitudeIsZero() && longitudeIsZero();
    }

    private boolean latitudeIsZero() {
        return lat == 0;
    }

    private boolean longitudeIsZero() {
        return lon == 0;
    }

    private static Double parseCoordinate(int coordinate) {
        // Truncates rather than rounds: 12345678 gives 12.345678, times 100000 is about 1234567.8,
        // cast to 1234567, divided back to 12.34567.
        return  (int)(coordinate * 1e-6 * 100000)/100000.0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoPoint geoPoint = (GeoPoint) o;

        // Equality and hashCode ignore time, so the same place at two moments compares equal.
        if (lat != geoPoint.lat) return false;
        return lon == geoPoint.lon;

    }

    @Override
    public int hashCode() {
        int result = lat;
        result = 31 * result + lon;
        return result;
    }
}

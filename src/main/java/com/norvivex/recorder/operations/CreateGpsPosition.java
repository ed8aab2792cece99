/*
 * Turns a GPS fix given as JSON into a GpsPosition. One overload takes a parsed JSONObject and the
 * other raw JSON text. Both read latitude, longitude and time under keys looked up in the values
 * bundle, and both parse the time with UserDataUtils.dateFromString. A null object or an empty
 * string yields null instead of a position.
 */
package com.norvivex.recorder.operations;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.GpsPosition;
import com.norvivex.recorder.utils.UserDataUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class CreateGpsPosition {
    public GpsPosition createGpsData(JSONObject inputJSON) throws ParseException {
        if (inputJSON != null) {
            // A missing key or a non-numeric value makes getDouble throw JSONException, so no
            // partial position is ever returned.
            double latitude = inputJSON.getDouble(Globals.VALUES_BUNDLE.getString("user_json_key_gps_lat"));
            double longitude = inputJSON.getDouble(Globals.VALUES_BUNDLE.getString("user_json_key_gps_lon"));
            // An empty, "-" or unparseable time string becomes the epoch date rather than an
            // exception, because dateFromString handles those cases itself.
            Date time = UserDataUtils.dateFromString(inputJSON.getString(Globals.VALUES_BUNDLE.getString("user_json_key_gps_time")));

            GpsPosition gpsPosition = new GpsPosition();
            gpsPosition.setLatitude(latitude);
            gpsPosition.setLongitude(longitude);
            gpsPosition.setTime(time);
            return gpsPosition;
        } else {
            return null;
        }

    }

    public GpsPosition createGpsData(String inputJSON) throws ParseException {
        // The text must be non-null, since only emptiness is tested; whitespace-only text reaches
        // the JSONObject parser and throws there.
        if (!inputJSON.isEmpty()) {
            JSONObject gps_last = new JSONObject(inputJSON);
            double latitude = gps_last.getDouble(Globals.VALUES_BUNDLE.getString("user_json_key_gps_lat"));
            double longitude = gps_last.getDouble(Globals.VALUES_BUNDLE.getString("user_json_key_gps_lon"));
            Date time = UserDataUtils.dateFromString(gps_last.getString(Globals.VALUES_BUNDLE.getString("user_json_key_gps_time")));

            GpsPosition gpsPosition = new GpsPosition();
            gpsPosition.setLatitude(latitude);
            gpsPosition.setLongitude(longitude);
            gpsPosition.setTime(time);
            return gpsPosition;
        } else {
            return null;
        }
    }
}

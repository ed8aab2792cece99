/*
 * Converts user-related server data for display. It parses server timestamps and JSON arrays of
 * GPS fixes and connection periods, and it formats dates, durations and coordinates as strings.
 * The epoch date serves as the no-value marker: dateFromString returns it for empty or bad input,
 * and stringFromDate turns it back into "-". The shared static date formats are configured once in
 * the static initializer before any method runs.
 */
package com.norvivex.recorder.utils;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ConnectionChange;
import com.norvivex.recorder.data.GpsPosition;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDataUtils {
	private final static Logger LOGGER = Logger.getLogger(UserDataUtils.class.getName());

	/**
	 * XXX accepts an ISO offset such as Z or +03:00, so parsed server dates are absolute instants.
	 */
	private static final DateFormat SERVER_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH);
	private static final DateFormat CLIENT_DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.ENGLISH);
	/**
	 * Set to UTC in the static block, so a millisecond count prints as a duration without any
	 * local zone shift: 65,000 gives 00:01:05.
	 */
	private static final DateFormat CLIENT_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
	private static final int MAX_GPS_VALUE = 3;
	private static final int DOT_VALUE = 1;
	private static final int NUMBER_OF_BOTTOM_ELEMENTS_VBOX = 1;

	/**
	 * One hour in milliseconds, 3,600,000, used as the server zone's offset from UTC.
	 */
	private static long SERVER_TIME_OFFSET = (long) (1 * (60 * 60 * 1000));
	private static long LOCAL_TIME_OFFSET = 0;

	static {
// определяем локальную tz
		TimeZone tz = Calendar.getInstance().getTimeZone();
		// The raw offset excludes daylight saving, so the correction stays the same all year.
		LOCAL_TIME_OFFSET = tz.getRawOffset();

		UserDataUtils.CLIENT_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static String gpsPositionToString(GpsPosition gpsPosition) {
		if (gpsPosition == null) {
			return "-";
		} else {
			return String.format("%s %s %s: %s",
					coordinateToDMS(gpsPosition.getLatitude(), GPSType.LAT),
					coordinateToDMS(gpsPosition.getLongitude(), GPSType.LON),
					Globals.STRINGS_BUNDLE.getString("label_gps_last_date"),
					stringFromDate(gpsPosition.getTime()));
		}
	}

	public static String gpsPositionsToString(List<GpsPosition> gpsPositions, String delimeter) {
		if (gpsPositions == null || gpsPositions.size() == 0) {
			return "-";
		} else {
			StringBuilder stringBuilder = new StringBuilder();
			for (GpsPosition gpsPosition : gpsPositions) {
				stringBuilder.append(gpsPositionToString(gpsPosition));
				if (gpsPositions.indexOf(gpsPosition) < gpsPositions.size() - 1) {
					stringBuilder.append(delimeter);
				}
			}
			return stringBuilder.toString();
		}
	}


	public static String coordinateToDMS(double coordinateDouble,
										 GPSType gpsType) {

		boolean isPositiveLatitude;

		// %.6f follows the default locale and may print a comma as decimal separator; it is
		// swapped for a dot so parseDouble accepts it. Rounding to six decimals happens here.
		String coordinateString = String.format("%.6f", coordinateDouble);
		coordinateString = coordinateString.replace(",", ".");

		if (coordinateDouble >= 0) {
			isPositiveLatitude = true;
		} else {
			isPositiveLatitude = false;
		}

		// Worked example: 55.755826 gives degrees 55; then 0.755826×60 ≈ 45.35 gives 45 minutes;
		// then 0.35×60 ≈ 20.97 gives 20 seconds, truncated rather than rounded; the result is
		// 55°45'20"N.
		double coordinate = Double.parseDouble(coordinateString);
		double mod = coordinate % 1;
		int intPart = (int) coordinate;

		//Get degrees
		String degrees = String.valueOf(Math.abs(intPart));
		coordinate = mod * 60;
		mod = coordinate % 1;
		intPart = (int) coordinate;

		//Get minutes
		String minutes = String.valueOf(Math.abs(intPart));
		coordinate = mod * 60;
		intPart = (int) coordinate;

		//Get seconds
		String seconds = String.valueOf(Math.abs(intPart));

		String output = degrees + "°" + minutes + "'" + seconds + "\"";

		if (gpsType == GPSType.LAT) {
			output += isPositiveLatitude ? "N" : "S";
		} else if (gpsType == GPSType.LON) {
			output += isPositiveLatitude ? "E" : "W";
		}

		return output;
	}

	/**
	 * Корректирует время в переданном объекте {@link Date} на разницу между зоной сервера и
	 * зоной клиента (той, которая задана на системном уровне).
	 * @param srcDate - дата, которую нужно скорректировать
	 * @return - скорректированная дата
	 */
	public static Date correctTrueDateTime(Date srcDate) {
		// Example: on a machine with a raw offset of +3 h, the date moves forward 3 h minus 1 h,
		// that is by 2 hours.
		return new Date(srcDate.getTime() - SERVER_TIME_OFFSET + UserDataUtils.LOCAL_TIME_OFFSET);
	}

	public static Date dateFromString(String dateString) {
		// Null, empty and "-" all map to the epoch without logging; only real parse failures are
		// logged.
		if ((dateString == null) || dateString.equals("") || dateString.equals("-")) {
			return new Date(0);
		} else {
			try {
				return SERVER_DATE_FORMAT.parse(dateString);
			} catch (Exception e) {
				LOGGER.severe(e.getMessage());
				return new Date(0);
			}
		}
	}

	public static String stringFromDate(Date date) {
		// The epoch sentinel from dateFromString is shown as "-".
		if ((date == null) || date.equals(new Date(0))) {
			return "-";
		} else {
			return CLIENT_DATE_FORMAT.format(date);
		}
	}

	public static String stringFromSeconds(Long seconds) {
		if ((seconds == null) || seconds == 0L) {
			return "-";
		} else {
			// Date takes the value as milliseconds, and because HH only runs to 23, lengths of a
			// day or more wrap: 90,000,000 gives 01:00:00.
			return CLIENT_TIME_FORMAT.format(new Date(seconds));
		}
	}

	public static List<ConnectionChange> createConnectionList(String inputJSON) {

		JSONArray jsonArray = new JSONArray(inputJSON);
		final List<ConnectionChange> connectionDataObservableList = new ArrayList<>();

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			// Elements are appended in array order, one ConnectionChange each.
			connectionDataObservableList.add(buildConnectionDates(jsonObject));
		}
		return connectionDataObservableList;
	}

	public static Integer getServerIdFromGateAuthString(String gateAuthString) {

		JSONObject jsonObject = new JSONObject(gateAuthString);
		// getInt throws JSONException if server_id is missing or not numeric.
		return jsonObject.getInt("server_id");
	}

	/**
	 * A missing "connected" gives an empty ConnectionChange. On a parse error, an empty
	 * ConnectionChange is returned and the error is logged.
	 */
	private static ConnectionChange buildConnectionDates(JSONObject jsonObject) {
		final ConnectionChange connectionChange = new ConnectionChange();
		try {
			if (!jsonObject.has("connected")) {
				return connectionChange;
			}
			// These timestamps include milliseconds, unlike SERVER_DATE_FORMAT, so a separate
			// pattern is built here on each call.
			connectionChange.setConnected(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("connected")));

			if (jsonObject.has("disconnected")) {
				connectionChange.setDisconnected(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(jsonObject.getString("disconnected")));
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, ex.getMessage(), ex);
			return new ConnectionChange();
		}
		return connectionChange;
	}

	public static ObservableList<GpsPosition> createGpsObservableList(String s) {
		ObservableList<GpsPosition> gpsPositionList = FXCollections.observableArrayList();

		// Empty text returns an empty list without parsing; null text throws when isEmpty is
		// called.
		if (!s.isEmpty()) {
			JSONArray jsonArray = new JSONArray(s);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				GpsPosition gpsPosition = new GpsPosition();
				double latitude = jsonObject.getDouble("lat");
				double longitude = jsonObject.getDouble("lon");
				// get().toString() turns a JSON null into the text "null", which fails parsing, so
				// the time becomes the epoch and the error is logged.
				Date time = dateFromString(jsonObject.get("created_at").toString());

				gpsPosition.setLatitude(latitude);
				gpsPosition.setLongitude(longitude);
				gpsPosition.setTime(time);

				gpsPositionList.add(gpsPosition);
			}
		} else {
			return gpsPositionList;
		}
		return gpsPositionList;
	}

	public static GpsPosition lastPositionFromList(List<GpsPosition> gpsPositionList) {
		if (gpsPositionList == null || gpsPositionList.size() <= 0) {
			return null;
		}
		// Sorts the caller's list in place, oldest first, so the last element is the latest fix
		// and the caller afterwards sees the new order.
		Collections.sort(gpsPositionList, (gpsPosition, t1) -> gpsPosition.getTime().compareTo(t1.getTime()));

		return gpsPositionList.get(gpsPositionList.size() - 1);
	}
}

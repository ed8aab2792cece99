/*
 * Decides whether one table row passes a user-defined filter. A Filter supplies the typed text,
 * the chosen column label and the chosen comparison mode. Each row type has a check method that
 * maps the column label to a string form of the matching field and passes it to check, which
 * applies contains, not-contains, equals or not-equals. checkTest picks the method by the row's
 * runtime type. In every check method, empty filter text lets all rows through, while an
 * unrecognised column or mode rejects the row.
 */
package com.norvivex.recorder.utils;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.ChannelChange;
import com.norvivex.recorder.data.ConnectionChange;
import com.norvivex.recorder.data.GpsPosition;
import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.data.NameChange;
import com.norvivex.recorder.gui.filters.Filter;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.util.RecordUtils;

public class FilterUtils {

    public static boolean checkGPSData(Filter filterView, GpsPosition gps) {
        // Если в поле для фильтра ничего не ввели, ничего не фильтруем
        if (filterView.getTextFieldValue().getText().isEmpty()) {
            // Because this test comes first, a null gps still passes when the filter text is
            // empty.
            return true;
        }

        // Выбрали фильтр "Широта"
        if (filterView.getMenuButtonColumn().getText().equals(Globals.VALUES_BUNDLE.getString("user_latitude_column_name"))) {
            // Coordinates are compared in degree-minute-second form, so the filter text must use
            // that form (e.g. 55°45'), not decimal digits.
            String lat = UserDataUtils.coordinateToDMS(gps.getLatitude(), GPSType.LAT);
            return check(filterView, lat);
        }

        // Выбрали фильтр "Долгота"
        if (filterView.getMenuButtonColumn().getText().equals(Globals.VALUES_BUNDLE.getString("user_longitude_column_name"))) {
            String lon = UserDataUtils.coordinateToDMS(gps.getLongitude(), GPSType.LON);
            return check(filterView, lon);
        }

        // Выбрали фильтр "Время"
        if (filterView.getMenuButtonColumn().getText().equals(Globals.VALUES_BUNDLE.getString("user_time_column_name"))) {
            // Times use the client format yyyy.MM.dd HH:mm:ss, and a null or epoch time becomes
            // "-", which is what the filter text is matched against.
            String time = UserDataUtils.stringFromDate(gps.getTime());
            return check(filterView, time);
        }

        return false;
    }

    public static boolean checkChannelData(Filter filterView, ChannelChange channelChange) {
        // Если в поле для фильтра ничего не ввели, ничего не фильтруем
        if (filterView.getTextFieldValue().getText().isEmpty()) {
            return true;
        }

        // Выбрали фильтр "ID канала"
        if (filterView.getMenuButtonColumn().getText().equals(Globals.VALUES_BUNDLE.getString("user_channel_id_column_name"))) {
            // getId returns an object here, so its toString needs a non-null id.
            String channelId = channelChange.getId().toString();
            return check(filterView, channelId);
        }

        // Выбрали фильтр "Название канала"
        if (filterView.getMenuButtonColumn().getText().equals(Globals.VALUES_BUNDLE.getString("user_channel_name_column_name"))) {
            return check(filterView, channelChange.getName());
        }

        // Выбрали фильтр "Время"
        if (filterView.getMenuButtonColumn().getText().equals(Globals.VALUES_BUNDLE.getString("user_time_column_name"))) {
            String time = UserDataUtils.stringFromDate(channelChange.getTime());
            return check(filterView, time);
        }
        return false;
    }

    public static boolean checkNamesData(Filter filterView, NameChange nameChange) {
        // Если в поле для фильтра ничего не ввели, ничего не фильтруем
        if (filterView.getTextFieldValue().getText().isEmpty()) {
            return true;
        }

        // Выбрали фильтр "Имя"
        if (filterView.getMenuButtonColumn().getText().equals(Globals.VALUES_BUNDLE.getString("user_name_column_name"))) {
            return check(filterView, nameChange.getName());
        }

        // Выбрали фильтр "Время"
        if (filterView.getMenuButtonColumn().getText().equals(Globals.VALUES_BUNDLE.getString("user_time_column_name"))) {
            String time = UserDataUtils.stringFromDate(nameChange.getTime());
            return check(filterView, time);
        }

        return false;
    }

    public static boolean checkConnectionsData(Filter filterView, ConnectionChange connectionChange) {
        // Если в поле для фильтра ничего не ввели, ничего не фильтруем
        if (filterView.getTextFieldValue().getText().isEmpty()) {
            return true;
        }

        // Выбрали фильтр "Подключение"
        if (filterView.getMenuButtonColumn().getText().equals(Globals.VALUES_BUNDLE.getString("user_connected_column_name"))) {
            // An absent connection time is formatted as "-", so it only matches filter text
            // consistent with "-".
            return check(filterView, UserDataUtils.stringFromDate(connectionChange.getConnected()));
        }

        // Выбрали фильтр "Отключение"
        if (filterView.getMenuButtonColumn().getText().equals(Globals.VALUES_BUNDLE.getString("user_disconnected_column_name"))) {
            return check(filterView, UserDataUtils.stringFromDate(connectionChange.getDisconnected()));
        }

        return false;
    }

    public static boolean checkIndividualCallData(Filter filter, IndividualCall individualCall) {
        // Если в поле для фильтра ничего не ввели, ничего не фильтруем
        if (filter.getTextFieldValue().getText().isEmpty()) {
            return true;
        }

        // Выбрали фильтр "ID"
        if (filter.getMenuButtonColumn().getText().equals("ID")) {
            return check(filter, String.valueOf(individualCall.getId()));
        }

        // Выбрали фильтр "Sender ID"
        if (filter.getMenuButtonColumn().getText().equals("Sender ID")) {
            return check(filter, String.valueOf(individualCall.getSenderId()));
        }

        // Выбрали фильтр "Sender name"
        if (filter.getMenuButtonColumn().getText().equals("Sender name")) {
            return check(filter, individualCall.getSenderName());
        }

        // Выбрали фильтр "Sender alias"
        if (filter.getMenuButtonColumn().getText().equals("Sender alias")) {
            return check(filter, individualCall.getSenderAlias());
        }

        // Выбрали фильтр "Receiver ID"
        if (filter.getMenuButtonColumn().getText().equals("Receiver ID")) {
            return check(filter, String.valueOf(individualCall.getUserId()));
        }

        // Выбрали фильтр "Receiver name"
        if (filter.getMenuButtonColumn().getText().equals("Receiver name")) {
            return check(filter, individualCall.getUserName());
        }

        // Выбрали фильтр "Receiver alias"
        if (filter.getMenuButtonColumn().getText().equals("Receiver alias")) {
            return check(filter, individualCall.getUserAlias());
        }



        // Выбрали фильтр "Direction"
        if (filter.getMenuButtonColumn().getText().equals("Direction")) {
            return check(filter, individualCall.getDirection());
        }

        // Выбрали фильтр "Time"
        if (filter.getMenuButtonColumn().getText().equals(Globals.VALUES_BUNDLE.getString("user_time_column_name"))) {
            return check(filter, UserDataUtils.stringFromDate(individualCall.getTime()));
        }

        // Выбрали фильтр "Missed"
        if (filter.getMenuButtonColumn().getText().equals("Missed")) {
            // Missed is matched against the localized "yes" string or "-", not against true or
            // false.
            return check(filter, individualCall.getMissed() ? Globals.STRINGS_BUNDLE.getString("yes") : "-");
        }

        // Выбрали фильтр "Length"
        if (filter.getMenuButtonColumn().getText().equals("Length")) {
            // Length goes through stringFromSeconds, so zero or null becomes "-" and other values
            // become HH:mm:ss.
            return check(filter, UserDataUtils.stringFromSeconds(individualCall.getLength()));
        }

        return false;
    }

    /**
     * Each instanceof test picks the matching check method; null data or any other type yields
     * false, so such rows are rejected.
     */
    public static <T> boolean checkTest(Filter filter, T data) {
        if (data instanceof GpsPosition) {
            GpsPosition gpsPosition = (GpsPosition) data;
            return checkGPSData(filter, gpsPosition);
        }
        if (data instanceof ChannelChange) {
            ChannelChange channelChange = (ChannelChange) data;
            return checkChannelData(filter, channelChange);
        }
        if (data instanceof NameChange) {
            NameChange nameChange = (NameChange) data;
            return checkNamesData(filter, nameChange);
        }
        if (data instanceof ConnectionChange) {
            ConnectionChange connectionChange = (ConnectionChange) data;
            return checkConnectionsData(filter, connectionChange);
        }
        if (data instanceof IndividualCall) {
            IndividualCall individualCall = (IndividualCall) data;
            return checkIndividualCallData(filter, individualCall);
        }
        if (data instanceof Record) {
            Record record = (Record) data;
            return checkRecordData(filter, record);
        }

        return false;
    }

    public static boolean checkRecordData(Filter filter, Record item) {
        // The same rule as the other check methods: empty filter text lets every record through.
        if (filter.getTextFieldValue().getText().isEmpty()) {
            return true;
        }

        // A String switch matches with equals, so labels are case-sensitive and must match
        // exactly.
        switch (filter.getMenuButtonColumn().getText()) {
            case "ID":
                return check(filter, String.valueOf(item.getId()));

            case "Source ID":
                return check(filter, String.valueOf(item.getSourceId()));

            case "Destination ID":
                return check(filter, String.valueOf(item.getDestinationId()));

            case "Type":
                // The type string is lowercased while the filter text is used as typed, so under
                // contains or equals any filter text with an uppercase letter cannot match.
                return check(filter, RecordUtils.getCallTypeString(item.getCallType()).toLowerCase());

            case "Emergency":
                // String.valueOf yields "true" or "false", so those are the words this column is
                // filtered by.
                return check(filter, String.valueOf(item.isEmergency()));

            case "Time":
                // Record times use RecordUtils.getFormattedTime rather than the client date format
                // used by the other row types.
                return check(filter, RecordUtils.getFormattedTime(item.getUpdateTime()));

            case "Duration":
                return check(filter, UserDataUtils.stringFromSeconds(item.getDuration()));

            default:
                return false;
        }
    }

    /**
     * Compares literally and case-sensitively, and data must be non-null. The mode is recognised
     * by comparing the menu text with localized labels from the strings bundle, e.g. data "Channel
     * 5" with text "nel" gives true for contains and not-equals, and false for not-contains and
     * equals.
     */
    public static Boolean check(Filter filterView, String data) {

        // Выбрали параметр фильтра "Содержит"
        if (filterView.getMenuButtonParameter().getText().equals(Globals.STRINGS_BUNDLE.getString("filter_contains"))) {
            // Empty text would make contains always true, but every caller has already returned
            // true before reaching here in that case.
            return data.contains(filterView.getTextFieldValue().getText());
        }
        // Выбрали параметр фильтра "Не содержит"
        else if (filterView.getMenuButtonParameter().getText().equals(Globals.STRINGS_BUNDLE.getString("filter_not_contains"))) {
            return !data.contains(filterView.getTextFieldValue().getText());
        }
        // Выбрали параметр фильтра "Равно"
        else if (filterView.getMenuButtonParameter().getText().equals(Globals.STRINGS_BUNDLE.getString("filter_is"))) {
            return data.equals(filterView.getTextFieldValue().getText());
        }
        // Выбрали параметр фильтра "Не равно"
        else if (filterView.getMenuButtonParameter().getText().equals(Globals.STRINGS_BUNDLE.getString("filter_is_not"))) {
            return !data.equals(filterView.getTextFieldValue().getText());
        }

        // Reached when the mode label matches none of the four bundle strings.
        return false;
    }
}

package com.norvivex.recorder.gui.controllers.userdata.tabs.gps;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.GpsPosition;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;
import com.norvivex.recorder.utils.GPSType;
import com.norvivex.recorder.utils.UserDataUtils;

import java.util.Date;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Helper class which creates the necessary
 * TableColumns for the GpsTab, which is used
 * to display the whole GPS history of a user.
 */
public class GpsColumnFactory
{
    /**
     * Creates a TableColumn which will contain
     * the value of the latitude for every row
     * in the GPS tab.
     *
     * @return latitude TableColumn
     */
    public TableColumn<GpsPosition,String> createLatitudeColumn()
    {
        // The column holds formatted text, so clicking its header sorts the strings alphabetically
        // rather than by numeric latitude.
        TableColumn<GpsPosition,String> result =
                new TableColumn<>
                        (Globals.VALUES_BUNDLE.getString("user_latitude_column_name"));
        result.setCellValueFactory(
                cellData -> {
                    // A new property is built on every call and is not tied to the GpsPosition, so
                    // the cell shows a snapshot of the latitude and does not follow later changes.
                    StringProperty property = new SimpleStringProperty();
                    // The GPSType argument must match the coordinate passed in: LAT here, LON in
                    // the longitude column.
                    property.setValue(
                            UserDataUtils.coordinateToDMS
                                    (cellData.getValue().getLatitude(), GPSType.LAT));
                    return property;
                });
        return result;
    }

    /**
     * Creates a TableColumn which will contain
     * the value of the longitude for every row
     * in the GPS tab.
     *
     * @return longitude TableColumn
     */
    public TableColumn<GpsPosition,String> createLongitudeColumn()
    {
        TableColumn<GpsPosition,String> result =
                new TableColumn<>
                        (Globals.VALUES_BUNDLE.getString("user_longitude_column_name"));
        result.setCellValueFactory(
                cellData -> {
                    // Same snapshot rule as the latitude column: one detached property per call.
                    StringProperty property = new SimpleStringProperty();
                    property.setValue(
                            UserDataUtils.coordinateToDMS
                                    (cellData.getValue().getLongitude(), GPSType.LON));
                    return property;
                });
        return result;
    }

    /**
     * Creates a TableColumn which will contain
     * the date of every GpsPosition.
     *
     * @return datetime TableColumn
     */
    public TableColumn<GpsPosition,Date> createTimeColumn()
    {
        TableColumn<GpsPosition,Date> result =
                new TableColumn<>
                        (Globals.VALUES_BUNDLE.getString("user_time_column_name"));
        // PropertyValueFactory finds "time" on GpsPosition by reflection, so renaming that
        // accessor leaves the column empty.
        result.setCellValueFactory(new PropertyValueFactory<>("time"));
        // The column keeps Date values and only DateCell formats them, so sorting stays
        // chronological.
        result.setCellFactory(column -> new DateCell<>());
        return result;
    }
}

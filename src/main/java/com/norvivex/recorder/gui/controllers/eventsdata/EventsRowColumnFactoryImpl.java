/*
 * Builds the three columns of the events table, showing each event row's caller, start date and
 * type. Every column reads its value from the named property of the row, and only the start-date
 * column also swaps in a custom cell for showing dates.
 */
package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;

import java.util.Date;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

public class EventsRowColumnFactoryImpl implements EventsRowColumnFactory
{
    @Override
    public TableColumn<EventRow, Integer> createCallerColumn()
    {
        TableColumn<EventRow, Integer> result = new TableColumn<>("Caller");
        // The values come from the row's "callerName" property, found by name through reflection,
        // so renaming that property in the row class leaves this column empty.
        result.setCellValueFactory(new PropertyValueFactory<>("callerName"));
        return result;
    }


    @Override
    public TableColumn<EventRow, Date> createBeginDateColumn()
    {
        TableColumn<EventRow, Date> result = new TableColumn<>("Started");
        result.setCellValueFactory(new PropertyValueFactory<>("beginDate"));
        // A new DateCell is created for every cell the table asks for, because the table reuses
        // cells and each cell needs its own instance.
        result.setCellFactory(column -> new DateCell<EventRow>());
        return result;
    }


    @Override
    public TableColumn<EventRow, String> createTypeColumn()
    {
        TableColumn<EventRow, String> result = new TableColumn<>("Type");
        // The cell shows whatever the row's "type" property returns, with no extra formatting.
        result.setCellValueFactory(new PropertyValueFactory<>("type"));
        return result;
    }
}

package com.norvivex.recorder.gui.controllers.eventsdata;

import com.norvivex.recorder.data.EventRow;

import java.util.Date;

import javafx.scene.control.TableColumn;

/**
 * Builds the columns of the events list.
 */
public interface EventsRowColumnFactory {
    TableColumn<EventRow, Integer> createCallerColumn();
    TableColumn<EventRow, Date> createBeginDateColumn();
    TableColumn<EventRow, String> createTypeColumn();
}

/*
 * Combines a JavaFX date picker and a time text field in one row and converts between their
 * contents and a java.util.Date. Edits in either control are passed to every registered
 * DatePickerListener, and setDateTime and getDateTime go through Calendar in the default time
 * zone. The DatePickerType given to the constructor is only stored and handed back by getType.
 */
package com.norvivex.recorder.gui.date;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

public class DatePicker extends HBox {

    private final javafx.scene.control.DatePicker uiDate;
    private final TimeTextField uiTime;
    private final List<DatePickerListener> listeners = new ArrayList<>();
    private final DatePickerType type;

    public DatePicker(DatePickerType type) {
        // Sets a spacing of 5 between the date control and the time field.
        super(5);
        this.type = type;
        this.uiDate = new javafx.scene.control.DatePicker();
        this.uiTime = new TimeTextField();
        this.uiTime.setAlignment(Pos.CENTER);
        this.uiTime.setPrefWidth(170);
        // Both controls report to the same handler. A setDateTime call that changes both the date
        // and the time can therefore notify listeners twice, once for each property whose value
        // actually changed.
        this.uiDate.valueProperty().addListener((obs, oldValue, newValue) -> onInputChanged());
        this.uiTime.textProperty().addListener((obs, oldValue, newValue) -> onInputChanged());
        getChildren().addAll(this.uiDate, this.uiTime);
    }

    private void onInputChanged() {
        // Each listener gets this composite control rather than the changed value.
        listeners.forEach(l -> l.onChanged(DatePicker.this));
    }

    public void addListener(DatePickerListener listener) {
        listeners.add(listener);
    }

    public void removeListeners() {
        // Drops every listener at once; no method removes a single one.
        listeners.clear();
    }

    /**
     * With no date chosen this returns the epoch, Date(0), never null. Otherwise the fields are
     * set in the default time zone, and the chosen second starts at .000 milliseconds.
     */
    public Date getDateTime() {
        if (uiDate.getValue() != null) {
            Calendar cldr = Calendar.getInstance();
            // LocalDate months run from 1 to 12 but Calendar months start at 0, so March (3) is
            // passed as 2. Hours, minutes and seconds come from the time field.
            cldr.set(uiDate.getValue().getYear(), uiDate.getValue().getMonthValue() - 1, uiDate.getValue().getDayOfMonth(), uiTime.getHours(), uiTime.getMinutes(), uiTime.getSeconds());
            // Calendar.getInstance starts from the current moment, and this set call leaves
            // milliseconds alone. Without this line, two calls with the same input would return
            // different instants.
            cldr.set(Calendar.MILLISECOND, 0);
            return cldr.getTime();
        } else {
            return new Date(0);
        }
    }

    public void setDateTime(Date date) {
        if (date != null) {
            // Fields are read in the default time zone, so the picker shows the local wall-clock date
            // and time of the instant. A null date clears the date and shows midnight.
            Calendar cldr = Calendar.getInstance();
            cldr.setTime(date);
            // Calendar month index 2 becomes LocalDate month 3, undoing the shift made in
            // getDateTime.
            uiDate.setValue(LocalDate.of(cldr.get(Calendar.YEAR), cldr.get(Calendar.MONTH) + 1, cldr.get(Calendar.DAY_OF_MONTH)));
            String hour = String.valueOf(cldr.get(Calendar.HOUR_OF_DAY));
            String minute = String.valueOf(cldr.get(Calendar.MINUTE));
            String second = String.valueOf(cldr.get(Calendar.SECOND));
            // Each part is zero-padded to two digits, so 7 h 5 min 30 s becomes "07:05:30".
            uiTime.setText((hour.length() < 2 ? "0".concat(hour) : hour).concat(":").concat((minute.length() < 2 ? "0".concat(minute) : minute).concat(":").concat(second.length() < 2 ? "0".concat(second) : second)));
        } else {
            uiDate.setValue(null);
            uiTime.setText("00:00:00");
        }
    }

    public ObjectProperty<LocalDate> getUiDateProperty() {
        return uiDate.valueProperty();
    }

    public StringProperty getUiTimeProperty() {
        return uiTime.textProperty();
    }

    public void setTooltip(Tooltip tooltip) {
        uiTime.setTooltip(tooltip);
        uiDate.setTooltip(tooltip);
    }

    public DatePickerType getType() {
        return type;
    }
}

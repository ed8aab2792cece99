package com.norvivex.recorder.gui.date;

public enum DatePickerType {
    StartDate, EndDate
}

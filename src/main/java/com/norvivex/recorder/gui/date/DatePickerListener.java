package com.norvivex.recorder.gui.date;

public interface DatePickerListener {
    void onChanged(DatePicker datePicker);
}

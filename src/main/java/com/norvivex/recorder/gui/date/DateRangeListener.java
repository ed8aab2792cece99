package com.norvivex.recorder.gui.date;

/**
 * Told when Apply hands a new date range to the shown tab.
 */
public interface DateRangeListener {
    void onDateRangeChanged(DateRange dateRange);
}

package com.norvivex.recorder.gui.date;

import java.util.Date;

/**
 * A time span between two dates. A date at the epoch is one the pickers left unset, so EMPTY sets
 * no limit at either end.
 */
public class DateRange {

    public static final DateRange EMPTY = new DateRange(new Date(0), new Date(0));

    private final Date startDate;
    private final Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}

package com.norvivex.recorder.gui.date;

import java.util.Date;

/**
 * A time span between two dates. A null date sets no limit at that end, so EMPTY sets none at all.
 */
public class DateRange {

    public static final DateRange EMPTY = new DateRange(null, null);

    private final Date start;
    private final Date end;

    public DateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}

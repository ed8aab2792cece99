package com.norvivex.recorder.gui.date;

import java.util.Date;

/**
 * A period from start to end. EMPTY sets no bounds, so requests made with it are not limited in
 * time.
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

/*
 * Converts epoch milliseconds to date-time strings with a zone offset, and turns such strings into
 * display pieces: the date, the time, the time with its zone, the date and time together, or epoch
 * millis. getDate, getTime, getTimeAndZone, getTimeMillis and getFormattedDateTime(String) first
 * treat a blank string, FIRST_DATE or any string starting with RFC_FIRST_DATE_PREFIX as no date
 * and return a placeholder ("-", an empty string or -1) without parsing. Every try block logs the
 * exception and falls back to a default value instead of throwing. All two-digit padding goes
 * through the one shared decimalFormat.
 */
package norvivex.dc.common;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

public class TimeUtils {

    private static final Logger        LOGGER                       = LogManager.getLogger(TimeUtils.class);

    /**
     * toRfcString returns this on failure, and the getters map it to their placeholder.
     */
    private static final String        FIRST_DATE                   = "0001-01-01T00:00:00Z";
    private static final String        RFC_FIRST_DATE               = "1970-01-01T00:00:01+00:00";
    /**
     * Any string with this prefix counts as no date, so a real time on the first epoch day in the
     * string's own offset is shown as a placeholder too.
     */
    private static final String        RFC_FIRST_DATE_PREFIX        = "1970-01-01T";
    /**
     * The synchronized override serializes format calls on this shared instance, because
     * DecimalFormat is not synchronized; the 00 pattern turns 7 into 07 and leaves 12 as 12.
     */
    private static final DecimalFormat decimalFormat                = new DecimalFormat("00") {
        @Override
        public synchronized StringBuffer format(long number, StringBuffer result, FieldPosition fieldPosition) {
            return super.format(number, result, fieldPosition);
        }
    };
    /**
     * RFC date time pattern
     */
    private static final String        RFC_DATE_TIME_PATTERN        = "yyyy-MM-dd'T'HH:mm:ssXXX";

    public static String toRfcString(long timeMillis) {
        try {
            // A new SimpleDateFormat per call shares no formatter state; it uses the JVM default
            // zone, so 0 ms under a UTC default gives 1970-01-01T00:00:00Z, since XXX writes Z for
            // a zero offset.
            return new SimpleDateFormat(RFC_DATE_TIME_PATTERN).format(new Date(timeMillis));
        } catch (Exception exception) {
            LOGGER.error(ExceptionUtils.buildStackTrace(exception));
        }
        return FIRST_DATE;
    }

    public static String getDate(String dateString) {
        try {
            if (StringUtils.isBlank(dateString)) {
                return "-";
            }

            if (StringUtils.equals(dateString, FIRST_DATE)) {
                return "-";
            }

            if (StringUtils.startsWith(dateString, RFC_FIRST_DATE_PREFIX)) {
                return "-";
            }

            DateTime dateTime = DateTime.parse(dateString);
            // The year is printed unpadded with %d while month and day are padded, so month 3 and
            // day 9 give year.03.09.
            return String.format("%d.%s.%s", dateTime.getYear(), decimalFormat.format(dateTime.getMonthOfYear()), decimalFormat.format(dateTime.getDayOfMonth()));
        } catch (Exception exception) {
            LOGGER.warn(ExceptionUtils.buildStackTrace(exception));
            return "-";
        }
    }

    public static String getTimeAndZone(String dateString) {
        try {
            if (StringUtils.isBlank(dateString)) {
                return "";
            }

            if (StringUtils.equals(dateString, FIRST_DATE)) {
                return "";
            }

            if (StringUtils.startsWith(dateString, RFC_FIRST_DATE_PREFIX)) {
                return "";
            }

            DateTime dateTime = DateTime.parse(dateString);
            final String timeString = String.format("%s:%s:%s", decimalFormat.format(dateTime.getHourOfDay()), decimalFormat.format(dateTime.getMinuteOfHour()),
                    decimalFormat.format(dateTime.getSecondOfMinute()));
            // Time and zone are joined by a newline, and the zone's short name is looked up at the
            // current instant, not at the parsed one.
            return String.format("%s\n%s", timeString, dateTime.getZone().getShortName(DateTimeUtils.currentTimeMillis()));
        } catch (Exception exception) {
            LOGGER.warn(ExceptionUtils.buildStackTrace(exception));
        }
        return "";
    }

    public static String getTime(String dateString) {
        try {
            if (StringUtils.isBlank(dateString)) {
                return "";
            }

            if (StringUtils.equals(dateString, FIRST_DATE)) {
                return "";
            }

            if (StringUtils.startsWith(dateString, RFC_FIRST_DATE_PREFIX)) {
                return "";
            }

            DateTime dateTime = DateTime.parse(dateString);
            final String timeString = String.format("%s:%s:%s", decimalFormat.format(dateTime.getHourOfDay()), decimalFormat.format(dateTime.getMinuteOfHour()),
                    decimalFormat.format(dateTime.getSecondOfMinute()));
            return timeString;
        } catch (Exception exception) {
            LOGGER.warn(ExceptionUtils.buildStackTrace(exception));
        }
        return "";
    }

    public static long getTimeMillis(String dateString) {
        try {
            // -1 is returned alike for no date and for a parse failure.
            if (!StringUtils.isNotBlank(dateString)) {
                return -1L;
            }

            if (StringUtils.equals(dateString, FIRST_DATE)) {
                return -1L;
            }

            if (StringUtils.startsWith(dateString, RFC_FIRST_DATE_PREFIX)) {
                return -1L;
            }

            final DateTime dateTime = DateTime.parse(dateString);
            return dateTime.getMillis();
        } catch (Exception exception) {
            LOGGER.warn(ExceptionUtils.buildStackTrace(exception));
        }
        return -1L;
    }

    public static String getFormattedDateTime(String dateString) {
        // getDate already yields "-" for blank, sentinel or unparsable input, and this method
        // parses the same string, so the early returns and the catch all leave "-"; otherwise time
        // and zone are appended after spaces.
        String formatted = getDate(dateString);
        try {
            if (StringUtils.isBlank(dateString)) {
                return formatted;
            }

            if (StringUtils.equals(dateString, FIRST_DATE)) {
                return formatted;
            }

            if (StringUtils.startsWith(dateString, RFC_FIRST_DATE_PREFIX)) {
                return formatted;
            }

            DateTime dateTime = DateTime.parse(dateString);
            final String timeString = String.format("%s:%s:%s", decimalFormat.format(dateTime.getHourOfDay()), decimalFormat.format(dateTime.getMinuteOfHour()),
                    decimalFormat.format(dateTime.getSecondOfMinute()));
            formatted = String.format("%s %s %s", formatted, timeString, dateTime.getZone().getShortName(DateTimeUtils.currentTimeMillis()));
        } catch (Exception exception) {
            LOGGER.warn(ExceptionUtils.buildStackTrace(exception));
        }
        return formatted;
    }

    public static String getFormattedDateTime(long timeMillis) {
        // A formatting failure gives FIRST_DATE, which getFormattedDateTime(String) maps to "-".
        final String dateString = toRfcString(timeMillis);

        return getFormattedDateTime(dateString);
    }

    public static DateTime toDateTime(String dateString) {
        try {
            // Blank input becomes RFC_FIRST_DATE, one second after the epoch, while a parse
            // failure returns the current time from new DateTime().
            dateString = (StringUtils.isNotBlank(dateString) ? dateString : RFC_FIRST_DATE);
            return DateTime.parse(dateString);
        } catch (Exception exception) {
            LOGGER.warn(ExceptionUtils.buildStackTrace(exception));
        }
        return new DateTime();
    }

    public static String getFormattedDateTimeWithoutZone(String dateString) {
        try {
            // Unlike the other getters, no sentinel checks run here, so FIRST_DATE or an epoch-day
            // string is formatted like any other date; only a parse exception gives "-".
            DateTime dateTime = DateTime.parse(dateString);
            return String.format("%d.%s.%s %s:%s:%s", dateTime.getYear(), decimalFormat.format(dateTime.getMonthOfYear()),
                    decimalFormat.format(dateTime.getDayOfMonth()), decimalFormat.format(dateTime.getHourOfDay()), decimalFormat.format(dateTime.getMinuteOfHour()),
                    decimalFormat.format(dateTime.getSecondOfMinute()));
        } catch (Exception exception) {
            LOGGER.warn(ExceptionUtils.buildStackTrace(exception));
        }
        return "-";
    }
}

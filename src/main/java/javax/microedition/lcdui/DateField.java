/*
 * Keeps one Date adjusted to the field's mode in its time zone, hands out copies, and calls
 * _update after each change. The constructor sets the mode first, and setDate reads it to decide
 * how to adjust the date.
 */
package javax.microedition.lcdui;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An editable date and/or time Item. A TIME field keeps the time on January 1, 1970; a DATE
 * field keeps the date at midnight.
 */
public class DateField extends Item {

    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATE_TIME = 3;

    private int mode;
    private TimeZone timeZone;
    private Date date;

    public DateField(String label, int mode) {
        this(label, mode, null);
    }

    public DateField(String label, int mode, TimeZone timeZone) {
        super(label);
        setInputMode(mode);
        // Null falls back to the JVM default zone, which is then used for all adjusting.
        this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
    }

    public Date getDate() {
        // Returns a copy so callers cannot change the stored date.
        return date == null ? null : new Date(date.getTime());
    }

    public void setDate(Date date) {
        if (date != null) {
            Calendar calendar = Calendar.getInstance(timeZone);
            calendar.setTime(date);
            if (mode == TIME) {
                // Keeps the hour, minute, second and milliseconds but moves the day to the epoch
                // day in the field's zone.
                calendar.set(1970, Calendar.JANUARY, 1);
            } else if (mode == DATE) {
                // DATE drops the time of day; a DATE_TIME value is kept as given.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }
            date = calendar.getTime();
        }
        // Here date is the adjusted value, or null, which clears the field.
        this.date = date;
        _update();
    }

    public int getInputMode() {
        return mode;
    }

    public void setInputMode(int mode) {
        // Accepts only 1 to 3.
        if (mode < DATE || mode > DATE_TIME) throw new IllegalArgumentException("bad mode: " + mode);
        this.mode = mode;
        _update();
    }

    public TimeZone _getTimeZone() {
        return timeZone;
    }
}

/*
 * Immutable date of year, month and day, converted to and from Calendar, Date and millisecond
 * values through the calendar and time zone supplied by Time. Months are stored 1-based. Ordering,
 * equality and hashing use only the three fields, and toString gives the ISO form.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/*
 * Minimal date class modelled after java.time.LocalDate.
 */
public class LocalDate implements Serializable, Comparable<LocalDate> {

    private static final String ISO_FORMAT = "yyyy-MM-dd";
    private static final long serialVersionUID = 1L;

    private final int year;
    private final int month;
    private final int day;

    /**
     * Fields are stored as given, with no range check.
     */
    private LocalDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static LocalDate now() {
        return LocalDate.from(Time.calendar());
    }

    public static LocalDate of(int year, int month, int day) {
        return new LocalDate(year, month, day);
    }

    public static LocalDate from(Date date) {
        Calendar cal = Time.calendar();
        cal.setTime(date);

        return from(cal);
    }

    public static LocalDate from(long timestamp) {
        Calendar cal = Time.calendar();
        cal.setTimeInMillis(timestamp);

        return from(cal);
    }


    public static LocalDate from(Calendar calendar) {
        return new LocalDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    /**
     * SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls into the
     * next year; text after a valid date is ignored.
     */
    public static LocalDate parse(String str) throws ParseException {
        // str is expected to be in format "yyyy-MM-dd"
        SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        format.setTimeZone(Time.timeZone());

        return LocalDate.from(format.parse(str));
    }

    public LocalDate plusDays(int days) {
        // Fast path only for results that are valid days in any month
        if (day + days < 1 || day + days >= 28) {
            // Example: day 10 plus 5 stays on the fast path as day 15, while day 25 plus 5 reaches
            // 30 and is resolved by the calendar, moving into the next month when it is shorter.
            Calendar calendar = toCalendar();
            calendar.add(Calendar.DAY_OF_MONTH, days);
            return LocalDate.from(calendar);
        }

        return new LocalDate(year, month, day + days);
    }

    public Calendar toCalendar() {
        Calendar calendar = Time.calendar();
        // clear() drops the current time of day, so the date is set at midnight and toMillis gives
        // the start of that day in Time's zone.
        calendar.clear();
        // Calendars always start numbering months from 0, whereas people would expect 1-based month number
        calendar.set(year, month - 1, day);
        return calendar;
    }

    public long toMillis() {
        return toCalendar().getTimeInMillis();
    }

    public Date toDate() {
        return toCalendar().getTime();
    }

    public String asIsoString() {
        return toString();
    }

    @Override
    public int compareTo(LocalDate other) {
        // Year, then month, then day, matching the order of the ISO strings for four-digit years.
        int cmp = compare(year, other.year);
        if (cmp != 0) {
            return cmp;
        }

        cmp = compare(month, other.month);
        if (cmp != 0) {
            return cmp;
        }

        return compare(day, other.day);
    }

    private static int compare(int value, int other) {
        return value < other ? -1 : value == other ? 0 : 1;
    }

    @Override
    public String toString() {
        // Zero-padded, e.g. 2024-03-05; asIsoString returns this same text.
        return String.format("%04d-%02d-%02d", year, month, day);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalDate localDate = (LocalDate) o;

        return year == localDate.year &&
                month == localDate.month &&
                day == localDate.day;

    }

    @Override
    public int hashCode() {
        int result = year;
        result = 31 * result + month;
        result = 31 * result + day;
        return result;
    }

    public boolean after(LocalDate other) {
        // Strictly later; an equal date gives false.
        return compareTo(other) > 0;
    }

    @SuppressWarnings("unused")
    public boolean before(LocalDate other) {
        return compareTo(other) < 0;
    }
}

/*
 * Places a moment in time within a half-year period and decides whether that day falls inside the
 * 30-day window derived from a Base64 guid. getCurrentPeriod snaps a timestamp to midnight UTC on
 * January 1 or July 1 and records which half it is. getCurrentDay turns the timestamp into a
 * 1-based day number within that half. getDayGroup derives a day from 1 to 180 and a half-year
 * flag from the guid's first five decoded bytes. dayInThisGroup compares the two results, with no
 * shared state between calls.
 */
package org.zeroturnaround.jrebel.client.metrics;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class DayInPeriod {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(DayInPeriod.class);

    public static final int PERIOD_LENGTH_IN_DAYS = 180;

    public static final int SHOWING_WINDOW_LENGTH_IN_DAYS = 30;

    private final int day;

    private final boolean secondGroup;

    public DayInPeriod(int day, boolean secondGroup) {
        this.day = day;
        this.secondGroup = secondGroup;
    }

    public int getDay() {
        return day;
    }

    public boolean isSecondGroup() {
        return secondGroup;
    }

    @Override
    public String toString() {
        return String.valueOf(day) + (secondGroup ? ".2" : ".1");
    }

    /**
     * True when currentDay is among the 30 days starting at this day in the same half-year, or
     * when the window runs past the period end into the other half. Example: this = 170.2,
     * currentDay = 175.2 gives true from the first check.
     */
    public boolean dayInThisGroup(DayInPeriod currentDay) {
        log.debug("dayInThisGroup - guidDay: {} currentDay: {}", this, currentDay);
        if (currentDay.getDay() >= getDay() && currentDay.getDay() < getDay() + SHOWING_WINDOW_LENGTH_IN_DAYS) {
            if (isSecondGroup() == currentDay.isSecondGroup()) {
                log.debug("SHOW");
                return true;
            }
        }
        log.debug("SecondCheck");
        // Wrap-around case: with this = 170.1 and currentDay = 5.2, the check is 5 + 180 = 185 <
        // 170 + 30 = 200, and the halves differ, so the result is true; with currentDay = 25.2 it
        // is 205 < 200, which is false.
        if (currentDay.getDay() < getDay()) {
            log.debug("MAYBESHOW");
            return (currentDay.getDay() + PERIOD_LENGTH_IN_DAYS < getDay() + SHOWING_WINDOW_LENGTH_IN_DAYS
                    && isSecondGroup() != currentDay.isSecondGroup());
        }
        log.debug("DONTSHOW");
        return false;
    }

    /**
     * Keeps only the half-year the time falls in, using UTC so the result does not depend on the
     * default time zone; truncating to DAY_OF_MONTH clears the time of day.
     */
    static PeriodInfo getCurrentPeriod(long millis) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);
        boolean isSecond = false;
        if (cal.get(Calendar.MONTH) >= Calendar.JULY) {
            cal.set(Calendar.MONTH, Calendar.JULY);
            isSecond = true;
        } else {
            cal.set(Calendar.MONTH, Calendar.JANUARY);
        }
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal = DateUtils.truncate(cal, Calendar.DAY_OF_MONTH);
        return new PeriodInfo(cal.getTimeInMillis(), isSecond);
    }

    public static DayInPeriod getCurrentDay(long currentTime) {
        PeriodInfo currentPeriod = getCurrentPeriod(currentTime);
        // Counts whole elapsed days and adds 1, so January 1 at 00:00 UTC is day 1 and January 2
        // at 12:00 is day 2.
        int dayInPeriod = 1 + (int) TimeUnit.MILLISECONDS.toDays(currentTime - currentPeriod.periodStartMillis);
        return new DayInPeriod(dayInPeriod, currentPeriod.isSecondInYear);
    }

    public static class PeriodInfo {

        public final long periodStartMillis;

        public final boolean isSecondInYear;

        public PeriodInfo(long periodStartMillis, boolean isSecondInYear) {
            this.periodStartMillis = periodStartMillis;
            this.isSecondInYear = isSecondInYear;
        }
    }

    public static DayInPeriod getDayGroup(String guid) {
        // The guid must decode to at least five bytes: four for getInt and one for get, or
        // ByteBuffer throws BufferUnderflowException.
        byte[] bytes = Base64.decodeBase64(guid.getBytes());
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        int firstInt = byteBuffer.getInt();
        // The remainder can be negative for negative ints, so abs maps it into 0..179 and +1 gives
        // 1..180; for example firstInt = -7 gives -7 % 180 = -7, then 7, then day 8.
        int group = Math.abs(firstInt % PERIOD_LENGTH_IN_DAYS) + 1;
        // The fifth byte's parity picks the half: an even value, including negative even values,
        // sets secondGroup to true.
        return new DayInPeriod(group, byteBuffer.get() % 2 == 0);
    }
}

/*
 * A seven-slot array indexed by device day, where null means no start time. BLEManager reads it
 * day by day to build the program frame. clone and value equality let a copy be edited and then
 * compared with the original.
 */
package com.cymeria.mydolphin.data;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * The weekly program: a start time, or none, for each device day. Device days run 0..6 from
 * Sunday.
 */
public class WeeklyTimerData implements Cloneable {

    /**
     * Always has length 7; setDay and getDayTime throw ArrayIndexOutOfBoundsException outside
     * 0..6.
     */
    private Time[] mDays = new Time[7];

    public void setDay(int day, Time time) {
        mDays[day] = time;
    }

    public Time getDayTime(int day) {
        return mDays[day];
    }

    public String getDayName(int day) {
        // getWeekdays is indexed by Calendar constants and its slot 0 is empty, hence the shift:
        // device day 3 maps to 4, "Wednesday".
        return new DateFormatSymbols(Locale.ENGLISH).getWeekdays()[getCalendarDayOfTheWeekFromDeviceDay(day)];
    }

    /**
     * Device day 0 (Sunday) is Calendar.SUNDAY (1).
     */
    public static int getCalendarDayOfTheWeekFromDeviceDay(int day) {
        return day + 1;
    }

    public boolean isEmpty() {
        for (Time time : mDays) {
            if (time != null)
                return false;
        }
        return true;
    }

    @Override
    public WeeklyTimerData clone() {
        try {
            WeeklyTimerData copy = (WeeklyTimerData) super.clone();
            // Copies the array so that setDay on the copy doesn't change this one; the Time
            // objects are shared between the two.
            copy.mDays = mDays.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares the slots with Time.equals, so two programs with the same times
        // are equal, with null matching null.
        return o instanceof WeeklyTimerData && Arrays.equals(mDays, ((WeeklyTimerData) o).mDays);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mDays);
    }
}

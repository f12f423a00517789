/*
 * An immutable hour and minute copied from raw bytes. Equality and hash use both fields, and
 * toString zero-pads each field to two digits.
 */
package com.cymeria.mydolphin.data;

/**
 * A time of day as the power supply sends it: an hour byte and a minute byte.
 */
public class Time {

    private final int mHour;
    private final int mMinute;

    public Time(byte hour, byte minute) {
        mHour = hour;
        mMinute = minute;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Time && ((Time) o).mHour == mHour && ((Time) o).mMinute == mMinute;
    }

    @Override
    public int hashCode() {
        // Gives minutes since midnight, so 07:30 gives 450, and distinct times within a day get
        // distinct hashes.
        return mHour * 60 + mMinute;
    }

    @Override
    public String toString() {
        return String.format("%02d:%02d", mHour, mMinute);
    }
}

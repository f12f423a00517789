/*
 * Holds one decoded error-log entry as immutable fields. Hour, minutes, counter and value stay as
 * the strings they were given. Only compareTo parses hour and minutes to numbers, and only getTime
 * reformats the minutes.
 */
package com.cymeria.mydolphin.data;

/**
 * One entry of the robot's error log: the error code, when it happened (PCB hour and minute), the
 * turn-on counter at that time and the measured value. Sorted newest first.
 */
public class ErrorLogItem implements Comparable<ErrorLogItem> {

    private final int mErrorCode;
    private final String mMinutes;
    private final String mHour;
    private final String mTurnOnCounter;
    private final String mValue;

    public ErrorLogItem(int errorCode, String minutes, String hour, String turnOnCounter, String value) {
        mErrorCode = errorCode;
        mMinutes = minutes;
        mHour = hour;
        mTurnOnCounter = turnOnCounter;
        mValue = value;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getHour() {
        return mHour;
    }

    public String getMinutes() {
        return mMinutes;
    }

    public String getDescription() {
        return "Error " + mErrorCode;
    }

    /**
     * "hour:minute", e.g. "120:05".
     */
    public String getTime() {
        // Pads a one-digit minute with a zero, so "5" gives "05"; the hour is left as given.
        return mHour + ":" + (mMinutes.length() == 1 ? "0" + mMinutes : mMinutes);
    }

    public String getTurnOnCounter() {
        return mTurnOnCounter;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public int compareTo(ErrorLogItem other) {
        // The arguments are swapped (other before this), so a later hour sorts first: hour 120
        // comes before hour 98. Minutes break ties the same way. A hour or minute that is not
        // numeric throws NumberFormatException here.
        int byHour = Integer.compare(Integer.parseInt(other.mHour), Integer.parseInt(mHour));
        return byHour != 0 ? byHour : Integer.compare(Integer.parseInt(other.mMinutes), Integer.parseInt(mMinutes));
    }
}

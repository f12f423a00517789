/*
 * An immutable label and value pair whose value is kept as text and parsed only on demand.
 */
package com.cymeria.mydolphin.data;

/**
 * A button label and the value it stands for, e.g. "2.5 hours" and "25.0".
 */
public class TitleValuePair {

    private final String mTitle;
    private final String mValue;

    public TitleValuePair(String title, String value) {
        mTitle = title;
        mValue = value;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The value without its fraction: "25.0" gives 25, "16.7" gives 16.
     */
    public int getIntValue() {
        // The cast truncates toward zero, so "-1.5" gives -1; text that is not numeric throws
        // NumberFormatException.
        return (int) Double.parseDouble(mValue);
    }
}

/*
 * Calls SelfTestManager's private countErrorMessages through reflection on a freshly reset
 * singleton, feeding it logs built oldest first with PCB hours fixed at 130.
 */
package com.calnelix.selftest;

import static org.junit.Assert.assertEquals;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.ErrorLogItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The error the self test picks from a log: newest first, the first code found 3 times in a row
 * within 20 hours (the other conditions then hold), -1 when none is.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfTestChoiceTest {

    /**
     * The constructor takes the minute before the hour, both as strings.
     */
    private static ErrorLogItem e(int code, int hour, int minute) {
        return new ErrorLogItem(code, "" + minute, "" + hour, "1", "0");
    }

    private static int choose(ErrorLogItem... log) {
        // Clears the singleton so each call starts from a new SelfTestManager.
        ReflectionHelpers.setStaticField(SelfTestManager.class, "mInstance", null);
        SelfTestManager manager = SelfTestManager.getInstance();
        manager.errors = new ArrayList<>(Arrays.asList(log));
        // Every time in the cases is at or below 130 hours.
        DolphinDataManager.getInstance().setPCBHours(130);
        return ReflectionHelpers.callInstanceMethod(manager, "countErrorMessages");
    }

    @Test
    public void choosesTheNewestCodeRepeatedThreeTimes() {
        // the stand-in's log, oldest first
        assertEquals(12, choose(e(34, 120, 10), e(12, 125, 30), e(12, 126, 5), e(12, 127, 45)));
        // Code 12 repeats four times at hours 100 to 103, and code 7 three times at 110 to 112;
        // reading newest first, the run of 7 comes first.
        assertEquals(7, choose(e(12, 100, 0), e(12, 101, 0), e(12, 102, 0), e(12, 103, 0),
                e(7, 110, 0), e(7, 111, 0), e(7, 112, 0)));
    }

    @Test
    public void noneWithoutThreeInARow() {
        assertEquals(-1, choose(e(34, 120, 10), e(12, 126, 5), e(12, 127, 45)));
        // Newest first this reads 12, 12, 34, 12, so the 34 breaks the run after two.
        assertEquals(-1, choose(e(12, 125, 30), e(34, 126, 5), e(12, 127, 0), e(12, 127, 45)));
        assertEquals(-1, choose(e(12, 127, 0), e(12, 127, 45)));
    }

    @Test
    public void noneWhenTheRunSpansTwentyHoursOrMore() {
        // 12 three times over 25 hours: before an older error, and as the oldest entries
        assertEquals(-1, choose(e(7, 90, 0), e(12, 100, 0), e(12, 110, 0), e(12, 125, 0)));
        // 100 to 125 spans 25 hours, which is at least 20, so even as the oldest entries the run
        // does not count.
        assertEquals(-1, choose(e(12, 100, 0), e(12, 110, 0), e(12, 125, 0)));
    }
}

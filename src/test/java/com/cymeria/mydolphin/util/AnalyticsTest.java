package com.cymeria.mydolphin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * J31: a screen's analytics event reaches the Tracker stand-in through TrackerManager.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void eventReachesTracker() {
        Analytics.cycleTimeSetEvent("CycleTimeActivity", "25");
        // Exactly one hit is expected, so nothing else in this test may log under this tag.
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
        assertEquals(1, hits.size());
        // The hit carries the event action as &ea and its label as &el.
        assertTrue(hits.get(0).msg.contains("&ea=Cycle time set"));
        assertTrue(hits.get(0).msg.contains("&el=25"));
    }
}

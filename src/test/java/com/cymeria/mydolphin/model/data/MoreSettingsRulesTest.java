/*
 * Checks the tables in DataByDolType that decide which cleaning modes and cycle hours each dol
 * type offers, and how a weekly program reply decodes into WeeklyTimerData.
 */
package com.cymeria.mydolphin.model.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cymeria.mydolphin.data.Time;
import com.cymeria.mydolphin.data.WeeklyTimerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Rules the More-menu settings rest on: what each robot type offers, and the weekly program reply.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsRulesTest {

    private final DataByDolType types = new DataByDolType();

    @Test
    public void modesAndHoursFollowTheDolType() {
        // getModes maps a mode name to whether that dol type offers it.
        assertTrue(types.getModes(4000).get("ultra"));
        assertFalse(types.getModes(3016).get("ultra"));
        assertTrue(types.getModes(3016).get("water"));
        // A dol type with no modes gives an empty map, not null.
        assertTrue(types.getModes(3334).isEmpty());
        assertEquals(Arrays.asList(120d, 150d, 180d), types.getHours(3016));
        assertEquals(Arrays.asList(90d, 120d, 150d), types.getHours(4000));
    }

    /** [day, hour, minute]... up to 0xFF: Monday 08:30 and Saturday 19:05, the other days unset. */
    @Test
    public void weeklyProgramReplyIsDecodedUpToTheEndMark() {
        // The last byte is the CRC slot that updateCRC overwrites; 0xFF before it ends the day
        // entries.
        byte[] packet = {DolphinData.MARKER, ConfigParamsRead.CommandType.Weekly_Program.CODE, 0,
                1, 8, 30, 6, 19, 5, (byte) 0xFF, 0};
        DolphinData.updateCRC(packet);
        WeeklyTimerData data = (WeeklyTimerData) ConfigParamsRead.getAck(packet);
        assertEquals("08:30", data.getDayTime(1).toString());
        // Saturday's entry is day 6, so days count from 0.
        assertEquals(new Time((byte) 19, (byte) 5), data.getDayTime(6));
        // Day 0 gets no entry in this reply, so it reads as null.
        assertNull(data.getDayTime(0));
        assertEquals("Monday", data.getDayName(1));
    }
}

/*
 * Plain JUnit checks, with no Robolectric runner, of the string rules in Utils: the power-supply
 * version gate, and which names count as valid or new robots.
 */
package com.cymeria.mydolphin.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The PS version gate of self test and the parameter read: true means the robot must be off.
 */
public class UtilsTest {

    @Test
    public void versionGate() {
        // The minor part compares as a number, not as text: 8.10 and 8.26 pass while 8.9 and 8.6
        // fail.
        assertTrue(Utils.checkVerCondition("9.1"));
        assertTrue(Utils.checkVerCondition("8.10"));
        assertTrue(Utils.checkVerCondition("8.26"));
        assertTrue(Utils.checkVerCondition("11.0"));
        assertTrue(Utils.checkVerCondition("8"));
        // A missing version (null) counts as passing.
        assertTrue(Utils.checkVerCondition(null));
        assertFalse(Utils.checkVerCondition("8.9"));
        assertFalse(Utils.checkVerCondition("8.6"));
        assertFalse(Utils.checkVerCondition("10.2"));
        assertFalse(Utils.checkVerCondition("7.5"));
    }

    @Test
    public void robotNames() {
        assertTrue(Utils.isValidRobot("A0102BAB"));
        assertFalse(Utils.isValidRobot("Dolphin_PWS"));
        // A name of the right shape but too short is not a valid robot.
        assertFalse(Utils.isValidRobot("A01"));
        assertTrue(Utils.isNewRobot("IOT_R1"));
        assertFalse(Utils.isNewRobot("WavePS"));
    }
}

package com.calnelix.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calnelix.R;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.Feature;
import com.cymeria.mydolphin.model.data.DolphinData;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.util.MyDateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the More-menu tools rest on: the calibration gates, the LED code in the status reply and
 * the feature bits of the power supply.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreToolsRulesTest {

    /** Dol type 4000, PS version of at least 8.26, then a manufacture date after 1 Apr 2017 or the serial rule. */
    @Test
    public void calibrationIsOfferedByDolTypeVersionAndSerialOrDate() {
        assertTrue(offered(4000, "8.26", "M1234567", null));
        // Only dol type 4000 passes; the same version and serial with 4001 is not offered.
        assertFalse(offered(4001, "8.26", "M1234567", null));
        // Version "8.2" is below 8.26 and blocks the offer.
        assertFalse(offered(4000, "8.2", "M1234567", null));
        // A missing version does not block the offer.
        assertTrue(offered(4000, null, "M1234567", null));
        assertFalse(offered(4000, "8.26", "K1234567", null));
        assertTrue(offered(4000, "8.26", "AB123456", null));
        // With no date, a K serial is refused while M and AB serials pass. A date decides on its
        // own: 02/04/2017 offers even a K serial, and 01/04/2017 blocks even an M serial.
        assertTrue(offered(4000, "8.26", "K1234567", "02/04/2017"));
        assertFalse(offered(4000, "8.26", "M1234567", "01/04/2017"));
    }

    /**
     * The singleton must be filled before the activity is built, because the button's visibility
     * is read from it during create; later changes to the data would not be seen by this screen.
     */
    private static boolean offered(int dolType, String version, String serial, String date) {
        Robot robot = new Robot("C4:BE:84:10:20:30", "110102124142", "-60");
        robot.setSerial(serial);
        robot.setManufactureDate(MyDateUtils.getDateForCalendar(date));
        DolphinDataManager data = DolphinDataManager.getInstance();
        data.setCurrentRobot(robot);
        data.setmDolType(dolType);
        data.setmPSver(version);
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).create().get();
        return more.findViewById(R.id.more_calibration_btn).getVisibility() == View.VISIBLE;
    }

    /** The status carries the LED code as one byte, colour then behaviour: 0x12 is red, constant. */
    @Test
    public void statusCarriesTheTwoDigitLedCode() {
        // The byte is shown as two hex digits: 0x12 gives "12" and 0x21 gives "21".
        assertEquals("12", new GetStatusRead(status(0x12)).getLedState());
        assertEquals("21", new GetStatusRead(status(0x21)).getLedState());
        // A zero byte keeps its leading zero, giving "00".
        assertEquals("00", new GetStatusRead(status(0x00)).getLedState());
    }

    /** 0x08 cycle (the clean-mode box), 0x02 weekly timer, 0x04 delayed start. */
    @Test
    public void featureBitsFillTheArrayThePowerSupplyScreenReads() {
        // 0x0A is 0x08 | 0x02, so speed and weekly timer are set and the 0x04 delay bit is not.
        byte[] packet = {DolphinData.MARKER, ConfigParamsRead.CommandType.Feature_Enable_OR_Disable.CODE, 0, 0, 0x0A, 0};
        // The check value is filled in only after all the bytes are final, so getAck is given a
        // complete packet.
        DolphinData.updateCRC(packet);
        // Unset features leave null in their slots. The array always has four entries, with the
        // set features first.
        assertArrayEquals(new Feature[]{Feature.speed, Feature.weekly_timer, null, null},
                (Feature[]) ConfigParamsRead.getAck(packet));
    }

    private static byte[] status(int led) {
        // The status packet has the LED byte at index 5 and the "on" state code at index 3.
        return new byte[]{DolphinData.MARKER, 0x20, 0, ConfigParamsRead.PS_state.on.CODE, 0, (byte) led, 0, 0};
    }
}

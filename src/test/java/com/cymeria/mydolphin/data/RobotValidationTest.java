/*
 * Checks how Robot turns BLE advertising names into a robot type, both by the name's form and by
 * backend rows looked up during validation. validate() is asynchronous: each robot reports through
 * a callback, and the tests wait until every callback has run before reading getType(). Validation
 * also fills the description, the part name and the dol type in the shared DolphinDataManager.
 */
package com.cymeria.mydolphin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calnelix.start.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * J5's rule: the robot type a BLE name leads to, by its form and by the backend rows
 * (stubs/backend/data.json), online.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotValidationTest {

    @Test
    public void typeFollowsTheNameAndTheBackend() {
        Application app = RuntimeEnvironment.getApplication();
        // names[i] must validate to types[i]; the two arrays are kept in the same order.
        String[] names = {"110102124142", "110304144445", "110203134344", "110506154647", "110102125741",
                "DOL_PWS", "Home_WavePS", "ROBOT"};
        int[] types = {Robot.TYPE_ROBOT, Robot.TYPE_HIDDEN, Robot.TYPE_MU, Robot.TYPE_MU, Robot.TYPE_WAVE300,
                Robot.TYPE_MYPWS, Robot.TYPE_WAVEPS, Robot.TYPE_HIDDEN};
        List<Robot> done = new ArrayList<>();
        List<Robot> robots = new ArrayList<>();
        for (String name : names) {
            // Only the name varies; the address and the signal value are the same for every robot.
            Robot robot = new Robot("addr", name, "-60");
            robots.add(robot);
            // The callback adds the robot, so the size of done counts finished validations.
            robot.validate(app, () -> done.add(robot));
        }
        // Types are read only after all eight callbacks have run, since validate answers later.
        assertTrue(new AppDriver().runUntil(() -> done.size() == names.length, 10000));
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], types[i], robots.get(i).getType());
        }
        // The first name's backend row also supplies the description and the part name.
        assertEquals("Pool robot 4000", robots.get(0).getDescription());
        assertEquals("PN-4000", robots.get(0).getPartName());
        // Validation writes the dol type into the DolphinDataManager singleton, not only into the
        // Robot.
        assertEquals(3333, DolphinDataManager.getInstance().getmDolType());
        // an IoT name is typed by its form alone
        assertEquals(Robot.TYPE_IOTPWS, new Robot("addr", "IOT_PWS", "-60").getType());
        assertEquals(Robot.TYPE_IOT_WITH_MU, new Robot("addr", "IOT_R1", "-60").getType());
    }

    /** A Wave serial (W at index 6) of any other letter still completes: C is a Wave, the rest unknown. */
    @Test
    public void waveSerialsOfEveryLetterComplete() {
        Robot waveC = new Robot("addr", "110102125743", "-60");
        Robot waveD = new Robot("addr", "110102125744", "-60");
        List<Robot> done = new ArrayList<>();
        waveC.validate(RuntimeEnvironment.getApplication(), () -> done.add(waveC));
        waveD.validate(RuntimeEnvironment.getApplication(), () -> done.add(waveD));
        // Both callbacks must arrive, even for the serial that ends up with no known type.
        assertTrue(new AppDriver().runUntil(() -> done.size() == 2, 5000));
        assertEquals(Robot.TYPE_WAVE150200, waveC.getType());
        assertEquals(Robot.TYPE_HIDDEN, waveD.getType());
    }
}

/*
 * Checks that launching opens LoginActivity and that, 100 ms later, TechSplash is on top of it.
 */
package com.calnelix.start;

import static org.junit.Assert.assertTrue;

import com.calnelix.activities.LoginActivity;
import com.calnelix.activities.TechSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** The manifest's launcher is the login screen, which opens the splash in front of it. */
    @Test
    public void launcherStartsLoginWithSplash() throws Exception {
        AppDriver driver = new AppDriver();
        // launch returns the first activity created.
        assertTrue(driver.launch() instanceof LoginActivity);
        driver.run(100);
        assertTrue(driver.top() instanceof TechSplash);
    }
}

/*
 * Grants permissions, registers PowerSupplyStandIn, then runs the app until the login button shows
 * or 60000 ms pass. Either way it prints the top screen's texts and draws its decor view into the
 * PNG.
 */
package com.calnelix.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cymeria.mydolphin.stub.PowerSupplyStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app's launcher under Robolectric with the backend and
 * the stand-ins up, lets it run until the login form shows, prints the texts on the screen and saves
 * a picture of the window to target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the technician has granted what the app asks for; the power supply is in reach
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        PowerSupplyStandIn.register();
        AppDriver driver = new AppDriver();
        driver.launch();
        boolean shown = driver.runUntil(() -> {
            View form = driver.top().findViewById(com.calnelix.R.id.registration_submit_btn);
            return form != null && form.isShown();
        }, 60000);
        Activity top = driver.top();
        System.out.println("== " + top.getClass().getSimpleName() + (shown ? "" : " (login form not shown yet)"));
        for (String text : AppDriver.texts(top)) System.out.println(text);
        View window = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window saved to " + png.getPath());
    }
}

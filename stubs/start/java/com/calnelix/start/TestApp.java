package com.calnelix.start;

import com.cymeria.mydolphin.activities.DolphinApp;
import com.parse.Parse;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Robolectric starts it (robolectric.properties): on a device each start is a new process;
 * here one JVM starts the app again for every test, so Parse's process-wide setup is cleared first.
 */
public class TestApp extends DolphinApp {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
        ReflectionHelpers.callStaticMethod(Parse.class, "destroy");
        super.onCreate();
    }
}

/*
 * Before DolphinApp's own onCreate runs, clears Parse's queue and state and nulls the listed
 * static fields. It then sets AppActivity.mBLEManager to what BLEManager.getInstance returns once
 * its mInstance is null, so that step must follow the loop.
 */
package com.calnelix.start;

import com.calnelix.selftest.SelfTestManager;
import com.cymeria.mydolphin.activities.AppActivity;
import com.cymeria.mydolphin.activities.DolphinApp;
import com.cymeria.mydolphin.activities.MainActivity;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.BLEManager;
import com.cymeria.mydolphin.model.BluetoothLeService;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.model.data.ParametersData;
import com.parse.Parse;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Robolectric starts it (robolectric.properties): on a device each start is a new process;
 * here one JVM starts the app again for every test, so Parse's and the app's process-wide state is
 * cleared first.
 */
public class TestApp extends DolphinApp {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
        ReflectionHelpers.callStaticMethod(Parse.class, "destroy");
        // the app's own process-wide state: singletons, the GATT link, the scan screen's timer flags
        for (Class<?> cls : new Class<?>[]{DolphinDataManager.class, FeaturesValidationManager.class,
                GlobalData.class, ParametersData.class, BLEManager.class, SelfTestManager.class}) {
            ReflectionHelpers.setStaticField(cls, "mInstance", null);
        }
        ReflectionHelpers.setStaticField(AppActivity.class, "mBLEManager", BLEManager.getInstance());
        ReflectionHelpers.setStaticField(NetworkManager.class, "networkManager", null);
        ReflectionHelpers.setStaticField(NetworkManager.class, "excldudeList", null);
        ReflectionHelpers.setStaticField(BluetoothLeService.class, "mBtGatt", null);
        ReflectionHelpers.setStaticField(BluetoothLeService.class, "mCharacteristic", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "isThreadTimeoutActive", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "parseCallCounter", 0);
        super.onCreate();
    }
}

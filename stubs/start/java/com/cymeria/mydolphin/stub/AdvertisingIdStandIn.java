// Stand-in for the device's advertising-id service (Google Play services), a Robolectric shadow.
package com.cymeria.mydolphin.stub;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A stand-in for the device's advertising-id service (Google Play services, which the host lacks):
 * a shadow of AdvertisingIdClient whose getAdvertisingIdInfo answers ID. A test that needs the id
 * names this class in @Config(shadows = ...); without it the app's own failure branches run.
 */
@Implements(AdvertisingIdClient.class)
public class AdvertisingIdStandIn {

    /** The id, also the UDID of the Devices row in stubs/backend/data.json. */
    public static final String ID = "stand-in-device";

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        // The ad-tracking limit is always false here, while the real client reports the device's
        // setting.
        return new AdvertisingIdClient.Info(ID, false);
    }
}

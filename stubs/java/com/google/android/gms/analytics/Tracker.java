// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), a library the registry
// does not serve. It holds only the members TrackerManager calls; send() writes each hit to the log
// under the tag "Tracker" instead of sending it, and the setters keep their value in the hit fields.
package com.google.android.gms.analytics;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        Log.i("Tracker", hit.toString());
    }

    public void setUseSecure(boolean useSecure) { fields.put("useSecure", String.valueOf(useSecure)); }
    public void setAnonymizeIp(boolean anonymize) { fields.put("&aip", String.valueOf(anonymize)); }
    /**
     * The sample rate is only stored here and send logs every hit, while the library drops the
     * hits outside the sampled share.
     */
    public void setSampleRate(double sampleRate) { fields.put("&sf", String.valueOf(sampleRate)); }
    public void setSessionTimeout(long sessionTimeout) { fields.put("sessionTimeout", String.valueOf(sessionTimeout)); }
    public void setClientId(String clientId) { fields.put("&cid", clientId); }
    public void setAppName(String appName) { fields.put("&an", appName); }
    public void setAppId(String appId) { fields.put("&aid", appId); }
    public void setReferrer(String referrer) { fields.put("&dr", referrer); }
    public void setHostname(String hostname) { fields.put("&dh", hostname); }
    public void setPage(String page) { fields.put("&dp", page); }
    public void setTitle(String title) { fields.put("&dt", title); }
    public void setAppInstallerId(String appInstallerId) { fields.put("&aiid", appInstallerId); }
    public void setAppVersion(String appVersion) { fields.put("&av", appVersion); }
    public void setLanguage(String language) { fields.put("&ul", language); }
    public void setEncoding(String encoding) { fields.put("&de", encoding); }
    public void setViewportSize(String viewportSize) { fields.put("&vp", viewportSize); }
    public void setScreenColors(String screenColors) { fields.put("&sd", screenColors); }
    public void setLocation(String location) { fields.put("&dl", location); }
    /**
     * Kept here as a field on every later hit, while the library applies the campaign to the next
     * hit only.
     */
    public void setCampaignParamsOnNextHit(Uri uri) { fields.put("campaign", String.valueOf(uri)); }
}

/*
 * Wraps one Google Analytics Tracker, built from a tracking id through the GoogleAnalytics
 * instance for the given context, and forwards hit maps and tracker settings to it. Callers
 * usually get the shared object from getInstance, which builds it on first use and returns the
 * same one after that. Setters should be called before send so that their values apply to the hits
 * that follow. The tracker is created once in the constructor and is never replaced.
 */
package com.cymeria.mydolphin.analytics;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * Provides access to Trackers.
 */
public class TrackerManager {

    /**
     * Shared instance for getInstance; it is set once and never reset, so it lasts as long as the
     * process.
     */
    private static TrackerManager mInstance;
    private Tracker tracker;
    private GoogleAnalytics analytics;

    /**
     * Public, so callers may also build separate managers, each with its own tracker, outside the
     * shared instance.
     */
    public TrackerManager(String trackId, Context context) {
        analytics = GoogleAnalytics.getInstance(context);
        tracker = analytics.newTracker(trackId);
    }

    /**
     * Only the first call's trackId and context take effect; later calls return the existing
     * manager and ignore their arguments.
     */
    public static TrackerManager getInstance(String trackId, Context appContext) {
        if (mInstance == null) {
            mInstance = new TrackerManager(trackId, appContext);
        }
        return mInstance;
    }

    
    public void set(String key, String value) {
        
    }

    /**
     * Hands the map straight to the tracker, so its keys must already be in the form the Analytics
     * SDK expects, such as maps built by its HitBuilders.
     */
    public void send(Map<String, String> params) {
        tracker.send(params);
    }

    public void setScreenName(String screenName) {
        
    }

    public String get(String key) {
        return "";
    }

    public void enableExceptionReporting(boolean enable) {
        
    }

    public void enableAutoActivityTracking(boolean enable) {
        
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        
    }

    public void setScreenResolution(int w, int h) {
       
    }

    public void setUseSecure(boolean secure) {
        tracker.setUseSecure(secure);
    }

    public void setAnonymizeIp(boolean shouldAnonymize) {
        tracker.setAnonymizeIp(shouldAnonymize);
    }

    public void setSampleRate(double rate) {
        tracker.setSampleRate(rate);
    }


    public void setSessionTimeout(long sessionTimeout) {
        tracker.setSessionTimeout(sessionTimeout);
    }

    public void setClientId(String clientId) {
        tracker.setClientId(clientId);
    }

    public void setAppName(String appName) {
        tracker.setAppName(appName);
    }

    public void setAppId(String appId) {
        tracker.setAppId(appId);
    }

    public void setReferrer(String referrer) {
        tracker.setReferrer(referrer);
    }

    public void setHostname(String hostname) {
        tracker.setHostname(hostname);
    }

    public void setPage(String page) {
        tracker.setPage(page);
    }

    public void setTitle(String title) {
        tracker.setTitle(title);
    }

    public void setAppInstallerId(String appInstallerId) {
        tracker.setAppInstallerId(appInstallerId);
    }

    public void setAppVersion(String appVersion) {
        tracker.setAppVersion(appVersion);
    }

    public void setLanguage(String language) {
        tracker.setLanguage(language);
    }

    public void setEncoding(String encoding) {
        tracker.setEncoding(encoding);
    }

    public void setViewportSize(String viewportSize) {
        tracker.setViewportSize(viewportSize);
    }

    public void setScreenColors(String screenColors) {
        tracker.setScreenColors(screenColors);
    }

    public void setLocation(String location) {
        tracker.setLocation(location);
    }

    /**
     * Campaign values read from the URI are attached to the next hit sent, so call this just
     * before the send they belong to.
     */
    public void setCampaignParamsOnNextHit(Uri hitUri){
        tracker.setCampaignParamsOnNextHit(hitUri);
    }
}

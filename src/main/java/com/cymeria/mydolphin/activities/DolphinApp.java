/*
 * Keeps a static reference to itself so that code without a Context can reach one. Both static
 * getters read that reference, so they work only after onCreate has run, which Android does before
 * creating any activity.
 */
package com.cymeria.mydolphin.activities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cymeria.mydolphin.R;
import com.parse.Parse;

import io.github.inflationx.viewpump.ViewPump;

/**
 * The application: sets up Parse (with the local datastore) and ViewPump once, and hands out the
 * application context and its shared preferences to the screens.
 */
public class DolphinApp extends Application {

    private static DolphinApp sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        ViewPump.init(ViewPump.builder().build());
        // The local datastore must be enabled before Parse.initialize. initialize reads the
        // application id and server address from the two string resources.
        Parse.enableLocalDatastore(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(sInstance);
    }
}

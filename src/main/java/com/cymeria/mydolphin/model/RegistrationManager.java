/*
 * Keeps the state of one registration run in a singleton created on first use. Launching stores
 * the caller's listener and marks the form as showing before opening the terms screen, so later
 * screens can fetch that listener and clear the flag when the run ends.
 */
package com.cymeria.mydolphin.model;

import android.app.Activity;
import android.content.Intent;

import com.cymeria.mydolphin.activities.TermsActivity;

/**
 * Runs the registration flow: the terms screen, whose accept opens RegistrationActivity, which
 * reports back through the listener when it closes.
 */
public class RegistrationManager {

    private static RegistrationManager mInstance;
    /**
     * Replaced on each launch, so only the latest caller is told when the form closes.
     */
    private OnRegistrationScreenClosedListener mListener;
    private boolean mShowingForm = false;

    public interface OnRegistrationScreenClosedListener {
        void onRegistrationScreenClosed(boolean didRegistrationSuccessed);
    }

    public static RegistrationManager getInstance() {
        if (mInstance == null) {
            mInstance = new RegistrationManager();
        }
        return mInstance;
    }

    public void launchRegistrationForm(Activity activity, OnRegistrationScreenClosedListener listener) {
        mListener = listener;
        // Set before the activity starts; only setShowingForm clears it.
        mShowingForm = true;
        activity.startActivity(new Intent(activity, TermsActivity.class));
    }

    public OnRegistrationScreenClosedListener getListener() {
        return mListener;
    }

    public boolean isShowingForm() {
        return mShowingForm;
    }

    public void setShowingForm(boolean showingForm) {
        mShowingForm = showingForm;
    }
}

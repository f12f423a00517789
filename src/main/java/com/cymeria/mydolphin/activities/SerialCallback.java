/*
 * Receives the serial from a Callback, stores it on NotFoundActivity, shows a progress dialog on
 * the UI thread and starts the recipient lookup that ends in openEmail. The dialog show is posted
 * before the lookup starts, so openEmail's dismiss comes after it.
 */
package com.cymeria.mydolphin.activities;

import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.views.DialogFactory;

class SerialCallback implements Callback {

    final NotFoundActivity activity;

    SerialCallback(NotFoundActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Object result, Error error) {
        // The result is cast to String, so any other type throws ClassCastException here.
        activity.enteredSerial = (String) result;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.mProgressDialog = DialogFactory.getInstance().createProgressDialog(activity);
                activity.mProgressDialog.show();
            }
        });
        // The show runnable either has run already or is queued first on the UI thread, so
        // openEmail's later dismiss finds mProgressDialog set.
        activity.getCorrectMail(activity.enteredSerial);
    }
}

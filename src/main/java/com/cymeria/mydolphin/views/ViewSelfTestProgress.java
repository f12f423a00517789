/*
 * Holds the strip's root view and its progress bar, and hides the root as soon as it is built.
 * stop resets the bar to 0 and hides the root. It treats the visibility just before as the sign
 * that a test was running, so repeated stop calls notify the listener only once.
 */
package com.cymeria.mydolphin.views;

import android.view.View;
import android.widget.ProgressBar;

import com.cymeria.mydolphin.R;

/**
 * Progress strip of a running self test on the robot home screen. It is hidden while no test
 * runs.
 */
public class ViewSelfTestProgress {

    private View mView;
    private ProgressBar mProgressBar;
    private Listener mListener;

    public ViewSelfTestProgress(View view) {
        mView = view;
        mProgressBar = view.findViewById(R.id.self_test_progress_bar);
        mView.setVisibility(View.GONE);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Hides the strip; the listener hears onStop only if a test was showing.
     */
    public void stop() {
        boolean wasRunning = mView.getVisibility() == View.VISIBLE;
        mProgressBar.setProgress(0);
        mView.setVisibility(View.GONE);
        if (wasRunning && mListener != null) {
            mListener.onStop();
        }
    }

    public interface Listener {
        void onStart();

        void onStop();

        void onProgress(int percent);
    }
}

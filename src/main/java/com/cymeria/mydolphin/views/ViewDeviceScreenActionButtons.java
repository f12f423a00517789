/*
 * Looks up six fixed buttons by id in the given view, translates their labels once, and forwards
 * each tap to one Listener method. What is hidden is decided in two places: the limited flag at
 * construction hides the down-button container, and setLimitedMode later hides the cycle and clean
 * buttons. Neither call undoes the other. setUpButtons and setDownButtons only switch the enabled
 * state, so hidden buttons can still be enabled.
 */
package com.cymeria.mydolphin.views;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;

/**
 * The robot home screen actions. Up buttons (cycle time, manual control, clean mode) act on a
 * cleaning robot; down buttons (weekly timer, delay) set when it cleans; the general button is
 * always on. The limited set has no down buttons.
 */
public class ViewDeviceScreenActionButtons {

    private View mView;
    private Button mCycleButton;
    private Button mControlButton;
    private Button mCleanButton;
    private Button mTimerButton;
    private Button mDelayButton;
    private Listener mListener;

    /**
     * All six ids must exist in the view. The down buttons are looked up and wired even when
     * limited hides their container, so setDownButtons stays callable.
     */
    public ViewDeviceScreenActionButtons(View view, boolean limited) {
        mView = view;
        mCycleButton = view.findViewById(R.id.action_cycle_btn);
        mControlButton = view.findViewById(R.id.action_control_btn);
        mCleanButton = view.findViewById(R.id.action_clean_btn);
        mTimerButton = view.findViewById(R.id.action_timer_btn);
        mDelayButton = view.findViewById(R.id.action_delay_btn);
        // The general button is not stored in a field, so no method here can disable or hide it.
        Button generalButton = view.findViewById(R.id.action_general_btn);
        if (limited) {
            // Only the container is hidden; its buttons keep their listeners and enabled state.
            view.findViewById(R.id.action_down_buttons).setVisibility(View.GONE);
        }

        NetworkManager networkManager = NetworkManager.getInstance(view.getContext());
        // Runs once, replacing each layout label with its translation.
        for (Button button : new Button[]{mCycleButton, mControlButton, mCleanButton, mTimerButton, mDelayButton, generalButton}) {
            button.setText(networkManager.translateString(button.getText().toString()));
        }

        mCycleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.cycleOnClick();
            }
        });
        mControlButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.controlOnClick();
            }
        });
        mCleanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.cleanOnClick();
            }
        });
        mTimerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.timerOnClick();
            }
        });
        mDelayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.delayOnClick();
            }
        });
        generalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.generalOnClick();
            }
        });
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void show() {
        // This only makes the root visible; nothing in this class hides it again.
        mView.setVisibility(View.VISIBLE);
    }

    public void setUpButtons(boolean cycle, boolean control, boolean clean) {
        // A disabled button ignores taps, so the matching Listener method is not called.
        mCycleButton.setEnabled(cycle);
        mControlButton.setEnabled(control);
        mCleanButton.setEnabled(clean);
    }

    public void setDownButtons(boolean weeklyTimer, boolean delay) {
        // This has no visible effect while the limited flag has hidden the container.
        mTimerButton.setEnabled(weeklyTimer);
        mDelayButton.setEnabled(delay);
    }

    /**
     * Limited mode offers manual control only.
     */
    public void setLimitedMode() {
        // The control button stays visible. Unlike the limited constructor flag, this leaves the
        // down buttons alone.
        mCycleButton.setVisibility(View.GONE);
        mCleanButton.setVisibility(View.GONE);
    }

    public interface Listener {
        void cycleOnClick();

        void controlOnClick();

        void cleanOnClick();

        void timerOnClick();

        void delayOnClick();

        void generalOnClick();
    }
}

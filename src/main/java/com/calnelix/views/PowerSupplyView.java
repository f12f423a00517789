/*
 * Shows the power supply feature states and lets the user choose new ones. The caller sets the
 * status texts and the check boxes separately, so a box can disagree with the status shown next to
 * it. Pressing save reads all three boxes at that moment and passes them to the listener, if one
 * is set.
 */
package com.calnelix.views;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cymeria.mydolphin.data.NetworkManager;
import com.calnelix.R;

/**
 * Power-supply feature settings: for clean mode, weekly timer and delay mode a status text (what
 * the power supply reports) and a check box (what the user wants). The save button hands the
 * check boxes to the listener.
 */
public class PowerSupplyView {

    private NetworkManager mNetworkManager;
    private CheckBox mCleanModeCheckBox;
    private CheckBox mWeeklyTimeCheckBox;
    private CheckBox mDelayModeCheckBox;
    private TextView mCleanModeStatus;
    private TextView mWeeklyTimeStatus;
    private TextView mDelayModeStatus;
    /**
     * The listener is read at click time, so it can be set after construction. While it is null,
     * presses of save are ignored.
     */
    private OnActivateSettingsPressed mListener;

    /**
     * The save button is looked up once, through the root view. The view must already be attached
     * to the layout that contains btn_save when this runs; otherwise the lookup finds nothing and
     * setting the click listener fails.
     */
    public PowerSupplyView(View view) {
        mNetworkManager = NetworkManager.getInstance(view.getContext());
        mCleanModeCheckBox = view.findViewById(R.id.ps_clean_mode_checkbox);
        mWeeklyTimeCheckBox = view.findViewById(R.id.ps_weekly_timer_checkbox);
        mDelayModeCheckBox = view.findViewById(R.id.ps_delay_mode_checkbox);
        mCleanModeStatus = view.findViewById(R.id.ps_clean_mode_status);
        mWeeklyTimeStatus = view.findViewById(R.id.ps_weekly_timer_status);
        mDelayModeStatus = view.findViewById(R.id.ps_delay_mode_status);

        for (CheckBox checkBox : new CheckBox[]{mCleanModeCheckBox, mWeeklyTimeCheckBox, mDelayModeCheckBox}) {
            checkBox.setText(mNetworkManager.translateString(checkBox.getText().toString()));
        }

        // The save button sits in the activity layout next to this view.
        view.getRootView().findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The arguments are ordered delay, weekly, clean, the reverse of the check box
                    // order. For example, with only clean mode ticked the call is
                    // onActivateSettings(false, false, true).
                    mListener.onActivateSettings(mDelayModeCheckBox.isChecked(), mWeeklyTimeCheckBox.isChecked(),
                            mCleanModeCheckBox.isChecked());
                }
            }
        });
    }

    public void setOnActivateSettingsPressed(OnActivateSettingsPressed listener) {
        mListener = listener;
    }

    public void setCleanMode(boolean enabled) {
        setStatusText(mCleanModeStatus, enabled);
    }

    public void setWeeklyTime(boolean enabled) {
        setStatusText(mWeeklyTimeStatus, enabled);
    }

    public void setDelayMode(boolean enabled) {
        setStatusText(mDelayModeStatus, enabled);
    }

    /**
     * Picks the enabled or disabled resource string and translates it on every call, so the status
     * follows the current translation.
     */
    private void setStatusText(TextView status, boolean enabled) {
        status.setText(mNetworkManager.translateString(status.getContext().getString(
                enabled ? R.string.ps_feature_enabled : R.string.ps_feature_disabled)));
    }

    public void setCleanModeCheckBox(boolean checked) {
        mCleanModeCheckBox.setChecked(checked);
    }

    public void setWeeklyTimeCheckBox(boolean checked) {
        mWeeklyTimeCheckBox.setChecked(checked);
    }

    public void setDelayModeCheckBox(boolean checked) {
        mDelayModeCheckBox.setChecked(checked);
    }

    /**
     * This controls only whether the user can change a box, not whether it is checked. A disabled
     * box still reports its checked state when save is pressed.
     */
    public void setCheckBoxEnabled(boolean cleanMode, boolean weeklyTime, boolean delayMode) {
        mCleanModeCheckBox.setEnabled(cleanMode);
        mWeeklyTimeCheckBox.setEnabled(weeklyTime);
        mDelayModeCheckBox.setEnabled(delayMode);
    }

    public interface OnActivateSettingsPressed {
        void onActivateSettings(boolean delayTime, boolean weeklyTime, boolean cleanMode);
    }
}

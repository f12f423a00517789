/*
 * Keeps no boolean fields. The on state of the switch and of the check box is whichever of two
 * preloaded drawables each ImageView shows, compared by identity. Setters pick the drawable,
 * getters compare against it, and a tap flips the state through both before telling the listener.
 * Both controls start off after the translated titles are set, and setVisibility shows or hides
 * the whole block.
 */
package com.cymeria.mydolphin.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;

/**
 * The weekly timer on/off switch and the "repeat every week" check box. Their states are read
 * back from the drawable shown.
 */
public class ViewWeeklyTimerStatus {

    private View mView;
    private ImageView mTimerSwitch;
    private ImageView mRepeatCheckbox;
    private Drawable mSwitchOnDrawable;
    private Drawable mSwitchOffDrawable;
    private Drawable mCheckboxOnDrawable;
    private Drawable mCheckboxOffDrawable;
    private Listener mListener;

    public ViewWeeklyTimerStatus(View view) {
        mView = view;
        // Loaded once so the identity checks in isTimerSwitchOn and isRepeatCheckboxOn match the
        // drawables set here.
        mSwitchOnDrawable = view.getResources().getDrawable(R.drawable.switch_on);
        mSwitchOffDrawable = view.getResources().getDrawable(R.drawable.switch_off);
        mCheckboxOnDrawable = view.getResources().getDrawable(R.drawable.checkbox_on);
        mCheckboxOffDrawable = view.getResources().getDrawable(R.drawable.checkbox_off);
        mTimerSwitch = view.findViewById(R.id.weekly_timer_switch);
        mRepeatCheckbox = view.findViewById(R.id.weekly_repeat_checkbox);

        NetworkManager networkManager = NetworkManager.getInstance(view.getContext());
        for (int id : new int[]{R.id.weekly_timer_title, R.id.weekly_repeat_txt}) {
            TextView textView = view.findViewById(id);
            textView.setText(networkManager.translateString(textView.getText().toString()));
        }
        // Without these calls the views would show the layout's own images, which match neither
        // cached drawable, so both getters would read false whatever is shown.
        setTimerSwitchOn(false);
        setRepeatCheckbox(false);

        mTimerSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image flips before the listener runs, so the listener gets the new state.
                boolean isOn = !isTimerSwitchOn();
                setTimerSwitchOn(isOn);
                if (mListener != null) {
                    mListener.onTimerSwitchClicked(isOn);
                }
            }
        });
        mRepeatCheckbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the switch: flip, redraw, then report the new state.
                boolean isOn = !isRepeatCheckboxOn();
                setRepeatCheckbox(isOn);
                if (mListener != null) {
                    mListener.onRepeatCheckboxClicked(isOn);
                }
            }
        });
    }

    public void setTimerSwitchOn(boolean isOn) {
        // The value picks the very drawable object that isTimerSwitchOn later compares against.
        mTimerSwitch.setImageDrawable(isOn ? mSwitchOnDrawable : mSwitchOffDrawable);
    }

    public boolean isTimerSwitchOn() {
        // This compares identity, not equality, so any drawable set from outside this class reads
        // as off unless it is this same object.
        return mTimerSwitch.getDrawable() == mSwitchOnDrawable;
    }

    public void setRepeatCheckbox(boolean isOn) {
        mRepeatCheckbox.setImageDrawable(isOn ? mCheckboxOnDrawable : mCheckboxOffDrawable);
    }

    public boolean isRepeatCheckboxOn() {
        // Same identity rule as isTimerSwitchOn, against the checked drawable.
        return mRepeatCheckbox.getDrawable() == mCheckboxOnDrawable;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setVisibility(int visibility) {
        // Acts on the whole root view passed to the constructor, covering both controls and their
        // titles.
        mView.setVisibility(visibility);
    }

    public interface Listener {
        void onTimerSwitchClicked(boolean on);

        void onRepeatCheckboxClicked(boolean isChecked);
    }
}

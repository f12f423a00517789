/*
 * Binds an LED settings status row whose switch keeps its on/off state only as which of two
 * preloaded drawables it shows. A click reads that state, flips it, redraws the switch and then
 * passes the new value to the Listener. The whole row is shown or hidden through setVisibility.
 */
package com.calnelix.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.calnelix.R;

public class ViewLedSettingsStatus {

	private ImageView mLedStatusCheckbox;
	private View mView;
	private ImageView mLedStatusSwitch;
	private View mRepeatTxt;
	private Drawable mSwitchOnDrawable;
	private Drawable mSwitchOffDrawable;
	private Drawable mCheckboxOnDrawable;
	private Drawable mCheckboxOffDrawable;
	private Listener mListener;

	public ViewLedSettingsStatus(View view) {
		mView = view;
		mSwitchOnDrawable = view.getResources().getDrawable(R.drawable.switch_on);
		mSwitchOffDrawable = view.getResources().getDrawable(R.drawable.switch_off);
		mCheckboxOnDrawable = view.getResources().getDrawable(R.drawable.checkbox_on);
		mCheckboxOffDrawable = view.getResources().getDrawable(R.drawable.checkbox_off);
		mLedStatusSwitch = view.findViewById(R.id.led_switch);
		mLedStatusSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state is computed before redrawing, so the listener receives the value now
				// shown.
				boolean isOn = !isLedStatusSwitchOn();
				setLedStatusSwitchOn(isOn);
				if (mListener != null) {
					mListener.onLedSettingsSwitchClicked(isOn);
				}
			}
		});
	}

	public void setLedStatusSwitchOn(boolean isOn) {
		mLedStatusSwitch.setImageDrawable(isOn ? mSwitchOnDrawable : mSwitchOffDrawable);
	}

	public void setLedStatusCheckbox(boolean isOn) {
		mLedStatusCheckbox.setImageDrawable(isOn ? mCheckboxOnDrawable : mCheckboxOffDrawable);
	}

	/**
	 * The identity comparison only recognises the drawable instances loaded in the constructor.
	 * Any other drawable, such as one set from the layout, reads as off.
	 */
	public boolean isLedStatusSwitchOn() {
		return mLedStatusSwitch.getDrawable() == mSwitchOnDrawable ? true : false;
	}

	public boolean isLedStatusCheckboxOn() {
		return mLedStatusCheckbox.getDrawable() == mCheckboxOnDrawable ? true : false;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public interface Listener {

		void onLedSettingsSwitchClicked(boolean isOn);
	}

	public void setLedStatusEnabled(boolean enabled) {
		mRepeatTxt.setEnabled(enabled);
		mLedStatusCheckbox.setEnabled(enabled);
		if (!enabled) {
			setLedStatusCheckbox(false);
		}
	}

	public void setVisibility(int visibility) {
		mView.setVisibility(visibility);
	}
}

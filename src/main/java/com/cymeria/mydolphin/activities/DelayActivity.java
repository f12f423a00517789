/*
 * Lets the user choose an hour-based start delay for the unit, or turn the delay off, and keeps
 * the shown delay in step with the unit over BLE. onCreate shows a progress dialog and onResume
 * asks for the delay time; the onGetDelayTime reply fills the text, restores the selected button
 * and closes the dialog. A confirmed button press sends either the delay or a turn-off command,
 * stores the button index and end time in preferences, updates the cached power state and asks for
 * the delay again. Delay-off is disabled while power is on, the weekly timer is enabled or no
 * delay exists.
 */
package com.cymeria.mydolphin.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.PS_state;
import com.cymeria.mydolphin.util.Utils;
import com.cymeria.mydolphin.views.DialogFactory;
import com.cymeria.mydolphin.views.ViewDelayButtons;

import java.util.Calendar;

public class DelayActivity extends AppActivity {

	private ViewDelayButtons mViewDelayButtons;
	private int chosenDelay, chosenIndex;
	private TextView mCurrentDelayTimeTextView , delayTitle;
	private Dialog mProgressDialog;
	private boolean didSave;
	/**
	 * Read once in onCreate; it picks the weekly alert text and disables delay-off.
	 */
	private boolean isInWeekly = false;
	private BleCallback mBleCallback = new BleCallbackInstnce();
	private NetworkManager networkManager;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_delay);
		networkManager = NetworkManager.getInstance(this);

		checkIsBagIconHide(); 
		bindToDataUpdateService();
		
		LinearLayout buttonsLayout = findViewById(R.id.buttons_layout_wrapper);
		mViewDelayButtons = new ViewDelayButtons(buttonsLayout);
		mViewDelayButtons.setListener(new ButtonsListener());
		mCurrentDelayTimeTextView = findViewById(R.id.current_delay_time_text);
		mBLEManager.addBleListener(mBleCallback);
		mProgressDialog = DialogFactory.getInstance().createProgressDialog(getContext());
		
		// Stays up until the onGetDelayTime reply or onDestroy dismisses it.
		mProgressDialog.show();
		isInWeekly = mDolphinDataManager.isWeeklyTimerEnabled(); 
		if (mDolphinDataManager.getmPS_state() == PS_state.on || isInWeekly || !mDolphinDataManager.isDelayTimeExists()) 
			mViewDelayButtons.disableDelayOff();

		delayTitle =  findViewById(R.id.delay_screen_title);
		delayTitle.setText(networkManager.translateString(delayTitle.getText().toString()));
		mCurrentDelayTimeTextView.setText(networkManager.translateString(mCurrentDelayTimeTextView.getText().toString()));
	}
	
	protected void onResume() {
		// Asks the unit for its delay on every resume; the reply arrives in onGetDelayTime.
		mBLEManager.getDelayTime();
		super.onResume();
	}
	
	/**
	 * Get the hours text by index
	 * @param selectedDelayIndex
	 * @return
	 */
	private String getHoursText(int selectedDelayIndex) {

		// Index 0 is the delay-off button, so it maps to the no-delay text instead of a button
		// label.
		return (selectedDelayIndex == 0) ? networkManager.translateString(getString(R.string.no_delay)) : networkManager.translateString(mViewDelayButtons.getButtonText(selectedDelayIndex));
	}

	
	/**
	 * Save the calculated end time of the delay as a date, and the minutes until the delay ends
	 * @param chosenDelay delay in minutes
	 */
	private void calculateAndSaveNextOperation(int chosenDelay) {

		// These are the package-named preferences, separate from the default preferences that hold
		// "delayIndex".
		SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		Calendar c = Calendar.getInstance();

		Calendar nextOperationCalendar = Calendar.getInstance();

		// Multiplying the minutes by 60000 gives milliseconds, so 120 minutes puts the end time
		// two hours past now, saved as a date string under "weeklyNextOperation".
		nextOperationCalendar.setTimeInMillis(nextOperationCalendar.getTimeInMillis() + chosenDelay * 60000);
		prefs.edit().putString("weeklyNextOperation", Utils.setProperDate(nextOperationCalendar.getTimeInMillis())).apply();
		
		if (chosenDelay > 0) {
			
			// c is read first, so delta is at least chosenDelay minutes. The int cast gives
			// chosenDelay back, e.g. "120".
			long delta = nextOperationCalendar.getTimeInMillis() - c.getTimeInMillis();		
			double diff = delta / (1000 * 60.0);
			
			prefs.edit().putString("delayText", ""+(int)(diff)).apply();
		}
	}

	public void setDelayText(int delayMinutes) {
		// Zero or negative means no delay, so the text is cleared.
		if(delayMinutes <= 0){
			mCurrentDelayTimeTextView.setText("");
		} else {
			mCurrentDelayTimeTextView.setText(networkManager.translateString(getString(R.string.current_delay_time)) + " " + parseTime(delayMinutes));		}
	}
	/**
	 * Formats minutes as zero-padded HH:MM, e.g. 125 gives "02:05" and 600 gives "10:00"; hours
	 * are not capped at 24, so 1500 gives "25:00".
	 */
	private String parseTime(int delayMin){
		String minStr = Integer.toString(delayMin % 60); 
				
		if(minStr.length() == 1)
			minStr = "0" + minStr; 	
		
		String hrStr = "";
		int hours = delayMin/60;
			if(hours < 10)
				hrStr += "0" + hours;
			else
				hrStr +=  hours;
		return hrStr + ":" + minStr; 
	
	}
	
	

	@Override
	protected void onDestroy() {
		// Stops BLE updates and closes the dialog before the screen goes away.
		mBLEManager.removeBleListener(mBleCallback);
		mProgressDialog.dismiss();
		try {
			unbindService(this);
		} catch (Exception e) { 
			
		}
		super.onDestroy();
	}
	
	@Override
	public void onStateClick(PS_state state) {
		super.onStateClick(state);
		
		// Same rule as onCreate: delay-off is disabled when power is on, the weekly timer runs or
		// no delay exists; the screen then closes.
		if (state == PS_state.on || isInWeekly || !mDolphinDataManager.isDelayTimeExists()) 
			mViewDelayButtons.disableDelayOff();
		else 
			mViewDelayButtons.enableDelayOff();
	
		finish();
	}


	private class BleCallbackInstnce extends BleCallback {
		@Override
		public void onSetDelayTimeComplete() {
		}
		
		@Override
		public void onSetRTC() {
			if (!didSave) {
			}
		}
		
		@Override
		public void onGetPsState(PS_state state) {
			super.onGetPsState(state);
			
			// Reapplies that rule whenever the unit reports a new power state.
			if (state == PS_state.on || isInWeekly || !mDolphinDataManager.isDelayTimeExists()) 
				mViewDelayButtons.disableDelayOff();
			else 
				mViewDelayButtons.enableDelayOff();
		}
		
		@Override
		public void onTurnOffCmdComplete() {
			// The screen closes once the unit confirms the turn-off.
			finish();
		}

		@Override
		public void onGetDelayTime(int delayMinutes) {
			super.onGetDelayTime(delayMinutes);
			//update current delay time text
			setDelayText(delayMinutes);
			
			// A non-positive reply clears the cached delay index, so the check below fails and no
			// button is selected.
			if (delayMinutes<=0) {
				mDolphinDataManager.setDelayTime(0);
				delayMinutes = 0;
			}
			int delayIndex = mDolphinDataManager.getDelayTime();
			
			// The saved button is restored from the default preferences only when the unit reports
			// a delay and a nonzero index is cached.
			if (delayMinutes != 0 && delayIndex !=0) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DelayActivity.this);
				int index = sp.getInt("delayIndex", 0);
					
				mViewDelayButtons.setSelectedButton(index);
			}
			
			// Closes the dialog shown in onCreate or by a button press.
			mProgressDialog.dismiss();
		}
	}

	private class ButtonsListener implements ViewDelayButtons.Listener {

		@Override
		public void onButtonClicked(final int position) {
			// The dialog opens before the question. A yes leaves it up until the reply to the
			// delay request closes it; a no closes it at once.
			mProgressDialog.show();
			final String alert = networkManager.translateString(getString(R.string.change_delay_are_you_sure_message));
			final String weeklyAlert = networkManager.translateString(getString(R.string.change_delay_are_you_sure_message_2));
			// The chosen hours text fills the placeholder of the plain or the weekly alert;
			// position 0 replaces both with the turn-off question.
			final String message = !isInWeekly ?  String.format(alert, networkManager.translateString(getHoursText(position))) :  String.format(weeklyAlert, networkManager.translateString(getHoursText(position)));
			final String endMessage = (position == 0) ? networkManager.translateString(getString(R.string.turn_delay_mode_off_are_you_sure_message)) : message;
			DialogFactory.getInstance().createYesNoDialog(getActivity(), endMessage, new Callback() {

				@Override
				public void onComplete(Object result, Error error) {
					Boolean answer = (Boolean) result;
					if (answer) {
						mViewDelayButtons.setSelectedButton(position);		
						// Each button is one hour: position 2 gives 120 minutes, and position 0
						// gives 0.
						int delay = (position) * 60;
						//save to preference: 
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DelayActivity.this);
						SharedPreferences.Editor editor = sp.edit();
						editor.putInt("delayIndex", position);
						editor.apply();
						
						didSave = true;
						chosenDelay = delay; 					
						chosenIndex = position;
																
						// Position 0 turns the unit off instead of sending a zero delay, and no
						// end time is saved.
						if (chosenDelay > 0) {
							mBLEManager.setDelayTime(chosenDelay);
							calculateAndSaveNextOperation(chosenDelay);
						} else {
							mBLEManager.turnOffRobot();
						}

						// onGetDelayTime checks this cached index before restoring the selection;
						// the delay request right after it refreshes the text and closes the
						// dialog.
						mDolphinDataManager.setDelayTime(chosenIndex);			
						mBLEManager.getDelayTime();
						// No delay and no weekly timer means off; any delay, or a weekly timer,
						// means hold.
						mDolphinDataManager.setPS_state(chosenDelay == 0 && !mDolphinDataManager.isWeeklyTimerEnabled() ? PS_state.off : PS_state.hold);
						
						onServiceUpdateStatus();
						
						// Delay-off is enabled after any confirmed choice, even if onCreate
						// disabled it.
						mViewDelayButtons.enableDelayOff();
						setDelayText(chosenDelay);
					} else {
						mProgressDialog.dismiss();
					}
				}

			}).show();

		}

	}
	
	@Override
	public void onBackPressed() {
		// The dialog stays up until onDestroy dismisses it.
		mProgressDialog.show();
		super.onBackPressed();
	}
	
}

/*
 * Lets the user pick one of the cycle lengths for the connected unit and sends the choice over
 * BLE. onCreate builds the buttons from DataByDolType's hour list for the current unit type. It
 * then feeds the cached cycle time through the BLE callback, so the current value is selected and
 * shown. A confirmed button press starts a Timer that resends the value every 2.5 seconds, while a
 * progress dialog waits for onSetCycleTimeComplete or a 30-second timeout. The chosen value is
 * also kept in shared preferences under "cycleTime", and fast clean mode locks the buttons.
 */
package com.cymeria.mydolphin.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.TitleValuePair;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.CleanMode;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.PS_state;
import com.cymeria.mydolphin.model.data.DataByDolType;
import com.cymeria.mydolphin.model.data.InternalParamsRead;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.views.DialogFactory;
import com.cymeria.mydolphin.views.ViewCycleTimeButtons;
import com.cymeria.mydolphin.views.ViewCycleTimeButtons.Listener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CycleTimeActivity extends AppActivity {
	private BleCallback mBleCallback = new BleCallbackInstnce();
	private ViewCycleTimeButtons mViewCycleTimeButtons;
	private TextView chooseCycleText, cycleTimeText, cycleTitle;
	private ProgressDialog mProgressBar;
	private int chosenPosition;
	private NetworkManager networkManager; 
	private DecimalFormat myFormatter = new DecimalFormat("###.0");
	private DataByDolType dataByDoltype = new DataByDolType();
	private SharedPreferences prefs;
	/**
	 * Resend timer for the last confirmed choice; a new choice cancels the previous one, and
	 * onDestroy cancels it too.
	 */
	private Timer setCycleTimer;
	/**
	 * Number of sends still left in the current retry run. Each confirmed choice starts it at 5, and
	 * the timer resets it to 5 after the last send. Completion sets it to 1 so that exactly one
	 * more send happens.
	 */
	private int sendCycleTimesCounter = 5;
	/**
	 * Whole-number parts of the first three hour values for the unit type, indexed like the
	 * buttons; onGetCycleTime matches incoming times against it. It is static, so every instance
	 * shares the array last set by onCreate.
	 */
	private static int mCycleTimeValues[];
	/**
	 * Pending 30-second timeout posted on the shared GlobalData handler, kept so that a new choice
	 * or onDestroy can remove it.
	 */
	private DialogTimeoutDismisser mDialogTimeoutDismisser;
	
	/**
	 * Runs on the handler after 30 seconds; if nothing has dismissed the progress dialog by then,
	 * it closes the dialog and leaves the screen, unless the activity is already finishing.
	 */
	private class DialogTimeoutDismisser implements Runnable {
		@Override
		public void run() {
			if (!isFinishing() && mProgressBar.isShowing()) {
				mProgressBar.dismiss();
				finish();
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.activity_cycle_time);
		cycleTimeText = findViewById(R.id.current_cycle_time_text);
		networkManager =  NetworkManager.getInstance(this);
		prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		
		checkIsBagIconHide(); 
		bindToDataUpdateService();

		cycleTitle =  findViewById(R.id.cycle_screen_title);
		cycleTitle.setText(networkManager.translateString(cycleTitle.getText().toString()));
		chooseCycleText =  findViewById(R.id.choose_cycle_text);
		chooseCycleText.setText(networkManager.translateString(chooseCycleText.getText().toString()));
		mCycleTimeValues = getValuesByDolType(mDolphinDataManager.getmDolType());
		LogUtil.d("YS doltype: "+ mDolphinDataManager.getmDolType());
		
		ArrayList<TitleValuePair> cyclesData = getCyclesData();
		LogUtil.d("YS getCyclesData: "+ cyclesData.toString());
		LinearLayout buttonsWrapper = findViewById(R.id.buttons_wrapper);
		mViewCycleTimeButtons = new ViewCycleTimeButtons(buttonsWrapper, cyclesData);

		mViewCycleTimeButtons.setListener(new ButtonsListener());
		mProgressBar = DialogFactory.getInstance().createProgressDialog(getActivity());
		
		
		// Passes the cycle time already cached in DolphinDataManager through the same path as a
		// BLE reply, so the matching button is selected on open. It must follow the setup of
		// mCycleTimeValues, the buttons and mProgressBar, which onGetCycleTime reads; a null
		// cached time returns at once.
		mBleCallback.onGetCycleTime(DolphinDataManager.getInstance().getCycleTime());
		mBLEManager.addBleListener(mBleCallback);
		
		CleanMode cleanMode = mDolphinDataManager.getCleanMode();
		String state = "";
		// A null clean mode throws here; the catch leaves state empty, so the alert keeps its
		// laid-out visibility.
		try {
			state = cleanMode.name();
		} catch(Exception e) { }
		
		if (!state.equals("")) {
			TextView cycleAlert = this.findViewById(R.id.cycle_alert);
			cycleAlert.setText(networkManager.translateString(cycleAlert.getText().toString()));
			// Fast mode locks every button and shows the alert; any other mode hides it.
			if (CleanMode.fast_mode.toString().equalsIgnoreCase(state)) {
				mViewCycleTimeButtons.disableButtons();
				
				if (cycleAlert != null)
					cycleAlert.setVisibility(View.VISIBLE);
			} else {
				if (cycleAlert != null)
					cycleAlert.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	
	/**
	 * Takes the first three hour values for the unit type and truncates each to int; a list
	 * shorter than three throws IndexOutOfBoundsException.
	 */
	private int[] getValuesByDolType(int dolType){
		ArrayList<Double> list = dataByDoltype.getHours(dolType);
		
		int a = list.get(0).intValue();
		int b = list.get(1).intValue();
		int c = list.get(2).intValue();
		
		int[] values = new int[3];
		 values[0] = a;
		 values[1] = b;
		 values[2] = c;
		
		Log.d("",""+ values);
		return values;
	};


	/**
	 * Builds one button pair per hour value v: the title is v/60 plus the translated hours word,
	 * and the label is v/6, both with one decimal and a dot even where the locale uses a comma.
	 * For v = 120 this gives the title "2.0" followed by the hours word, and the label "20.0".
	 */
	private ArrayList<TitleValuePair> getCyclesData() {
		ArrayList<TitleValuePair> data = new ArrayList<TitleValuePair>();
		
		String hours = networkManager.translateString(getString(R.string.hours));
		ArrayList<Double> hoursList = dataByDoltype.getHours(mDolphinDataManager.getmDolType());
		for (int i = 0; i < hoursList.size(); i++) {
			String labelText = myFormatter.format((hoursList.get(i))/6);
			String titleText = myFormatter.format((hoursList.get(i))/60);
			String title = titleText.replace(',','.');
			String label = labelText.replace(',','.');
			TitleValuePair cycleTimeData = new TitleValuePair(title + " "+hours, label);
			data.add(cycleTimeData);
		}
		return data;
	}
	
	

	@Override
	public void onServiceUpdateStatus() {
		super.onServiceUpdateStatus();
		
		// Leaves the screen whenever the reported power state is anything but on.
		if (mDolphinDataManager.getPS_state() != PS_state.on) 
			finish();
		
	}

	
	@Override
	protected void onDestroy() {
		// Stops BLE updates, the resend timer and the pending timeout, so none of them touches
		// this activity after it is destroyed.
		mBLEManager.removeBleListener(mBleCallback);
		if (setCycleTimer != null)
			setCycleTimer.cancel();
		
		if (null != mDialogTimeoutDismisser) {
			GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
			mDialogTimeoutDismisser = null;
		}
		
		if (mProgressBar != null){
			mProgressBar.dismiss(); 
		}
		try {
			// Unbinding throws if the service was never bound; the exception is ignored.
			unbindService(this);
		} catch (Exception e) { 
			
		}
		super.onDestroy();
	}
	
	@Override
	public void onStateClick(PS_state state) {
		super.onStateClick(state);
		finish();
	}



	private class BleCallbackInstnce extends BleCallback {

		@Override
		public void onGetCycleTime(Integer cycleTime) {
			if (cycleTime == null) {
				return;
			}

			int index; 
			boolean cycleTimeWasSet = false;
			
			String state = prefs.getString("constant", "");

			for (index = 0; index < mCycleTimeValues.length; index++) {
				// The Integer is unboxed for the comparison; no match leaves cycleTimeWasSet false
				// and the display unchanged.
				if (cycleTime == mCycleTimeValues[index]) {
					cycleTimeWasSet = true;
					break;
				}
			}
			
			if (cycleTimeWasSet) {
				
				/** set the display on the screen **/
				mViewCycleTimeButtons.setSelectedButton(index);
				String title = getCyclesData().get(index).getTitle();
				// The first word of the title is its number, e.g. "2.0".
				String[] parts = title.split(" ");
				if (CleanMode.fast_mode.toString().equalsIgnoreCase(state) && mDolphinDataManager.getmDolType() != 3016) 
					prefs.edit().putString("cycleTime",  "1.0").apply();
				else 
					prefs.edit().putString("cycleTime",  parts[0]).apply();
				
				cycleTimeText.setText( networkManager.translateString(getString(R.string.cycle_time))+": " + parts[0]);
			}
			if (mProgressBar != null) {
				mProgressBar.dismiss();
			}

			if (!state.equals("")) {
				
				if (CleanMode.fast_mode.toString().equalsIgnoreCase(state)) {
					mViewCycleTimeButtons.disableButtons();
					if (mDolphinDataManager.getmDolType() != 3016)
						prefs.edit().putString("cycleTime",  "1.0").apply();
				}
			}
		}
		@Override
		public void onInternalParamsRead(InternalParamsRead params){
			onGetCycleTime(params.getCycleTime());
		}

		@Override
		public void onSetCycleTimeComplete() {
			sendCycleTimesCounter = 1;
			// Dismissing here hides the dialog before the 30-second timeout, so
			// DialogTimeoutDismisser later finds it hidden and does nothing.
			mProgressBar.dismiss();
			mViewCycleTimeButtons.setSelectedButton(chosenPosition);
			// Caches the raw value and stores it divided by 60 with one decimal, e.g. 120 becomes
			// "2.0"; the on-screen text uses the unformatted double.
			mDolphinDataManager.setCycleTime(mCycleTimeValues[chosenPosition]);
			prefs.edit().putString("cycleTime", ""+myFormatter.format(mCycleTimeValues[chosenPosition]/60.0).replace(',', '.')).apply();
			cycleTimeText.setText( networkManager.translateString(getString(R.string.cycle_time))+": " + mCycleTimeValues[chosenPosition]/60.0);
		}

		
	}

	private class ButtonsListener implements Listener {

		@Override
		public void onButtonClicked(int position, final TitleValuePair time) {
			// The index is kept for onSetCycleTimeComplete, which selects and saves it once the
			// unit confirms.
			chosenPosition = position;
			final String message = networkManager.translateString(getString(R.string.change_cycly)) + " " + networkManager.translateString(time.getTitle()) + " " + 
					networkManager.translateString(getString(R.string.are_you_sure));	
			
			// The BLE command below sends six times this int value.
			final int cycleTimeToSet = time.getIntValue();
			DialogFactory.getInstance().createYesNoDialog(getActivity(), message, new Callback() {
				@Override
				public void onComplete(Object result, Error error) {
					Boolean answer = (Boolean) result;
					if (answer) {
						mProgressBar.show();
						/** save end display until callback **/
						String title = time.getTitle();
						String[] parts = title.split(" ");
						
						// The new value is saved and shown before the unit confirms; the callbacks
						// overwrite it later.
						prefs.edit().putString("cycleTime",  parts[0]).apply();
						cycleTimeText.setText( networkManager.translateString(getString(R.string.cycle_time))+": " + parts[0]);
						// An earlier run still sending the previous choice ends here.
						if (setCycleTimer != null)
							setCycleTimer.cancel();
						// The first timer run is immediate and later ones come every 2500 ms, so a
						// full run of five sends spans about 10 seconds.
						sendCycleTimesCounter = 5;
						setCycleTimer = new Timer();
						setCycleTimer.scheduleAtFixedRate(new TimerTask() {
							@Override
							public void run() {
								// Runs on the Timer's own thread, not the UI thread; the send
								// still happens on the tick that cancels the timer.
								sendCycleTimesCounter--;
								if (sendCycleTimesCounter == 0) {
									setCycleTimer.cancel();
									sendCycleTimesCounter = 5;
								}
								mBLEManager.setCycleTime(cycleTimeToSet * 6);	
								// getClass() here returns the anonymous TimerTask's class, so its
								// name is what analytics receives.
								Analytics.cycleTimeSetEvent(getClass().getName(), ""+ cycleTimeToSet);
							}
						}, 0, 2500);
						if (mDialogTimeoutDismisser != null)
							GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
						mDialogTimeoutDismisser = new DialogTimeoutDismisser();
						GlobalData.getInstance().getHandler().postDelayed(mDialogTimeoutDismisser, 30 * 1000);
						// Static flag on DeviceActivity, set once a choice is confirmed.
						DeviceActivity.showLoadingStrip = true;
					}
				}
			}).show();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The dialog shown here stays up until onDestroy dismisses it.
		mProgressBar.show();
		super.onBackPressed();
	}
	
}

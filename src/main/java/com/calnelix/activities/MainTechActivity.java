/*
 * Serves as the technician's entry screen. On create it clears the stored device address and calls
 * removeSavedRobot before the parent setup runs, then switches the data manager to tech mode. On
 * each resume with a stored address, it opens MainMenuActivity and closes itself. Picking a device
 * stores its address first, so later resumes skip selection. The menu's result decides whether
 * this screen simply closes or restarts.
 */
package com.calnelix.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.cymeria.mydolphin.activities.MainActivity;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.views.DialogFactory;

public class MainTechActivity extends MainActivity {


	private ProgressDialog mLoginProgressBar;
	private Intent mDeviceIntent;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		mLoginProgressBar = DialogFactory.getInstance().createProgressDialog(this);
		// Runs before super.onCreate, so the parent setup starts with no stored address.
		DolphinDataManager.getInstance().setConnectedDeviceAddress(null);
		FeaturesValidationManager.getInstance().removeSavedRobot();
		super.onCreate(savedInstanceState);
		DolphinDataManager.getInstance().setIsDolphineTech();
		mDolphinDataManager.setCheck128(false);

	}	
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * Activity resume routine.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		runMainMenuActivity();
	}
	
	
	private void runMainMenuActivity() {
	// Null and empty addresses both count as no device, so the activity stays open for device
	// selection.
	if (DolphinDataManager.getInstance().getConnectedDeviceAddress() != null && DolphinDataManager.getInstance().getConnectedDeviceAddress().length() != 0) {
		mDeviceIntent = new Intent(this, MainMenuActivity.class);
		startActivityForResult(mDeviceIntent, 10);
		finish();
	}

	}
		@Override
		public void startDeviceActivity()
		{
			DolphinDataManager.getInstance().setConnectedDeviceAddress(getSelectedBluetoothDevice().getAddress());
			mDeviceIntent = new Intent(this, MainMenuActivity.class);
			startActivityForResult(mDeviceIntent, 10);
		}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			// Both branches finish; only a result other than 10 relaunches a fresh copy, with
			// clear-top.
			if (requestCode == 10 && resultCode == 10)
			{
				finish(); 
			} else {
				finish();
				Intent intent = new Intent(this, MainTechActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		
	}
	@Override
	public boolean showRegistration()
	{
		return false;
	}

}

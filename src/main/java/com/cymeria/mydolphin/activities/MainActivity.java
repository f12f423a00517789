/*
 * Runs the robot-search screen. It may first show a registration form, then checks the Bluetooth
 * scan permission and the Bluetooth and location settings, and binds BluetoothLeService, whose
 * connection starts a BLE scan. Devices that pass the name filter are stored in mDeviceInfoList
 * and shown as Robot items in ViewRobotsFound. Tapping a robot connects through the service, and
 * the GATT broadcasts caught by mReceiver either open DeviceActivity (request 70) or show an
 * error. A 30 s handler timeout opens NotFoundActivity when no robot is listed, and activity
 * results restart scanning or ask for settings again.
 */
package com.cymeria.mydolphin.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.model.BleDeviceInfo;
import com.cymeria.mydolphin.model.BluetoothLeService;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.model.RegistrationManager;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.views.DialogFactory;
import com.cymeria.mydolphin.views.ViewRobotsFound;

import java.util.ArrayList;

/**
 * Holds scan and connection state in fields shared by callbacks that all run on the UI thread or
 * on the handler taken from GlobalData.
 */
public class MainActivity extends AppActivity {
	
	/**
	 * Passed to startResolutionForResult in displayLocationAlert and matched in onActivityResult
	 * to start the service or to check location again.
	 */
	private static final int REQUEST_GPS_SENSOR = 100;
	private NetworkManager networkManager;
	/**
	 * Static, so it is shared by every instance of this activity; initActivity sets it and
	 * onConnect reads GATT connection states from it.
	 */
	private static BluetoothManager mBluetoothManager;

	/**
	 * Public and static; the scan callback adds one for each newly added device, and checkCounter
	 * tests it modulo 11.
	 */
	public static int parseCallCounter;

	/**
	 * Makes onScanViewReady register mReceiver and run the Bluetooth and location checks once per
	 * instance.
	 */
	private boolean mInitialised = false;
	
	private Dialog mNoDeviceFoundDialog;

	// Views
	private TextView mStatus;
	private LottieAnimationView searchIndicatorAnimation;
	
	/**
	 * Built in initView over child 1 of the view flipper; child 0 is the searching page with the
	 * animation.
	 */
	public ViewRobotsFound mViewRobotsFound;

	private boolean mBleSupported = true;
	private boolean mScanning = false;
	/**
	 * Set from ViewRobotsFound.getListViewSize after list updates, and zeroed by startScan;
	 * onConnect does nothing while it is zero.
	 */
	protected int mNumDevs = 0;
	/**
	 * Holds NO_DEVICE when no connection is tracked; onDeviceClick calls onConnect only in that
	 * state.
	 */
	private int mConnIndex = NO_DEVICE;

	private BluetoothAdapter mBtAdapter = null;
	private BluetoothDevice mBluetoothDevice = null;
	private BluetoothLeService mBluetoothLeService = null;

	/**
	 * Sentinel of -1, which can never be a list index.
	 */
	private static final int NO_DEVICE = -1;

	/**
	 * Built in initActivity and registered with mReceiver once, in onScanViewReady.
	 */
	private IntentFilter mFilter;

	/**
	 * Holds scan results in discovery order, at most one entry per address because the scan
	 * callback checks deviceInfoExists first; startScan empties it.
	 */
	protected ArrayList<BleDeviceInfo> mDeviceInfoList;

	/**
	 * Device names accepted by checkDeviceFilter, loaded from resources in initActivity; an empty
	 * array lets every device through.
	 */
	private String[] mDeviceFilter = null;
	private Intent mDeviceIntent;
	/**
	 * Set when DeviceActivity is launched with request 70 and cleared when its result arrives;
	 * stopDeviceActivity finishes DeviceActivity only while this is set.
	 */
	private boolean mDeviceActivityStarted = false;

	/**
	 * Both timeout runnables are posted on this shared handler, and the stop methods remove them
	 * from it.
	 */
	private Handler mHandler = GlobalData.getInstance().getHandler();

	
	private ViewFlipper mViewFlipper;
	/**
	 * True when the launching intent carries the extra "init" as true; showRegistration then
	 * returns false and the registration form is skipped.
	 */
	private boolean initActivity = false;

	private RegistrationManager mRegistrationManager;
	private boolean hasConnectivity = true;
	private boolean shouldOpenNotFoundActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Created here because displayLocationAlert configures and sends it later.
		locationRequest = LocationRequest.create();
		
		// Any local "scan_event" broadcast resumes scanning through scanReceiver; onDestroy
		// unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver,
				new IntentFilter("scan_event"));
		if (mBluetoothLeService != null && mBluetoothDevice != null)
			mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
		this.networkManager = NetworkManager.getInstance(this);

		mViewFlipper = findViewById(R.id.view_flipper);
		hasConnectivity = NetworkManager.isNetworkConnected(this);
		// The "init" extra must be read before showRegistration is called, because
		// showRegistration depends on initActivity.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("init") ){
				initActivity = extras.getBoolean("init", false);
			}
		}
		// The form opens only when there is no user and the "registered" preference is false;
		// closing the form continues into initActivity whether or not registration succeeded.
		if(showRegistration()) {

			mRegistrationManager = RegistrationManager.getInstance();

			if (!networkManager.hasUser() && !DolphinApp.getSharedPreferences().getBoolean("registered", false)) {
				mRegistrationManager.launchRegistrationForm(this, new RegistrationManager.OnRegistrationScreenClosedListener() {
					@Override
					public void onRegistrationScreenClosed(boolean didRegistrationSuccessed) {
						initActivity();
					}
				});
			} else {

				initActivity();
			}
		} else {

			initActivity();
		}


	}
	/**
	 * Offline with the MyDolphin flag set: scans at once when the "skipped" preference is true,
	 * otherwise shows a dialog that opens the Wi-Fi picker or arms the timeout and scans. Any case
	 * without the MyDolphin flag scans. Online with the flag set does nothing.
	 */
	private void checkInternetConnection() {
		hasConnectivity = NetworkManager.isNetworkConnected(this);
		if (!hasConnectivity && DolphinDataManager.getInstance().isMyDolphine()) {
			if (DolphinApp.getSharedPreferences().getBoolean("skipped", false)) {
				stopScanTimeoutDialog();
				startScan();
			} else {
				stopScanTimeoutDialog();
				DialogFactory.getInstance().noInternetDolphinAlertDialog(MainActivity.this, new Callback() {
					@Override
					public void onComplete(Object object, Error error) {
						boolean goToSettings = (boolean) object;
						if (goToSettings) {
							Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
							MainActivity.this.startActivity(intent);
						}else {
							startScanTimeoutDialog();
							startScan();
						}
					}
				}).show();
			}
		}else  if(!DolphinDataManager.getInstance().isMyDolphine()){
			stopScanTimeoutDialog();
			startScan();
		}
	}
	/**
	 * Online, or offline with "skipped" set: arms the timeout and scans. Offline without
	 * "skipped": cancels the timeout and scans directly, unless the MyDolphin flag is set, in
	 * which case the user first chooses between the Wi-Fi picker and scanning. startScan arms the
	 * 30 s timeout itself through scanLeDevice, so cancelling it here restarts that window.
	 */
	private void checkInternetConnectionBeforeScan() {
		hasConnectivity = NetworkManager.isNetworkConnected(this);
		if (!hasConnectivity) {
			if (DolphinApp.getSharedPreferences().getBoolean("skipped", false)) {
				startScanTimeoutDialog();
				startScan();
			} else {
				stopScanTimeoutDialog();
				if (DolphinDataManager.getInstance().isMyDolphine()){
					DialogFactory.getInstance().noInternetDolphinAlertDialog(MainActivity.this, new Callback() {
						@Override
						public void onComplete(Object object, Error error) {
							boolean goToSettings = (boolean) object;
							if (goToSettings) {
								Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
								MainActivity.this.startActivity(intent);
							}else {

								startScan();
							}
						}
					}).show();
				}else{
					startScan();

				}
			}
		}else  {
			startScanTimeoutDialog();
			startScan();
		}

	}
	/**
	 * True unless this activity was launched with the "init" extra set to true.
	 */
	public boolean showRegistration() {
		return !initActivity;
	}

	/**
	 * BLUETOOTH_SCAN is a runtime permission only from Android 12 (S); on earlier versions this
	 * returns true.
	 */
	private boolean checkIfHasBluetoothPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
		}
		return true;

	}
	/**
	 * With permission: builds the views, records whether BLE is supported, builds the broadcast
	 * filter and posts onScanViewReady 100 ms later on mHandler. Without permission: requests it,
	 * and onRequestPermissionsResult calls this method again once it is granted (request 2).
	 */
	private void initActivity() {
		if (checkIfHasBluetoothPermission()) {
			initView();
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
				mBleSupported = false;
			}
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBtAdapter = mBluetoothManager.getAdapter();

			if (mBtAdapter == null) {
				Toast.makeText(this, R.string.bt_not_supported, Toast.LENGTH_LONG).show();
				mBleSupported = false;
			}
			// Created here and not in a field initializer, so the scan callback, the views and
			// onDestroy depend on this method having run.
			mDeviceInfoList = new ArrayList<>();

			mDeviceFilter = getResources().getStringArray(R.array.device_filter);

			mFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			mFilter.addAction("com.cymeria.mydolphin.ACTION_GATT_CONNECTED");
			mFilter.addAction("com.cymeria.mydolphin.ACTION_GATT_DISCONNECTED");
			mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onScanViewReady();
				}
			}, 100);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				askForBluetoothPermission();
			}

		}
	}

	/**
	 * Requests BLUETOOTH_SCAN and BLUETOOTH_CONNECT together under request code 2, and only while
	 * scanning is not granted; the answer arrives in onRequestPermissionsResult.
	 */
	private void askForBluetoothPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
			String[] permissions = {
					Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.BLUETOOTH_CONNECT,
			};

			ActivityCompat.requestPermissions(this, permissions, 2);
		}
	}

	/**
	 * Checks the current grant state of the first permission instead of grantResults. On a grant
	 * for request 2 setup restarts through initActivity. On a denial, a rationale leads to a toast
	 * and a new request, and no rationale leads to a snackbar with a Settings action.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first requested permission is checked; an interrupted request brings none.
		if (permissions.length > 0 && ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == 2) {
				initActivity();
			}

		} else {
			shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN);

			if (requestCode == 2) {

				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {
					Toast.makeText(this, R.string.permission_bluetooth_needed, Toast.LENGTH_LONG).show();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						askForBluetoothPermission();
					}
				} else {
					Snackbar snackbar = Snackbar.make(
									findViewById(android.R.id.content),
									R.string.permission_bluetooth_needed,
									Snackbar.LENGTH_LONG)
							.setAction("Settings", new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// Open app settings when the user taps the "Settings" button
									Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
											Uri.parse("package:com.calnelix"));
									startActivity(settingsIntent);
								}
							});

					// Lets the long permission message wrap over several lines instead of being
					// cut short.
					TextView snackbarTextView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
					snackbarTextView.setMaxLines(5);  // Set the number of lines you want to display
					snackbar.show();
				}
			}
		}
	}
	/**
	 * Created in onCreate and configured in displayLocationAlert just before the settings check.
	 */
	protected LocationRequest locationRequest;
	/**
	 * Binds the service when the GPS provider is on; otherwise shows an error dialog whose
	 * callback goes on to the Play services settings check. A cancelled resolution leads back
	 * here, so the user is asked until location is on.
	 */
	private void checkForLocationSensor() {
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				startBluetoothLeService();
			} else {
				Dialog locationOffAlert = DialogFactory.getInstance().createErrorMessageDialogWithListener(this,
						getString(R.string.location_sensor_off_title), getString(R.string.location_sensor_off_message),
						new Callback() {
							@Override
							public void onComplete(Object object, Error error) {
								displayLocationAlert();
								LogUtil.i("SAHAR popup");
							}
						});
				locationOffAlert.show();
			}

	}
	/**
	 * The request, at 10 s, 5 s fastest and high accuracy, serves only the settings check.
	 * Settings that are met bind the service. RESOLUTION_REQUIRED opens the system dialog under
	 * REQUEST_GPS_SENSOR. Any other status code falls through the switch with no action.
	 */
	private void displayLocationAlert(){
		locationRequest.setInterval(10 * 1000);
		locationRequest.setFastestInterval(5 * 1000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		SettingsClient client = LocationServices.getSettingsClient(this);
		Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
		task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
			@Override
			public void onComplete(Task<LocationSettingsResponse> task) {
				try {
					LocationSettingsResponse response = task.getResult(ApiException.class);
					startBluetoothLeService();
				} catch (ApiException exception) {

					switch (exception.getStatusCode()) {
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							try {
								ResolvableApiException resolvable = (ResolvableApiException) exception;
								resolvable.startResolutionForResult(MainActivity.this, REQUEST_GPS_SENSOR);
							} catch (IntentSender.SendIntentException e) {
							} catch (ClassCastException e) {
							}
							break;
					}
				}
			}
		});
	}
	/**
	 * Sets up the robot list, routing a click by robot type. MYPWS stops scanning and opens
	 * PwsNotRecognizeRobotActivity (102, which rescans on return). The IoT types open
	 * NeedNewAppActivity with type, model and RSSI extras. Every other type becomes the current
	 * robot and is connected, after a serial-number dialog when needToAddSerialNumber is set.
	 */
	private void initView() {
		searchIndicatorAnimation = findViewById(R.id.loading_animation);

		if (mRegistrationManager == null)
			mRegistrationManager = RegistrationManager.getInstance();
		mViewRobotsFound = new ViewRobotsFound(this, mViewFlipper.getChildAt(1));
		mViewRobotsFound.setListener(new ViewRobotsFound.Listener() {
			@Override
			public void onItemClicked(int position, Robot selectedRobot, boolean needToAddSerialNumber) {
				switch (selectedRobot.getType()) {
					case Robot.TYPE_MYPWS:
						mViewRobotsFound.clear();
						mBtAdapter.stopLeScan(mLeScanCallback);
						startActivityForResult(new Intent(getActivity(), PwsNotRecognizeRobotActivity.class),
								102);
						break;
					case Robot.TYPE_IOTPWS:
					case Robot.TYPE_IOT_WITH_MU:
						Intent intent = new Intent(getActivity(), NeedNewAppActivity.class);
						intent.putExtra("componentType", selectedRobot.getType());
						intent.putExtra("robotModel", selectedRobot.getModel());
						intent.putExtra("rssi", Integer.valueOf(selectedRobot.getRssi()));
						startActivity(intent);
						break;
					default:
						if (needToAddSerialNumber) {
							selectedRobot.setSerial(null);
							DialogFactory.getInstance().createSerialInputDialog(MainActivity.this, new Callback() {
								@Override
								public void onComplete(Object serial, Error error) {
									LogUtil.i("ON COMPLETE");
									String robotSerialNumber = (String) serial;
									// Updates the saved robot using the entered serial and the
									// robot's MU serial before the robot is stored as current.
									FeaturesValidationManager.getInstance().updateSavedRobotInParseUsingSN(robotSerialNumber, selectedRobot.getMUSerial());
									selectedRobot.setSerial(robotSerialNumber);
									mDolphinDataManager.setCurrentRobot(selectedRobot);
									// The view's position is mapped to mDeviceInfoList, which can
									// be longer than the view list because addAllRobotsToView
									// drops devices without an MU serial.
									int positionInList = getPositionInList(position, selectedRobot);
									onDeviceClick(positionInList);
								}
							});
						} else {

							mDolphinDataManager.setCurrentRobot(selectedRobot);
							boolean isWaveSelected = selectedRobot.getType() == Robot.TYPE_WAVE300
									|| selectedRobot.getType() == Robot.TYPE_WAVE150200
									|| selectedRobot.getType() == Robot.TYPE_WAVEPS;
							mDolphinDataManager.setWaveSelected(isWaveSelected);
							int positionInList = getPositionInList(position, selectedRobot);
							onDeviceClick(positionInList);
						}
						break;
				}
			}
		});

		mStatus = findViewById(R.id.status);

		// Created once here; setBusy shows or hides it and returns early while it is still null.
		mConnectingProgressDialog = DialogFactory.getInstance().createProgressDialog(getContext(), R.string.connecting);

	}

	/**
	 * Linear search by robot ID against device addresses. The last match wins, and without a match
	 * the given position is returned unchanged. Example: list [A, B, C], robot ID equal to C's
	 * address, position 0 returns 2.
	 */
	protected int getPositionInList(int position, Robot selectedRobot) {
		for (int i = 0; i < mDeviceInfoList.size(); i++) {
			if (selectedRobot.getID().equals(mDeviceInfoList.get(i).getBluetoothDevice().getAddress())){
				position = i;
			}
		}
		return position;
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The animation is shown again only while the flipper is on the searching page, child 0.
		if (mViewFlipper.getCurrentView() == mViewFlipper.getChildAt(0) && searchIndicatorAnimation != null){
			searchIndicatorAnimation.setVisibility(View.VISIBLE);
		}
		hasConnectivity = NetworkManager.isNetworkConnected(this);
		if(mBluetoothLeService != null && mBluetoothDevice != null)
		{
		}
		((TextView) findViewById(R.id.looking_for_robots_textView))
				.setText(networkManager.translateString(getString(R.string.looking_for_robots)));
		((TextView) findViewById(R.id.search_instaructions_textView))
				.setText(networkManager.translateString(getString(R.string.search_instaructions)));
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The scan_event receiver is unregistered in every case, before the branch.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
		// When the registration form is still showing, the receiver, service binding and scan are
		// left alone, since with the form still open initActivity has not run yet.
		if (showRegistration()) {

			if (!mRegistrationManager.isShowingForm()) {
				try {
					unregisterReceiver(mReceiver);
					unbindService(mServiceConnection);
				} catch (Exception e) {
				}
				// Scanning is stopped, with or without the service, before it is closed and dropped.
				scanLeDevice(false);
				if (mBluetoothLeService != null) {
					mBluetoothLeService.close();
					mBluetoothLeService = null;
				}
			}

		} else {
			try {
				unregisterReceiver(mReceiver);
				unbindService(mServiceConnection);
			} catch (Exception e) {
			}
			scanLeDevice(false);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
				mBluetoothLeService = null;
			}
		}
		Log.d(TAG, "Destroy");
		super.onDestroy();
	}


	/**
	 * mInitialised makes receiver registration and the Bluetooth and location checks run only
	 * once, offline too. Offline MyDolphin users are also routed through checkInternetConnection.
	 */
	public void onScanViewReady() {
		hasConnectivity = NetworkManager.isNetworkConnected(this);

		// Offline MyDolphin users go through the connectivity dialog flow; everyone else gets a
		// GUI refresh, which clears the list when Bluetooth is off.
		if (!hasConnectivity && DolphinDataManager.getInstance().isMyDolphine() ) {
			checkInternetConnection();
		} else {
			updateGuiState();
		}
		if (!mInitialised) {
			registerReceiver(mReceiver, mFilter);
			// With Bluetooth on the chain runs location check, then service bind, then
			// onServiceConnected, then startScan. Otherwise the system enable prompt opens under
			// request 90.
			if (mBtAdapter.isEnabled()) {
				checkForLocationSensor();
			} else {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 90);
			}
			mInitialised = true;
		}
	}

	
	/**
	 * Stops scanning, then acts on the GATT state of mBluetoothDevice, which onDeviceClick must
	 * have set. Connected: disconnects, closes the service and resets mConnIndex. Disconnected:
	 * asks the service to connect, and the outcome arrives later as ACTION_GATT_CONNECTED in
	 * mReceiver. Any other state, connecting or disconnecting, shows a busy error.
	 */
	private void onConnect() {
		stopScan();
		if(mNumDevs > 0)
		{
			int connectionState = mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);
			switch (connectionState) {
			case BluetoothProfile.STATE_CONNECTED: {
				mBluetoothLeService.disconnect(null);
				mBluetoothLeService.close();
				mConnIndex = NO_DEVICE;
				break;
			}

			case BluetoothProfile.STATE_DISCONNECTED: {
				try {
					// A false return or an exception both end in the same connect_failed error,
					// which also hides the progress dialog through setError.
					if (!mBluetoothLeService.connect(mBluetoothDevice.getAddress())) {
						// Connection attempt failed -- show error
						setError(getString(R.string.connect_failed));
					}
				}catch (Exception e){
					LogUtil.e(e.getMessage());
					setError(getString(R.string.connect_failed));
				}
				break;
			}
			default:
				setError(getString(R.string.device_busy_connecting_disconnecting));
				break;
			}
		}
	}

	/**
	 * Resets the shared robot data, the count, the list and the view data, and flips back to the
	 * searching page before scanning, so a new scan starts from an empty screen. mScanning, set by
	 * scanLeDevice, decides between the scanning status text and the start-failure error.
	 */
	public void startScan() {
		DolphinDataManager.getInstance().clear();
		if (mBleSupported) {
			mNumDevs = 0;
			if (mDeviceInfoList != null)
				mDeviceInfoList.clear();
			if (mViewRobotsFound != null)
				mViewRobotsFound.setData(null, null);
			if (mViewFlipper.getCurrentView() == mViewFlipper.getChildAt(1))
				mViewFlipper.showPrevious();
			logInfo("Start scan");
			scanLeDevice(true);
			updateGui(mScanning);
			if (!mScanning)
				setError(getString(R.string.device_discovery_start_failed));
		} else {
			setError(getString(R.string.ble_not_supported));
		}
	}


	/**
	 * mScanning is cleared before updateGui so the status reads as stopped; scanLeDevice(false)
	 * then cancels the timeout and hides the animation.
	 */
	private void stopScan() {
		mScanning = false;
		updateGui(mScanning);
		scanLeDevice(false);
	}

	/**
	 * Unlike startScan, this keeps the existing list, so devices found again only update their
	 * RSSI in the scan callback.
	 */
	private void resumeScan(boolean resumeScanning) {
		if (resumeScanning == true) {
			scanLeDevice(true);
		} else {
			scanLeDevice(false);
		}

	}

	
	/**
	 * The address is stored in DolphinDataManager before DeviceActivity opens, and request 70
	 * routes its result to onActivityResult.
	 */
	protected void startDeviceActivity() {
		DolphinDataManager.getInstance().setConnectedDeviceAddress(mBluetoothDevice.getAddress());
		mDeviceIntent = new Intent(MainActivity.this, DeviceActivity.class);
		startActivityForResult(mDeviceIntent, 70);
		mDeviceActivityStarted = true;
	}
	private void stopDeviceActivity() {
		if(mDeviceActivityStarted)
			finishActivity(70);
	}

	/**
	 * Stops any scan and shows the progress dialog before connecting. An index outside the list is
	 * caught, leaving mBluetoothDevice as it was.
	 */
	public void onDeviceClick(int position) {
		if (mScanning)
			stopScan();
		setBusy(true);
		// Get the right device
		try{
			mBluetoothDevice = mDeviceInfoList.get(position).getBluetoothDevice();
		}catch (Exception e){
		}
			
		if(mConnIndex == NO_DEVICE) {
			setStatus("");
			onConnect();
		}
		else if (mConnIndex != NO_DEVICE) {
			mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
			mBluetoothLeService.close();
		}
	}

	/**
	 * With Bluetooth off the list and the view are emptied. With it on, the status changes only
	 * while scanning with a tracked connection.
	 */
	public void updateGuiState() {
		if (mBtAdapter.isEnabled()) {
			if (mScanning && mConnIndex != NO_DEVICE) {
				setStatus(mBluetoothDevice.getName() + " connected");
			}
		} else {
			mDeviceInfoList.clear();
			mViewRobotsFound.setData(null, null);
		}
	}

	private void setBusy(boolean busy) {
		// No dialog is shown or dismissed once the activity is finishing.
		if (isFinishing())
			return;
		Log.d(TAG, "busy status = "+busy);
		if (mConnectingProgressDialog == null)
			return;
		if (busy) {
			mConnectingProgressDialog.show();
		} else {
			mConnectingProgressDialog.dismiss();
		}
	}

	private BleDeviceInfo createDeviceInfo(BluetoothDevice device, int rssi) {

		return new BleDeviceInfo(device, rssi);
	}

	/**
	 * Names must match a filter entry exactly, case included, so a device with a null name fails
	 * any non-empty filter. Example: filter ["X", "Y"] and name "Y" give true at i = 1 and end the
	 * loop.
	 */
	private boolean checkDeviceFilter(BluetoothDevice device) {
		boolean result = true;

		// Check if a device name filter exists
		int length = mDeviceFilter.length;

		if (length > 0) {
			result = false;
			// Check if a filter exists for the device name
			for (int i = 0; i < length && !result; ++i) {
				result = mDeviceFilter[i].equals(device.getName());
			}
		}
		return result;
	}

	/**
	 * Add a new device to the list
	 * 
	 */
	private void addDevice(BleDeviceInfo device) {
		mDeviceInfoList.add(device);
		updateGuiState();

		addAllRobotsToView(new ViewRobotsFound.DataValidationCompletedListener() {
			@Override
			public void onValidationDone(int itemSize, boolean serialCheckingSkipped) {
				// On the searching page: once the view has robots it flips to the list, cancels
				// the timeout and hides the animation. An empty validation result with a nonzero
				// count shows the count and flips back to searching; otherwise mNumDevs is
				// refreshed from the view.
				if(serialCheckingSkipped){
					shouldOpenNotFoundActivity = false;
				}
				if (mViewFlipper.getCurrentView() == mViewFlipper.getChildAt(0)) {
					if (mViewRobotsFound.getActualListSize() > 0) {
						mViewFlipper.showNext();
						stopScanTimeoutDialog();
						searchIndicatorAnimation.setVisibility(View.GONE);
					}

					if (itemSize == 0) {
						if (mNumDevs >= 1) {
							setStatus("(" + mNumDevs + ") " + networkManager.translateString(getString(R.string.devices)));
							shouldOpenNotFoundActivity = false;
							mViewFlipper.showPrevious();
							searchIndicatorAnimation.setVisibility(View.VISIBLE);
						} else if (mNumDevs == 1 && mViewRobotsFound.getActualListSize() > 0) {
							setStatus("(" + 1 + ") " + networkManager.translateString(getString(R.string.device)));
						}
					} else {
						mNumDevs = mViewRobotsFound.getListViewSize();
					}
				}
			}


			@Override
			public void onUpdateCount(int itemSize) {
				mNumDevs = mViewRobotsFound.getListViewSize();
				if (mNumDevs > 1) {
					setStatus("(" + mNumDevs + ") " + networkManager.translateString(getString(R.string.devices)));
				} else {
					setStatus("(" + 1 + ") " + networkManager.translateString(getString(R.string.device)));
				}
				stopScanTimeoutDialog();
			}
		});

		if (device.getBluetoothDevice().getAddress()
				.equals(DolphinDataManager.getInstance().getConnectedDeviceAddress())) {
			int index = 0;
			while (index < mDeviceInfoList.size()) {
				if (mDeviceInfoList.get(index) == device)
					break;
				index++;
			}
		}
	}

	/**
	 * Converts every stored device into a Robot (address as ID, name, RSSI as text) and keeps only
	 * those with a non-empty MU serial, applying the saved model when one exists. mNumDevs is
	 * refreshed from the view right after setData.
	 */
	private void addAllRobotsToView(final ViewRobotsFound.DataValidationCompletedListener listener) {
		ArrayList<Robot> arrayListToSet = new ArrayList<>(mDeviceInfoList.size());
		Robot vRobot;
		for (BleDeviceInfo device : mDeviceInfoList) {
			vRobot = new Robot(device.getBluetoothDevice().getAddress(), device.getBluetoothDevice().getName(), "" + device.getRssi());
			if (!TextUtils.isEmpty(vRobot.getMUSerial())) {
				if (FeaturesValidationManager.getInstance().getSavedModelObject() != null) {
					vRobot.setModel(FeaturesValidationManager.getInstance().getSavedModelObject());
				}
				arrayListToSet.add(vRobot);
			}
		}
		mViewRobotsFound.setData(arrayListToSet, listener);
		mNumDevs = mViewRobotsFound.getListViewSize();
	}

	/**
	 * Check if a device info exists for the device
	 * 
	 * @return true if the device info exists
	 */
	private boolean deviceInfoExists(String address) {
		for (int i = 0; i < mDeviceInfoList.size(); i++) {
			if (mDeviceInfoList.get(i).getBluetoothDevice().getAddress().equals(address)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the device info for the specified device
	 * 
	 * @return the device info
	 */
	private BleDeviceInfo findDeviceInfo(BluetoothDevice device) {
		for (int i = 0; i < mDeviceInfoList.size(); i++) {
			if (mDeviceInfoList.get(i).getBluetoothDevice().getAddress().equals(device.getAddress())) {
				return mDeviceInfoList.get(i);
			}
		}
		return null;
	}

	/**
	 * Start scanning for BLE devices
	 * 
	 * @param enable
	 *            is set to TRUE to start scanning FALSE to stop scanning
	 * @return TRUE if BLE scanning is started
	 */
	@SuppressLint("NewApi")
	private boolean scanLeDevice(boolean enable) {
		// Without the scan permission on Android 12+, or without an adapter, this returns false
		// and leaves mScanning unchanged.
		boolean result = false;
		if (checkIfHasBluetoothPermission()) {
			if (mBtAdapter == null)
				return false;

			if (enable) {
				logInfo("scanLeDevice");
				// mScanning takes the result of startLeScan, and the 30 s timeout is armed even
				// when the start fails.
				mScanning = mBtAdapter.startLeScan(mLeScanCallback);
				startScanTimeoutDialog();
			} else {
				mScanning = false;
				stopScanTimeoutDialog();
				mBtAdapter.stopLeScan(mLeScanCallback);
				searchIndicatorAnimation.setVisibility(View.GONE);
			}
			result = mScanning;
		}
		return result;
	}

	/**
	 * Static, so the retry count carries across instances of this activity; mDeviceBusyRunnable
	 * adds to it.
	 */
	private static int mNumberOfRetryAttempts;

	/**
	 * Static flags that allow one pending post of each timeout runnable; the start methods check
	 * them and the stop methods clear them.
	 */
	private static boolean isThreadTimeoutActive;
	private static boolean isThreadBusyTimeoutActive;
	private ProgressDialog mConnectingProgressDialog;

	/**
	 * Posts the no-devices check 30000 ms (30 s) out; a call while one is already pending does not
	 * extend it.
	 */
	private void startScanTimeoutDialog() {
		if (isThreadTimeoutActive == false) {

			isThreadTimeoutActive = true;
			mHandler.postDelayed(mNoDevicesFoundRunnable, 30000);
		}
	}
	/**
	 * Posts the busy retry 6000 ms (6 s) out, once while a post is pending.
	 */
	private void startBusyTimeoutDialog() {
		if (isThreadBusyTimeoutActive == false) {

			isThreadBusyTimeoutActive = true;
			mHandler.postDelayed(mDeviceBusyRunnable, 6000);
		}
	}

	private void stopScanBusyTimeoutDialog() {
		isThreadBusyTimeoutActive = false;
		mHandler.removeCallbacks(mDeviceBusyRunnable);
	}

	private void stopScanTimeoutDialog() {
		isThreadTimeoutActive = false;
		mHandler.removeCallbacks(mNoDevicesFoundRunnable);
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		// Only devices reporting DEVICE_TYPE_LE are taken; dual-mode devices report another type
		// and are skipped. The work moves onto the UI thread so the list and the views are touched
		// there.
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
				if(device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (checkDeviceFilter(device)) {
							if (!deviceInfoExists(device.getAddress())) {
								BleDeviceInfo deviceInfo = createDeviceInfo(device, rssi);
								addDevice(deviceInfo);
								parseCallCounter++;
							} else {
								BleDeviceInfo deviceInfo = findDeviceInfo(device);
								deviceInfo.updateRssi(rssi);

							}
						}
					}
				});
			}
		}
	};

	/**
	 * Resumes scanning without clearing the list, so devices already found stay listed.
	 */
	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent i) {
			resumeScan(true);
		}
	};

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		// A service that fails to initialize finishes this activity. When the service already has
		// connected devices, the current robot is disconnected, the BT listener cleared and
		// DeviceActivity finished before the new scan; getCurrentRobot must then be non-null.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize BluetoothLeService");
				finish();
			} else {
				if (mBluetoothLeService.numConnectedDevices() > 0) {
					mBluetoothLeService.disconnect(mDolphinDataManager.getCurrentRobot().getID());
					mDolphinDataManager.setBTListener(null);
					finishActivity(70);
				} else {
					Log.i(TAG, "BluetoothLeService connected");
				}
				startScan();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			Log.e(TAG, "BluetoothLeService disconnected");
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		/**
		 * Listening for connection announcements
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			int status;

			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (btDevice != null) {
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					LogUtil.d("BluetoothDevice.ACTION_FOUND");
				} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					LogUtil.d("BluetoothDevice.ACTION_ACL_CONNECTED");
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					LogUtil.d("BluetoothDevice.ACTION_DISCOVERY_FINISHED");
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
					LogUtil.d("BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED");
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
					stopDeviceActivity();
					setError(getString(R.string.connect_failed_status));
					setBusy(false);
				}
			}

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				LogUtil.d("BluetoothAdapter.ACTION_STATE_CHANGED");
				// The state is read from the adapter rather than from the intent extra. ON resets
				// the connection and binds the service; OFF opens RegistrationActivity on a
				// cleared task.
				final int state = mBtAdapter.getState();
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					mConnIndex = NO_DEVICE;
					startBluetoothLeService();
					break;
				case BluetoothAdapter.STATE_OFF:
					 startActivity(new Intent(MainActivity.this, RegistrationActivity.class)
					 .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK));
					break;
				default:
					Log.w(TAG, "Action STATE CHANGED not processed ");
					break;
				}
				updateGuiState();

			} else if ("com.cymeria.mydolphin.ACTION_GATT_CONNECTED".equals(action)) {
				LogUtil.d("BluetoothAdapter.ACTION_GATT_CONNECTED");
				if (mBluetoothDevice != null) {
					DolphinDataManager.getInstance().setConnectedDeviceAddress(mBluetoothDevice.getAddress());
				}

				// A missing status extra counts as GATT_FAILURE. On success DeviceActivity opens
				// only when no BT listener is registered in DolphinDataManager.
				status = intent.getIntExtra("com.cymeria.mydolphin.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
				if (status == BluetoothGatt.GATT_SUCCESS) {
					setBusy(false);

					if (mBluetoothDevice != null) {
						Analytics.connectedRobotEvent(getClass().getName(),
								mBluetoothDevice.getName());
					}
					if (DolphinDataManager.getInstance().getBTListener() == null) {
						stopScanTimeoutDialog();
						startDeviceActivity();
					}
				} else {
					setError(getString(R.string.connect_failed_status));
					Log.d(TAG, "status disconnect: " + status);
					if (mBluetoothDevice != null ) {
						Analytics.failedConnectRobotEvent(getClass().getName(),
								mBluetoothDevice.getName());
					}
				}

			} else if ("com.cymeria.mydolphin.ACTION_GATT_DISCONNECTED".equals(action)) {
				status = intent.getIntExtra("com.cymeria.mydolphin.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
				// Status 133 gets one reconnect attempt. If connect returns true the method
				// returns early and skips the teardown below; a false return or an exception falls
				// through to the normal disconnect handling.
				if (status == 133) {
					try {
						if (mBluetoothLeService.connect(mBluetoothDevice.getAddress())) {
							return;
						}
						setError(getString(R.string.connect_failed));
					} catch (Exception e) {
						LogUtil.e(e.getMessage());
					}
				}
				stopDeviceActivity();
				if (status == BluetoothGatt.GATT_SUCCESS) {
					setBusy(false);
					if (mBluetoothDevice != null) {
						setStatus( mBluetoothDevice.getName() + " " + getString(R.string.disconnected));
					}
				} else {
					setError(getString(R.string.robot_disconencted_133));
					if(mBluetoothLeService != null && mBluetoothDevice != null){
						mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
					}
				}
				// Every GATT disconnect ends with no tracked connection and the service closed.
				mConnIndex = NO_DEVICE;
				if (mBluetoothLeService != null) {
					mBluetoothLeService.close();
				}
			} else {
				Log.w(TAG, "Unknown action: " + action);
				setBusy(false);
			}

		}

	};

	/**
	 * Fires 30 s after a scan starts. With an empty robot list it stops the scan and opens
	 * NotFoundActivity with request 101, whose result restarts the scan. Otherwise it only
	 * clears the pending flag, so a later scan arms the timeout again.
	 */
	private Runnable mNoDevicesFoundRunnable = new Runnable() {
		@Override
		public void run() {
			if (mViewRobotsFound.getActualListSize() == 0) {
				stopScan();
				isThreadTimeoutActive = false;
				Analytics.didntFindRobotEvent(getClass().getName());
				mNumDevs = 0;
				Intent notFoundIntent = new Intent(MainActivity.this, NotFoundActivity.class);
				startActivityForResult(notFoundIntent, 101);

			} else {
				isThreadTimeoutActive = false;
				mViewFlipper.getCurrentView();
				mViewFlipper.getChildAt(0);
			}

		}
	};

	/**
	 * if the device busy connecting/disconnecting bluetooth but user still try to connect to it.
	 */
	private Runnable mDeviceBusyRunnable = new Runnable() {
		@Override
		public void run() {
			isThreadBusyTimeoutActive = false;
			// The retry count grows on each firing. Example: the first firing leaves the count at
			// 1 and reports 3 retries left before rescanning; the fourth firing reaches 4 and only
			// shows the give-up message.
			mNumberOfRetryAttempts ++;
			if(mNumberOfRetryAttempts < 4) {
				Toast.makeText(MainActivity.this, "Device busy (connecting/disconnecting), will retry " + (4-mNumberOfRetryAttempts) + " Times", Toast.LENGTH_SHORT).show();
				mConnectingProgressDialog.dismiss();
				checkInternetConnectionBeforeScan();
			}else{
				Toast.makeText(MainActivity.this, "Can't connect to the Dolphin. Please try again later", Toast.LENGTH_LONG).show();
				mConnectingProgressDialog.dismiss();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		switch (requestCode) {
		// DeviceActivity returned: the connection is dropped if one is tracked. Result 1020 closes
		// this screen too, and any other result goes back through the connectivity check and a
		// rescan.
		case 70:
			mDeviceActivityStarted = false;
			if (mConnIndex != NO_DEVICE) {
				mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
				mConnIndex = NO_DEVICE;
			}
			if (resultCode  == 1020) {
				finish();
			}else {
				checkInternetConnectionBeforeScan();
			}

			break;
		case 101:
		case 102:
			startScan();
			break;
		case 90:
			// A refused enable request opens the system prompt again, so the user is asked until
			// Bluetooth is on.
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, R.string.bt_on, Toast.LENGTH_SHORT).show();
				checkForLocationSensor();
			} else {
				Toast.makeText(this, R.string.bt_not_on, Toast.LENGTH_SHORT).show();
				Intent enableBtIntent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 90);
			}
			break;
			case REQUEST_GPS_SENSOR:
				switch (resultCode) {
					// After the location resolution dialog, OK binds the service and a cancel goes
					// back to checkForLocationSensor, which shows the location-off dialog again.
					case Activity.RESULT_OK:
						startBluetoothLeService();
						break;
					case Activity.RESULT_CANCELED:
						checkForLocationSensor();
						LogUtil.i("SAHAR LOCATION CANCELD");
						break;

				}
				break;

		default:
			Log.e(TAG, "Unknown request code");
			break;

		}
	
	}

	/**
	 * Stops scanning when the counter is a multiple of 11, zero included; for example, 22 stops
	 * and 23 does not.
	 */
	private void checkCounter() {
		if (((parseCallCounter) % 11) == 0) {
			resumeScan(false);
		}
	}

	private void logInfo(String info) {
		Log.i(MainActivity.class.getSimpleName(), "~~~~~~~~~~~~~~~~~~~ " + info + " ~~~~~~~~~~~~~~~~~~~");
	}

	public void updateGui(boolean isScanning) {


		// mStatus stays null until initView runs, so an update that comes earlier is ignored.
		if (mStatus == null) {
			return;
		}
		mStatus.setTextColor(ContextCompat.getColor(this, R.color.light_gray_text));
		if (isScanning) {
			mStatus.setText(networkManager.translateString(getString(R.string.scanning)));
		} else {
			mStatus.setText(networkManager.translateString(getString(R.string.scan_stopped)));
		}
	}

	/**
	 * startService makes the service run apart from the binding, and bindService then delivers it
	 * to mServiceConnection, which starts the scan. A failed bind finishes this activity.
	 */
	private void startBluetoothLeService() {
		Intent bindIntent = new Intent(this, BluetoothLeService.class);
		startService(bindIntent);

		if (!bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "Bind to BluetoothLeService failed");
			finish();
		} else
			Log.e(TAG, "BluetoothLeService - success");
	}

	public void setStatus(String text) {
		mStatus.setText(networkManager.translateString(text));
		// Resets the color to gray, undoing the red set by setError.
		mStatus.setTextColor(ContextCompat.getColor(this, R.color.light_gray_text));
	}

	/**
	 * Besides the red message, drops the tracked connection and hides the progress dialog, so each
	 * failure path needs only this one call.
	 */
	public void setError(String text) {
		if (mStatus == null) {
			return;
		}
		mConnIndex = NO_DEVICE;
		setBusy(false);
		mStatus.setText(networkManager.translateString(text));
		mStatus.setTextColor(Color.RED);
	}

	protected BluetoothDevice getSelectedBluetoothDevice(){
		return mBluetoothDevice;
	}

}

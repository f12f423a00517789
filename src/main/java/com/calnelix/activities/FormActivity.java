/*
 * Shows one self-test form built from Intent extras: text, button label, error code, form id, and
 * optional link text with its URL. The done button normally closes the form and reruns
 * SelfTestManager's test with the error code. Form "6" first waits for a Bluetooth reconnect, then
 * reloads the error list from Parse or from the robot before rerunning. Form "100" ends the whole
 * test. Skip marks the step as skipped and continues, and back always ends the test. State between
 * forms is shared through fields on the SelfTestManager singleton.
 */
package com.calnelix.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeria.mydolphin.activities.AppActivity;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.listeners.OnGetErrorsFromParseOrRobot;
import com.cymeria.mydolphin.listeners.OnUpdateBTConnectionStatus;
import com.cymeria.mydolphin.model.BLEManager;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.StatusUpdaterService;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.ParametersData;
import com.cymeria.mydolphin.util.Utils;
import com.cymeria.mydolphin.views.DialogFactory;
import com.calnelix.R;
import com.calnelix.selftest.SelfTestManager;

public class FormActivity extends AppActivity implements OnUpdateBTConnectionStatus {

	private static final String TAG = "SelfTestManager";
	private String mFormId;
	private ProgressDialog mProgressDialog;
	Button doneBtn;
	TextView disconnectText;
	/**
	 * The error code comes from the "error" extra, and is 0 when that extra is absent. It is
	 * passed to runTest when the form closes.
	 */
	private int mErrorCode;
	BleCallbackInstnce listener;
	DialogTimeoutDismisser mDialogTimeoutDismisser;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form);
		mProgressDialog = DialogFactory.getInstance().createProgressDialog(
				getContext());
		mDialogTimeoutDismisser = new DialogTimeoutDismisser();
		getTopBar().hidePSIcon(mDolphinDataManager.isBagIconHide());

		bindToDataUpdateService();
		final Intent intent = getIntent();
		String text = NetworkManager.getInstance(this).translateString(intent.getStringExtra("text"));
		String buttonString = intent.getStringExtra("button");
		mErrorCode = intent.getIntExtra("error", 0);
		// The code is copied to the shared manager so it is available outside this screen.
		SelfTestManager.getInstance().mErrorCode = mErrorCode;
		mFormId = intent.getStringExtra("formId");
		String linkText = intent.getStringExtra("replace");// find text to be used as a link
		String link = intent.getStringExtra("link"); //text which the link redirect to

		Toast.makeText(this, "Form id: " + mFormId, Toast.LENGTH_LONG).show();

		TextView formText = findViewById(R.id.formText);
        disconnectText = findViewById(R.id.disconnectText);
		doneBtn = findViewById(R.id.formRightBtn);

		listener = new BleCallbackInstnce();
		BLEManager.getInstance().addBleListener(listener);
		// A context is set only when the manager has none, so a context set earlier is kept.
		if (SelfTestManager.getInstance().mContext == null){
			SelfTestManager.getInstance().setContext(this);
		}
		SpannableString linkedText = new SpannableString(text);
		if(linkText != null) {
			// split treats linkText as a regex, and the -1 limit keeps trailing empty pieces, so
			// pieces.length - 1 is the number of matches.
			String[] pieces = text.split(linkText, -1);

			// Example: for the text "see HERE or HERE" with link "HERE", the pieces are "see ", "
			// or " and "". For i=0 the span covers 0+4 to 8, and for i=1 it covers 8+4 to 16.
			for (int i = 0; i < pieces.length - 1; i++) {
				int startIndex = text.indexOf(pieces[i]) + pieces[i].length();
				int endIndex = startIndex + (linkText.length());
				linkedText.setSpan(new URLSpan(link), startIndex, endIndex, 0);
			}

			formText.setText(linkedText);
			formText.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			formText.setText(text);
		}

		doneBtn.setText(NetworkManager.getInstance(this).translateString(buttonString));
		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// For form 6, the error list is refreshed before the test reruns. On the Parse
				// path the refresh is requested on tap. On the robot path it arrives through
				// ParametersData.
				if (mFormId.equals("6")){
					if ((SelfTestManager.getInstance().isUsingParse)){
						// Once the errors arrive, the previous error id moves to the counter slot
						// and is reset. The current errors are copied into mLastErrorsSet, and the
						// form id is cleared before runTest.
						SelfTestManager.getInstance().getErrorsListFromParse(new OnGetErrorsFromParseOrRobot() {
							@Override
							public void onGetErrors() {
								SelfTestManager.getInstance().mPreviousErrorIdForCounter = SelfTestManager.getInstance().mPreviousErrorId;
								SelfTestManager.getInstance().mPreviousErrorId = 0;
								SelfTestManager.getInstance().mLastErrorsSet.clear();
								SelfTestManager.getInstance().mLastErrorsSet.addAll(SelfTestManager.getInstance().errors);
								SelfTestManager.getInstance().mCurrentFormId = null;
								finish();
								SelfTestManager.getInstance().runTest(mErrorCode);
							}
						});
					} else {
						// This listener stops the polling timer and unregisters itself, so it
						// handles only the first parameters received.
						final ParametersData parametersData = ParametersData.getInstance();
						parametersData.setOnParametersReceivedListener(new ParametersData
								.OnParametersReceivedListener() {
							@Override
							public void onParametersReceived() {
								askingFor128.cancel();
								parametersData.setOnParametersReceivedListener(null);
								SelfTestManager.getInstance().mPreviousErrorIdForCounter = SelfTestManager.getInstance().mPreviousErrorId;
								SelfTestManager.getInstance().mPreviousErrorId = 0;
								SelfTestManager.getInstance().mLastErrorsSet.clear();
								SelfTestManager.getInstance().mLastErrorsSet.addAll(SelfTestManager.getInstance().errors);
								SelfTestManager.getInstance().mCurrentFormId = null;
								finish();
								SelfTestManager.getInstance().runTest(mErrorCode);
							}
						});
						// checkVerCondition picks the robot state needed for the read: off when it
						// is false, on when it is true. If the robot is not in that state, only
						// the off or on command is sent here. Otherwise polling starts at once.
						if (!Utils.checkVerCondition(DolphinDataManager.getInstance().getmPSver())) {
							if (DolphinDataManager.getInstance().getPS_state() != ConfigParamsRead
									.PS_state.off) {
								BLEManager.getInstance().turnOffRobot();
							} else {
								runTimerForGet128();
							}
						} else {
							if (DolphinDataManager.getInstance().getPS_state() != ConfigParamsRead.PS_state.on) {
								BLEManager.getInstance().turnOnRobot();
							} else {
								runTimerForGet128();
							}
						}
					}
				}
				else{
					finish();
					SelfTestManager.getInstance().runTest(mErrorCode);
				}
			}
		});

        // Form 6 registers for Bluetooth events and hides done until onReconnectToBT shows it
        // again.
        if (mFormId.equals("6")) {
            disconnectText.setVisibility(View.VISIBLE);
            disconnectText.setText(getString(R.string.waiting_for_disconnect));
            doneBtn.setVisibility(View.INVISIBLE);
            DolphinDataManager.getInstance().setBTListener(this);
        }

		Button skipBtn = findViewById(R.id.formLeftBtn);
		skipBtn.setText(NetworkManager.getInstance(this).translateString(getString(R.string.registration_skip)));

		// Skip closes this form, marks the step as skipped and lets the manager continue with
		// run() instead of rerunning the test.
		skipBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doneBtn.setVisibility(View.VISIBLE);
				finish();
				SelfTestManager.getInstance().flagSkipped();
				SelfTestManager.getInstance().run();
			}
		});

		// Form 100 is the final form. Skip is hidden, and the done listener set above is replaced,
		// so done ends the whole test instead of rerunning it.
		if (mFormId.equals("100")) {
			skipBtn.setVisibility(View.INVISIBLE);

			doneBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SelfTestManager.getInstance().clear();
					SelfTestManager.getInstance().mPreviousErrorId = 0;
					SelfTestManager.getInstance().mCurrentFormId = null;
					FormActivity.this.finish();
					finishTest();

				}
			});
		}
	}

	/**
	 * Restarts the status service and binds to it again. The view changes are posted with
	 * runOnUiThread because views must be changed on the UI thread.
	 */
	@Override
    public void onReconnectToBT() {
        Log.d("DIMKA", "onReconnectToBT in FormActivity");
        getStatusUpdaterService().onDestroy();
        getStatusUpdaterService().addListener(super.getActivity());
        getStatusUpdaterService().onStart();
        bindToDataUpdateService();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doneBtn.setVisibility(View.VISIBLE);
                disconnectText.setVisibility(View.INVISIBLE);
            }
        });
    }


    @Override
    public void onDisconnectFromBT() {
        Log.d("DIMKA", "onDisconnectFromBT in FormActivity");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnectText.setText(FormActivity.this.getString(R.string.waiting_for_connect));
            }
        });
    }

    @Override
    public void onConnectToBt() {
        Log.d("DIMKA", "onConnectToBt in FormActivity");
    }

    CountDownTimer askingFor128;

	/**
	 * The timer runs for 50000 ms with a 10000 ms interval, so readInternalParams is sent about
	 * five times, roughly every 10 s. onFinish does nothing, so if no parameters arrive the form
	 * simply stays open.
	 */
	private void runTimerForGet128() {
        log("Getting errors from 128");
        askingFor128 = new CountDownTimer((5*10000), (10000)) {

            @Override
            public void onTick(long l) {
                BLEManager.getInstance().readInternalParams();
            }

            @Override
            public void onFinish() {

            }
        }.start();
	}
    /**
     * Binds with this activity as the ServiceConnection. The bind happens in onCreate and again on
     * each reconnect.
     */
    @Override
    public void bindToDataUpdateService() {
        bindService(new Intent(this, StatusUpdaterService.class), this, Context
                .BIND_AUTO_CREATE);
    }

    /**
     * Acts only while the activity is not finishing and the dialog is still showing. It then
     * dismisses the dialog and reports a timeout.
     */
    private class DialogTimeoutDismisser implements Runnable {
		public void run() {
			if (!isFinishing() && mProgressDialog != null
					&& mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				Toast.makeText(FormActivity.this,
						"Error getting answer from Dolphin", Toast.LENGTH_SHORT)
						.show();
				log("Timeout to get Test ack");
			}
		}
	}

    boolean isGotAck = false;

	private class BleCallbackInstnce extends BleCallback {
		@Override
		public void onGetPsState(ConfigParamsRead.PS_state psState) {
			super.onGetPsState(psState);
		}
	}

	/**
	 * Removes the BLE listener, the polling timer and any pending dialog timeout so that none of
	 * them runs after destroy.
	 */
	@Override
	protected void onDestroy() {
        BLEManager.getInstance().removeBleListener(listener);
        if (askingFor128 != null) askingFor128.cancel();
        GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
        super.onDestroy();
	}

    private void log(String msg) {
        Log.d("DIMKA", msg);
    }
	/**
	 * Ends the whole self-test. It stops the manager callbacks, resets form state, sets check128,
	 * drops the Bluetooth and parameters listeners, unbinds the service and closes the form.
	 */
	private void finishTest(){
		SelfTestManager.getInstance().stopCallbacks();
		SelfTestManager.getInstance().clear();
        SelfTestManager.getInstance().mCurrentFormId = null;
        SelfTestManager.getInstance().mPreviousErrorId = 0;
        if (SelfTestManager.getInstance().mContext == null){
            SelfTestManager.getInstance().setContext(this);
        }
        DolphinDataManager.getInstance().setCheck128(true);
        DolphinDataManager.getInstance().setBTListener(null);
        ParametersData.getInstance().setOnParametersReceivedListener(null);
        Log.d("DIMKA", "FormActivity setCheck128(true)");
        SelfTestManager.getInstance().finishTest();
		// This relies on the bind made in onCreate; unbinding a connection that isn't bound throws
		// IllegalArgumentException.
		unbindService(this);
		Toast.makeText(this, getString(R.string.test_finished), Toast.LENGTH_SHORT).show();
		this.finish();
	}

	/**
	 * The top bar back button ends the whole self-test, not just this form.
	 */
	@Override
	public void backOnClick(View v) {
		finishTest();
	}

	/**
	 * The hardware back key also ends the whole self-test.
	 */
	@Override
	public void onBackPressed() {
		finishTest();
	}

}

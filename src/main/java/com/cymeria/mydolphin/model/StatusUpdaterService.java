/*
 * Runs a self-rescheduling poll on the main thread. Each round asks BLEManager for the status,
 * plus the internal parameters and RSSI when their switches are on. Its own BleCallback turns
 * every status reply into onServiceUpdateStatus on each registered ViewUpdater. onStart and
 * onDestroy pair up: onStart registers the callback and restarts the loop, and onDestroy removes
 * both.
 */
package com.cymeria.mydolphin.model;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.views.ViewUpdater;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Polls the power supply every POLL_PERIOD: the status, the internal parameters while
 * DolphinDataManager allows the "128" check, and the signal strength while asked to. Each status
 * reply refreshes the listening screens. onDestroy stops polling and onStart starts it again.
 */
public class StatusUpdaterService extends Service {

    /**
     * Milliseconds, so one round every three seconds.
     */
    private static final long POLL_PERIOD = 3000;

    /**
     * Set to 0 or more to show DeviceActivity's test button; -1 hides it.
     */
    public int mTimesToRun = -1;

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so screens may add or remove themselves while a status reply is being passed
     * around.
     */
    private final CopyOnWriteArrayList<ViewUpdater> mListeners = new CopyOnWriteArrayList<>();
    private boolean mReadRssi;

    public class LocalBinder extends Binder {
        public StatusUpdaterService getService() {
            return StatusUpdaterService.this;
        }
    }

    private final BleCallback mBleCallback = new BleCallback() {
        @Override
        public void onGetStatusRead(GetStatusRead read, Error lastError) {
            // Fires for every status reply, including ones carrying an error; the listeners read
            // the data themselves.
            for (ViewUpdater listener : mListeners) {
                listener.onServiceUpdateStatus();
            }
        }
    };

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            BLEManager manager = BLEManager.getInstance();
            // Requests are only sent here; the answers arrive later through BLEManager callbacks.
            manager.getStatusRead();
            if (DolphinDataManager.getInstance().isCheck128())
                manager.readInternalParams();
            if (mReadRssi)
                manager.readRemoteRssi();
            // The next round is queued only after this one has issued its requests, so rounds
            // never overlap on the main looper.
            mHandler.postDelayed(this, POLL_PERIOD);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Polling starts as soon as the service is created, without waiting for a bind.
        onStart();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * A plain method, not the platform's onStart(Intent, int). Removing a pending round first
     * keeps a second call from starting a second loop.
     */
    public void onStart() {
        BLEManager.getInstance().addBleListener(mBleCallback);
        mHandler.removeCallbacks(mPoll);
        mHandler.post(mPoll);
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mPoll);
        BLEManager.getInstance().removeBleListener(mBleCallback);
        super.onDestroy();
    }

    public void addListener(ViewUpdater listener) {
        // addIfAbsent keeps a screen that registers twice from being refreshed twice.
        mListeners.addIfAbsent(listener);
    }

    public void remove(ViewUpdater listener) {
        mListeners.remove(listener);
    }

    public void clear() {
        mListeners.clear();
    }

    public void shouldReadRssi(boolean readRssi) {
        mReadRssi = readRssi;
    }
}

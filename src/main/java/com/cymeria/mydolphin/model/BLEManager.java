/*
 * Keeps a single slot for the frame in flight. Each command builds a frame, send hands it to the
 * main-thread handler, and sendNext writes queued frames through BluetoothLeService only while the
 * slot is empty. A reply or a timeout frees the slot and sends the next frame. handleReply routes
 * each reply by its command byte to a decoder that updates the cache before calling every
 * listener. The queue, the pending frame and the timer are touched only by tasks on mHandler,
 * which is why they need no locking.
 */
package com.cymeria.mydolphin.model;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.Time;
import com.cymeria.mydolphin.data.WeeklyTimerData;
import com.cymeria.mydolphin.listeners.OnErrorIn128Listener;
import com.cymeria.mydolphin.model.data.BTCommand;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.CommandType;
import com.cymeria.mydolphin.model.data.DolphinData;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.model.data.InternalParamsRead;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The command layer over the power supply's characteristic. Commands may be called from any
 * thread; frames go out one at a time on the main thread, each waiting for its reply (or
 * REPLY_TIMEOUT). Replies are decoded, cached in DolphinDataManager, then passed to every
 * listener on the main thread.
 */
public class BLEManager {

    private static final String TAG = "BLEManager";
    /**
     * Milliseconds to wait for any reply before giving up on the pending frame and moving on.
     */
    private static final long REPLY_TIMEOUT = 3000;

    private static BLEManager mInstance;

    /**
     * Copy-on-write, so listeners can join or leave from any thread while a dispatch runs. Each
     * dispatch walks a snapshot, so a listener removed mid-dispatch still gets that call.
     */
    private final CopyOnWriteArrayList<BleCallback> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Frames waiting for the slot, first in, first out. It is touched only from tasks on mHandler.
     */
    private final LinkedList<byte[]> mQueue = new LinkedList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The frame written and not answered yet. */
    private byte[] mPending;

    /**
     * Lets notifyListeners run any single callback on every listener with one lambda.
     */
    private interface Call {
        void on(BleCallback listener);
    }

    /**
     * A single shared instance, so removeCallbacks(mReplyTimeout) cancels whichever timeout is
     * armed. It can fire only while a frame is pending, because every path that clears mPending
     * also cancels it.
     */
    private final Runnable mReplyTimeout = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "no reply to " + DolphinData.toString(mPending));
            // A lost internal-parameters read is reported like an error reply, so the 128 listener
            // hears about both.
            if (mPending[1] == BTCommand.INTERNAL_PARAMS)
                on128Error();
            mPending = null;
            sendNext();
        }
    };

    public static synchronized BLEManager getInstance() {
        if (mInstance == null) {
            mInstance = new BLEManager();
        }
        return mInstance;
    }

    public void addBleListener(BleCallback listener) {
        // addIfAbsent keeps a listener from being called twice for one reply.
        mListeners.addIfAbsent(listener);
    }

    public void removeBleListener(BleCallback listener) {
        mListeners.remove(listener);
    }

    /* --- commands --- */

    public void turnOnRobot() {
        write(CommandType.PS_State, ConfigParamsRead.PS_state.on.CODE);
    }

    public void turnOffRobot() {
        write(CommandType.PS_State, ConfigParamsRead.PS_state.off.CODE);
    }

    public void getPsState() {
        read(CommandType.PS_State);
    }

    public void getFW_Version() {
        read(CommandType.FW_version);
    }

    public void getCleanMode() {
        read(CommandType.Working_Clean_Mode);
    }

    public void setCleanMode(ConfigParamsRead.CleanMode mode) {
        write(CommandType.Working_Clean_Mode, mode.CODE);
    }

    /**
     * @param minutes sent in 6-minute units
     */
    public void setCycleTime(int minutes) {
        // Integer division truncates: 90 minutes sends 15, and 100 minutes sends 16, which means
        // 96 minutes.
        write(CommandType.Cycle_Time, (byte) (minutes / 6));
    }

    public void getDelayTime() {
        read(CommandType.delay_time);
    }

    /**
     * Sets the power supply's clock, then the delay (minutes, 16-bit little-endian).
     */
    public void setDelayTime(int minutes) {
        // Both frames are posted to the same handler in call order, so the clock frame is queued
        // ahead of the delay. 300 minutes goes out as 0x2C, 0x01.
        writeRTC();
        write(CommandType.delay_time, (byte) minutes, (byte) (minutes >> 8));
    }

    public void getWeeklyProgram() {
        read(CommandType.Weekly_Program);
    }

    /**
     * Sets the clock, then the program: [day, hour, minute] for each day with a time, ended by
     * 0xFF.
     */
    public void setWeeklyProgram(WeeklyTimerData data) {
        writeRTC();
        // Room for all seven days plus the end marker, 22 bytes; only the used prefix is sent.
        byte[] args = new byte[7 * 3 + 1];
        int length = 0;
        for (int day = 0; day < 7; day++) {
            Time time = data.getDayTime(day);
            if (time != null) {
                args[length++] = (byte) day;
                args[length++] = (byte) time.getHour();
                args[length++] = (byte) time.getMinute();
            }
        }
        // With only Monday 08:30 set, the arguments are 1, 8, 30, 0xFF; an empty program sends
        // just 0xFF.
        args[length++] = (byte) 0xFF;
        byte[] program = new byte[length];
        System.arraycopy(args, 0, program, 0, length);
        write(CommandType.Weekly_Program, program);
    }

    public void getWeeklyRepeat() {
        read(CommandType.repeat_weekly_scheduler_flag);
    }

    public void setWeeklyRepeat(boolean repeat) {
        write(CommandType.repeat_weekly_scheduler_flag, (byte) (repeat ? 1 : 0));
    }

    public void getEnabledFeatures() {
        read(CommandType.Feature_Enable_OR_Disable);
    }

    /**
     * Feature bits as ConfigParamsRead.Feature reads them: 0x08 cycle (speed), 0x02 weekly
     * timer, 0x04 delayed start.
     */
    public void enableFeaturesOnPS(boolean delay, boolean weekly, boolean cycle) {
        // Delay and weekly on with cycle off gives 0x06; the first argument byte is always 0x00.
        int bits = (cycle ? 0x08 : 0) | (weekly ? 0x02 : 0) | (delay ? 0x04 : 0);
        write(CommandType.Feature_Enable_OR_Disable, (byte) 0x00, (byte) bits);
    }

    /**
     * The features of a robot without the pro clean mode: no cycle-time choice.
     */
    public void enableBasicFeatures(boolean weekly, boolean delay) {
        enableFeaturesOnPS(delay, weekly, false);
    }

    /**
     * @param code two digits, colour then behaviour ("12"), sent as one byte 0x12
     */
    public void sendLedState(String code) {
        // Parsed as hexadecimal on the caller's thread, so a code that is not hex throws
        // NumberFormatException there and nothing is queued.
        write(CommandType.Led_Settings, (byte) Integer.parseInt(code, 16));
    }

    public void setAutocleanEnabled(boolean enabled) {
        // Uses its own command byte rather than a CommandType; handleReply routes its reply to
        // onAutoclean by that byte.
        send(new BTCommand(BTCommand.AUTOCLEAN, (byte) (enabled ? 1 : 0)).getBytes());
    }

    public void runCardTest(BTCommand.ARGS test) {
        write(CommandType.SelfTest, test.CODE);
    }

    public void readInternalParams() {
        send(new BTCommand(BTCommand.INTERNAL_PARAMS).getBytes());
    }

    public void getStatusRead() {
        send(new BTCommand(BTCommand.STATUS).getBytes());
    }

    /**
     * Clears the robot's error.
     */
    public void resetRobot() {
        // The reply to this frame frees the slot but calls no listener.
        send(new BTCommand(BTCommand.RESET, (byte) 1).getBytes());
    }

    /**
     * The answer goes to DolphinDataManager.setRssi (BluetoothLeService).
     */
    public void readRemoteRssi() {
        // Goes straight to the GATT, outside the queue and without a timeout; it does nothing
        // while there is no GATT.
        BluetoothGatt gatt = BluetoothLeService.getBtGatt();
        if (gatt != null)
            gatt.readRemoteRssi();
    }

    private void writeRTC() {
        Calendar now = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK runs 1..7 from Sunday, so subtracting one gives the device day, the
        // same numbering WeeklyTimerData uses.
        write(CommandType.RTC, (byte) (now.get(Calendar.DAY_OF_WEEK) - 1),
                (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE));
    }

    /* --- sending --- */

    /**
     * A new link starts with nothing in flight; main thread.
     */
    void reset() {
        // The timer is cancelled first so it can't fire later with no frame pending. Frames queued
        // for the old link are thrown away, not resent.
        mHandler.removeCallbacks(mReplyTimeout);
        mQueue.clear();
        mPending = null;
    }

    private void read(CommandType type) {
        send(new ConfigParamsRead(type).getBytes());
    }

    private void write(CommandType type, byte... args) {
        send(new BTCommand(type.CODE, args).getBytes());
    }

    private void send(final byte[] frame) {
        // Queue changes happen on the main thread even when a command is called from elsewhere,
        // and posts made from one thread keep their order.
        mHandler.post(() -> {
            mQueue.add(frame);
            sendNext();
        });
    }

    private void sendNext() {
        // Loops so that a frame refused by writeFrame is dropped and the next is tried at once; it
        // stops as soon as one frame is in flight.
        while (mPending == null && !mQueue.isEmpty()) {
            byte[] frame = mQueue.poll();
            if (BluetoothLeService.writeFrame(frame)) {
                mPending = frame;
                // The timeout counts from this write, for this frame only.
                mHandler.postDelayed(mReplyTimeout, REPLY_TIMEOUT);
            } else {
                Log.w(TAG, "not connected, dropped " + DolphinData.toString(frame));
            }
        }
    }

    /* --- replies --- */

    /**
     * A notification from the power supply; any thread.
     */
    public void onReply(final byte[] packet) {
        mHandler.post(() -> handleReply(packet));
    }

    private void handleReply(byte[] packet) {
        Log.d(TAG, "reply " + DolphinData.toString(packet));
        // A pending frame longer than three bytes counts as a write and a shorter one as a read.
        // The decoders use this to choose set or get callbacks, so it must be taken before
        // mPending is cleared.
        boolean write = mPending != null && mPending.length > 3;
        mHandler.removeCallbacks(mReplyTimeout);
        // Any reply frees the slot, whether or not it answers the pending frame.
        mPending = null;
        // A packet needs the marker plus at least three more bytes. Anything else is logged and
        // dropped, yet the queue still moves on below.
        if (packet.length > 3 && packet[0] == DolphinData.MARKER) {
            if (packet[1] == BTCommand.STATUS)
                onStatus(packet);
            else if (packet[1] == BTCommand.INTERNAL_PARAMS)
                onInternalParams(packet);
            else if (packet[1] == BTCommand.AUTOCLEAN)
                onAutoclean(packet[2] == 0);
            else if (packet[1] != BTCommand.RESET)
                onConfigReply(packet, write);
        } else {
            Log.e(TAG, "invalid packet " + DolphinData.toString(packet));
        }
        sendNext();
    }

    private void onStatus(byte[] packet) {
        final DolphinDataManager data = DolphinDataManager.getInstance();
        // A nonzero status byte leaves the cache untouched, and listeners get the last cached
        // status together with the error.
        if (packet[2] != 0) {
            final Error error = new Error("mErrorCode = " + errorName(packet[2]));
            notifyListeners(l -> l.onGetStatusRead(data.getGetStatusRead(), error));
            return;
        }
        final GetStatusRead status = new GetStatusRead(packet);
        // The cache is updated before the listeners run, so they can read this status from
        // DolphinDataManager; onGetStatusRead fires before onGetPsState.
        data.setGetStatusRead(status);
        data.setPS_state(status.getPsState());
        data.setLedState(status.getLedState());
        notifyListeners(l -> l.onGetStatusRead(status, null));
        notifyListeners(l -> l.onGetPsState(status.getPsState()));
    }

    private void onInternalParams(byte[] packet) {
        // Error replies go only to the 128 listener, not to the BleCallback listeners.
        if (packet[2] != 0) {
            Log.e(TAG, "internal parameters: " + errorName(packet[2]));
            on128Error();
            return;
        }
        final InternalParamsRead params = new InternalParamsRead(packet);
        DolphinDataManager data = DolphinDataManager.getInstance();
        // A null clean mode leaves the cached one in place.
        if (params.getCleanMode() != null)
            data.setCleanMode(params.getCleanMode());
        data.setCycleTime(params.getCycleTime());
        // Dol type and PCB hours arrive as text and are parsed as decimal integers.
        data.setmDolType(Integer.parseInt(InternalParamsRead.getParametersData().getDolType()));
        data.setPCBHours(Integer.parseInt(InternalParamsRead.getParametersData().getPCB()));
        data.setProgramCS(InternalParamsRead.getParametersData().getProgramCS());
        notifyListeners(l -> l.onInternalParamsRead(params));
        // Runs after every listener has seen the parameters.
        InternalParamsRead.getParametersData().notifyReceived();
    }

    private void onAutoclean(final boolean ack) {
        notifyListeners(l -> l.onSetAutocleanEnableCmdComplete(ack));
    }

    private void onConfigReply(byte[] packet, final boolean write) {
        // Gives either an Error or the decoded value, whose type depends on the command.
        final Object result = ConfigParamsRead.getAck(packet);
        // An error reply is only logged, so a listener waiting on that command gets no callback.
        if (result instanceof Error) {
            Log.e(TAG, "reply " + DolphinData.toString(packet) + ": " + ((Error) result).getMessage());
            return;
        }
        DolphinDataManager data = DolphinDataManager.getInstance();
        switch (CommandType.get(packet[1])) {
            case PS_State: {
                final ConfigParamsRead.PS_state state = (ConfigParamsRead.PS_state) result;
                data.setPS_state(state);
                // A read reports the state. A write reports completion chosen by the state the
                // supply echoes, so a turn-on acknowledged as off calls onTurnOffCmdComplete.
                notifyListeners(l -> {
                    if (!write)
                        l.onGetPsState(state);
                    else if (state == ConfigParamsRead.PS_state.on)
                        l.onTurnOnCmdComplete();
                    else
                        l.onTurnOffCmdComplete();
                });
                break;
            }
            case FW_version:
                notifyListeners(l -> l.onGetFW_Version((String) result));
                break;
            case Working_Clean_Mode:
                // A null mode doesn't overwrite the cache, but a read still passes null to
                // onGetCleanMode.
                if (result != null)
                    data.setCleanMode((ConfigParamsRead.CleanMode) result);
                notifyListeners(l -> {
                    if (write)
                        l.onSetCleanModeComplete();
                    else
                        l.onGetCleanMode((ConfigParamsRead.CleanMode) result);
                });
                break;
            case Cycle_Time:
                data.setCycleTime((Integer) result);
                notifyListeners(l -> {
                    if (write)
                        l.onSetCycleTimeComplete();
                    else
                        l.onGetCycleTime((Integer) result);
                });
                break;
            case delay_time: {
                // null for wave robots, whose delay is not read
                final int minutes = result == null ? 0 : (Integer) result;
                // The 0 substitute is cached too, so a wave robot reads as having no delay.
                data.setDelayTime(minutes);
                notifyListeners(l -> {
                    if (write)
                        l.onSetDelayTimeComplete();
                    else
                        l.onGetDelayTime(minutes);
                });
                break;
            }
            case RTC:
                // The reply to a writeRTC frame, which is queued ahead of every delay or weekly
                // program write.
                data.setRtcUpdated(true);
                notifyListeners(l -> l.onSetRTC());
                break;
            case Weekly_Program:
                // null for wave robots; a write is acknowledged without a callback
                if (result != null && !write) {
                    final WeeklyTimerData weekly = (WeeklyTimerData) result;
                    data.setWeeklyTimerData(weekly);
                    // The timer counts as enabled whenever any day has a time.
                    data.setWeeklyTimerEnabled(!weekly.isEmpty());
                    notifyListeners(l -> l.onGetWeeklyProgram(weekly));
                }
                break;
            case repeat_weekly_scheduler_flag:
                // Cached on both read and write, but only a read calls the listeners.
                data.setWeeklyTimerRepeatEnabled((Boolean) result);
                if (!write) {
                    notifyListeners(l -> l.onGetWeeklyRepeat((Boolean) result));
                }
                break;
            case Feature_Enable_OR_Disable:
                // A read passes the decoded result through untyped.
                notifyListeners(l -> {
                    if (write)
                        l.onSetFeatures();
                    else
                        l.onGetEnabledFeatures(result);
                });
                break;
            case Led_Settings:
                notifyListeners(l -> l.onLedStateCmdComplete());
                break;
            case SelfTest_OK:
                // The self-test outcome is told by which of the two codes the reply carries.
                notifyListeners(l -> l.onGetSelfTestAcknowledge());
                break;
            case SelfTest_Error:
                notifyListeners(l -> l.onGetSelfTestAcknowledgeFailed());
                break;
            // Replies to commands with no case still free the slot and are otherwise ignored.
            default:
                break;
        }
    }

    private void on128Error() {
        // There is only one 128 listener, kept in DolphinDataManager; with none set, the failure
        // goes unreported.
        OnErrorIn128Listener listener = DolphinDataManager.getInstance().getOn128ErrorListener();
        if (listener != null)
            listener.errorGetting128();
    }

    private static String errorName(byte code) {
        // Codes in range map to enum names by ordinal and others print as numbers. A byte above
        // 0x7F is negative, so it prints with a minus sign.
        return code >= 0 && code < ConfigParamsRead.ErrorCode.values().length
                ? ConfigParamsRead.ErrorCode.values()[code].name() : "" + code;
    }

    private void notifyListeners(Call call) {
        // Runs on the caller's thread, which for every caller here is the main thread.
        for (BleCallback listener : mListeners) {
            call.on(listener);
        }
    }
}

/*
 * launch and open first make BluetoothLeService and StatusUpdaterService bindable, creating each
 * one and giving its onBind binder to the shadow application, then start builds the activity with
 * setup and pushes it. run and runUntil repeat step, which sleeps 10 ms of real time for
 * background threads, advances the main looper 50 ms and calls follow. stack and requestCodes are
 * parallel lists with one entry per activity, -1 when no result is owed. follow starts queued
 * intents, then removes finishing activities from the top down.
 */
package com.calnelix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cymeria.mydolphin.model.BluetoothLeService;
import com.cymeria.mydolphin.model.StatusUpdaterService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as the host would: starts the launcher from the manifest, starts
 * each activity the app asks for, lets the main looper run while the app's background work (Parse,
 * okhttp, Bluetooth) goes on, delivers results to the caller and destroys what the app finishes.
 */
public class AppDriver {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();

    /** Starts the activity that the manifest names as the launcher; the app's services bind as on a device. */
    public Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts an activity a job begins at, once the test has put the app in the state the screens before it leave. */
    public Activity open(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        bindable(app, BluetoothLeService.class);
        bindable(app, StatusUpdaterService.class);
        start(intent, -1);
        return top();
    }

    private static void bindable(Application app, Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets the app run for the given time, in steps: background threads work, the main looper runs. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 50) step();
    }

    /** Lets the app run until the condition holds; false when it didn't within the time. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis; t += 50) {
            step();
            if (condition.getAsBoolean()) return true;
        }
        return condition.getAsBoolean();
    }

    private void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        follow();
    }

    /** Starts what the app started and drops what it finished, passing results back. */
    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            int request = -1;
            Activity top = top();
            if (top != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    request = shadowOf(top).getNextStartedActivityForResult().requestCode;
                }
            }
            // An intent with no component is dropped here, while Android would resolve it to a
            // matching activity.
            if (next.getComponent() != null) {
                try {
                    start(next, request);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) continue;
            ActivityController<? extends Activity> done = stack.remove(i);
            int request = requestCodes.remove(i);
            if (i > 0 && request >= 0) {
                ReflectionHelpers.callInstanceMethod(Activity.class, stack.get(i - 1).get(), "onActivityResult",
                        ClassParameter.from(int.class, request),
                        ClassParameter.from(int.class, shadowOf(activity).getResultCode()),
                        ClassParameter.from(Intent.class, shadowOf(activity).getResultIntent()));
            }
            done.pause().stop().destroy();
            if (i > 0 && i == stack.size()) stack.get(i - 1).resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int request) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        if (!stack.isEmpty() && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == cls) {
                    while (stack.size() > i) {
                        stack.remove(stack.size() - 1).pause().stop().destroy();
                        requestCodes.remove(requestCodes.size() - 1);
                    }
                    break;
                }
            }
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        requestCodes.add(request);
    }

    /** The texts a person sees: the top activity's, then those of a dialog in front of it. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}

/*
 * Inflates the real top-bar layout, wraps it in ViewTopBar and records what onStateClick receives.
 * It then clicks the state view after each setStatus, so every assertion reads the value left by
 * the click just before it.
 */
package com.cymeria.mydolphin.views;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.PS_state;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The top-bar state button (J10): a running or holding power supply is asked to turn off, an off
 * or unknown one to turn on.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewTopBarTest {

    /**
     * Written only by the listener's onStateClick and null until the first click, so a click that
     * never reached the listener fails the first assertion.
     */
    private PS_state mRequested;

    @Test
    public void stateClickAsksForTheOtherState() {
        // Inflated with no parent, so the root stays unattached; the theme wrapper gives the
        // layout AppTheme.
        View root = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
                .inflate(R.layout.view_top_bar, null);
        ViewTopBar bar = new ViewTopBar(root);
        bar.setListener(new ViewTopBar.Listener() {
            public void backOnClick(View v) { }
            public void exitOnClick(View v) { }
            public void alertOnClick(View v) { }
            public void bagOnClick(View v) { }
            public void bluetoothOnClick(boolean isOnNow) { }
            public void onStateClick(PS_state state) { mRequested = state; }
        });
        View state = root.findViewById(R.id.top_bar_state);

        bar.setStatus(PS_state.on);
        state.performClick();
        assertEquals(PS_state.off, mRequested);

        bar.setStatus(PS_state.hold);
        state.performClick();
        assertEquals(PS_state.off, mRequested);

        bar.setStatus(PS_state.off);
        state.performClick();
        assertEquals(PS_state.on, mRequested);

        bar.setStatus(null);
        state.performClick();
        assertEquals(PS_state.on, mRequested);
    }
}

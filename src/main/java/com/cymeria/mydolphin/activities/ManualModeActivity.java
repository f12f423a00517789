/*
 * Inherits all of its behaviour from AppActivity and only sets its own layout, so any controls on
 * this screen come from that layout.
 */
package com.cymeria.mydolphin.activities;

import android.os.Bundle;

import com.cymeria.mydolphin.R;

/**
 * Manual (remote) drive screen, opened from More. Its callers imply only the screen with the top
 * bar.
 */
public class ManualModeActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_mode);
    }
}

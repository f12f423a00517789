package com.cymeria.mydolphin.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Parent of the screens that are not robot screens (login, splash, terms, registration, web
 * view); unlike AppActivity it has no top bar and no BLE listener.
 */
public class BaseActivity extends AppCompatActivity {
}

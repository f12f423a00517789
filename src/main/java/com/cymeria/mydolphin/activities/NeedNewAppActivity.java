/*
 * Reads three extras from the launching intent and fills two text views: a translated message, and
 * a detail line formatted from the model name and the signal value.
 */
package com.cymeria.mydolphin.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;

/**
 * Tells the user that the chosen IoT power supply (componentType 7) or robot (8) needs a newer
 * app, with its BLE name ("robotModel") and signal ("rssi").
 */
public class NeedNewAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_new_app);

        NetworkManager networkManager = NetworkManager.getInstance(this);
        int componentType = getIntent().getIntExtra("componentType", Robot.TYPE_IOT_WITH_MU);
        String robotModel = getIntent().getStringExtra("robotModel");
        int rssi = getIntent().getIntExtra("rssi", 0);

        TextView text = findViewById(R.id.need_new_app_text);
        // Only TYPE_IOTPWS selects the power supply message. Any other type, including the default
        // used when the extra is missing, shows the robot message.
        int message = componentType == Robot.TYPE_IOTPWS ? R.string.need_new_app_power_supply : R.string.need_new_app_robot;
        text.setText(networkManager.translateString(getString(message)));
        TextView robot = findViewById(R.id.need_new_app_robot);
        // Unlike the message above, this detail line is not translated. rssi becomes 0 when the
        // extra is absent.
        robot.setText(getString(R.string.need_new_app_details, robotModel, rssi));
    }
}

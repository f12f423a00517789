/*
 * Shows three colour buttons, marks the one matching the incoming colour code as selected, and
 * finishes with the tapped button's index as its result.
 */
package com.cymeria.mydolphin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;

/**
 * Picks the LED colour. Takes the current colour in extra "color" and returns the chosen one in
 * extra "Color", as the colour digit of the LED code: 0 blue, 1 red, 2 green.
 */
public class ColorChooserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The array index is the colour code that gets returned, so reordering these ids changes the
     * codes. Index 1 here is red, so tapping red returns 1.
     */
    private static final int[] BUTTONS = {R.id.color_blue, R.id.color_red, R.id.color_green};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_chooser);

        NetworkManager networkManager = NetworkManager.getInstance(this);
        // A missing extra gives -1, which matches no index, so no button starts selected. Extra
        // keys are case-sensitive, so "color" here and "Color" in the result are separate keys.
        int current = getIntent().getIntExtra("color", -1);
        for (int i = 0; i < BUTTONS.length; i++) {
            Button button = findViewById(BUTTONS[i]);
            button.setText(networkManager.translateString(button.getText().toString()));
            button.setSelected(i == current);
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < BUTTONS.length; i++) {
            if (v.getId() == BUTTONS[i]) {
                setResult(RESULT_OK, new Intent().putExtra("Color", i));
                finish();
            }
        }
    }
}

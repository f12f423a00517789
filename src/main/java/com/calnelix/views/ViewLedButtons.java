/*
 * Drives an activity's LED control panel: three mode buttons (blinking, constant, disco) and two
 * colour pickers, with the chosen colour and behaviour held as small integers. Button clicks are
 * only forwarded to a Listener. The panel's own state changes through the set...Pressed methods,
 * the colour setters and setButtonsFromCode, which parses a robot code. The private on/off helpers
 * keep the flags, the visible picker and the button text colours (black for the selected mode,
 * white otherwise) in step. getColorCode packs colour and behaviour back into the same code.
 */
package com.calnelix.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.views.FormTextView;
import com.calnelix.R;

public class ViewLedButtons {

    /**
     * Colour codes used by both colour setters and by the first digit of the LED code.
     */
    final int BLUE = 0, RED = 1, GREEN = 2;
    private Listener mListener;
    /**
     * The on helpers set exactly one of these flags and clear the others. Only isDiscoLightOn is
     * read, to make the disco button toggle.
     */
    private boolean isBlinkingLightOn = false, isConstantLightOn = false, isDiscoLightOn = false;
    private int ledColor = 0;
    /**
     * 0 means no mode, 1 blinking, 2 constant and 3 disco, as assigned by the on helpers. Each off
     * helper resets it to 0.
     */
    private int ledBehavior = 0;
    private TextView btnColorConstantChoose;
    private FormTextView mDiscoLightButton;
    private FormTextView mBlinkingLightButton;
    private FormTextView mConstantLightButton;
    private TextView btnColorBlinkingChoose;
    private FormTextView txtColorTextConstant;
    private FormTextView txtColorTextBlinking;
    private LinearLayout mConstantLightFrame;
    private Context context;

    /**
     * The context must be an Activity whose layout holds these ids, because prepareButtons casts
     * it and looks them up.
     */
    public ViewLedButtons(Context context) {
        this.context = context;
        prepareButtons();
    }

    // two-digit code: color digit followed by behavior digit
    public String getColorCode() {
        // With RED (1) and constant (2) this yields "12", the form setButtonsFromCode parses.
        return ledColor + "" + ledBehavior;
    }

    public int getLedColor() {
        return ledColor;
    }

    /**
     * A value of -1 leaves both the stored colour and the label untouched, since no case matches
     * it. Any other value outside 0-2 is stored but leaves the label unchanged.
     */
    public void setConstantColorOfLed(int color) {
        if (color != -1)
            ledColor = color;
        switch (color) {
            case BLUE:
                btnColorConstantChoose.setText(NetworkManager.getInstance(context).translateString(context.getString(R.string.blue)));
                break;
            case RED:
                btnColorConstantChoose.setText(NetworkManager.getInstance(context).translateString(context.getString(R.string.red)));
                break;
            case GREEN:
                btnColorConstantChoose.setText(NetworkManager.getInstance(context).translateString(context.getString(R.string.green)));
                break;
        }
    }

    /**
     * Same rules as setConstantColorOfLed, but writes the blinking picker. Both setters share the
     * single ledColor.
     */
    public void setBlinkingColorOfLed(int color) {
        if (color != -1)
            ledColor = color;
        switch (color) {
            case BLUE:
                btnColorBlinkingChoose.setText(NetworkManager.getInstance(context).translateString(context.getString(R.string.blue)));
                break;
            case RED:
                btnColorBlinkingChoose.setText(NetworkManager.getInstance(context).translateString(context.getString(R.string.red)));
                break;
            case GREEN:
                btnColorBlinkingChoose.setText(NetworkManager.getInstance(context).translateString(context.getString(R.string.green)));
                break;
        }
    }

    /**
     * The off helpers run first because each one resets ledBehavior to 0. Running the on helper
     * last leaves the behaviour at 1. A repeat press keeps blinking on.
     */
    public void setBlinkingPressed() {
        setConstantOff();
        setDiscoOff();
        setBlinkingOn();
    }

    public void setConstantPressed() {
        setBlinkingOff();
        setDiscoOff();
        setConstantOn();
    }

    /**
     * Only disco toggles. A second press turns it off and leaves ledBehavior at 0, with no mode
     * highlighted.
     */
    public void setDiscoPressed() {
        if (isDiscoLightOn) {
            setDiscoOff();
        } else {
            setBlinkingOff();
            setConstantOff();
            setDiscoOn();
        }
    }

    private void setBlinkingOn() {

        ledBehavior = 1;
        isConstantLightOn = false;
        isBlinkingLightOn = true;
        isDiscoLightOn = false;
        txtColorTextConstant.setVisibility(View.GONE);
        btnColorConstantChoose.setVisibility(View.GONE);
        txtColorTextBlinking.setVisibility(View.VISIBLE);
        btnColorBlinkingChoose.setVisibility(View.VISIBLE);
        mConstantLightButton.setTextColor(Color.WHITE);
        mBlinkingLightButton.setTextColor(Color.BLACK);
        mDiscoLightButton.setTextColor(Color.WHITE);
    }

    private void setConstantOn() {
        ledBehavior = 2;
        isConstantLightOn = true;
        isBlinkingLightOn = false;
        isDiscoLightOn = false;
        txtColorTextBlinking.setVisibility(View.GONE);
        btnColorBlinkingChoose.setVisibility(View.GONE);
        txtColorTextConstant.setVisibility(View.VISIBLE);
        btnColorConstantChoose.setVisibility(View.VISIBLE);
        mConstantLightButton.setTextColor(Color.BLACK);
        mBlinkingLightButton.setTextColor(Color.WHITE);
        mDiscoLightButton.setTextColor(Color.WHITE);
    }

    /**
     * Hides both colour pickers, because disco uses no single colour.
     */
    private void setDiscoOn() {
        ledBehavior = 3;
        isConstantLightOn = false;
        isBlinkingLightOn = false;
        txtColorTextConstant.setVisibility(View.GONE);
        txtColorTextBlinking.setVisibility(View.GONE);
        btnColorBlinkingChoose.setVisibility(View.GONE);
        btnColorConstantChoose.setVisibility(View.GONE);
        isDiscoLightOn = true;
        mConstantLightButton.setTextColor(Color.WHITE);
        mBlinkingLightButton.setTextColor(Color.WHITE);
        mDiscoLightButton.setTextColor(Color.BLACK);

    }

    /**
     * The off helpers touch only their own mode's views and flag. They must be paired with an on
     * helper, as the pressed methods do, to keep exactly one mode shown.
     */
    private void setBlinkingOff() {
        btnColorBlinkingChoose.setVisibility(View.GONE);
        isBlinkingLightOn = false;
        txtColorTextBlinking.setVisibility(View.GONE);

        mBlinkingLightButton.setTextColor(Color.WHITE);
        ledBehavior = 0;
    }

    private void setConstantOff() {
        btnColorConstantChoose.setVisibility(View.GONE);
        txtColorTextConstant.setVisibility(View.GONE);
        isConstantLightOn = false;
        mConstantLightButton.setTextColor(Color.WHITE);

        ledBehavior = 0;
    }

    private void setDiscoOff() {
        isDiscoLightOn = false;
        mDiscoLightButton.setTextColor(Color.WHITE);
        ledBehavior = 0;
    }

    /**
     * Every view comes from the activity's current layout, through the cast required by the
     * constructor.
     */
    private void prepareButtons() {
        btnColorConstantChoose = ((Activity) context).findViewById(R.id.button_color_choose_constant);
        mConstantLightButton = ((Activity) context).findViewById(R.id.constant_light_button);
        mBlinkingLightButton = ((Activity) context).findViewById(R.id.blinking_light_button);
        mDiscoLightButton = ((Activity) context).findViewById(R.id.multi_color_light_button);
        mConstantLightFrame = ((Activity) context).findViewById(R.id.constantLightFrame);
        btnColorBlinkingChoose = ((Activity) context).findViewById(R.id.button_color_choose_blinking);
        txtColorTextConstant = ((Activity) context).findViewById(R.id.txtColorTextConstant);
        txtColorTextBlinking = ((Activity) context).findViewById(R.id.txtColorTextBlinking);

        // Constant and blinking clicks report colour choosing first and selection second, in that
        // order. Clicks before setListener are dropped.
        mConstantLightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onColorConstantChoosing();
                    mListener.onConstantSelect();
                }
            }
        });

        mBlinkingLightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onColorBlinkingChoosing();
                    mListener.onBlinkingSelect();
                }
            }
        });

        mDiscoLightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDiscoSelect();
                }
            }
        });

    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        public void onConstantSelect();

        public void onBlinkingSelect();

        public void onDiscoSelect();

        public void onColorConstantChoosing();

        public void onColorBlinkingChoosing();
    }

    /**
     * Accepts one digit (behaviour, with colour reset to 0) or two digits (colour, then
     * behaviour). For example, "03" gives blue disco and "1" gives blue blinking. Null or empty
     * returns with no change. Any other length re-applies the stored values. A non-digit character
     * makes parseInt throw NumberFormatException.
     */
    public void setButtonsFromCode(String ledSettings) {

        Log.d(getClass().getSimpleName(), "Nexus, led status from ROBOT: " + ledSettings);

        if (ledSettings == null || ledSettings.isEmpty()) {
            return;
        }

        if (ledSettings.length() == 2) {
            ledBehavior = Integer.parseInt(ledSettings.substring(1, 2));
            ledColor = Integer.parseInt(ledSettings.substring(0, 1));
            Log.d(getClass().getSimpleName(),
                    "Nexus, led status from server: " + ledSettings.substring(0, 1) + " " + ledSettings.substring(1, 2));
        } else if (ledSettings.length() == 1) {
            ledBehavior = Integer.parseInt(ledSettings);
            ledColor = 0;
        }

        // Both pickers get the same colour label. setBehavior then decides which picker is
        // visible.
        setConstantColorOfLed(ledColor);
        setBlinkingColorOfLed(ledColor);
        setBehavior(ledBehavior);

    }

    /**
     * Behaviour 0 or any unknown value changes no views, so the previous mode stays highlighted
     * while ledBehavior already holds the new value.
     */
    private void setBehavior(int behavior) {
        if (behavior == 1) {
            setBlinkingOn();
        }
        if (behavior == 2) {
            setConstantOn();
        }
        if (behavior == 3) {
            setDiscoOn();
        }
    }
}

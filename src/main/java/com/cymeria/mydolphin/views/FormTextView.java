/*
 * An AppCompatTextView subclass that adds no behavior; its three constructors cover creation in
 * code and XML inflation, with and without a default style attribute.
 */
package com.cymeria.mydolphin.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view used by the form-like screens (self test, LED settings). It is declared in layouts
 * and behaves as a plain TextView.
 */
public class FormTextView extends AppCompatTextView {

    public FormTextView(Context context) {
        super(context);
    }

    public FormTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

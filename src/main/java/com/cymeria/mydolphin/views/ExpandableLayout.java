/*
 * A LinearLayout whose expanded state is nothing more than its visibility: expand shows it,
 * collapse takes it out of layout with GONE, and isExpanded reads the visibility back. The
 * constructors only pass through to LinearLayout, so the view can be inflated from XML.
 */
package com.cymeria.mydolphin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The "receiving data" strip. Expanded means shown, collapsed means gone; the layout file decides
 * the state it starts in.
 */
public class ExpandableLayout extends LinearLayout {

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The strip changes at once whether or not the caller asks for an animation.
     */
    public void expand(boolean animate) {
        setVisibility(View.VISIBLE);
    }

    public void collapse(boolean animate) {
        setVisibility(View.GONE);
    }

    public void collapse() {
        collapse(false);
    }

    /**
     * INVISIBLE also counts as collapsed, since only VISIBLE returns true.
     */
    public boolean isExpanded() {
        return getVisibility() == View.VISIBLE;
    }
}

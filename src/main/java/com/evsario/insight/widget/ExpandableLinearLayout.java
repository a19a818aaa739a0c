/*
 * A LinearLayout that shows or hides itself from a boolean kept in a public field.
 */
package com.evsario.insight.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * setExpanded only records the flag; applyExpandedState shows or hides the layout accordingly.
 */
public class ExpandableLinearLayout extends LinearLayout {
    /**
     * Starts false, so calling applyExpandedState before any setExpanded hides the layout. Writing
     * the field directly also changes what the next apply does.
     */
    public boolean expanded;

    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void applyExpandedState() {
        setVisibility(expanded ? View.VISIBLE : View.GONE);
    }
}

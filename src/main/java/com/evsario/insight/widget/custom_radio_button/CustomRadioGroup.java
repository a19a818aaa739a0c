/*
 * Adds tap handling to children as they are added, so buttons inflated from a layout and buttons
 * added in code behave alike. check, the listener and setRadioButtonEnabled all walk the current
 * children.
 */
package com.evsario.insight.widget.custom_radio_button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.core.base.widget.option.CustomRadioButton;
import app.core.base.widget.option.OptionClickListener;

/**
 * A vertical list of CustomRadioButtons of which at most one is checked. A tap checks the tapped
 * button, unchecks the others and then tells the OptionClickListener.
 */
public class CustomRadioGroup extends LinearLayout {
    public OptionClickListener optionClickListener;

    public CustomRadioGroup(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CustomRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public CustomRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    /**
     * An overload taking an OptionClickListener, not an override of View.setOnClickListener.
     * Passing null stops notifications, but taps still check buttons.
     */
    public void setOnClickListener(OptionClickListener listener) {
        this.optionClickListener = listener;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Children that are not CustomRadioButtons get no handler and are ignored by check.
        if (child instanceof CustomRadioButton) {
            child.setOnClickListener(view -> {
                check(view);
                if (optionClickListener != null) {
                    optionClickListener.onClick(view);
                }
            });
        }
    }

    /**
     * Passing a view that is not one of the children unchecks every button. Both the public
     * checked field and the button's own setChecked are updated, which keeps the two in step.
     */
    public final void check(View view) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CustomRadioButton) {
                CustomRadioButton radioButton = (CustomRadioButton) child;
                radioButton.checked = radioButton == view;
                radioButton.setChecked(radioButton.checked);
            }
        }
    }

    public void setRadioButtonEnabled(boolean enabled) {
        for (int i = 0; i < getChildCount(); i++) {
            // Applies to every child, whether it is a radio button or not.
            getChildAt(i).setEnabled(enabled);
        }
    }
}

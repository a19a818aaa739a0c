/*
 * A single-method callback that receives the view of the tapped option.
 */
package app.core.base.widget.option;

import android.view.View;

/**
 * Told which option of a CustomRadioGroup was tapped, after the group has checked it.
 */
public interface OptionClickListener {
    void onClick(View view);
}

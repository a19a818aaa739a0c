/*
 * An overlay that switches between a loading state and an error state, shown in one centred
 * vertical column of spinner, message and retry button. All three constructors build the children
 * through init, so inflated instances and instances made in code look the same. showLoading,
 * showError and hide then only change visibility, text and the retry listener, and can be called
 * in any order.
 */
package com.evsario.insight.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner, a message and a retry button, built in code. The loading calls show the spinner with
 * the message; the error calls show the message and, when a listener is given, the retry button.
 */
public class CustomProgressBarView extends FrameLayout {
    public ProgressBar progressBar;
    public TextView messageView;
    public Button retryButton;

    public CustomProgressBarView(Context context) {
        super(context);
        init(context);
    }

    public CustomProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        progressBar = new ProgressBar(context);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        retryButton = new Button(context);
        retryButton.setText("Retry");
        // The button stays hidden until an error is shown with a listener.
        retryButton.setVisibility(View.GONE);

        content.addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        content.addView(messageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        content.addView(retryButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The column is wrap-sized and centred in the frame, so it sits in the middle of whatever
        // space the view gets.
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void showLoading(String message) {
        setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        messageView.setText(message);
        retryButton.setVisibility(View.GONE);
        // The old listener is dropped, so the hidden button no longer holds a previous retry
        // action.
        retryButton.setOnClickListener(null);
    }

    public void showError(String message, View.OnClickListener retryListener) {
        setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        messageView.setText(message);
        retryButton.setOnClickListener(retryListener);
        // A null listener means no retry is offered: the button is hidden, and its listener was
        // cleared by the line above.
        retryButton.setVisibility(retryListener != null ? View.VISIBLE : View.GONE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}

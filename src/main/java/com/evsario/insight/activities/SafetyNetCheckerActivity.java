/*
 * Runs a two-step device check and then returns a result to the caller. It first asks
 * GoogleApiAvailability whether Play services are usable. If so, it starts the ContentKey service
 * with action ACTION_SAFETY_NET_REQUEST and a ResultReceiver. On code 101, a non-empty stored
 * result in userPrefs shows the success state and returns RESULT_OK after two seconds; otherwise
 * it returns RESULT_CANCELED at once. Either way the receiver's bundle is forwarded as extras. A
 * resolvable Play services error shows Google's dialog, and its outcome comes back through
 * onActivityResult, which retries or finishes.
 */
package com.evsario.insight.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.activity.BaseActivity;
import app.util.AppUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.evsario.insight.AppController;
import com.evsario.insight.R;
import com.evsario.insight.services.ContentKey;

public class SafetyNetCheckerActivity extends BaseActivity {

    public GoogleApiAvailability apiAvailability;
    public TextView digit1Text;
    public TextView safetyNetText;
    public TextView digit2Text;
    public TextView dataSecureText;
    public ImageView shieldImage;
    /**
     * The Handler is created on the thread that constructs the activity, so results arrive on the
     * main thread and may touch views.
     */
    public ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Other result codes are ignored, and the screen stays open.
            if (resultCode == 101) {
                Intent intent = new Intent();
                if (resultData != null) {
                    intent.putExtras(resultData);
                }
                // Success is decided by what userPrefs now holds, not by the contents of
                // resultData.
                if (!TextUtils.isEmpty(userPrefs.getSafetyNetResult())) {

                    safetyNetText.setText(R.string.message_safety_net_successful);
                    digit2Text.setBackgroundResource(R.drawable.bg_green_circle);
                    shieldImage.setVisibility(View.VISIBLE);
                    dataSecureText.setVisibility(View.VISIBLE);

                    // The two-second delay keeps the success state visible. The isFinishing check
                    // stops a result from being set after the user has already left.
                    new android.os.Handler().postDelayed(() -> {
                        if (!isFinishing()) {
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }, 2000);
                }
                else {
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiAvailability = GoogleApiAvailability.getInstance();
        setContentView(R.layout.activity_safety_net_checker);

        digit1Text = findViewById(R.id.tvDigit1);
        TextView googlePlayServiceText = findViewById(R.id.tvGooglePlayService);
        digit2Text = findViewById(R.id.tvDigit2);
        safetyNetText = findViewById(R.id.tvSafetyNet);
        dataSecureText = findViewById(R.id.tvDataIsSecure);
        shieldImage = findViewById(R.id.ivShield);

        startSafetyNetCheck();
    }

    public final void startSafetyNetCheck() {

        int code = apiAvailability.isGooglePlayServicesAvailable(AppController.instance);

        // A value of 0 is ConnectionResult.SUCCESS.
        if (code == 0) {

            digit1Text.setBackgroundResource(R.drawable.bg_green_circle);
            safetyNetText.setText(R.string.message_safety_net_checking);

            Intent intent = new Intent(SafetyNetCheckerActivity.this, ContentKey.class);
            intent.setAction("ACTION_SAFETY_NET_REQUEST");
            intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
            startService(intent);
        }
        else {
            if (apiAvailability.isUserResolvableError(code)) {
                // 1002 is the request code that onActivityResult matches to resume after the
                // dialog.
                apiAvailability.getErrorDialog(this, code, 1002).show();
            }
            else {
                // An unresolvable error only shows a toast, and this screen stays open.
                AppUtils.showToast(this, getString(R.string.message_google_services_error_not_resolvable));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The check is repeated here. Success restarts the whole flow; otherwise the activity
        // finishes without setting a result, which leaves the default RESULT_CANCELED.
        if (requestCode == 1002) {
            if (apiAvailability.isGooglePlayServicesAvailable(AppController.instance) == 0) {
                startSafetyNetCheck();
            }
            else {
                AppUtils.showToast(this, getString(R.string.message_google_services_error_not_resolvable));
                finish();
            }
        }
    }
}

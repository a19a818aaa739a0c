/*
 * Reports the outcome of a password-reset request on the email login screen. Both paths return at
 * once if the activity is finishing, then dismiss its progress dialog. onFailure shows the
 * server's message, or a fixed text when that is empty. onResponse parses the body under
 * "ForgotPasswordParams" and shows the fixed failure toast for any status other than 0.
 */
package app.ui.activity;

import android.text.TextUtils;

import app.util.AppUtils;
import app.net.ApiResponseHandler;
import app.network.response.BaseResponse;

import com.evsario.insight.activities.LoginWithEmailActivity;

public class ForgotPasswordCallback implements ApiResponseHandler.ResponseCallback {
    public final LoginWithEmailActivity activity;

    public ForgotPasswordCallback(LoginWithEmailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(BaseResponse response) {
        if (activity.isFinishing()) return;
        // Any exception from dismissing the dialog is swallowed, so the toast below still appears.
        try {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(response.message))
            AppUtils.showToast(activity, "Reset password Failed");
        else
            AppUtils.showToast(activity, response.message);
    }

    @Override
    public void onResponse(String json) {
        if (activity == null || activity.isFinishing()) return;
        try {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        BaseResponse response = AppUtils.parseResponse("ForgotPasswordParams", json);
        switch (response.status) {
            // status 0: the request succeeded
            case 0:
                // Success shows nothing; the login screen stays as it is.
                break;
            default:
                AppUtils.showToast(activity, "Reset password Failed");
                break;
        }
    }
}

/*
 * Completes a registration from the email login screen. A failed request dismisses the progress
 * dialog and shows the server message, or "Registration Failed" when it is empty. A reply parsed
 * under "RegisterParams" with status 0 stores the returned token, saves the session, sets the
 * logged-in flag and opens the main screen. Any other status shows the fixed failure toast.
 * Nothing happens once the activity is finishing.
 */
package app.ui.activity;

import android.text.TextUtils;

import app.util.AppUtils;
import app.net.ApiResponseHandler;
import app.network.response.BaseResponse;
import app.network.response.StringWithRefResponse;

import com.evsario.insight.activities.LoginWithEmailActivity;

public class RegisterCallback implements ApiResponseHandler.ResponseCallback {
    public final LoginWithEmailActivity activity;

    public RegisterCallback(LoginWithEmailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(BaseResponse response) {
        if (activity.isFinishing()) return;
        try {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        // TextUtils.isEmpty treats null and "" alike, so both fall back to the fixed text.
        if (TextUtils.isEmpty(response.message))
            AppUtils.showToast(activity, "Registration Failed");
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
        BaseResponse response = AppUtils.parseResponse("RegisterParams", json);
        switch (response.status) {
            // status 0: the request succeeded
            case 0:
                // The order matches login: token, then session, then the logged-in flag, and only
                // then the switch to the main screen.
                StringWithRefResponse stringWithRefResponse = (StringWithRefResponse) response;
                activity.userPrefs.setToken(stringWithRefResponse.text);
                stringWithRefResponse.ref.saveSession();
                activity.userPrefs.setLoggedIn(true);
                LoginWithEmailActivity.launchMainActivity(activity);
                break;
            default:
                AppUtils.showToast(activity, "Registration Failed");
                break;
        }
    }
}

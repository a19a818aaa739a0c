/*
 * Completes an email login. Status 0 stores the returned token, saves the session, sets the
 * logged-in flag and opens the main screen. A failed request, or any other status after parsing
 * under "LoginParams", dismisses the progress dialog and shows "Login Failed".
 */
package app.ui.activity;

import app.util.AppUtils;
import app.net.ApiResponseHandler;
import app.network.response.BaseResponse;
import app.network.response.StringWithRefResponse;

import com.evsario.insight.activities.LoginWithEmailActivity;

public class LoginCallback implements ApiResponseHandler.ResponseCallback {
    public final LoginWithEmailActivity activity;

    public LoginCallback(LoginWithEmailActivity activity) {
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
        AppUtils.showToast(activity, "Login Failed");
    }

    @Override
    public void onResponse(String json) {
        // Returns before the dialog is touched or the body parsed when the activity is missing or
        // finishing, so nothing is stored and no screen is launched.
        if (activity == null || activity.isFinishing()) return;
        try {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        BaseResponse response = AppUtils.parseResponse("LoginParams", json);
        switch (response.status) {
            // status 0: the request succeeded
            case 0:
                // The success response is a StringWithRefResponse whose text is the token. Token,
                // session and logged-in flag are all written before launchMainActivity is called.
                StringWithRefResponse stringWithRefResponse = (StringWithRefResponse) response;
                activity.userPrefs.setToken(stringWithRefResponse.text);
                stringWithRefResponse.ref.saveSession();
                activity.userPrefs.setLoggedIn(true);
                LoginWithEmailActivity.launchMainActivity(activity);
                break;
            default:
                AppUtils.showToast(activity, "Login Failed");
                break;
        }
    }
}

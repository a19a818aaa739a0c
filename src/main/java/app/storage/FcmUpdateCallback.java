/*
 * The IS_FCMID_UPDATED flag this callback writes is the one UserPreferences.setLoggedIn reads to
 * decide whether to send the stored FCM id again. A failed call therefore leads to a resend on the
 * next login.
 */
package app.storage;

import app.net.ApiResponseHandler;
import app.network.response.BaseResponse;
import app.network.response.RefResponse;

import app.util.AppUtils;

import com.evsario.insight.AppController;

/**
 * Touches IS_FCMID_UPDATED only while a user is logged in: onFailure clears it, and onResponse sets
 * it after a status-0 parse.
 */
public final class FcmUpdateCallback implements ApiResponseHandler.ResponseCallback {

    @Override
    public void onFailure(BaseResponse response) {
        if(UserPreferences.getInstance(AppController.instance).isUserLoggedIn()){
            UserPreferences.getInstance(AppController.instance).prefs.edit().putBoolean("IS_FCMID_UPDATED", false).commit();
        }
    }

    @Override
    public void onResponse(String result) {
        // On status 0 the parsed object is cast to RefResponse, so the ProfileParams parser must
        // yield that type on success. ref.saveSession runs whether or not a user is logged in, and
        // only the flag write depends on that.
        BaseResponse baseResponse = AppUtils.parseResponse("ProfileParams", result);
        if (baseResponse.status == 0) {
            RefResponse response = (RefResponse) baseResponse;
            response.ref.saveSession();
            if(UserPreferences.getInstance(AppController.instance).isUserLoggedIn()){
                UserPreferences.getInstance(AppController.instance).prefs.edit().putBoolean("IS_FCMID_UPDATED", true).commit();
            }
        }
    }
}

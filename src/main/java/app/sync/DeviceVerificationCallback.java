/*
 * Handles the reply parsed as VerifyAndroidDeviceParam. It records the outcome in the ContentKey's
 * preferences and notifies that ContentKey's ResultReceiver. On success it stores the returned
 * text and the construction-time check key together, and UserPreferences reads them back through
 * getSafetyNetResult and getStoreCheckKey. An HTTP 401 failure marks the check as failed and keeps
 * the server's message. Both paths send result code 101, with the message under EXTRA_MESSAGE,
 * only when a receiver is set.
 */
package app.sync;

import android.os.Bundle;

import app.net.ApiResponseHandler;
import app.network.response.BaseResponse;
import app.network.response.TextOnlyResponse;

import app.util.AppUtils;

import com.evsario.insight.services.ContentKey;

import java.net.HttpURLConnection;

public class DeviceVerificationCallback implements ApiResponseHandler.ResponseCallback {

    public final ContentKey contentKey;
    public final String checkKey;

    public DeviceVerificationCallback(final ContentKey contentKey, String checkKey) {
        this.contentKey = contentKey;
        this.checkKey = checkKey;
    }

    @Override
    public void onFailure(BaseResponse response) {
        if(response.status == HttpURLConnection.HTTP_UNAUTHORIZED){
            contentKey.prefs.prefs.edit().putBoolean("KEY_IS_SAFETY_NET_FAILED", true).commit();
            contentKey.prefs.prefs.edit().putString("KEY_SAFETY_NET_FAILED_MESSAGE", response.message).commit();
        }
        if (contentKey.resultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_MESSAGE", response.message);
            contentKey.resultReceiver.send(101, bundle);
        }
    }

    @Override
    public void onResponse(final String result) {
        BaseResponse baseResponse = AppUtils.parseResponse("VerifyAndroidDeviceParam", result);
        // A non-zero status leaves the stored keys untouched but still notifies the receiver with
        // the parsed message.
        if (baseResponse.status == 0) {
            TextOnlyResponse response = (TextOnlyResponse) baseResponse;
            contentKey.prefs.prefs.edit().putString("KEY_STORE_USER_KEY", response.text).commit();
            contentKey.prefs.prefs.edit().putString("KEY_STORE_CHECK_KEY", checkKey).commit();
        }
        if (contentKey.resultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_MESSAGE", baseResponse.message);
            contentKey.resultReceiver.send(101, bundle);
        }
    }
}

/*
 * Handles the reply to a profile request. The JSON body is parsed under "GetProfileParams", and
 * status 0 saves the session carried by the response. Failures and other statuses do nothing, and
 * the controller argument is not kept.
 */
package app.core.main;

import app.util.AppUtils;
import app.net.ApiResponseHandler;
import app.network.response.BaseResponse;
import app.network.response.RefResponse;

import com.evsario.insight.AppController;

public class GetProfileCallback implements ApiResponseHandler.ResponseCallback {
    public GetProfileCallback(AppController controller) {
    }

    @Override
    public void onFailure(BaseResponse response) {
    }

    @Override
    public void onResponse(String json) {
        // The parsed object is cast to RefResponse only in the status-0 branch, so any other
        // status never reads ref.
        BaseResponse response = AppUtils.parseResponse("GetProfileParams", json);
        switch (response.status) {
            // status 0: the request succeeded
            case 0:
                ((RefResponse) response).ref.saveSession();
                break;
            default:
                break;
        }
    }
}

/*
 * Handles the reply to a quiz solution request. The body is parsed under "GetQuizSolutionParams",
 * and status 0 resets the stored last-attempted quiz data to the empty JSON object "{}". Failures
 * and other statuses change nothing.
 */
package app.core.main;

import app.util.AppUtils;
import app.net.ApiResponseHandler;
import app.network.response.BaseResponse;
import app.storage.UserPreferences;

import com.evsario.insight.AppController;

public class GetQuizSolutionCallback implements ApiResponseHandler.ResponseCallback {
    public GetQuizSolutionCallback(AppController controller) {
    }

    @Override
    public void onFailure(BaseResponse response) {
    }

    @Override
    public void onResponse(String json) {
        BaseResponse response = AppUtils.parseResponse("GetQuizSolutionParams", json);
        switch (response.status) {
            // status 0: the request succeeded
            case 0:
                // The application-wide controller instance is used here, since the constructor
                // argument is not kept.
                UserPreferences.getInstance(AppController.instance).setLastAttemptedQuizData("{}");
                break;
            default:
                break;
        }
    }
}

package app.core.main;

import app.util.AppUtils;
import app.net.ApiResponseHandler;
import app.network.response.BaseResponse;
import app.storage.UserPreferences;

import com.evsario.insight.AppController;

public class GetQuizSolutionCallback implements ApiResponseHandler.ResponseCallback {
    public GetQuizSolutionCallback(AppController activity) {
    }

    @Override
    public void onSuccess(BaseResponse response) {
    }

    @Override
    public void onError(String errorJson) {
        BaseResponse errorResponse = AppUtils.parseResponse("GetQuizSolutionParams", errorJson);
        switch (errorResponse.status) {
            // status 0: the request succeeded
            case 0:
                UserPreferences.getInstance(AppController.instance).setLastAttemptedQuizData("{}");
                break;
            default:
                break;
        }
    }
}

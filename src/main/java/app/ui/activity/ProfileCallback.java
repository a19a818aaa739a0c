package app.ui.activity;

import app.util.AppUtils;
import app.net.ApiResponseHandler;
import app.network.response.BaseResponse;
import app.network.response.RefResponse;

import com.evsario.insight.activities.QuizResultActivity;

public class ProfileCallback implements ApiResponseHandler.ResponseCallback {
    public ProfileCallback(QuizResultActivity activity) {
    }

    @Override
    public void onSuccess(BaseResponse response) {
    }

    @Override
    public void onError(String errorJson) {
        BaseResponse errorResponse = AppUtils.parseResponse("GetProfileParams", errorJson);
        switch (errorResponse.status) {
            // status 0: the request succeeded
            case 0:
                ((RefResponse) errorResponse).ref.saveSession();
                break;
            default:
                break;
        }
    }
}

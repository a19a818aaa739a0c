package app.core.main;

import app.util.AppUtils;
import app.net.ApiResponseHandler;
import app.network.response.BaseResponse;
import app.network.response.RefResponse;

import com.evsario.insight.AppController;

public class GetProfileCallback implements ApiResponseHandler.ResponseCallback {
    public GetProfileCallback(AppController activity) {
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

package app.ui.activity;

import app.util.AppUtils;
import app.net.ApiResponseHandler;
import app.network.response.BaseResponse;
import app.network.response.RefResponse;

import com.evsario.insight.activities.EditUserInfoActivity;

public class UpdateProfileCallback implements ApiResponseHandler.ResponseCallback {
    public final EditUserInfoActivity activity;

    public UpdateProfileCallback(EditUserInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(BaseResponse response) {
        if (activity.isFinishing()) return;
        try {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        AppUtils.showToast(activity, "Profile edit failed");
    }

    @Override
    public void onError(String errorJson) {
        BaseResponse errorResponse = AppUtils.parseResponse("ProfileParams", errorJson);
        switch (errorResponse.status) {
            // status 0: the request succeeded
            case 0:
                ((RefResponse) errorResponse).ref.saveSession();
                AppUtils.showToast(activity, "Profile updated");
                if (activity.progressDialog != null) activity.progressDialog.dismiss();
                if (!activity.isFinishing()) {
                    activity.finish();
                }
                break;
            default:
                try {
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                AppUtils.showToast(activity, "Profile edit failed");
                break;
        }
    }
}

package app.ui.activity;

import android.text.TextUtils;

import app.util.AppUtils;
import app.net.ApiResponseHandler;
import app.network.response.BaseResponse;

import com.evsario.insight.activities.SubjectiveQuizDetailsActivity;

public class SubmitCallback implements ApiResponseHandler.ResponseCallback {
    public final SubjectiveQuizDetailsActivity activity;

    public SubmitCallback(SubjectiveQuizDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(BaseResponse response) {
        if (activity.isFinishing()) return;
        try {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
            String message = TextUtils.isEmpty(response.message) ?
                    "Quiz Submission failed, Try Again" : response.message;
            AppUtils.showToast(activity, message);
            SubjectiveQuizDetailsActivity.showSubmitFailedDialog(activity);
        } catch (Exception e) {
        }
    }

    @Override
    public void onError(String errorJson) {
        if (activity.isFinishing()) return;
        BaseResponse errorResponse = AppUtils.parseResponse("SubmitMainsSolutionParams", errorJson);
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        switch (errorResponse.status) {
            // status 0: the request succeeded
            case 0:
                String message = TextUtils.isEmpty(errorResponse.message) ?
                        "Your Answer submitted successfully" : errorResponse.message;
                AppUtils.showToast(activity, message);
                activity.markAnswerUploaded();
                break;
            default:
                message = TextUtils.isEmpty(errorResponse.message) ?
                        "Quiz Submission failed, Try Again" : errorResponse.message;
                AppUtils.showToast(activity, message);
                SubjectiveQuizDetailsActivity.showSubmitFailedDialog(activity);
                break;
        }
    }
}

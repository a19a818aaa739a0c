/*
 * Reports the result of uploading a subjective answer. The body is parsed under
 * "SubmitMainsSolutionParams". Status 0 shows the server message or a default success text and
 * marks the answer uploaded. A failed request or any other status shows the server message or
 * "Quiz Submission failed, Try Again", then opens the submit-failed dialog. The progress dialog is
 * dismissed on every path unless the activity is finishing.
 */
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
    public void onFailure(BaseResponse response) {
        if (activity.isFinishing()) return;
        // The toast and the failure dialog sit inside this try as well, so an exception in any
        // step is swallowed and the steps after it are skipped.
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
    public void onResponse(String json) {
        if (activity.isFinishing()) return;
        BaseResponse response = AppUtils.parseResponse("SubmitMainsSolutionParams", json);
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        switch (response.status) {
            // status 0: the request succeeded
            case 0:
                String message = TextUtils.isEmpty(response.message) ?
                        "Your Answer submitted successfully" : response.message;
                AppUtils.showToast(activity, message);
                activity.markAnswerUploaded();
                break;
            default:
                // message was declared in case 0 but is still in scope here, because all switch
                // cases share one block; it is only assigned, not declared again.
                message = TextUtils.isEmpty(response.message) ?
                        "Quiz Submission failed, Try Again" : response.message;
                AppUtils.showToast(activity, message);
                SubjectiveQuizDetailsActivity.showSubmitFailedDialog(activity);
                break;
        }
    }
}

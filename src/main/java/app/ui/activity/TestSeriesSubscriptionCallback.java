/*
 * Handles the reply to a paid-package subscription made from TestSeriesDetailActivity. After the
 * finishing check and closing the progress dialog, a failure or a non-zero status gives a fixed
 * failure toast, and status 0 gives a success toast and reloads the package detail.
 */
package app.ui.activity;

import app.net.ApiResponseHandler;
import app.network.response.BaseResponse;
import app.util.AppUtils;

import com.evsario.insight.activities.TestSeriesDetailActivity;

/**
 * Answer to the paid-package subscription request. On status 0 the package detail is cleared and
 * loaded again, so the screen shows the purchased state.
 */
public class TestSeriesSubscriptionCallback implements ApiResponseHandler.ResponseCallback {
    public final TestSeriesDetailActivity activity;

    public TestSeriesSubscriptionCallback(TestSeriesDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(BaseResponse response) {
        // The server's message is ignored; every failure shows the same text.
        if (activity.isFinishing()) return;
        dismissProgress();
        AppUtils.showToast(activity, "Subscription Failed");
    }

    @Override
    public void onResponse(String json) {
        if (activity.isFinishing()) return;
        dismissProgress();
        BaseResponse response = AppUtils.parseResponse("SubscribePaidPackageParams", json);
        if (response.status == 0) {
            AppUtils.showToast(activity, "Subscription Successful");
            // packageDetail is already null when loadPackageDetail runs.
            activity.packageDetail = null;
            activity.loadPackageDetail();
        } else {
            AppUtils.showToast(activity, "Subscription Failed");
        }
    }

    public final void dismissProgress() {
        // The dialog may no longer be attached to a window.
        try {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }
}

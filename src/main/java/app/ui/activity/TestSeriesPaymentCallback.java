/*
 * Handles the reply to a payment-order request made from TestSeriesDetailActivity. Both paths
 * first give up when the activity is finishing, then close the progress dialog. A failure, or a
 * parsed reply with a non-zero status, shows the server's message, or Payment failed when that
 * message is empty.
 */
package app.ui.activity;

import android.text.TextUtils;

import app.net.ApiResponseHandler;
import app.network.response.BaseResponse;
import app.network.response.TextResponse;
import app.util.AppUtils;

import com.evsario.insight.activities.TestSeriesDetailActivity;

/**
 * Answer to the payment-order request: on status 0 the order id (text) opens the checkout.
 */
public class TestSeriesPaymentCallback implements ApiResponseHandler.ResponseCallback {
    public final TestSeriesDetailActivity activity;

    public TestSeriesPaymentCallback(TestSeriesDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(BaseResponse response) {
        if (activity.isFinishing()) return;
        dismissProgress();
        AppUtils.showToast(activity, TextUtils.isEmpty(response.message) ? "Payment failed" : response.message);
    }

    @Override
    public void onResponse(String json) {
        // A finishing activity gets no dialog change and no toast.
        if (activity.isFinishing()) return;
        dismissProgress();
        BaseResponse response = AppUtils.parseResponse("CreatePaymentOrderParams", json);
        if (response.status == 0) {
            // On status 0 the reply is cast to TextResponse, and its text, the order id, goes to
            // startPayment.
            TestSeriesDetailActivity.startPayment(activity, ((TextResponse) response).text);
        } else {
            AppUtils.showToast(activity, TextUtils.isEmpty(response.message) ? "Payment failed" : response.message);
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

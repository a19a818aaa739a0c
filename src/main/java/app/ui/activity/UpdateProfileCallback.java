/*
 * Finishes a profile edit. A failed request dismisses the progress dialog and shows "Profile edit
 * failed". A reply parsed under "ProfileParams" with status 0 saves the returned session, shows a
 * confirmation toast, dismisses the dialog and closes the edit screen. Other statuses take the
 * same steps as a failed request.
 */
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
    public void onFailure(BaseResponse response) {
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
    public void onResponse(String json) {
        // onResponse has no early finishing check; finishing is tested only before finish() in the
        // success branch.
        BaseResponse response = AppUtils.parseResponse("ProfileParams", json);
        switch (response.status) {
            // status 0: the request succeeded
            case 0:
                ((RefResponse) response).ref.saveSession();
                AppUtils.showToast(activity, "Profile updated");
                if (activity.progressDialog != null) activity.progressDialog.dismiss();
                if (!activity.isFinishing()) {
                    // Finishing returns the user to the screen that started the edit.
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

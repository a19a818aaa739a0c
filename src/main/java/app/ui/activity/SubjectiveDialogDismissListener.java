/*
 * Click handler for the subjective quiz dialog button. It dismisses the activity's current dialog,
 * then submits the solution through the static submitSolution, so the dialog is gone before
 * submission begins.
 */
package app.ui.activity;

import android.view.View;

import com.evsario.insight.activities.SubjectiveQuizDetailsActivity;

public class SubjectiveDialogDismissListener implements View.OnClickListener {
    public final SubjectiveQuizDetailsActivity activity;

    public SubjectiveDialogDismissListener(SubjectiveQuizDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.currentDialog.dismiss();
        SubjectiveQuizDetailsActivity.submitSolution(this.activity);
    }
}

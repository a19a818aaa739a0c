/*
 * Switches the main screen's bottom tabs when the radio group's checked button changes. A change
 * is acted on only when the reported button is really checked and differs from the stored
 * tabIndex. The listener then highlights the new tab, sets the content margin and title bar,
 * clears the old tab's highlight, shows the matching tab content and syncs the drawer menu checks.
 * tabIndex is the state shared with MainActivity and is written last, because the un-highlighting
 * step needs its old value.
 */
package app.ui.activity;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.util.AppUtils;

import com.evsario.insight.R;
import com.evsario.insight.activities.MainActivity;

public class MainTabChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final MainActivity activity;

    public MainTabChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Answers true when checkedId is NO_ID or names a view that is not a RadioButton. Only a found
     * RadioButton answers with its own checked state, so a callback for a button that is not
     * checked is ignored.
     */
    public final boolean isCheckedButton(RadioGroup group, int checkedId) {
        if (checkedId != View.NO_ID) {
            View checkedView = group.findViewById(checkedId);
            if (checkedView instanceof RadioButton) {
                return ((RadioButton) checkedView).isChecked();
            }
        }
        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The group parameter is not used; the check always runs against activity.tabGroup. For
        // NO_ID none of the id branches below match, so only the old tab is un-highlighted and
        // tabIndex becomes NO_ID.
        if (!isCheckedButton(activity.tabGroup, checkedId)) {
            return;
        }
        // Choosing the current tab again returns here, so no view is restyled and showTab is not
        // called a second time.
        if (activity.tabIndex == checkedId || !isCheckedButton(activity.tabGroup, checkedId)) {
            return;
        }
        // Home uses a zero top margin and hides titleView. Courses and Test Series push the
        // content down by actionBarSize and show titleView with their own menu title.
        if (checkedId == R.id.rbHome) {
                ((ImageView) activity.findViewById(R.id.ivRbHome)).setImageResource(R.drawable.ic_home_selected);
                TextView tvRbHome = activity.findViewById(R.id.tvRbHome);
                tvRbHome.setTextColor(AppUtils.getColor(activity, R.color.colorPrimary));
                tvRbHome.setTypeface(null, Typeface.BOLD);
                // The cast requires contentView to sit in a CoordinatorLayout. The changed params
                // are set back on the view so the new margin is applied.
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) activity.contentView.getLayoutParams();
                params.topMargin = 0;
                activity.contentView.setLayoutParams(params);
                activity.titleView.setVisibility(View.GONE);
        } else if (checkedId == R.id.rbCourses) {
                ((ImageView) activity.findViewById(R.id.ivRbCourses)).setImageResource(R.drawable.ic_courses_selected);
                TextView tvRbCourses = activity.findViewById(R.id.tvRbCourses);
                tvRbCourses.setTextColor(AppUtils.getColor(activity, R.color.colorPrimary));
                tvRbCourses.setTypeface(null, Typeface.BOLD);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) activity.contentView.getLayoutParams();
                params.topMargin = activity.actionBarSize;
                activity.contentView.setLayoutParams(params);
                activity.titleView.setText(R.string.menu_courses);
                activity.titleView.setVisibility(View.VISIBLE);
        } else if (checkedId == R.id.rbTestSeries) {
                ((ImageView) activity.findViewById(R.id.ivRbTestSeries)).setImageResource(R.drawable.ic_test_series_selected);
                TextView tvRbTestSeries = activity.findViewById(R.id.tvRbTestSeries);
                tvRbTestSeries.setTextColor(AppUtils.getColor(activity, R.color.colorPrimary));
                tvRbTestSeries.setTypeface(null, Typeface.BOLD);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) activity.contentView.getLayoutParams();
                params.topMargin = activity.actionBarSize;
                activity.contentView.setLayoutParams(params);
                activity.titleView.setText(R.string.menu_test_series);
                activity.titleView.setVisibility(View.VISIBLE);
        }
        // This block reads the previous tabIndex. If the old and new ids were equal, it would undo
        // the highlight just applied, which the early return above prevents.
        if (activity.tabIndex == R.id.rbHome) {
                ((ImageView) activity.findViewById(R.id.ivRbHome)).setImageResource(R.drawable.ic_home_not_selected);
                TextView tvRbHome = activity.findViewById(R.id.tvRbHome);
                tvRbHome.setTextColor(AppUtils.getColor(activity, R.color.secondary_text));
                tvRbHome.setTypeface(null, Typeface.NORMAL);
        } else if (activity.tabIndex == R.id.rbCourses) {
                ((ImageView) activity.findViewById(R.id.ivRbCourses)).setImageResource(R.drawable.ic_courses_not_selected);
                TextView tvRbCourses = activity.findViewById(R.id.tvRbCourses);
                tvRbCourses.setTextColor(AppUtils.getColor(activity, R.color.secondary_text));
                tvRbCourses.setTypeface(null, Typeface.NORMAL);
        } else if (activity.tabIndex == R.id.rbTestSeries) {
                ((ImageView) activity.findViewById(R.id.ivRbTestSeries)).setImageResource(R.drawable.ic_test_series_not_selected);
                TextView tvRbTestSeries = activity.findViewById(R.id.tvRbTestSeries);
                tvRbTestSeries.setTextColor(AppUtils.getColor(activity, R.color.secondary_text));
                tvRbTestSeries.setTypeface(null, Typeface.NORMAL);
        }
        // The names passed to showTab are "home", "courses" and "test-series". Each branch checks
        // one drawer item and unchecks the other two, so the drawer matches the bottom bar.
        if (checkedId == R.id.rbHome) {
                activity.showTab("home");
                activity.navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
                activity.navigationView.getMenu().findItem(R.id.nav_courses).setChecked(false);
                activity.navigationView.getMenu().findItem(R.id.nav_test_series).setChecked(false);
        } else if (checkedId == R.id.rbCourses) {
                activity.showTab("courses");
                activity.navigationView.getMenu().findItem(R.id.nav_courses).setChecked(true);
                activity.navigationView.getMenu().findItem(R.id.nav_home).setChecked(false);
                activity.navigationView.getMenu().findItem(R.id.nav_test_series).setChecked(false);
        } else if (checkedId == R.id.rbTestSeries) {
                activity.showTab("test-series");
                activity.navigationView.getMenu().findItem(R.id.nav_test_series).setChecked(true);
                activity.navigationView.getMenu().findItem(R.id.nav_courses).setChecked(false);
                activity.navigationView.getMenu().findItem(R.id.nav_home).setChecked(false);
        }
        // Stored last so that every earlier step compares against the previous tab. Example:
        // moving from Courses to Home restyles Home, clears Courses, shows "home", then stores
        // R.id.rbHome.
        activity.tabIndex = checkedId;
    }
}

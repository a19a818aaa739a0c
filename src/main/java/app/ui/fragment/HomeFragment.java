/*
 * Builds the home screen: a greeting with the user's name, two buttons that open other screens,
 * and three child fragments for new courses, popular courses and banners. onViewCreated wires the
 * buttons and adds the children, and onResume refreshes the greeting text.
 */
package app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evsario.insight.R;
import com.evsario.insight.activities.NewsActivity;
import com.evsario.insight.activities.TestSeriesDetailActivity;

public class HomeFragment extends BaseFragment {
    public TextView greetingText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The greeting is refreshed on every resume, so a name saved elsewhere shows on return.
        // greetingText is set in onViewCreated, which runs before this.
        String name = userPrefs.getUserName();
        if (TextUtils.isEmpty(name)) {
            // Falls back to the first name when the user name is empty; if both are empty, the
            // greeting reads just Hi.
            name = userPrefs.getFirstName();
        }
        greetingText.setText("Hi " + name);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        greetingText = view.findViewById(R.id.tvUserName);

        view.findViewById(R.id.btnReadCurrentAffairs).setOnClickListener(v -> startActivity(new Intent(getActivity(), NewsActivity.class)));
        view.findViewById(R.id.btnDailyQuiz).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), TestSeriesDetailActivity.class);
            // The quiz opens through the test series screen with the fixed slug quiz.
            intent.putExtra("EXTRA_COURSE_SLUG", "quiz");

            startActivity(intent);
        });

        FragmentManager fm = getChildFragmentManager();
        // A recreated view finds its lists and banners still added, and adds none again.
        if (!fm.getFragments().isEmpty()) return;
        FragmentTransaction transaction = fm.beginTransaction();
        // Type 1 makes the child fetch the New-tagged courses and type 2 the Popular-tagged ones,
        // as read in HorizontalCourseListFragment.onCreate.
        Fragment fragment = new HorizontalCourseListFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_COURSE_TYPE", 1);
        fragment.setArguments(args);
        transaction.add(R.id.containerNewCourses, fragment, "New");
        // Each child is added in its own commit, and all go into containers in this fragment's
        // layout.
        transaction.commit();

        transaction = fm.beginTransaction();
        fragment = new HorizontalCourseListFragment();
        args = new Bundle();
        args.putInt("EXTRA_COURSE_TYPE", 2);
        fragment.setArguments(args);
        transaction.add(R.id.containerPopularCourses, fragment, "Popular");
        transaction.commit();

        transaction = fm.beginTransaction();
        fragment = new BannerFragment();
        transaction.add(R.id.containerBanners, fragment, "Banner");
        transaction.commit();
    }
}

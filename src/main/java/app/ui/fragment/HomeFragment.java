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

import b.m.d.a_2;
import b.m.d.b0;
import b.m.d.r;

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
    public void C() {
        super.C();

        String name = preferenceStore.getUserName();
        // The fallback name is used when the stored user name is null or empty.
        if (TextUtils.isEmpty(name)) {
            name = preferenceStore.getFallbackName();
        }
        greetingText.setText("Hi " + name);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        greetingText = view.findViewById(R.id.tvUserName);

        view.findViewById(R.id.btnReadCurrentAffairs).setOnClickListener(v -> a(new Intent(h(), NewsActivity.class)));
        view.findViewById(R.id.btnDailyQuiz).setOnClickListener(v -> {
            Intent intent = new Intent(h(), TestSeriesDetailActivity.class);
            intent.putExtra("EXTRA_COURSE_SLUG", "quiz");

            a(intent);
        });

        // The last argument 1 is the "add" operation of the transaction.
        r fm = j();
        b0 transaction = new a_2(fm);
        Fragment fragment = new HorizontalCourseListFragment();
        Bundle b = new Bundle();
        b.putInt("EXTRA_COURSE_TYPE", 1);
        fragment.e(b);
        transaction.a(R.id.containerNewCourses, fragment, "New", 1);
        transaction.b();

        transaction = new a_2(fm);
        fragment = new HorizontalCourseListFragment();
        // A fresh Bundle is used here so the first fragment's type 1 argument is left unchanged.
        b = new Bundle();
        b.putInt("EXTRA_COURSE_TYPE", 2);
        fragment.e(b);
        transaction.a(R.id.containerPopularCourses, fragment, "Popular", 1);
        transaction.b();

        transaction = new a_2(fm);
        fragment = new BannerFragment();
        transaction.a(R.id.containerBanners, fragment, "Banner", 1);
        transaction.b();
    }
}

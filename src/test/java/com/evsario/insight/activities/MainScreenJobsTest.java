/*
 * Drives the main screen under Robolectric as a freshly registered user sees it. openMain goes
 * through the login screen and the email register form, then builds a new MainActivity. The
 * helpers work on that activity: tab and awaitList find a tab's fragment by tag and wait for its
 * list, awaitBanners waits for the banner pager, and row, title and footer force a layout and read
 * one row. setUp clears the UserPreferences singleton and starts ApiServer. tearDown resets the
 * static update version and the singleton, so no account or update state carries into the next
 * test.
 */
package com.evsario.insight.activities;

import static com.evsario.insight.activities.AccountJobsTest.awaitLoaded;
import static com.evsario.insight.activities.AccountJobsTest.awaitNextScreen;
import static com.evsario.insight.activities.AccountJobsTest.type;
import static com.evsario.insight.activities.AccountJobsTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.model.CoursePackage;
import app.util.AppUtils;
import app.storage.UserPreferences;
import app.ui.fragment.BannerFragment;
import app.ui.fragment.CourseListFragment;
import app.ui.fragment.HomeFragment;
import app.ui.fragment.TestSeriesListFragment;

import com.evsario.insight.R;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.ApiServer;

/** The main screen's jobs, as a user who has just registered reaches it, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    @Before
    public void setUp() {
        // Clearing the singleton makes the next getInstance build a new one, so a login stored by
        // an earlier test does not carry over.
        UserPreferences.instance = null;
        // Started before any screen is built, because openMain registers through it.
        ApiServer.start();
    }

    @After
    public void tearDown() {
        // The factory's available version is static and outlives a test, so the value raised in
        // aDownloadedUpdateOffersRestart is put back here.
        AppUpdateManagerFactory.setAvailableVersionCode(0);
        UserPreferences.instance = null;
    }

    /** Registers through the email screen and opens the main screen it leads to. */
    static MainActivity openMain() throws Exception {
        // Nothing launches the next screen in Robolectric, so the email screen is built from the
        // intent the login button recorded.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLoginEmail).performClick();
        LoginWithEmailActivity screen = Robolectric.buildActivity(LoginWithEmailActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.tvCreateAccount).performClick();
        type(screen, R.id.etUserName, "Kiran Shah");
        type(screen, R.id.etEmailRegister, unique("kiran"));
        type(screen, R.id.etPasswordRegister, "secret1");
        screen.findViewById(R.id.btnRegister).performClick();
        // awaitNextScreen waits for registration to finish and returns the class started. Only
        // MainActivity passes.
        assertEquals(MainActivity.class, awaitNextScreen(screen));
        // A new MainActivity is built with no intent, so it runs on the stored login rather than
        // on extras from the registration screen.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Fragment tab(MainActivity main, String title) {
        // Tabs are found by the tags used in these tests ("home", "courses", "test-series"). An
        // unknown tag gives null and the caller's next call throws.
        return main.getSupportFragmentManager().findFragmentByTag(title);
    }

    static RecyclerView awaitList(Fragment fragment, int rows) {
        // rvPackages and pbView are looked up in the fragment's own view, so the fragment must
        // already have a view.
        RecyclerView list = fragment.getView().findViewById(R.id.rvPackages);
        // Waits until the adapter count is exactly rows and the list is visible. The count
        // includes the footer row, so 5 in courseListPagesToTheLastPage means four courses plus
        // the footer at position 4.
        awaitLoaded(fragment.getView().findViewById(R.id.pbView), () -> list.getAdapter().getItemCount() == rows && list.getVisibility() == View.VISIBLE);
        return list;
    }

    /** The home screen's banners, once they have come. */
    static ViewPager2 awaitBanners(HomeFragment home) {
        ViewPager2 banners = home.getView().findViewById(R.id.viewPagerBanner);
        // The progress view comes from the child fragment tagged "Banner". The wait ends only when
        // exactly 3 banners are shown and the pager is visible.
        awaitLoaded(((BannerFragment) home.getChildFragmentManager().findFragmentByTag("Banner")).progressView,
                () -> banners.getAdapter().getItemCount() == 3 && banners.getVisibility() == View.VISIBLE);
        return banners;
    }

    static View row(RecyclerView list, int position) {
        // The list is measured within 4000 by 8000 pixels and laid out at that size, so rows get
        // bound view holders. A position that does not fit gives a null holder, and reading
        // itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tvCourseTitle)).getText().toString();
    }

    static String footer(RecyclerView list, int position) {
        View footer = row(list, position);
        // Returns "" when the footer's root is not VISIBLE. The tests read "" as the last page,
        // with no more to load.
        return footer.findViewById(R.id.root).getVisibility() == View.VISIBLE ? ((TextView) footer.findViewById(R.id.tvLoadingStatus)).getText().toString() : "";
    }

    @Test
    public void tabsSwitchAndBackWalksTheStack() throws Exception {
        MainActivity main = openMain();
        // Home is the tab shown when the main screen opens.
        assertTrue(tab(main, "home").isVisible());

        // Test series and then courses are tapped, so the back presses below return through test
        // series to home.
        main.findViewById(R.id.rbTestSeries).performClick();
        main.findViewById(R.id.rbCourses).performClick();
        // Idling runs the posted fragment transactions; the visibility checks need that.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tab(main, "courses").isVisible());
        assertFalse(tab(main, "home").isVisible());
        // The chosen tab's label takes colorPrimary and the others take secondary_text.
        assertEquals(AppUtils.getColor(main, R.color.colorPrimary), ((TextView) main.findViewById(R.id.tvRbCourses)).getCurrentTextColor());
        assertEquals(AppUtils.getColor(main, R.color.secondary_text), ((TextView) main.findViewById(R.id.tvRbTestSeries)).getCurrentTextColor());
        assertEquals("Courses", main.titleView.getText().toString());

        // First back returns to test series and moves the radio selection with it. The second back
        // returns to home, and the third finishes the activity.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.rbTestSeries, main.tabGroup.getCheckedRadioButtonId());
        assertTrue(tab(main, "test-series").isVisible());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tab(main, "home").isVisible());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerOpensScreensAndSwitchesTabs() throws Exception {
        MainActivity main = openMain();
        assertEquals("Kiran Shah", main.nameView.getText().toString());
        assertEquals(UserPreferences.getInstance(main).getUserEmail(), main.emailView.getText().toString());
        main.findViewById(R.id.fabExpand).performClick();
        // The drawer slides a step each time it is drawn (computeScroll), which nothing does here.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.drawerLayout.computeScroll();
        }
        assertTrue(main.drawerLayout.isDrawerOpen(main.navigationView));

        // performIdentifierAction acts as a tap on the menu item. The test series item switches
        // tabs in place instead of starting a screen.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_test_series, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.rbTestSeries, main.tabGroup.getCheckedRadioButtonId());
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_news, 0);
        assertEquals(NewsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        assertEquals(UserInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_contact_us, 0);
        // Contact us starts an implicit intent whose data is a tel: URI, so it is checked by data
        // string, not by component.
        assertEquals("tel:5550100123", shadowOf(main).getNextStartedActivity().getDataString());

        // Tapping the header starts MyProfileActivity for a result with request code 101.
        // Receiving RESULT_OK with the extra below makes main switch to the courses tab.
        main.navigationView.getHeaderView(0).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult profile = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MyProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
        assertEquals(101, profile.requestCode);
        shadowOf(main).receiveResult(profile.intent, Activity.RESULT_OK, new Intent().putExtra("", 501));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.rbCourses, main.tabGroup.getCheckedRadioButtonId());
    }

    @Test
    public void homeShowsGreetingBannersAndCourseRows() throws Exception {
        MainActivity main = openMain();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("home");
        // The greeting uses only the first word of the registered name "Kiran Shah".
        assertEquals("Hi Kiran", home.greetingText.getText().toString());

        ViewPager2 banners = awaitBanners(home);
        assertEquals(0, banners.getCurrentItem());
        // The banners page on their own: 4 seconds of looper time moves the pager from item 0 to
        // item 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, banners.getCurrentItem());
        // The pager's child 0 is its inner RecyclerView, so row can lay it out and tap banner 1.
        // The tap opens that banner's link as view-intent data.
        row((RecyclerView) banners.getChildAt(0), 1).performClick();
        assertEquals("https://blog.coaching.example/daily-quiz", shadowOf(main).getNextStartedActivity().getDataString());

        // Home's child fragments are tagged "New" and "Popular", beside "Banner". The row counts 2
        // and 3 are what each list holds.
        Fragment fresh = home.getChildFragmentManager().findFragmentByTag("New");
        RecyclerView newCourses = awaitList(fresh, 2);
        RecyclerView popular = awaitList(home.getChildFragmentManager().findFragmentByTag("Popular"), 3);
        row(popular, 2).performClick();
        Intent course = shadowOf(main).getNextStartedActivity();
        assertEquals(ChapterListActivity.class.getName(), course.getComponent().getClassName());
        // A course row passes the whole CoursePackage as a parcelable under EXTRA_COURSE_OBJECT.
        // Row 2 of Popular is "Geography Basics".
        assertEquals("Geography Basics", ((CoursePackage) course.getParcelableExtra("EXTRA_COURSE_OBJECT")).title);
        row(newCourses, 1).performClick();
        assertEquals("Essay Writing", ((CoursePackage) shadowOf(main).getNextStartedActivity().getParcelableExtra("EXTRA_COURSE_OBJECT")).title);

        home.getView().findViewById(R.id.btnDailyQuiz).performClick();
        // The daily quiz button passes only the slug "quiz" under EXTRA_COURSE_SLUG, not a course
        // object.
        assertEquals("quiz", shadowOf(main).getNextStartedActivity().getStringExtra("EXTRA_COURSE_SLUG"));
        home.getView().findViewById(R.id.btnReadCurrentAffairs).performClick();
        assertEquals(NewsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeMadeAgainHoldsOneOfEachList() throws Exception {
        // openMain is called only to register and log in; its activity is not used further.
        openMain();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate destroys the activity and rebuilds it from saved state. Home must still hold 3
        // child fragments (Banner, New, Popular), not extra copies added beside the restored ones.
        main.recreate();
        assertEquals(3, ((HomeFragment) tab(main.get(), "home")).getChildFragmentManager().getFragments().size());
    }

    @Test
    public void bannersStopAtTheLastOneAndHomeStays() throws Exception {
        MainActivity main = openMain();
        HomeFragment home = (HomeFragment) tab(main, "home");
        ViewPager2 banners = awaitBanners(home);
        // 20 seconds is more than enough time to pass the last of the 3 banners. Item 2 shows the
        // pager stops there instead of wrapping, and home stays shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(2, banners.getCurrentItem());
        assertTrue(home.isVisible());
        assertEquals("Hi Kiran", home.greetingText.getText().toString());
    }

    @Test
    public void courseListPagesToTheLastPage() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.rbCourses).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CourseListFragment courses = (CourseListFragment) main.getSupportFragmentManager().findFragmentByTag("courses");
        // 5 rows are four courses plus a footer reading "More Course".
        RecyclerView list = awaitList(courses, 5);
        assertEquals("Foundation Course", title(list, 0));
        assertEquals("More Course", footer(list, 4));

        // Tapping the footer's status text loads the next page.
        row(list, 4).findViewById(R.id.tvLoadingStatus).performClick();
        // The list grows to 7 rows, six courses plus a footer. That footer is hidden, so footer
        // returns "".
        awaitList(courses, 7);
        assertEquals("Economy Explained", title(list, 5));
        assertEquals("", footer(list, 6));
        row(list, 5).performClick();
        assertEquals(ChapterListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testSeriesListPagesAndOpensASeries() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.rbTestSeries).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSeriesListFragment series = (TestSeriesListFragment) main.getSupportFragmentManager().findFragmentByTag("test-series");
        RecyclerView list = awaitList(series, 5);
        assertEquals("More Test-Series", footer(list, 4));
        row(list, 4).findViewById(R.id.tvLoadingStatus).performClick();
        awaitList(series, 7);
        assertEquals("", footer(list, 6));

        row(list, 5).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TestSeriesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Essay Tests", ((CoursePackage) detail.getParcelableExtra("EXTRA_COURSE_OBJECT")).title);
    }

    @Test
    public void anEmptyListShowsNoRows() throws Exception {
        MainActivity main = openMain();
        // The fragment is built by hand with its url field set before it is added, so it loads
        // that address instead of a tab's.
        CourseListFragment courses = new CourseListFragment();
        courses.url = "https://api.coursehub.example/apis/v1/package?type=PAID-COURSE&tag=Archived";
        // commitNow attaches the fragment at once, so getView is not null when awaitList reads it.
        main.getSupportFragmentManager().beginTransaction().add(R.id.container, courses).commitNow();
        // With no packages in the answer, the single row is the hidden footer, and the progress
        // view ends GONE.
        RecyclerView list = awaitList(courses, 1);
        assertEquals("", footer(list, 0));
        assertEquals(View.GONE, courses.getView().findViewById(R.id.pbView).getVisibility());
    }

    @Test
    public void aDownloadedUpdateOffersRestart() throws Exception {
        MainActivity main = openMain();
        // Idling lets the update check finish. With no update available, no snackbar action
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.findViewById(com.google.android.material.R.id.snackbar_action));

        // The static available version is raised before a second MainActivity is built, so that
        // activity's update check shows the snackbar.
        AppUpdateManagerFactory.setAvailableVersionCode(Integer.MAX_VALUE);
        MainActivity updating = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView restart = updating.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("RESTART", restart.getText().toString());
        // Tapping RESTART completes the update, after which the manager reports
        // UPDATE_NOT_AVAILABLE.
        restart.performClick();
        assertEquals(com.google.android.play.core.install.model.UpdateAvailability.UPDATE_NOT_AVAILABLE,
                updating.appUpdateManager.getAppUpdateInfo().getResult().updateAvailability());
    }
}

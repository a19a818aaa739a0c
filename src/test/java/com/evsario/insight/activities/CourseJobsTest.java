/*
 * Exercises a course's screens: its details, enrolling (paid, unpaid, free or closed), its chapter
 * lists, and its lessons with download and YouTube playback. Each test first registers a new user
 * through AccountJobsTest, then opens ChapterListActivity by slug and waits for its loads. Those
 * waits retry once, through the same helpers, when a load fails. Checkout.setPaid decides whether
 * a checkout succeeds, and it is reset after each test so only tests that set it see a paid
 * checkout.
 */
package com.evsario.insight.activities;

import static com.evsario.insight.activities.AccountJobsTest.await;
import static com.evsario.insight.activities.AccountJobsTest.awaitBought;
import static com.evsario.insight.activities.AccountJobsTest.awaitLoaded;
import static com.evsario.insight.activities.AccountJobsTest.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.UserPreferences;
import app.ui.fragment.ChapterAboutFragment;
import app.ui.fragment.ChapterListFragment;
import app.ui.fragment.CoursesFragment;

import com.evsario.insight.R;
import com.google.android.youtube.player.YouTubePlayer;
import com.razorpay.Checkout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

/** The course jobs, from a course opened by its slug, for a newly registered user (on a tall screen: the list sits below the course's panel). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CourseJobsTest {

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton before registering makes the new user's login land in fresh
        // preferences.
        UserPreferences.instance = null;
        ApiServer.start();
        // register is an instance method, so a throwaway AccountJobsTest is made to call it.
        // Waiting for the next screen means registration finished and the user is logged in before
        // any course opens.
        AccountJobsTest.awaitNextScreen(new AccountJobsTest().register("Kavya", AccountJobsTest.unique("kavya"), "secret1"));
    }

    @After
    public void tearDown() {
        // Resets the paid flag so the next test starts with checkouts unpaid.
        Checkout.setPaid(false);
        UserPreferences.instance = null;
    }

    static ChapterListActivity open(String slug) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChapterListActivity.class).putExtra("EXTRA_COURSE_SLUG", slug);
        ChapterListActivity screen = Robolectric.buildActivity(ChapterListActivity.class, intent).setup().get();
        // The details have loaded once loadingDetailsLayout is GONE. On a failure the error icon
        // shows and the retry is a tap on that same layout.
        awaitLoaded(() -> screen.loadingDetailsLayout.getVisibility() == View.GONE,
                () -> screen.errorDetailIcon.getVisibility() == View.VISIBLE, screen.loadingDetailsLayout::performClick);
        return screen;
    }

    /** The course, once its mentor has come. That load has no Retry: a user whose load failed opens the course again. */
    static ChapterListActivity openWithMentor(String slug) {
        ChapterListActivity screen = open(slug);
        // The mentor is checked only after facultyLoading is false, so a mentor that is still null
        // at that point means the load failed. The second copy waits with no further retry.
        await(() -> !screen.facultyLoading);
        if (screen.mentor != null) return screen;
        ChapterListActivity again = open(slug);
        await(() -> again.mentor != null);
        return again;
    }

    /** Taps Enroll and waits for the course to show as bought, after its "Subscription Successful". */
    static void enroll(ChapterListActivity screen) {
        // The toast count is taken before the tap, so awaitBought judges only toasts that this
        // enrolment causes.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.btnEnroll).performClick();
        awaitBought(screen, toasts, screen.coursePurchasedLayout, screen.errorDetailIcon, screen.loadingDetailsLayout);
        assertEquals("Subscription Successful", ShadowToast.getTextOfLatestToast());
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /** The chapter rows of the course's first sections, the section expanded. */
    static RecyclerView chapters(ChapterListActivity screen, int section) {
        // Page 1 of the pager is the chapter list, and page 0 is the About page.
        ChapterListFragment fragment = (ChapterListFragment) screen.pagerAdapter.fragments.get(1);
        // The section list must have more than `section` children, so the view holder at that
        // position is laid out before it is looked up.
        awaitLoaded(fragment.progressView, () -> fragment.sectionList.getVisibility() == View.VISIBLE && fragment.sectionList.getChildCount() > section);
        View item = fragment.sectionList.findViewHolderForAdapterPosition(section).itemView;
        // Tapping rlSubject expands the section, and its chapter list fills in afterwards.
        item.findViewById(R.id.rlSubject).performClick();
        RecyclerView list = item.findViewById(R.id.recyclerViewChapterList);
        await(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void detailsOfACourseNotBought() {
        ChapterListActivity screen = openWithMentor("foundation-course");
        assertEquals(View.VISIBLE, screen.coursePurchasedLayoutNotPurchased.getVisibility());
        // 4999 reduced to 4499 is a cut of 500. 500 / 4999 is about 10.0%, shown as "10% OFF".
        assertEquals("₹ 4499", text(screen.priceLabel));
        assertEquals("₹ 4999", text(screen.actualPriceLabel));
        assertEquals("10% OFF", text(screen.discountLabel));
        assertEquals("48", text(screen.seatsLeftLabel));
        assertEquals(View.GONE, screen.admissionClosedLabel.getVisibility());
        assertEquals("Meera Iyer", text(screen.mentorName));
        ChapterAboutFragment about = (ChapterAboutFragment) screen.pagerAdapter.fragments.get(0);
        // The About page loads the course description into its WebView as HTML through
        // loadDataWithBaseURL.
        assertEquals("<p>The whole syllabus, chapter by chapter.</p>", shadowOf(about.webView).getLastLoadDataWithBaseURL().data);

        screen.mentorView.performClick();
        // Tapping the mentor opens an SMS (SENDTO) intent addressed to the mentor's phone number.
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, chat.getAction());
        assertEquals("smsto:+919800000001", chat.getDataString());
    }

    @Test
    public void buyingACourseThroughThePaidCheckout() {
        // Set before the course opens, so the checkout started by Enroll succeeds.
        Checkout.setPaid(true);
        ChapterListActivity screen = open("foundation-course");
        enroll(screen);
        assertEquals("Your batch: June 2099", text(screen.batchInfoLabel));
        // Progress is loaded after the purchase shows, so it is waited for rather than read at
        // once.
        await(() -> "0% completed".equals(text(screen.progressLabel)));
    }

    @Test
    public void anUnpaidCheckoutLeavesTheCourseNotBought() {
        ChapterListActivity screen = open("foundation-course");
        screen.findViewById(R.id.btnEnroll).performClick();
        // Waits until the enrolment's progress dialog has been created and then dismissed. One
        // more idle runs any work posted after that, before the panel is checked.
        await(() -> screen.progressDialog != null && !screen.progressDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.coursePurchasedLayoutNotPurchased.getVisibility());
        // Opening the course again reloads it from the server, which shows the unpaid checkout
        // recorded nothing there either.
        assertEquals(View.VISIBLE, open("foundation-course").coursePurchasedLayoutNotPurchased.getVisibility());
    }

    @Test
    public void aCourseWithNoActiveBatchHasAdmissionClosed() {
        ChapterListActivity screen = open("essay-writing");
        assertEquals(View.VISIBLE, screen.admissionClosedLabel.getVisibility());
        screen.findViewById(R.id.btnEnroll).performClick();
        // With no active batch, Enroll only shows this toast and starts no checkout.
        awaitToast("Admission is closed for this course");
    }

    @Test
    public void aFreeCourseSubscribes() {
        // No paid flag is set here, and the course still subscribes, so a free course never goes
        // through a paid checkout.
        ChapterListActivity screen = open("current-affairs");
        enroll(screen);
        assertEquals("Your batch: Open batch", text(screen.batchInfoLabel));

        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // The profile's page 0 lists the user's courses, and the course just subscribed to shows
        // first with its Enrolled label.
        CoursesFragment page = (CoursesFragment) profile.pagerAdapter.fragments.get(0);
        RecyclerView courses = page.recyclerView;
        awaitLoaded(page.progressView, () -> courses.getVisibility() == View.VISIBLE && courses.getChildCount() > 0);
        assertEquals("Current Affairs", text(courses.getChildAt(0).findViewById(R.id.tvCourseTitle)));
        TextView enrolled = courses.getChildAt(0).findViewById(R.id.tvEnroll);
        assertEquals(View.VISIBLE, enrolled.getVisibility());
        assertEquals("Enrolled", text(enrolled));
    }

    @Test
    public void aChapterStaysLockedUntilItsStart() {
        ChapterListActivity screen = open("current-affairs");
        enroll(screen);
        RecyclerView list = chapters(screen, 0);
        // The second chapter has not started, so its row is disabled. The first chapter's row
        // stays enabled.
        await(() -> list.getChildCount() == 2 && !list.getChildAt(1).isEnabled());
        assertTrue(list.getChildAt(0).isEnabled());
        TextView countdown = list.getChildAt(1).findViewById(R.id.tvStartCountDown);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // The countdown is hours (any number of digits) then two-digit minutes and seconds, for
        // example 12:05:09.
        assertTrue(text(countdown).matches("\\d+:\\d\\d:\\d\\d"));
    }

    @Test
    public void chaptersAreListedOnceWhenTheirPageIsMadeAgain() {
        ChapterListActivity screen = open("foundation-course");
        chapters(screen, 0);
        ChapterListFragment fragment = (ChapterListFragment) screen.pagerAdapter.fragments.get(1);
        // Detaching and reattaching with commitNow destroys and rebuilds the fragment's view at
        // once, which makes it load its sections a second time.
        screen.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        awaitLoaded(fragment.progressView, () -> fragment.sectionList.getVisibility() == View.VISIBLE);
        // After the reload the course still has two sections, so the new load replaced the earlier
        // list instead of adding to it.
        assertEquals(2, fragment.sections.size());
    }

    @Test
    public void chaptersOpenTheirLessons() {
        ChapterListActivity screen = open("foundation-course");
        RecyclerView list = chapters(screen, 0);
        assertEquals("The Constitution", text(list.getChildAt(0).findViewById(R.id.tvChapterName)));
        assertEquals("4 lessons", text(list.getChildAt(0).findViewById(R.id.tvLessonCount)));
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChapterDetailsActivity.class.getName(), intent.getComponent().getClassName());

        ChapterDetailsActivity lessons = Robolectric.buildActivity(ChapterDetailsActivity.class, intent).setup().get();
        // currentIndex reaches 0 only once the lessons have loaded.
        await(() -> lessons.currentIndex == 0);
        assertEquals("Lesson 1", text(lessons.lessonNumberText));
        assertEquals("<p>Read the Preamble, then the notes.</p>", shadowOf(lessons.contentWebView).getLastLoadDataWithBaseURL().data);
        // On the first lesson, Previous is disabled.
        assertFalse(lessons.previousButton.isEnabled());

        // Download: the system's permission prompt first, then the file through DownloadManager.
        lessons.downloadButton.performClick();
        // Request code 2 is the code that onRequestPermissionsResult is called with below.
        assertEquals(2, shadowOf(lessons).getLastRequestedPermission().requestCode);
        // Robolectric shows no system prompt, so the grant is recorded on the application and the
        // result is then delivered to the activity by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ChapterDetailsActivity.STORAGE_PERMISSIONS);
        lessons.onRequestPermissionsResult(2, ChapterDetailsActivity.STORAGE_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        awaitToast("Downloading Started");
        DownloadManager downloads = (DownloadManager) lessons.getSystemService(Context.DOWNLOAD_SERVICE);
        await(() -> shadowOf(downloads).getRequestCount() == 1);
        // Exactly one DownloadManager request is queued, and it carries the lesson's notes URL.
        assertEquals("https://cdn.coaching.example/notes/preamble.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        // The next lesson is a YouTube video, played inline.
        lessons.nextButton.performClick();
        assertEquals("Lesson 2", text(lessons.lessonNumberText));
        lessons.cardImage.performClick();
        // The player is created asynchronously after the card is tapped, so the test waits until
        // both the fragment and its player exist.
        await(() -> lessons.videoFragment != null && lessons.videoFragment.youTubePlayer != null);
        assertEquals("Fr6rIghTs01", lessons.videoFragment.videoId);
        assertEquals(View.VISIBLE, lessons.videoContainer.getVisibility());
    }

    /** The first chapter's lessons, on the first lesson. */
    static ChapterDetailsActivity firstChapterLessons() {
        ChapterListActivity screen = open("foundation-course");
        chapters(screen, 0).getChildAt(0).performClick();
        ChapterDetailsActivity lessons = Robolectric.buildActivity(ChapterDetailsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        await(() -> lessons.currentIndex == 0);
        return lessons;
    }

    @Test
    public void aYouTubeLessonPlaysAgainAfterAnotherLesson() {
        ChapterDetailsActivity lessons = firstChapterLessons();
        lessons.nextButton.performClick();
        lessons.cardImage.performClick();
        await(() -> lessons.videoFragment != null && lessons.videoFragment.youTubePlayer != null);
        // A one-element array lets the anonymous listener record the cued id. onError writes an
        // empty string, so an error fails the comparison instead of leaving an older id in place.
        String[] cued = new String[1];
        lessons.videoFragment.youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
            @Override public void onLoading() {}
            @Override public void onLoaded(String videoId) { cued[0] = videoId; }
            @Override public void onAdStarted() {}
            @Override public void onVideoStarted() {}
            @Override public void onVideoEnded() {}
            @Override public void onError(YouTubePlayer.ErrorReason reason) { cued[0] = ""; }
        });

        lessons.nextButton.performClick();
        // Leaving lesson 2 and coming back must still give its video to the existing player when
        // the card is tapped.
        lessons.previousButton.performClick();
        assertEquals("Lesson 2", text(lessons.lessonNumberText));
        lessons.cardImage.performClick();
        assertEquals("Fr6rIghTs01", cued[0]);
        // Tapped again, it keeps its video.
        lessons.cardImage.performClick();
        assertEquals("Fr6rIghTs01", cued[0]);
    }

    @Test
    public void aYouTubeLessonLeftBeforeItsPlayerIsReadyPlaysWhenOpenedAgain() {
        ChapterDetailsActivity lessons = firstChapterLessons();
        // The lesson is left straight after the card is tapped, before the player has been
        // created.
        lessons.nextButton.performClick();
        lessons.cardImage.performClick();
        lessons.nextButton.performClick();
        lessons.previousButton.performClick();
        lessons.cardImage.performClick();
        // Once the player exists it carries lesson 2's video id, so coming back to the lesson
        // still plays it.
        await(() -> lessons.videoFragment.youTubePlayer != null);
        assertEquals("Fr6rIghTs01", lessons.videoFragment.videoId);
    }
}

/*
 * Tests the news jobs with the user marked as logged in. openNews builds MainActivity, taps its
 * news view and builds NewsActivity from the intent that tap recorded. awaitList selects a pager
 * tab, waits for that page's view and rows, and lays the list out so rows can be read by child
 * index. openArticle chains these steps and builds NewsDetailsActivity from the intent a row tap
 * starts. The tests cover tab titles, article HTML and outside links, video, PDF download behind
 * the storage permission, parcelling and the error state with retry.
 */
package com.evsario.insight.activities;

import static com.evsario.insight.activities.AccountJobsTest.await;
import static com.evsario.insight.activities.AccountJobsTest.awaitLoaded;
import static com.evsario.insight.activities.AccountJobsTest.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.NewsArticle;
import app.storage.UserPreferences;

import com.evsario.insight.R;
import com.evsario.insight.widget.CustomProgressBarView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

/** The news jobs, from the main screen, against the API stand-in (seed/news.json). */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    @Before
    public void setUp() {
        UserPreferences.instance = null;
        ApiServer.start();
        // The login flag is set directly instead of registering, so the main screen opens straight
        // away.
        UserPreferences.getInstance(RuntimeEnvironment.getApplication()).setLoggedIn(true);
    }

    /** The list of the tab's page, once its articles have come. */
    static RecyclerView awaitList(NewsActivity news, int tab) {
        // Selecting the tab makes the pager create that page; before that, the fragment has no
        // view to search.
        news.viewPager.setCurrentItem(tab);
        await(() -> news.pagerAdapter.getItem(tab).getView() != null);
        RecyclerView list = news.pagerAdapter.getItem(tab).getView().findViewById(R.id.rvNews);
        // Waits until the list holds more than one child and loading has ended.
        awaitLoaded((CustomProgressBarView) news.pagerAdapter.getItem(tab).getView().findViewById(R.id.pbView), () -> list.getChildCount() > 1);
        // A measure spec of 0 is UNSPECIFIED with size 0. Laying out in a fixed 480 by 800 box
        // then places the rows that title and performClick use.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The article's details, once they have come. */
    static void awaitDetail(NewsDetailsActivity article) {
        awaitLoaded(article.progressView, () -> article.newsDetail != null);
    }

    static String title(RecyclerView list, int row) {
        // getChildAt counts laid-out views, not adapter positions, so row matches position only
        // while the list is scrolled to the top.
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvNewsTitle)).getText().toString();
    }

    /** NewsActivity as the main screen's news button opens it. */
    static NewsActivity openNews() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.viewNews).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees a
        // newer start.
        return Robolectric.buildActivity(NewsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the article in the list of the tab and opens the details screen that the tap starts. */
    static NewsDetailsActivity openArticle(int tab, int row) {
        NewsActivity news = openNews();
        awaitList(news, tab).getChildAt(row).performClick();
        Intent details = shadowOf(news).getNextStartedActivity();
        return Robolectric.buildActivity(NewsDetailsActivity.class, details).setup().get();
    }

    @Test
    public void fourTabsListTheirCategories() throws Exception {
        NewsActivity news = openNews();
        TabLayout tabs = news.tabLayout;
        assertEquals(4, tabs.getTabCount());
        assertEquals("In News", tabs.getTabAt(0).getText());
        assertEquals("RSTV", tabs.getTabAt(3).getText());

        RecyclerView list = awaitList(news, 0);
        assertEquals("Five bills passed in the monsoon session", title(list, 0));
        assertEquals("Repo rate left unchanged", title(list, 1));
        assertEquals("The big picture: the space economy", title(awaitList(news, 3), 0));
    }

    @Test
    public void articleShowsItsHtmlOpensLinksOutsideAndPlaysItsVideo() throws Exception {
        NewsDetailsActivity article = openArticle(0, 0);
        awaitDetail(article);
        assertEquals(View.GONE, article.progressView.getVisibility());
        // The details are loaded as data with a base URL, so the HTML is checked by substring.
        assertTrue(shadowOf(article.webView).getLastLoadDataWithBaseURL().data.contains("Parliament passed five bills"));
        // The web view client is called by hand as if a link in the page were tapped. The page
        // hands that link to an ACTION_VIEW intent outside the app.
        shadowOf(article.webView).getWebViewClient().shouldOverrideUrlLoading(article.webView, "https://www.example.org/bills");
        Intent link = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.org/bills", link.getDataString());

        NewsDetailsActivity video = openArticle(3, 0);
        awaitDetail(video);
        // Tab 3's first article has a video. The expand button starts the player, and the test
        // waits until one exists before checking the container and video id.
        video.fabExpand.performClick();
        await(() -> video.youtubeFragment.youTubePlayer != null);
        assertEquals(View.VISIBLE, video.videoContainer.getVisibility());
        assertEquals("Xq3bZ7m1a2c", video.youtubeFragment.videoId);
    }

    /** Taps Download and answers the storage permission request it makes with the given result. */
    static void downloadAnswering(NewsDetailsActivity article, int result) {
        article.downloadButton.performClick();
        // The download asks for storage with request code 2.
        assertEquals(2, shadowOf(article).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(article).getLastRequestedPermission().requestedPermissions;
        // Only a granted answer also grants the permissions on the application shadow, so later
        // permission checks agree with the callback.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(article.getApplication()).grantPermissions(asked);
        // The callback is invoked by hand because the shadow records permission requests but never
        // answers them. The result array gives the same answer for two permissions.
        article.onRequestPermissionsResult(2, asked, new int[] {result, result});
    }

    @Test
    public void pdfDownloadAsksForStorageAndGoesToTheDownloadManager() throws Exception {
        // Tab 2's first article carries a PDF, so its download button is visible.
        NewsDetailsActivity article = openArticle(2, 0);
        assertEquals(View.VISIBLE, article.downloadButton.getVisibility());
        downloadAnswering(article, PackageManager.PERMISSION_GRANTED);
        awaitToast("Downloading Started");
        DownloadManager downloads = (DownloadManager) article.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request may reach the DownloadManager after the toast, so the count is awaited.
        await(() -> shadowOf(downloads).getRequestCount() == 1);
        assertEquals("https://cdn.learning.example/news/rural-livelihoods-july.pdf",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void refusedPermissionShowsTheDialogThenTheSettings() throws Exception {
        NewsDetailsActivity article = openArticle(2, 0);
        downloadAnswering(article, PackageManager.PERMISSION_DENIED);
        assertTrue(article.permissionDialog.isShowing());
        article.permissionDialog.findViewById(R.id.btnGivePermission).performClick();
        // The dialog's button opens the app's details settings for a result.
        Intent settings = shadowOf(article).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Coming back with RESULT_CANCELED and still no permission gives a toast and no download.
        shadowOf(article).receiveResult(settings, Activity.RESULT_CANCELED, null);
        awaitToast("Permission not granted");
        assertEquals(0, shadowOf((DownloadManager) article.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void anArticleParcelledKeepsItsText() throws Exception {
        Parcel parcel = Parcel.obtain();
        new NewsArticle(new JSONObject().put("slug", "repo-rate").put("description", "<p>The repo rate stays.</p>")).writeToParcel(parcel, 0);
        // The parcel's position is rewound to 0 after writing. Without that, reading starts at the
        // end and reads nothing back.
        parcel.setDataPosition(0);
        NewsArticle article = NewsArticle.CREATOR.createFromParcel(parcel);
        assertEquals("repo-rate", article.slug);
        assertEquals("<p>The repo rate stays.</p>", article.description);
    }

    @Test
    public void unknownSlugShowsTheErrorWithRetry() throws Exception {
        // The article carries only a slug that the server does not know, so loading the details
        // fails.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailsActivity.class)
                .putExtra("EXTRA_NEWS_OBJECT", new NewsArticle(new JSONObject().put("slug", "no-such-article")));
        NewsDetailsActivity article = Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
        CustomProgressBarView progress = article.progressView;
        await(() -> progress.retryButton.getVisibility() == View.VISIBLE);
        assertEquals("Oops, something went wrong please try again", progress.messageView.getText().toString());
        // Retry shows "Loading..." at once, then fails again and shows the retry button once more.
        progress.retryButton.performClick();
        assertEquals("Loading...", progress.messageView.getText().toString());
        await(() -> progress.retryButton.getVisibility() == View.VISIBLE);
    }
}

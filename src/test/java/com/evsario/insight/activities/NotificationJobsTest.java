/*
 * Tests push messages, GhostActivity routing, deep links and the in-app web page. push turns
 * key/value pairs into a messaging event and runs it through MyFirebaseMessagingService. route
 * creates GhostActivity, requires it to finish at once, and returns the screens it started in
 * launch order. screen reduces each intent to its component class or, for implicit intents, its
 * data string. Tests set the login flag themselves, since GhostActivity routes logged-out users
 * elsewhere. setUp clears the preferences singleton and the static active flags before starting
 * ApiServer.
 */
package com.evsario.insight.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import app.storage.UserPreferences;
import app.ui.activity.WebViewActivity;

import com.evsario.insight.R;
import com.evsario.insight.services.MyFirebaseMessagingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

/** Push notifications, GhostActivity's routes, deep links and the in-app web page. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * JUnit makes a new test instance per test, so these fields are set again for each test from
     * the current application.
     */
    Context app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        UserPreferences.instance = null;
        // No screen of the app is showing: other test classes in this sandbox may leave the flags set.
        MainActivity.active = false;
        // LoginActivity's static flag is cleared for the same reason as MainActivity's.
        LoginActivity.isActive = false;
        ApiServer.start();
    }

    @After
    public void tearDown() {
        UserPreferences.instance = null;
    }

    void push(String... extras) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Extras come in pairs, key at even index and value after it. An odd count throws on the
        // last key.
        for (int k = 0; k < extras.length; k += 2) message.putExtra(extras[k], extras[k + 1]);
        // create then startCommand hands the intent to the service as the system would deliver a
        // message event.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    /** Opens GhostActivity and returns the screens it started, in order (the shadow hands back the latest first). */
    static List<Intent> route(Intent intent) {
        Activity ghost = Robolectric.buildActivity(GhostActivity.class, intent).create().get();
        assertTrue(ghost.isFinishing());
        List<Intent> started = new ArrayList<>();
        // Each call returns and removes the latest start. Inserting at index 0 turns that into
        // launch order, so index 0 is the first screen started, and index 1 the target in
        // two-screen routes.
        for (Intent next; (next = shadowOf(ghost).getNextStartedActivity()) != null; ) started.add(0, next);
        return started;
    }

    Intent ghost(String type, String... extras) {
        Intent intent = new Intent(app, GhostActivity.class).putExtra("type", type);
        for (int k = 0; k < extras.length; k += 2) intent.putExtra(extras[k], extras[k + 1]);
        return intent;
    }

    static String screen(Intent intent) {
        // Intents such as market, https or tel links have no component, so their data string
        // identifies them.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    @Test
    public void pushMessageShowsANotificationWhoseTapOpensGhostWithTheData() throws Exception {
        UserPreferences.getInstance(app).setLoggedIn(true);
        push("type", "8", "gcm.notification.title", "Results out", "gcm.notification.body", "See the news");
        assertNotNull(notifications.getNotificationChannel("channel_id_other"));
        // The service creates channel "channel_id_other" and posts the notification under id 101.
        Notification shown = shadowOf(notifications).getNotification(101);
        assertEquals("channel_id_other", shown.getChannelId());
        assertEquals("Results out", shadowOf(shown).getContentTitle());
        assertEquals("See the news", shadowOf(shown).getContentText());

        // Sending the content PendingIntent records the started activity on the application's
        // shadow, not on any activity.
        shown.contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GhostActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("8", tapped.getStringExtra("type"));
        assertEquals("See the news", tapped.getStringExtra("MESSAGE"));
        // For type 8 the second started screen is NewsActivity. The tapped intent carries the body
        // under MESSAGE and the type unchanged.
        assertEquals(NewsActivity.class.getName(), screen(route(tapped).get(1)));
    }

    @Test
    public void messageWithoutABodyShowsNoNotification() {
        push("type", "8", "gcm.notification.title", "Results out");
        // A message without a body posts nothing.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void ghostRoutesALoggedInUserByType() {
        UserPreferences.getInstance(app).setLoggedIn(true);
        // Type 1 opens the market link for the app's own package, type 3 opens its url as view
        // data, type 4 opens the profile and type 8 opens the news.
        assertEquals("market://details?id=" + app.getPackageName(), screen(route(ghost("1")).get(1)));
        assertEquals("https://coaching.example/offer", screen(route(ghost("3", "url", "https://coaching.example/offer")).get(1)));
        assertEquals(MyProfileActivity.class.getName(), screen(route(ghost("4")).get(1)));
        assertEquals(NewsActivity.class.getName(), screen(route(ghost("8")).get(1)));

        // Type 6 passes url and title on to WebViewActivity when the page is on the portal site.
        Intent web = route(ghost("6", "url", "https://portal.example/page", "title", "Offer")).get(1);
        assertEquals(WebViewActivity.class.getName(), screen(web));
        assertEquals("https://portal.example/page", web.getStringExtra("url"));
        assertEquals("Offer", web.getStringExtra("title"));
        // A page on another site opens nothing in the app's web view (only the home tab).
        assertEquals(1, route(ghost("6", "url", "https://elsewhere.example/page", "title", "Offer")).size());

        List<Intent> course = route(ghost("10", "slug", "c1"));
        // Type 10 first opens MainActivity with EXTRA_DEFAULT_TAB set to the courses tab, then
        // ChapterListActivity with the slug.
        assertEquals(MainActivity.class.getName(), screen(course.get(0)));
        assertEquals(R.id.rbCourses, course.get(0).getIntExtra("EXTRA_DEFAULT_TAB", 0));
        assertEquals(ChapterListActivity.class.getName(), screen(course.get(1)));
        assertEquals("c1", course.get(1).getStringExtra("EXTRA_COURSE_SLUG"));

        List<Intent> series = route(ghost("11", "slug", "quiz"));
        // Type 11 does the same for the test series tab and TestSeriesDetailActivity.
        assertEquals(R.id.rbTestSeries, series.get(0).getIntExtra("EXTRA_DEFAULT_TAB", 0));
        assertEquals(TestSeriesDetailActivity.class.getName(), screen(series.get(1)));
        assertEquals("quiz", series.get(1).getStringExtra("EXTRA_COURSE_SLUG"));
    }

    @Test
    public void ghostSendsALoggedOutUserToLogin() throws Exception {
        // Logged out, type 2 starts LoginActivity first.
        assertEquals(LoginActivity.class.getName(), screen(route(ghost("2")).get(0)));

        List<Intent> course = route(ghost("10", "slug", "c1"));
        // Logged out, type 10 starts one screen. Built as SplashActivity, after 2 seconds of
        // looper time it goes on to login.
        assertEquals(1, course.size());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, course.get(0)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class, AccountJobsTest.awaitNextScreen(splash));
    }

    @Test
    public void unknownTypeOpensOnlyTheHomeTab() {
        UserPreferences.getInstance(app).setLoggedIn(true);
        List<Intent> started = route(ghost("99"));
        assertEquals(1, started.size());
        assertEquals(MainActivity.class.getName(), screen(started.get(0)));
        // An unknown type falls back to MainActivity on the home tab.
        assertEquals(R.id.rbHome, started.get(0).getIntExtra("EXTRA_DEFAULT_TAB", 0));
    }

    @Test
    public void deepLinkHandsItsQueryToGhost() {
        UserPreferences.getInstance(app).setLoggedIn(true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://coaching.example/inappmsg?type=11&slug=quiz"));
        // The manifest's intent filter resolves this https link to DeepLinkActivity.
        assertEquals(DeepLinkActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).create().get();
        // DeepLinkActivity finishes at once and forwards the link's query (type 11, slug quiz) to
        // GhostActivity, which routes it like a push.
        assertTrue(deepLink.isFinishing());
        Intent ghost = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(GhostActivity.class.getName(), screen(ghost));
        Intent series = route(ghost).get(1);
        assertEquals(TestSeriesDetailActivity.class.getName(), screen(series));
        assertEquals("quiz", series.getStringExtra("EXTRA_COURSE_SLUG"));
    }

    @Test
    public void webPageShowsTheUrlAndAnswersThroughItsBridge() throws Exception {
        Intent open = new Intent(app, WebViewActivity.class).putExtra("url", "https://portal.example/page").putExtra("title", "Offer");
        // visible() attaches the activity's window, so the web view gets a measured size for the
        // bridge's width and height.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Offer", page.getSupportActionBar().getTitle());
        WebView webView = page.findViewById(R.id.webView);
        assertEquals("https://portal.example/page", shadowOf(webView).getLastLoadedUrl());
        // The shadow web view loads nothing, so the page-finished callback is called by hand;
        // after it the view is visible.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://portal.example/page");
        assertEquals(View.VISIBLE, webView.getVisibility());
        // From the site's root page too, a link on the same site stays in the web view.
        webView.loadUrl("https://portal.example/");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://portal.example/");
        // false means the web view keeps loading the same-site link itself instead of handing it
        // out.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://portal.example/results"));

        // The page script reaches this object under the name "Android".
        WebViewActivity.JsBridge bridge = (WebViewActivity.JsBridge) shadowOf(webView).getJavascriptInterface("Android");
        bridge.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(28, bridge.getAppVersion());
        assertEquals(webView.getMeasuredWidth(), bridge.getWebViewWidth());
        assertEquals(webView.getMeasuredHeight(), bridge.getWebViewHeight());
        // Closing the page through the bridge finishes the activity.
        bridge.closeWebPage();
        assertTrue(page.isFinishing());
    }
}

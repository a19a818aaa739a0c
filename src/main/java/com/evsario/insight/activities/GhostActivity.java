/*
 * Acts as an invisible entry point that reads a "type" extra from its launching intent, maps it to
 * an EntrySource and starts whatever that source calls for, then finishes itself. For a logged-in
 * user it may first bring MainActivity forward on a chosen tab, then open a source-specific screen
 * or action on top of it. A logged-out user is sent to LoginActivity or SplashActivity. The static
 * flags MainActivity.active and LoginActivity.isActive, kept by those screens, decide whether a
 * screen is already showing and need not be started again. All routing runs once, from onCreate.
 */
package com.evsario.insight.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;
import app.ui.activity.WebViewActivity;
import app.storage.UserPreferences;
import app.tracking.EntrySource;

import com.evsario.insight.AppController;
import com.evsario.insight.R;

public class GhostActivity extends AppCompatActivity {

    /**
     * Synchronized on the activity so two calls cannot interleave their reads and clearing of the
     * intent. Every branch falls through to the clean-up and finish() at the end, so the activity
     * does not stay open after routing.
     */
    public final synchronized void routeFromIntent() {
        // An intent replayed from the recents list would repeat an old notification's routing, so
        // that flag drops the intent and the code takes the no-extras branch at the bottom
        // instead.
        if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
            setIntent(null);
        Intent intent = null;
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("type")) {
            // Stays OTHERS for a missing, unknown or unparsable code; OTHERS has no case in the
            // switch below, so it starts nothing beyond what the MainActivity check decides.
            EntrySource source = EntrySource.OTHERS;
            try {
                // The type arrives as a string extra, with "0" when the value is absent. A
                // non-numeric value such as "abc" throws NumberFormatException, caught below,
                // which leaves source as OTHERS. A value such as "7" selects the first EntrySource
                // whose code is 7.
                int typeCode = Integer.parseInt(getIntent().getExtras().getString("type", "0"));
                for (EntrySource entrySource : EntrySource.values()) {
                    if (entrySource.code == typeCode) {
                        source = entrySource;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (UserPreferences.getInstance(AppController.instance).isUserLoggedIn()) {
                // Bring up MainActivity unless it is already running and no particular tab is asked for
                if (!MainActivity.active || source == EntrySource.COURSE || source == EntrySource.TEST_SERIES || getIntent().hasExtra("tab_name")) {
                    intent = new Intent(this, MainActivity.class);
                    // Tab choice: an explicit tab_name wins; without one, COURSE opens the courses
                    // tab, TEST_SERIES keeps this test-series default, and any other source falls
                    // back to home.
                    int defaultTab = R.id.rbTestSeries;
                    if (getIntent().hasExtra("tab_name")) {
                        String tabName = getIntent().getStringExtra("tab_name");
                        // A null or empty tab name picks home, and so does any unrecognised name
                        // such as "profile" through the default case.
                        if (TextUtils.isEmpty(tabName)) defaultTab = R.id.rbHome;
                        else {
                            switch (tabName) {
                                case "courses":
                                    defaultTab = R.id.rbCourses;
                                    break;
                                case "home":
                                    defaultTab = R.id.rbHome;
                                    break;
                                case "test-series":
                                    defaultTab = R.id.rbTestSeries;
                                    break;
                                default:
                                    defaultTab = R.id.rbHome;
                                    break;
                            }
                        }
                    } else {
                        if (source == EntrySource.COURSE) {
                            defaultTab = R.id.rbCourses;
                        } else if (source != EntrySource.TEST_SERIES) defaultTab = R.id.rbHome;
                    }
                    intent.putExtra("EXTRA_DEFAULT_TAB", defaultTab);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and
                    // drops the screens above it, rather than stacking a second copy; that
                    // instance then receives the tab extra as a new intent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                // Runs whether or not MainActivity was started above, so the source's screen opens
                // on top of it. Cases that act directly or have nothing to open leave intent null,
                // so the shared start below skips them.
                switch (source) {
                    case PROFILE:
                    case WALLET:
                        intent = new Intent(this, MyProfileActivity.class);
                        break;
                    case NEWS:
                        intent = new Intent(this, NewsActivity.class);
                        break;
                    case SHARE_APP:
                        // shareApp performs the share itself, so no screen is started afterwards.
                        AppUtils.shareApp(this);
                        intent = null;
                        break;
                    case WEB_PAGE: {
                        String url = getIntent().getStringExtra("url");
                        String title = getIntent().getStringExtra("title");
                        intent = new Intent(this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", title);
                        // Started here and then set to null, so the shared start below does not
                        // launch it a second time.
                        // Only the app's own portal opens in the WebView, whose bridge answers the
                        // page's scripts; a link to any other page opens nothing.
                        if (url != null && "portal.example".equalsIgnoreCase(Uri.parse(url).getHost())) startActivity(intent);
                        intent = null;
                        break;
                    }
                    case EXTERNAL_URL: {
                        String url = getIntent().getStringExtra("url");
                        // Opened through AppUtils.openUrl rather than the in-app WebView; a
                        // missing url does nothing.
                        if (url != null) AppUtils.openUrl(this, url);
                        intent = null;
                        break;
                    }
                    case APP_UPDATE: {
                        // Tries the store app through the market scheme first. NO_HISTORY keeps it
                        // out of the back stack, while MULTIPLE_TASK with NEW_DOCUMENT opens it as
                        // its own task. If no app handles market links, the catch builds the
                        // store's web page instead, which the shared start below opens.
                        Uri uri = Uri.parse("market://details?id=" + AppController.instance.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        try {
                            startActivity(goToMarket);
                            intent = null;
                        } catch (ActivityNotFoundException e) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store" + "/apps/details?id=" + AppController.instance.getPackageName()));
                        }
                        break;
                    }
                    case COURSE: {
                        // Without a slug only MainActivity opens, on the courses tab, since a
                        // COURSE source always passes the MainActivity check above.
                        if (getIntent().hasExtra("slug")) {
                            intent = new Intent(this, ChapterListActivity.class);
                            intent.putExtra("EXTRA_COURSE_SLUG", getIntent().getStringExtra("slug"));
                        } else intent = null;
                        break;
                    }
                    case TEST_SERIES: {
                        if (getIntent().hasExtra("slug")) {
                            intent = new Intent(this, TestSeriesDetailActivity.class);
                            intent.putExtra("EXTRA_COURSE_SLUG", getIntent().getStringExtra("slug"));
                        } else intent = null;
                        break;
                    }
                    default:
                        intent = null;
                }
                if (intent != null) startActivity(intent);
            } else {
                // Logged out: a LOGIN source opens the login screen directly; any other source
                // goes to the splash screen unless the login screen is already showing.
                // REORDER_TO_FRONT brings an existing splash instance forward instead of creating
                // another.
                if (source == EntrySource.LOGIN) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else if (!LoginActivity.isActive) {
                    intent = new Intent(this, SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            }
        } else {
            // No type extra, or an intent dropped as replayed: the splash screen starts only when
            // neither the main nor the login screen is showing; otherwise this activity simply
            // finishes over whichever one is up.
            if (!MainActivity.active && !LoginActivity.isActive) {
                intent = new Intent(this, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        }
        if (getIntent() != null && getIntent().getExtras() != null) getIntent().getExtras().clear();
        if(getIntent() != null && getIntent().getData() != null) getIntent().setData(null);
        setIntent(null);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is ever set, since routing and finish() both happen inside onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        routeFromIntent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

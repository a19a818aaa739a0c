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
     * Runs once per creation and always finishes, so this screen never stays on the stack. When
     * MainActivity is started first, the target screen started afterwards opens on top of it.
     */
    public final synchronized void routeFromIntent() {
        // An intent replayed from recents would repeat an old notification's routing, so it is
        // dropped and the no-extras branch runs instead.
        if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
            setIntent(null);
        Intent i = null;
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("type")) {
            EntrySource code = EntrySource.OTHERS;
            try {
                // A non-numeric type, or a number that matches no EntrySource code, leaves the
                // source as OTHERS.
                int codeV = Integer.parseInt(getIntent().getExtras().getString("type", "0"));
                for (EntrySource entrySource : EntrySource.values()) {
                    if (entrySource.code == codeV) {
                        code = entrySource;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (UserPreferences.getInstance(AppController.instance).isUserLoggedIn()) {
                // Bring up MainActivity unless it is already running and no particular tab is asked for
                if (!MainActivity.active || code == EntrySource.COURSE || code == EntrySource.TEST_SERIES || getIntent().hasExtra("tab_name")) {
                    i = new Intent(this, MainActivity.class);
                    // This is only the starting value. Both branches below may replace it.
                    int defaultTab = R.id.rbTestSeries;
                    if (getIntent().hasExtra("tab_name")) {
                        String tabName = getIntent().getStringExtra("tab_name");
                        // An empty tab name and any unknown tab name both select the home tab.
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
                        // Without tab_name, COURSE opens courses and TEST_SERIES keeps test
                        // series. Every other source opens home.
                        if (code == EntrySource.COURSE) {
                            defaultTab = R.id.rbCourses;
                        } else if (code != EntrySource.TEST_SERIES) defaultTab = R.id.rbHome;
                    }
                    i.putExtra("EXTRA_DEFAULT_TAB", defaultTab);
                    // Reuses the running MainActivity instance and removes any screens above it,
                    // instead of stacking a second copy.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                }
                // case labels are EntrySource ordinals
                switch (code.ordinal()) {
                    case 4:
                    case 9:
                        i = new Intent(this, MyProfileActivity.class);
                        break;
                    case 8:
                        i = new Intent(this, NewsActivity.class);
                        break;
                    case 5:
                        AppUtils.shareApp(this);
                        i = null;
                        break;
                    case 6: {
                        String url = getIntent().getStringExtra("url");
                        String title = getIntent().getStringExtra("title");
                        i = new Intent(this, WebViewActivity.class);
                        i.putExtra("url", url);
                        i.putExtra("title", title);
                        // Started here and then set to null, so the shared start below does not
                        // launch it a second time.
                        // Only the app's own portal opens in the WebView, whose bridge answers the
                        // page's scripts; a link to any other page opens nothing.
                        if (url != null && "portal.example".equalsIgnoreCase(Uri.parse(url).getHost())) startActivity(i);
                        i = null;
                        break;
                    }
                    case 3: {
                        String url = getIntent().getStringExtra("url");
                        if (url != null) AppUtils.openUrl(this, url);
                        i = null;
                        break;
                    }
                    case 1: {
                        Uri uri = Uri.parse("market://details?id=" + AppController.instance.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        try {
                            startActivity(goToMarket);
                            i = null;
                        } catch (ActivityNotFoundException e) {
                            // Used only when nothing handles the market scheme. The shared start
                            // below launches this web store link.
                            i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store" + "/apps/details?id=" + AppController.instance.getPackageName()));
                        }
                        break;
                    }
                    case 10: {
                        // Without a slug, nothing opens for this source.
                        if (getIntent().hasExtra("slug")) {
                            i = new Intent(this, ChapterListActivity.class);
                            i.putExtra("EXTRA_COURSE_SLUG", getIntent().getStringExtra("slug"));
                        } else i = null;
                        break;
                    }
                    case 11: {
                        if (getIntent().hasExtra("slug")) {
                            i = new Intent(this, TestSeriesDetailActivity.class);
                            i.putExtra("EXTRA_COURSE_SLUG", getIntent().getStringExtra("slug"));
                        } else i = null;
                        break;
                    }
                    default:
                        i = null;
                }
                if (i != null) startActivity(i);
            } else {
                // Logged out: only LOGIN opens the login screen directly. Other sources go to the
                // splash screen, unless the login screen is already showing.
                if (code == EntrySource.LOGIN) {
                    i = new Intent(this, LoginActivity.class);
                    startActivity(i);
                } else if (!LoginActivity.isActive) {
                    i = new Intent(this, SplashActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                }
            }
        } else {
            if (!MainActivity.active && !LoginActivity.isActive) {
                i = new Intent(this, SplashActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        }
        // Emptying the extras and data and dropping the intent keeps a later read of this intent
        // from routing again.
        if (getIntent() != null && getIntent().getExtras() != null) getIntent().getExtras().clear();
        if(getIntent() != null && getIntent().getData() != null) getIntent().setData(null);
        setIntent(null);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        routeFromIntent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

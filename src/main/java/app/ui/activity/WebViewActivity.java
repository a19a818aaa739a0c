/*
 * Shows a URL from the launching intent in a WebView. The toolbar carries the intent's title or
 * the app name, and a progress view covers loading and error states. The inner client keeps links
 * to the same host inside the WebView and hands other links to the browser or to an app that can
 * open them. It records that host after each page finishes. A JavaScript object named "Android"
 * lets the page show toasts, close the screen and read a fixed number and the view's size.
 * loadPage is the single entry point for the first load and for retries.
 */
package app.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import app.util.AppUtils;

import com.evsario.insight.AppController;
import com.evsario.insight.R;
import com.evsario.insight.widget.CustomProgressBarView;

public class WebViewActivity extends BaseActivity {
    public WebView webView;
    public CustomProgressBarView progressView;
    public String url;
    public String title;
    /**
     * Passed to showError, so the retry button calls loadPage again with the same url.
     */
    public View.OnClickListener retryListener = view -> loadPage();
    /**
     * Set by initBaseHost after each page load. While it is empty, shouldOverrideUrlLoading treats
     * every link as external.
     */
    public String baseHost = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_webview);

        // Either extra may be absent. A missing title falls back to app_name below, while url goes
        // to loadUrl unchanged.
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().setTitle(R.string.app_name);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_black_24px);

        progressView = findViewById(R.id.pbView);

        webView = findViewById(R.id.webView);
        // The transparent color is then replaced by common_background as the backdrop while
        // loading; onPageFinished clears it again.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundResource(R.color.common_background);
        // JavaScript must be on for the "Android" bridge added below. DOM storage and the app
        // cache, kept in the app's cache directory, let pages store data.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(AppController.instance.getCacheDir().getPath());
        webView.getSettings().setAllowFileAccess(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new WebViewClientImpl());

        //AddJS Interface
        webView.addJavascriptInterface(new JsBridge(), "Android");

        // The first load is posted to the view's queue, so it runs after onCreate has returned.
        webView.post(new Runnable() {
            @Override
            public void run() {
                loadPage();
            }
        });
    }

    /**
     * Hides the WebView and shows the loading state; onPageFinished reverses both. While the
     * loading view is visible, link clicks are not intercepted.
     */
    public final void loadPage() {
        webView.setVisibility(View.INVISIBLE);
        progressView.showLoading(getString(R.string.label_loading_please_wait));
        webView.loadUrl(url);
    }

    /**
     * History and cache, including disk files because of the true argument, are cleared and the
     * page is blanked before destroy() is called.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow, drawn as a close icon, finishes the screen.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class WebViewClientImpl extends WebViewClient {
        /**
         * Shows the WebView, hides the progress view and refreshes baseHost from the loaded URL. A
         * load of about:blank, which the error handlers trigger, turns this into the error state
         * with a retry button.
         */
        @Override
        public void onPageFinished(WebView view, final String url) {
            view.setBackground(null);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.scrollTo(0, 0);
            view.setVisibility(View.VISIBLE);
            // Repeats the scroll to the top after 300 ms, once more of the page may have rendered.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.scrollTo(0, 0);
                    }
                }
            }, 300);

            progressView.hide();
            initBaseHost();
            if ("about:blank".equalsIgnoreCase(url)) {
                progressView.showError(getString(R.string.label_loading_error), retryListener);
            }
            super.onPageFinished(view, url);
        }

        // Keeps the scheme-less part of the current URL before its path, so links on the same site stay in the WebView
        private void initBaseHost() {
            try {
                if (!TextUtils.isEmpty(webView.getUrl())) {
                    Uri uri = Uri.parse(webView.getUrl());
                    int pathStart = webView.getUrl().length();
                    if (!TextUtils.isEmpty(uri.getPath())) {
                        // Looked for after the scheme's "//", so a path of "/" is not found in it
                        pathStart = webView.getUrl().indexOf(uri.getPath(), webView.getUrl().indexOf("//") + 2);
                    }
                    baseHost = webView.getUrl().substring(0, pathStart);
                    if (!TextUtils.isEmpty(baseHost)) {
                        baseHost = baseHost.replace("https://", "");
                        baseHost = baseHost.replace("http://", "");
                    }
                }
            } catch (Exception e) {
                // Any failure leaves baseHost empty, and every later link then opens outside the
                // WebView.
                baseHost = "";
            }
        }

        /**
         * Compares the encoded authority, which includes any user info and port, with baseHost
         * ignoring case; an empty value on either side never matches. So "a.test:8080" matches
         * only a baseHost that carries the same port.
         */
        private boolean isSameSite(Uri uri) {
            String authority = uri.getEncodedAuthority();
            return !TextUtils.isEmpty(authority) && !TextUtils.isEmpty(baseHost)
                    && authority.equalsIgnoreCase(baseHost);
        }

        /**
         * Older form of the error callback. Only connection, timeout and host-lookup errors on
         * URLs containing "portal.example" blank the page, and onPageFinished turns that into the
         * error view. Other errors leave the page as it is.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            switch (errorCode) {
                case ERROR_CONNECT:
                case ERROR_TIMEOUT:
                case ERROR_HOST_LOOKUP:
                    if (failingUrl.contains("portal.example")) {
                        view.loadUrl("about:blank");
                        progressView.showError(getString(R.string.label_loading_error), retryListener);
                    }
                    break;
            }
        }

        /**
         * Returning false lets the WebView load the URL itself. That happens while the progress
         * view is visible, and for http or https links (contains("http") matches both) whose
         * authority equals baseHost. Every other link is taken here: network URLs go to
         * AppUtils.openUrl, and other schemes go to any app that resolves an ACTION_VIEW intent,
         * or nowhere if none does.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (progressView.getVisibility() == View.VISIBLE) {
                return false;
            } else {
                Uri uri = request.getUrl();
                if (!TextUtils.isEmpty(uri.toString()) && !TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().contains("http")
                        && !TextUtils.isEmpty(baseHost) && isSameSite(uri)) {
                    return false;
                }

                if (URLUtil.isNetworkUrl(uri.toString())) {
                    AppUtils.openUrl(WebViewActivity.this, uri.toString());
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    if (i.resolveActivity(getPackageManager()) != null) {
                        startActivity(i);
                    }
                }
                return true;
            }
        }

        /**
         * Same rule as the older callback, but the host must equal "portal.example" exactly rather
         * than appear anywhere in the URL.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            switch (error.getErrorCode()) {
                case ERROR_CONNECT:
                case ERROR_TIMEOUT:
                case ERROR_HOST_LOOKUP:
                    if ("portal.example".equalsIgnoreCase(request.getUrl().getHost())) {
                        view.loadUrl("about:blank");
                        progressView.showError(getString(R.string.label_loading_error), retryListener);
                    }
                    break;
            }
        }

        /**
         * String form of the same callback, used by older WebView versions, with the same
         * decisions as the request form above.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (progressView.getVisibility() == View.VISIBLE) {
                return false;
            } else {
                Uri uri = Uri.parse(url);
                if (!TextUtils.isEmpty(uri.toString())
                        && !TextUtils.isEmpty(uri.getScheme())
                        && uri.getScheme().contains("http")
                        && !TextUtils.isEmpty(baseHost)
                        && isSameSite(uri)) {
                    return false;
                }

                if (URLUtil.isNetworkUrl(uri.toString())) {
                    AppUtils.openUrl(WebViewActivity.this, uri.toString());
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    if (i.resolveActivity(getPackageManager()) != null) {
                        startActivity(i);
                    }
                }
                return true;
            }
        }
    }

    public class JsBridge {

        @JavascriptInterface
        public void showToast(String message) {

            // Uses the application context, so the toast does not depend on this activity.
            AppUtils.showToast(AppController.instance, message);
        }

        @JavascriptInterface
        public void closeWebPage() {

            finish();
        }

        @JavascriptInterface
        public int getAppVersion() {

            // Returns a constant written here, not a value read at run time.
            return 28;
        }

        @JavascriptInterface
        public int getWebViewWidth() {
            // Measured sizes are in pixels and are 0 until the view has been measured.
            return webView.getMeasuredWidth();
        }

        @JavascriptInterface
        public int getWebViewHeight() {
            return webView.getMeasuredHeight();
        }
    }
}

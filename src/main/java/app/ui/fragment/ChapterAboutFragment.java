/*
 * Shows a course package's HTML description in a WebView and sends any link tapped inside it out
 * of the WebView. The course comes from the arguments that newInstance sets; onCreate reads them
 * before onViewCreated loads the description. When loading finishes, the web client makes the page
 * background transparent and scrolls it to the top. Both link overloads apply the same rule:
 * http-like schemes go to AppUtils.openUrl, and others go to whatever activity handles
 * ACTION_VIEW.
 */
package app.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.AppUtils;

import app.model.CoursePackage;

import com.evsario.insight.R;

public class ChapterAboutFragment extends BaseFragment {

    public CoursePackage course;
    public WebView webView;

    /**
     * onCreate reads the course back from this same key, so a fragment created without this
     * factory has no arguments to read.
     */
    public static ChapterAboutFragment newInstance(CoursePackage course) {
        ChapterAboutFragment fragment = new ChapterAboutFragment();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_COURSE", course);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new AboutWebViewClient());
        // With a null base URL the description loads as HTML under about:blank, decoded as UTF-8.
        webView.loadDataWithBaseURL(null, course.description, "text/html", "UTF-8", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        course = getArguments().getParcelable("EXTRA_COURSE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chapter_about, container, false);
    }

    public class AboutWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            view.setBackground(null);
            view.setBackgroundColor(Color.TRANSPARENT);

            view.scrollTo(0, 0);
            view.setVisibility(View.VISIBLE);

            // The scroll to the top is repeated 300 ms later through the webView field, which is
            // checked for null first.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(webView != null) {
                        webView.scrollTo(0, 0);
                    }
                }
            }, 300);

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();

            // startsWith("http") covers both http and https; a mailto: link, for example, falls to
            // the intent branch.
            if (!TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().startsWith("http")) {
                AppUtils.openUrl(getActivity(), uri.toString());
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                PackageManager manager = getActivity().getPackageManager();

                // When no activity resolves the intent the tap is dropped, and returning true
                // still keeps the WebView from loading it.
                if (intent.resolveActivity(manager) != null) {
                    startActivity(intent);
                }
            }

            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The older String overload repeats the same rule for callers that still use it.
            Uri uri = Uri.parse(url);

            if (!TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().startsWith("http")) {
                AppUtils.openUrl(getActivity(), uri.toString());
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                PackageManager manager = getActivity().getPackageManager();

                if (intent.resolveActivity(manager) != null) {
                    startActivity(intent);
                }
            }

            return true;
        }
    }

}

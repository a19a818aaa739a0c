/*
 * Shows one news article passed in as a parcelable intent extra: its title in the toolbar, a
 * thumbnail (taken from the video when the article has one), the body fetched by slug from the
 * server and rendered as HTML in a WebView, and an optional PDF download. Tapping the thumbnail or
 * the expand button swaps in an embedded video player fragment. The download path is a small state
 * machine over permissionState, isPermissionRequested and the stored "ever shown" flag:
 * checkPermissionAndDownload is re-entered from the permission result, the explanation dialog and
 * the return from app settings until permissions are granted or prompting ends. Links tapped
 * inside the article open outside the WebView.
 */
package com.evsario.insight.activities;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppUtils;
import app.ui.activity.BaseActivity;
import app.ui.fragment.VideoPlayerFragment;
import app.model.NewsArticle;
import app.net.ApiResponseHandler;
import app.network.request.NewsDetailRequest;
import app.network.response.BaseResponse;
import app.network.response.ItemDetailResponse;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.evsario.insight.R;
import com.evsario.insight.widget.CustomProgressBarView;

public class NewsDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both storage permissions are requested together under request code 2 and both must be held
     * before a download starts.
     */
    public static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public NewsArticle newsItem = null;
    public FragmentManager fragmentManager;
    public View downloadButton;
    public ImageView thumbnailView;
    public VideoPlayerFragment youtubeFragment;
    public View videoContainer;
    public View fabExpand;
    public WebView webView;

    public CustomProgressBarView progressView;
    public NewsArticle newsDetail = null;
    public AlertDialog permissionDialog;
    /**
     * Becomes true after the first permission result, which switches the next prompt from the bare
     * system request to the explanation dialog.
     */
    public boolean isPermissionRequested = false;

    /**
     * ASK_ALL_PERMISSIONS lets checkPermissionAndDownload prompt for permissions; NONE means
     * prompting is over, so the next check either downloads or reports the refusal.
     */
    public enum PermissionState {
        NONE,
        ASK_ALL_PERMISSIONS
    }

    public String videoId = null;

    /**
     * Shared by every error state of the progress view so that a tap repeats the whole detail
     * request.
     */
    public View.OnClickListener retryListener = v -> loadNewsDetails();

    public PermissionState permissionState = PermissionState.ASK_ALL_PERMISSIONS;

    public final void loadNewsDetails() {
        progressView.setVisibility(View.VISIBLE);
        progressView.showLoading("Loading...");

        // Without a network the request is skipped and the error view offers the retry listener
        // instead.
        if (!AppUtils.isNetworkAvailable(this)) {
            progressView.showError("No Internet, Please try again", retryListener);
            return;
        }

        // newsItem is non-null here because onCreate finishes the activity before reaching this
        // call when the extra is missing.
        NewsDetailRequest detailRequest = new NewsDetailRequest(newsItem.slug);
        apiClient.execute(this, detailRequest, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse data) {
                try {
                    progressView.showError("Oops, something went wrong please try again", retryListener);
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onResponse(String data) {

                // Status 0 marks success; any other status, like onFailure, shows the same retry
                // error. The cast below relies on parseResponse returning an ItemDetailResponse
                // for this key.
                BaseResponse response = AppUtils.parseResponse("GetNewsDetailsParams", data);

                if (response.status == 0) {
                    // Stops before touching views when the activity is already closing, e.g. the
                    // user left while the request was in flight.
                    if (isFinishing()) return;

                    progressView.setVisibility(View.GONE);
                    ItemDetailResponse detailResponse = (ItemDetailResponse) response;
                    newsDetail = detailResponse.detail;

                    // An empty body hides the WebView; otherwise the description is loaded as an
                    // HTML string with a null base URL, and the loader is hidden again when that
                    // page finishes.
                    if (TextUtils.isEmpty(newsDetail.description)) {
                        webView.setVisibility(View.GONE);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                        webView.loadDataWithBaseURL(null, newsDetail.description, "text/html", "UTF-8", null);
                    }

                } else {
                    try {
                        progressView.showError("Oops, something went wrong please try again", retryListener);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);
        // The article must arrive under "EXTRA_NEWS_OBJECT"; without it the screen shows a toast
        // and closes before any view is bound.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_NEWS_OBJECT")) {
            newsItem = getIntent().getParcelableExtra("EXTRA_NEWS_OBJECT");
        }

        if (newsItem == null) {
            AppUtils.showToast(this, "Details not found");
            finish();
            return;
        }

        fragmentManager = getSupportFragmentManager();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(newsItem.title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressView = findViewById(R.id.pbView);
        thumbnailView = findViewById(R.id.cardImage);
        fabExpand = findViewById(R.id.fabExpand);
        videoContainer = findViewById(R.id.youtubeVideoFragment);
        downloadButton = findViewById(R.id.rlDownload);
        webView = findViewById(R.id.webView);

        thumbnailView.setOnClickListener(this);
        fabExpand.setOnClickListener(this);
        downloadButton.setOnClickListener(this);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        // The client hides the loader once the page finishes and sends every link tap out of the
        // WebView.
        webView.setWebViewClient(new NewsWebViewClient());

        // Starts in the thumbnail state, player container hidden; onClick switches to the player.
        videoContainer.setVisibility(View.GONE);
        thumbnailView.setVisibility(View.VISIBLE);
        fabExpand.setVisibility(View.VISIBLE);

        if (youtubeFragment != null) {
            youtubeFragment.release();
            youtubeFragment.setVideo(null);
        }

        // The download button appears only when the article has a PDF URL.
        if (TextUtils.isEmpty(newsItem.pdfUrl)) {
            downloadButton.setVisibility(View.GONE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
        }

        // The thumbnail is the featured image by default and is replaced by the video's thumbnail
        // when an id can be extracted; a videoUrl with no extractable id keeps the featured image
        // but still shows the expand button.
        String url = newsItem.featuredImage;
        if (!TextUtils.isEmpty(newsItem.videoUrl)) {
            videoId = AppUtils.extractVideoId(newsItem.videoUrl);
            if (!TextUtils.isEmpty(videoId)) {
                url = AppUtils.getVideoThumbnailUrl(videoId);
            }
            fabExpand.setVisibility(View.VISIBLE);
        } else {
            fabExpand.setVisibility(View.GONE);
        }

        // An empty URL clears the image view instead of starting a load.
        if (!TextUtils.isEmpty(url)) {
            RequestOptions options = new RequestOptions();
            Glide.with(this)
                    .load(url)
                    .apply(options)
                    .into(thumbnailView);
        } else {
            thumbnailView.setImageResource(0);
        }

        // The fetch starts only after every view the callback uses has been bound.
        loadNewsDetails();
    }

    /**
     * Called once the player is shown; INVISIBLE keeps the thumbnail's layout space instead of
     * collapsing it.
     */
    public final synchronized void hideControls() {
        try {
            fabExpand.setVisibility(View.GONE);
            thumbnailView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the request code every requestPermissions call here uses. On the first result
        // isPermissionRequested is set and the re-check, if access is still missing, shows the
        // dialog; on a later result permissionState becomes NONE, so the re-check downloads or
        // shows "Permission not granted".
        if (requestCode == 2) {
            if (isPermissionRequested) {
                permissionState = PermissionState.NONE;
            } else {
                isPermissionRequested = true;
            }

            checkPermissionAndDownload();
        }
    }

    public final void showPermissionDialog() {

        if (permissionDialog != null) {
            try {
                permissionDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }

        // Once this flag is stored, later download taps with missing permissions go straight to
        // this dialog instead of the bare system request.
        userPrefs.setEverShownPermissionDialog(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_permission_dialog, null);
        builder.setView(dialogView);

        TextView tvMessage = dialogView.findViewById(R.id.tvMessage);

        String message = getString(R.string.message_storage_permission_required);

        tvMessage.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_COMPACT));

        // Permanently denied permissions can only be granted from the app settings
        boolean isSettingsActivityNeeded = false;
        // On API 23 and above a permission that is missing and has no rationale to show is treated
        // as permanently denied, leaving the app settings screen as the only route.
        for (String permission : storagePermissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !AppUtils.hasPermission(this, permission) &&
                    !shouldShowRequestPermissionRationale(permission)) {
                isSettingsActivityNeeded = true;
                break;
            }
        }

        final boolean isPermanentlyDenied = isSettingsActivityNeeded;

        // The dialog's own setCancelable(true) below overrides this builder setting, so back
        // cancels the dialog and runs the cancel listener.
        builder.setCancelable(false);
        permissionDialog = builder.create();
        permissionDialog.setCancelable(true);

        dialogView.findViewById(R.id.btnGivePermission).setOnClickListener(v -> {

            if (isPermanentlyDenied) {
                // The settings screen reports back in onActivityResult under request code 501.
                AppUtils.openAppSettings(this, 501);
            } else {
                ActivityCompat.requestPermissions(this, storagePermissions, 2);
            }

            permissionDialog.dismiss();
        });

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(v -> {

            // Cancelling ends prompting, so the re-check shows "Permission not granted" unless
            // access was granted meanwhile.
            permissionState = PermissionState.NONE;
            checkPermissionAndDownload();

            permissionDialog.dismiss();
        });

        permissionDialog.setOnCancelListener(dialog -> {
            permissionState = PermissionState.NONE;
            checkPermissionAndDownload();
        });

        try {
            permissionDialog.show();
        } catch (Exception ex) {
            // ignore
        }

        // Widens the dialog window to full width after show(), once its window exists.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = permissionDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    public final void checkPermissionAndDownload() {

        String[] permissionArray = storagePermissions;

        // While prompting is allowed and a permission is missing, the inner test picks the prompt:
        // the bare system request only on the first try (dialog never shown and no result yet),
        // the explanation dialog on later tries. Each prompt later returns here through a result
        // callback.
        if (permissionState == PermissionState.ASK_ALL_PERMISSIONS &&
                (!AppUtils.hasPermissions(this, permissionArray))) {

            if (!(permissionState == PermissionState.ASK_ALL_PERMISSIONS &&
                    (!AppUtils.hasPermissions(this, permissionArray)) &&
                    !userPrefs.hasEverShownPermissionDialog() && !isPermissionRequested)) {

                showPermissionDialog();

            } else {
                ActivityCompat.requestPermissions(this, permissionArray, 2);
            }
            return;
        }

        // With prompting ended, a missing permission only reports the refusal.
        if (!AppUtils.hasPermissions(this, permissionArray)) {
            AppUtils.showToast(this, "Permission not granted");
            return;
        }

        AppUtils.showToast(this, "Downloading Started");
        // The download runs on a new thread with the article's PDF URL and a "Downloading <title>"
        // description; the toast is shown before the thread starts.
        Thread downloadThread = new Thread(() -> {
            String url = newsItem.pdfUrl;
            String desc = "Downloading " + newsItem.title;
            AppUtils.downloadFile(getApplicationContext(), url, desc, "", "", "");
        });
        downloadThread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the app settings screen
        if (requestCode == 501) {
            // Coming back from settings ends prompting, so the check downloads if access was
            // granted there and otherwise shows the refusal toast.
            permissionState = PermissionState.NONE;
            checkPermissionAndDownload();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.cardImage || id == R.id.fabExpand) {
            // If the article itself gave no video id, the id is tried again from the loaded
            // detail; before the detail arrives newsDetail is null and nothing plays.
            if (TextUtils.isEmpty(videoId) && newsDetail != null) {
                videoId = AppUtils.extractVideoId(newsDetail.videoUrl);
            }

            if (!TextUtils.isEmpty(videoId)) {
                videoContainer.setVisibility(View.VISIBLE);

                // The player fragment is created and added only once, with its cue and play flags
                // set before commit; later taps reuse it and only call setVideo.
                if (youtubeFragment == null) {
                    FragmentTransaction addFragmentTransaction = fragmentManager.beginTransaction();
                    youtubeFragment = new VideoPlayerFragment();

                    youtubeFragment.cuePending = true;
                    youtubeFragment.playOnInit = true;

                    addFragmentTransaction.add(
                            R.id.youtubeVideoFragment,
                            youtubeFragment,
                            "Video"
                    );
                    addFragmentTransaction.commit();
                }

                hideControls();

                youtubeFragment.setVideo(videoId);
            }
        } else if (id == R.id.rlDownload) {
            // Each download tap resets to ASK_ALL_PERMISSIONS so a user whose earlier prompting
            // ended is asked again.
            permissionState = PermissionState.ASK_ALL_PERMISSIONS;
            checkPermissionAndDownload();
        }
    }

    public class NewsWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Makes the page background transparent and scrolls to the top, then repeats the
            // scroll after 300 ms through the webView field, guarded by a null check.
            view.setBackground(null);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.scrollTo(0, 0);
            view.setVisibility(View.VISIBLE);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView != null)
                        webView.scrollTo(0, 0);
                }
            }, 300);
            progressView.hide();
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
            // Every link tap is handled outside the WebView: schemes starting with "http" go to
            // AppUtils.openUrl, other schemes to an ACTION_VIEW intent only when some app can
            // handle it; returning true keeps the WebView on the article.
            Uri uri = request.getUrl();

            if (!TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().startsWith("http")) {
                AppUtils.openUrl(NewsDetailsActivity.this, uri.toString());
            } else {
                Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                urlIntent.setData(uri);

                if (urlIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(urlIntent);
                }
            }

            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Same routing for the String overload, which platform versions before API 24 call.
            Uri uri = Uri.parse(url);

            if (!TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().startsWith("http")) {
                AppUtils.openUrl(NewsDetailsActivity.this, uri.toString());
            } else {
                Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                urlIntent.setData(uri);

                if (urlIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(urlIntent);
                }
            }

            return true;
        }
    }
}

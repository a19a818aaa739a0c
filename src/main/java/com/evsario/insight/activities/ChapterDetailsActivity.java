/*
 * Shows one chapter of a course as a pager of lessons. It reads the course and chapter parcelables
 * from the launching intent, fetches the chapter's lessons, and displays one lesson at a time with
 * a thumbnail, an HTML description and an optional download button. loadSectionContent fills
 * lessons and calls showLesson(0), which sets currentIndex; every later play, open and download
 * action reads that index. Playback either uses an embedded VideoPlayerFragment when a video id
 * was extracted, or goes through openLesson's gates and a signed-URL request before launching
 * PlayerActivity. Request codes 2, 501 and 502 carry the permission, settings and device-check
 * results back into these flows.
 */
package com.evsario.insight.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.net.ApiResponseHandler;
import app.model.Chapter;
import app.model.CoursePackage;
import app.model.Lesson;
import app.network.request.CourseSectionContentRequest;
import app.network.request.SignedUrlRequest;
import app.network.response.BaseResponse;
import app.network.response.SectionArrayResponse;
import app.network.response.TwoStringResponse;
import app.ui.activity.BaseActivity;
import app.ui.fragment.VideoPlayerFragment;
import app.util.AppUtils;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.evsario.insight.R;
import com.evsario.insight.exoplayer.PlayerActivity;
import com.evsario.insight.widget.CustomProgressBarView;

import java.util.ArrayList;

public class ChapterDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Requested together through ActivityCompat, and checked one by one in
     * showStoragePermissionDialog to decide whether the settings screen is the only way left to
     * grant them.
     */
    public static final String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    public CustomProgressBarView progressBarView;
    /**
     * Filled by addAll on the first successful load; it stays empty after a failed load, so every
     * index-based method returns early.
     */
    public ArrayList<Lesson> lessons = new ArrayList<>();
    public CoursePackage course = null;
    public Chapter section = null;
    public ImageView cardImage;
    public TextView lessonNumberText;
    /**
     * Stays -1 until showLesson accepts an index; playLesson rejects it while it is out of range,
     * and the download thread reads it when that thread runs.
     */
    public int currentIndex = -1;
    public WebView contentWebView;
    public View nextButton;
    public FragmentManager fragmentManager;
    public VideoPlayerFragment videoFragment;
    public View videoContainer;
    public View downloadButton;
    public View previousButton;
    public ProgressDialog progressDialog;
    public View expandButton;
    /**
     * Shared by the storage rationale dialog and the terms dialog; each of them dismisses whatever
     * dialog is held here before creating its own.
     */
    public AlertDialog permissionDialog;
    /**
     * ASK_ALL_PERMISSIONS lets requestDownload prompt for missing permissions; NONE makes it only
     * check them and either download or show a toast.
     */
    public PermissionState permissionState = PermissionState.ASK_ALL_PERMISSIONS;
    /**
     * Set by the first permission result, so a later pass through requestDownload shows the
     * rationale dialog instead of asking the system again.
     */
    public boolean hasAskedPermission = false;
    /**
     * Recomputed from the lesson's video URL in showLesson; a non-empty value makes playLesson use
     * the embedded player.
     */
    public String videoId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_details);
        if (getIntent() != null && getIntent().hasExtra("EXTRA_COURSE_OBJECT")) {
            course = getIntent().getParcelableExtra("EXTRA_COURSE_OBJECT");
        }
        if (getIntent() != null && getIntent().hasExtra("EXTRA_SECTION_OBJECT")) {
            section = getIntent().getParcelableExtra("EXTRA_SECTION_OBJECT");
        }
        // Both extras are required; finishing here before any view is bound lets every other
        // method use course and section without null checks.
        if (course == null || section == null) {
            AppUtils.showToast(this, "Details not found");
            finish();
            return;
        }
        fragmentManager = getSupportFragmentManager();
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(section.title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        progressBarView = findViewById(R.id.pbView);
        cardImage = findViewById(R.id.cardImage);
        expandButton = findViewById(R.id.fabExpand);
        lessonNumberText = findViewById(R.id.tvLessonNumber);
        nextButton = findViewById(R.id.llNext);
        previousButton = findViewById(R.id.llPrevious);
        videoContainer = findViewById(R.id.youtubeVideoFragment);
        downloadButton = findViewById(R.id.rlDownload);
        contentWebView = findViewById(R.id.webView);

        cardImage.setOnClickListener(this);
        expandButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);

        // Lesson descriptions are loaded as HTML into this WebView, so script and DOM storage
        // support apply to them.
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.getSettings().setDomStorageEnabled(true);
        contentWebView.getSettings().setAppCacheEnabled(true);
        contentWebView.getSettings().setAllowFileAccess(true);
        contentWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        contentWebView.setScrollbarFadingEnabled(false);

        // The client intercepts every link tap and hides the progress view once a description
        // finishes loading.
        contentWebView.setWebViewClient(new ChapterWebViewClient());

        loadSectionContent();

    }

    /**
     * Shows the loading state, or shows a retry error straight away when there is no network. On
     * status 0 the parsed response is cast to SectionArrayResponse, which depends on parseResponse
     * returning that type for the key it is given. Any other status, or a failure, leaves the
     * error view with the retry listener.
     */
    public final void loadSectionContent() {
        progressBarView.setVisibility(View.VISIBLE);
        progressBarView.showLoading("Loading...");
        if (!AppUtils.isNetworkAvailable(this)) {
            progressBarView.showError("No Internet, Please try again", retryClickListener);
            return;
        }
        CourseSectionContentRequest params = new CourseSectionContentRequest(course.packageId, section.id);
        apiClient.execute(this, params, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse result) {
                try {
                    progressBarView.showError("Oops, something went wrong please try again", retryClickListener);
                } catch (Exception ex) {
                }
            }

            @Override
            public void onResponse(String stringResult) {
                BaseResponse response = AppUtils.parseResponse("GetSectionContentParams", stringResult);
                if (response.status == 0) {
                    // Avoids touching the views of an activity that is closing when the response
                    // arrives late.
                    if (isFinishing()) {
                        return;
                    }
                    progressBarView.setVisibility(View.GONE);
                    SectionArrayResponse objectResponse = (SectionArrayResponse) response;
                    lessons.addAll(objectResponse.sections);
                    // With an empty list showLesson returns at once, leaving currentIndex at -1,
                    // so the play, next and previous actions do nothing.
                    showLesson(0);
                } else {
                    try {
                        progressBarView.showError("Oops, something went wrong please try again", retryClickListener);
                    } catch (Exception ex) {
                    }
                }
            }
        }, false);
    }

    /**
     * Created as a field initializer, so it already exists when loadSectionContent first passes it
     * to the error view.
     */
    public View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadSectionContent();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through the back dispatcher, so it behaves the same as the
        // system back action.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records in userPrefs that the rationale was shown, which stops requestDownload from going
     * straight to the system prompt again. The Give Permission button goes to app settings (result
     * 501) or re-requests (result 2). Cancel, or backing out of the dialog, sets NONE and calls
     * requestDownload, which then only checks the permissions and shows a toast if they are still
     * missing.
     */
    public final void showStoragePermissionDialog() {
        if (permissionDialog != null) {
            try {
                permissionDialog.dismiss();
            } catch (Exception ex) {
            }
        }

        userPrefs.setRationaleShown(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        View view = getLayoutInflater().inflate(R.layout.dialog_permission_dialog, null);
        builder.setView(view);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(HtmlCompat.fromHtml(getString(R.string.message_storage_permission_required), HtmlCompat.FROM_HTML_MODE_COMPACT));
        // Permanently denied permissions can only be granted from the app settings
        boolean openSettings = false;

        // On API 23 and up, a permission that is not granted and for which the system offers no
        // rationale makes the button open settings. For example, a write permission denied with
        // "don't ask again" takes the 501 path.
        for (int i = 0; i < STORAGE_PERMISSIONS.length; i++) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.hasPermission(this, STORAGE_PERMISSIONS[i]) && !shouldShowRequestPermissionRationale(STORAGE_PERMISSIONS[i])) {
                openSettings = true;
                break;
            }
        }
        
        // The builder is made non-cancelable, but setCancelable(true) on the created dialog
        // overrides this, so the back key cancels the dialog and fires the cancel listener.
        builder.setCancelable(false);
        permissionDialog = builder.create();
        permissionDialog.setCancelable(true);
        // The lambda needs an effectively final copy of the loop result.
        boolean finalOpenSettings = openSettings;
        view.findViewById(R.id.btnGivePermission).setOnClickListener(v -> {
            if (finalOpenSettings) {
                AppUtils.openAppSettings(ChapterDetailsActivity.this, 501);
            } else {
                ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 2);
            }
            permissionDialog.dismiss();
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> {
            permissionState = PermissionState.NONE;
            requestDownload();
            permissionDialog.dismiss();

        });
        permissionDialog.setOnCancelListener(dialog -> {
            permissionState = PermissionState.NONE;
            requestDownload();

        });
        try {
            permissionDialog.show();
        } catch (Exception ex) {

        }
        // The window is widened only after show(), so the dialog spans the full width with wrapped
        // height.
        Window window = permissionDialog.getWindow();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    /**
     * In ASK_ALL_PERMISSIONS with permissions missing, the first attempt (no rationale shown yet
     * and no earlier result) issues the system request with code 2. Later attempts show the
     * rationale dialog. Both paths return, and their callbacks re-enter this method.
     */
    public final void requestDownload() {

        if (permissionState == PermissionState.ASK_ALL_PERMISSIONS) {
            if (!AppUtils.hasPermissions(this, STORAGE_PERMISSIONS)) {
                if (permissionState == PermissionState.ASK_ALL_PERMISSIONS && !AppUtils.hasPermissions(this, STORAGE_PERMISSIONS) && !userPrefs.hasShownRationale() && !hasAskedPermission) {
                    ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 2);
                } else {
                    showStoragePermissionDialog();
                }
                return;
            }
        }

        // Reached when the permissions are granted or the state is NONE, so a missing permission
        // here ends in a toast and no further prompt.
        if (!AppUtils.hasPermissions(this, STORAGE_PERMISSIONS)) {
            AppUtils.showToast(this, "Permission not granted");
            return;
        }

        AppUtils.showToast(this, "Downloading Started");
        // Lesson data is read inside the thread, so it uses whatever currentIndex holds when the
        // thread runs.
        new Thread(() -> {
            String url = lessons.get(currentIndex).downloadField;
            String name = "Downloading " + lessons.get(currentIndex).title;
            AppUtils.downloadFile(getApplicationContext(), url,name,"","","");
        }).start();
    }


    /**
     * grantResults are not read; requestDownload checks the permissions again. After a first
     * denial hasAskedPermission becomes true and the rationale dialog follows. A second result,
     * for example after Give Permission, sets NONE, so the next pass only checks the permissions
     * and either downloads or shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            if (hasAskedPermission) {
                permissionState = PermissionState.NONE;
            } else {
                hasAskedPermission = true;
            }
            requestDownload();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 501 is the return from the app settings screen. Prompting is switched off and the
        // permissions are checked once more.
        if (requestCode == 501) {
            permissionState = PermissionState.NONE;
            requestDownload();
        } else if (requestCode == 502) {
            String message = null;
            if (data != null && data.hasExtra("EXTRA_MESSAGE")) {
                message = data.getStringExtra("EXTRA_MESSAGE");
            }
            if (!TextUtils.isEmpty(userPrefs.getSafetyNetResult())) {
                openLesson(currentIndex);
            } else {
                if (userPrefs.prefs.getBoolean("KEY_IS_SAFETY_NET_FAILED", false)) {
                    if (TextUtils.isEmpty(message)) {
                        message = userPrefs.prefs.getString("KEY_SAFETY_NET_FAILED_MESSAGE", null);
                    }
                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.message_safety_net_failed);
                    }
                } else {
                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.message_device_varification_failed);
                    }
                }
                AppUtils.showToast(this, message);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rlDownload) {
            // Each tap on download resets the state, so the user can be prompted again even after
            // an earlier cancel.
            permissionState = PermissionState.ASK_ALL_PERMISSIONS;
            requestDownload();
        } else if (id == R.id.cardImage || id == R.id.fabExpand) {
            playLesson(true, null);
        } else if (id == R.id.llPrevious) {
            // Out-of-range targets are ignored by showLesson; the buttons are also disabled at the
            // two ends of the list.
            showLesson(currentIndex - 1);
        } else if (id == R.id.llNext) {
            showLesson(currentIndex + 1);
        }
    }

    /**
     * openInside is true for taps and false when called back after a signed URL arrives. With a
     * video URL and an extracted videoId, the embedded fragment plays in either mode. With a URL
     * but no id, false launches PlayerActivity and true fetches a signed URL through openLesson.
     * With no URL, false shows an error toast and true goes to openLesson.
     */
    public void playLesson(boolean openInside, String contentViewId) {
        if(lessons == null || currentIndex < 0 || currentIndex >= lessons.size())
            return;
        Lesson lesson = lessons.get(currentIndex);

        if(!TextUtils.isEmpty(lesson.videoUrl)){
            if (!TextUtils.isEmpty(videoId)) {
                videoContainer.setVisibility(View.VISIBLE);
                // The fragment is created once and reused for later lessons; showLesson only
                // releases it and clears its video.
                if (videoFragment == null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    videoFragment = new VideoPlayerFragment();
                    videoFragment.cuePending = true;
                    videoFragment.playOnInit = true;

                    fragmentTransaction.add(R.id.youtubeVideoFragment, videoFragment, "Video");
                    fragmentTransaction.commit();
                }
                hideVideoPlayer();
                videoFragment.setVideo(videoId);
                return;
            }
            if (!openInside) {
                videoContainer.setVisibility(View.GONE);
                if (videoFragment != null) {
                    videoFragment.setVideo(null);
                }
                // The external player receives the URL as intent data, with an mp4 extension, a
                // custom action, the server's second string as contentViewId, and the lesson id.
                Intent intent = new Intent(this, PlayerActivity.class);
                Uri uri = Uri.parse(lesson.videoUrl);
                intent.setData(uri).putExtra("extension", "mp4").setAction("com.evsario.insight.action.VIEW");
                intent.putExtra("contentViewId", contentViewId);
                intent.putExtra("lessonId", lesson.id);
                startActivity(intent);
                return;
            }
        } else if(!openInside){
            AppUtils.showToast(this, getString(R.string.message_other_internet_error_response));
            return;
        }
        openLesson(currentIndex);
    }

    /**
     * Gates are checked in this order: stored safety-net failure, index range, terms acceptance,
     * network, stored safety-net result. Only after all of them does it request a signed URL for
     * the lesson.
     */
    public final void openLesson(final int index) {
        // A recorded failure blocks every lesson, and this check runs before the index is
        // validated.
        if (userPrefs.prefs.getBoolean("KEY_IS_SAFETY_NET_FAILED", false)) {
            String message = userPrefs.prefs.getString("KEY_SAFETY_NET_FAILED_MESSAGE", null);
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.message_safety_net_failed);
            }
            AppUtils.showToast(this, message);
            return;
        }
        if (index < 0 || index >= lessons.size()) {
            return;
        }
        if (!userPrefs.prefs.getBoolean("IS_SHOWN_TERM_AND_CONDITION", false)) {
            if (permissionDialog != null) {
                try {
                    permissionDialog.dismiss();
                } catch (Exception ignored) {

                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            View view = getLayoutInflater().inflate(R.layout.dialog_terms_and_condition, null);
            builder.setView(view);
            TextView tvMessage = view.findViewById(R.id.tvMessage);
            tvMessage.setText(HtmlCompat.fromHtml(getString(R.string.message_terms_and_condition_1), HtmlCompat.FROM_HTML_MODE_COMPACT));
            builder.setCancelable(true);
            TextView tvAgreeText = view.findViewById(R.id.tvAgreeText);
            String agreeMessage = getString(R.string.message_terms_and_condition_2);
            SpannableString spannableString = new SpannableString(agreeMessage);
            // The blue span runs from the first "Terms" to the end, so the string resource must
            // contain that word; indexOf returning -1 would give an invalid span start.
            spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), agreeMessage.indexOf("Terms"), agreeMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvAgreeText.setText(spannableString);
            tvAgreeText.setOnClickListener(v -> AppUtils.openUrl(this, "https://courses.example/static/terms-and-conditions"));
            permissionDialog = builder.create();

            permissionDialog.setCancelable(true);

            view.findViewById(R.id.btnAccent).setOnClickListener(v -> {
                // commit() writes the flag synchronously, so the recursive openLesson call passes
                // the terms gate instead of showing the dialog again.
                userPrefs.prefs.edit().putBoolean("IS_SHOWN_TERM_AND_CONDITION", true).commit();
                openLesson(index);
                permissionDialog.dismiss();
            });
            try {
                permissionDialog.show();
            } catch (Exception ex) {
            }

            Window window = permissionDialog.getWindow();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            return;
        }
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(this, getString(R.string.message_no_internet_error_response));
            return;
        }
        // With no stored result, the checker activity runs first and onActivityResult with 502
        // retries the current lesson.
        if (TextUtils.isEmpty(userPrefs.getSafetyNetResult())) {
            final Intent intent = new Intent(ChapterDetailsActivity.this, SafetyNetCheckerActivity.class);
            startActivityForResult(intent, 502);
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.label_loading));
        progressDialog.setCancelable(true);
        if (progressDialog != null)
            progressDialog.show();
        // The callback keeps this lesson object and updates its videoUrl, even if the user moves
        // to another lesson while the request is pending.
        final Lesson lesson = lessons.get(index);
        SignedUrlRequest params = new SignedUrlRequest(lesson.id);
        apiClient.execute(this, params, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse result) {
                try {
                    progressDialog.dismiss();
                }catch (Exception ex){}
                if (isFinishing()) {
                    return;
                }
                // A server-provided message is shown when present; otherwise a generic string
                // resource is used.
                if (TextUtils.isEmpty(result.message))
                    AppUtils.showToast(ChapterDetailsActivity.this, getString(R.string.message_other_internet_error_response));
                else AppUtils.showToast(ChapterDetailsActivity.this, result.message);
            }

            @Override
            public void onResponse(String stringResult) {
                try {
                    progressDialog.dismiss();
                }catch (Exception ex){}
                if (isFinishing()) {
                    return;
                }
                // Success needs status 0 and a first string that, once trimmed, matches WEB_URL.
                // The untrimmed value becomes the lesson's videoUrl and the second string becomes
                // the contentViewId. Every other outcome falls through to the generic toast.
                BaseResponse response = AppUtils.parseResponse("GetSignedVideoUrlParams", stringResult);
                if (response.status == 0) {
                    if(isFinishing()) {
                        return;
                    }
                    TwoStringResponse objectResponse = (TwoStringResponse) response;
                    String url = objectResponse.first.trim();
                    if (Patterns.WEB_URL.matcher(url).matches()) {
                        lesson.videoUrl = objectResponse.first;
                        playLesson(false, objectResponse.second);
                        return;
                    }
                }
                AppUtils.showToast(ChapterDetailsActivity.this, getString(R.string.message_other_internet_error_response));

            }
        }, false);
    }

    /**
     * Ignores out-of-range indexes, so next and previous stop at the ends. With three lessons,
     * index 0 disables Previous (alpha 0.5) and index 2 disables Next; with a single lesson both
     * are disabled. The label shows the 1-based number, for example 1 for index 0.
     */
    public final void showLesson(int index) {
        if (index < 0 || index >= lessons.size()) {
            return;
        }
        currentIndex = index;
        if (currentIndex == 0) {
            previousButton.setEnabled(false);
            previousButton.setAlpha(0.5f);
        } else {
            previousButton.setEnabled(true);
            previousButton.setAlpha(1f);
        }
        if (currentIndex == lessons.size() - 1) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.5f);
        } else {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1f);
        }
        lessonNumberText.setText(getString(R.string.label_lessons_index, (currentIndex + 1)));

        // Resets the player area to the thumbnail state and releases any playing video before the
        // new lesson's data is applied.
        videoContainer.setVisibility(View.GONE);
        cardImage.setVisibility(View.VISIBLE);
        expandButton.setVisibility(View.VISIBLE);
        if (videoFragment != null) {
            videoFragment.release();
            videoFragment.setVideo(null);
        }

        videoId = AppUtils.extractVideoId(lessons.get(currentIndex).videoUrl);
        if (TextUtils.isEmpty(lessons.get(currentIndex).description)) {
            contentWebView.setVisibility(View.GONE);
        } else {
            contentWebView.setVisibility(View.VISIBLE);
            // Loaded with a null base URL as UTF-8 HTML; an empty description hides the WebView
            // instead.
            contentWebView.loadDataWithBaseURL(null, lessons.get(currentIndex).description, "text/html", "UTF-8", null);
        }
        if (TextUtils.isEmpty(lessons.get(currentIndex).downloadField)) {
            downloadButton.setVisibility(View.GONE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
        }
        // The course image is the fallback thumbnail. It is replaced whenever a video id
        // exists.
        String thumbnail = course.image;
        if (!TextUtils.isEmpty(videoId)) {
            thumbnail = AppUtils.getVideoThumbnailUrl(videoId);
        }
        if (!TextUtils.isEmpty(thumbnail)) {
            RequestOptions requestOptions = new RequestOptions();
            Glide.with(this)
                    .load(thumbnail)
                    .apply(requestOptions)
                    .into(cardImage);
        } else {
            // Resource 0 clears the image when there is neither a course image nor a video
            // thumbnail.
            cardImage.setImageResource(0);
        }
    }


    /**
     * Read by requestDownload and written by onClick, the dialog buttons, and both result
     * callbacks.
     */
    public enum PermissionState {
        NONE, ASK_ALL_PERMISSIONS
    }


    /**
     * Hides the expand button entirely, while INVISIBLE keeps the thumbnail's layout space under
     * the video container; exceptions from the view calls are swallowed.
     */
    public final synchronized void hideVideoPlayer() {
        try {
            expandButton.setVisibility(View.GONE);
            cardImage.setVisibility(View.INVISIBLE);
        } catch (Exception e) {

        }
    }

    /**
     * Clears the background and scrolls to the top when a description finishes loading, then
     * repeats the scroll on contentWebView 300 ms later and hides the progress view.
     */
    public class ChapterWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            view.setBackground(null);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.scrollTo(0, 0);
            view.setVisibility(View.VISIBLE);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(contentWebView!=null){
                        contentWebView.scrollTo(0,0);
                    }
                }
            }, 300);

            progressBarView.hide();
            super.onPageFinished(view, url);
        }

        /**
         * Handles the String-based callback; any scheme starting with "http" goes to
         * AppUtils.openUrl, and any other scheme, such as mailto, goes to an ACTION_VIEW intent
         * only when an activity resolves it. Returning true means the WebView never navigates
         * itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String request) {
            Uri uri = Uri.parse(request);
            if (!TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().startsWith("http")) {
                AppUtils.openUrl(ChapterDetailsActivity.this, uri.toString());
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
            return true;
        }

        /**
         * Both error overrides only defer to the default handling, so a failed load leaves the
         * view as it is.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

        }

        /**
         * Uses the same routing as the String overload, with the URL taken from the
         * WebResourceRequest.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (!TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().startsWith("http")) {
                AppUtils.openUrl(ChapterDetailsActivity.this, uri.toString());
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
            return true;
        }
    }
}

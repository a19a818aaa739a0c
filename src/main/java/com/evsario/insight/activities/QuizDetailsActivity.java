/*
 * Shows one quiz of a course before it is taken: the quiz description HTML goes into a WebView,
 * quiz details from the server set the call-to-action text, and the question list is prefetched in
 * the background. Tapping the main card follows one path: resubmit a pending attempt saved in
 * preferences (submitLastQuiz), fetch questions if none are held yet (loadQuestions), or start the
 * attempt on the server (startQuiz) and hand everything to TakeQuizActivity. A second path
 * downloads the question PDF and is gated by a storage-permission flow built from permissionState,
 * permissionRequested and a preference flag. One statusDialog field is shared by the three dialogs
 * and one progressDialog field by loadQuestions and startQuiz, so each new dialog dismisses or
 * replaces the one before it.
 */
package com.evsario.insight.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import androidx.core.text.HtmlCompat;

import app.util.AppUtils;

import app.net.ApiResponseHandler;
import app.model.CoursePackage;
import app.model.Question;
import app.model.Quiz;
import app.model.QuizResult;
import app.network.request.QuestionRequest;
import app.network.request.QuizDataRequest;
import app.network.request.SubmitQuizSolutionRequest;
import app.network.request.SubmitSolutionRequest;
import app.network.response.BaseResponse;
import app.network.response.SectionListResponse;
import app.network.response.SingleKeyResponse;
import app.network.response.SingleSectionResponse;
import app.storage.UserPreferences;
import app.ui.activity.BaseActivity;

import com.evsario.insight.AppController;
import com.evsario.insight.R;
import com.evsario.insight.widget.CustomProgressBarView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuizDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both storage permissions are checked and requested together as one set, so the download path
     * proceeds only when every entry is granted.
     */
    public static final String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Filled by loadQuestions from the server's section list; the main card handler treats null or
     * empty as "not fetched yet", and startQuiz forwards it to TakeQuizActivity.
     */
    public ArrayList<Question> questionList;
    public CoursePackage course = null;
    public ProgressDialog progressDialog;
    /**
     * Taken from the launching intent and required by onCreate; quizDetails below is the server
     * copy that carries the attempt counts.
     */
    public Quiz quiz = null;
    public CustomProgressBarView progressBarView;
    /**
     * Holds whichever dialog is showing now (permission, submitting, or submit failed); every
     * method that shows one first dismisses the current one so only one is on screen.
     */
    public AlertDialog statusDialog;
    public View loadingLayout;
    public ProgressBar loadingProgressBar;
    public TextView loadingText;
    public View mainCard;
    public Quiz quizDetails = null;
    public TextView timeView;
    public TextView questionCountView;
    public TextView ctaText;
    public WebView webView;
    /**
     * Becomes true after the first system permission result, so startDownload shows the
     * explanatory dialog instead of asking the system again.
     */
    public boolean permissionRequested = false;
    /**
     * ASK_ALL_PERMISSIONS lets startDownload ask for missing permissions; NONE makes it only
     * report the outcome, which ends the ask loop after a cancel, a settings return or a second
     * result.
     */
    public PermissionState permissionState = PermissionState.ASK_ALL_PERMISSIONS;

    /**
     * Shows the description only once it has rendered and sends every link tap out of the WebView
     * instead of navigating inside it.
     */
    public class QuizWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            // Clearing the background makes the rendered HTML sit on the activity's own background
            // instead of the WebView's default.
            webView.setBackground(null);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.scrollTo(0, 0);
            webView.setVisibility(View.VISIBLE);
            // A second scroll to the top 300 ms later covers layout that is still settling after
            // the page finishes; the field is re-read and null-checked because the callback runs
            // later.
            webView.postDelayed(() -> {
                WebView currentWebView = QuizDetailsActivity.this.webView;
                if (currentWebView != null) {
                    currentWebView.scrollTo(0, 0);
                }
            }, 300);
            // Ends the loading indicator that onCreate started before loadDataWithBaseURL.
            QuizDetailsActivity.this.progressBarView.hide();
            super.onPageFinished(webView, url);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            Uri url = webResourceRequest.getUrl();
            // startsWith("http") covers both http and https. Those go to AppUtils.openUrl, and any other
            // scheme goes to a VIEW intent.
            if (!TextUtils.isEmpty(url.getScheme()) && url.getScheme().startsWith("http")) {
                AppUtils.openUrl(QuizDetailsActivity.this, url.toString());
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                if (intent.resolveActivity(QuizDetailsActivity.this.getPackageManager()) != null) {
                    QuizDetailsActivity.this.startActivity(intent);
                }
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Uri uri = Uri.parse(url);
            if (!TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().startsWith("http")) {
                AppUtils.openUrl(QuizDetailsActivity.this, uri.toString());
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(QuizDetailsActivity.this.getPackageManager()) != null) {
                    QuizDetailsActivity.this.startActivity(intent);
                }
            }
            return true;
        }
    }

    public enum PermissionState {
        NONE,
        ASK_ALL_PERMISSIONS
    }

    /**
     * Static helper that replaces statusDialog with a "submission failed" dialog whose card tap
     * retries submitLastQuiz with the same attempt JSON, so the user can retry until it goes
     * through or cancel it away.
     */
    public static void showSubmitFailedDialog(QuizDetailsActivity quizDetailsActivity, JSONObject attemptData) {
        if (quizDetailsActivity.statusDialog != null) {
            try {
                quizDetailsActivity.statusDialog.dismiss();
            } catch (Exception unused) {
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(quizDetailsActivity, R.style.AppCompatAlertDialogStyle);
        View dialogView = quizDetailsActivity.getLayoutInflater().inflate(R.layout.dialog_submitting_test_failed, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        quizDetailsActivity.statusDialog = builder.create();
        ((TextView) dialogView.findViewById(R.id.tvTitle)).setText(R.string.message_pending_submission_failed);
        quizDetailsActivity.statusDialog.setCancelable(true);
        dialogView.findViewById(R.id.cvMainCard).setOnClickListener(view -> quizDetailsActivity.submitLastQuiz(attemptData));
        try {
            // show() is wrapped because it can throw if the activity window is no longer valid;
            // the failure is ignored.
            quizDetailsActivity.statusDialog.show();
        } catch (Exception unused2) {
        }
        // Window attributes are copied and then widened after show() so the dialog spans the full
        // screen width and fits its content in height.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = quizDetailsActivity.statusDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Fetches server details for this quiz and decides whether the main card can be tapped. While
     * it runs the loading layout shows progress; on failure the progress bar is hidden and the
     * text reads "try again", which the loadingText click listener in onCreate uses as its cue to
     * call this again.
     */
    public final void loadQuizDetails() {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(this, getString(R.string.message_no_internet_error_response));
            return;
        }
        this.loadingLayout.setVisibility(View.VISIBLE);
        this.loadingProgressBar.setVisibility(View.VISIBLE);
        this.loadingText.setText(R.string.message_loading_quiz_detail);
        // Needs course and quiz to be non-null, which onCreate guarantees before calling this.
        QuizDataRequest request = new QuizDataRequest(this.course.packageId, this.quiz.id);
        apiClient.execute(this, request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse errorResponse) {
                // Every callback checks isFinishing first, because the response can arrive after
                // the user has left the screen.
                if (!QuizDetailsActivity.this.isFinishing()) {
                    try {
                        QuizDetailsActivity.this.loadingProgressBar.setVisibility(View.GONE);
                        QuizDetailsActivity.this.loadingText.setText(R.string.message_try_again);
                        AppUtils.showToast(QuizDetailsActivity.this, QuizDetailsActivity.this.getString(R.string.message_other_internet_error_response));
                    } catch (Exception unused) {
                    }
                }
            }

            @Override
            public void onResponse(String json) {
                if (!QuizDetailsActivity.this.isFinishing()) {
                    BaseResponse response = AppUtils.parseResponse("GetQuizDetailsParams", json);
                    if (response.status == 0) {
                        QuizDetailsActivity.this.quizDetails = ((SingleKeyResponse) response).key;
                        Quiz.QuizAttemptInfo attemptInfo = QuizDetailsActivity.this.quizDetails.attemptInfo;
                        // With attemptCount 3 allowed: userAttemptCount 0 gives "Start", 1 or 2
                        // gives "Re-attempt", and 3 gives "already attempted" with the card
                        // disabled. A missing attemptInfo is treated the same as having no
                        // attempts left.
                        if (attemptInfo != null) {
                            int attemptCount = QuizDetailsActivity.this.quizDetails.attemptCount;
                            int userAttemptCount = attemptInfo.userAttemptCount;
                            if (attemptCount > userAttemptCount) {
                                QuizDetailsActivity.this.ctaText.setText(userAttemptCount == 0 ? R.string.label_start : R.string.label_re_attempt);
                                QuizDetailsActivity.this.mainCard.setEnabled(true);
                            } else {
                                QuizDetailsActivity.this.ctaText.setText(R.string.label_already_attempted);
                                QuizDetailsActivity.this.mainCard.setEnabled(false);
                            }
                        } else {
                            QuizDetailsActivity.this.ctaText.setText(R.string.label_already_attempted);
                            QuizDetailsActivity.this.mainCard.setEnabled(false);
                        }
                        // The card becomes visible only on this success path, so a failed load
                        // leaves just the retry text.
                        QuizDetailsActivity.this.loadingLayout.setVisibility(View.GONE);
                        QuizDetailsActivity.this.mainCard.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            AppUtils.showToast(QuizDetailsActivity.this, QuizDetailsActivity.this.getString(R.string.message_other_internet_error_response));
                            QuizDetailsActivity.this.loadingProgressBar.setVisibility(View.GONE);
                            QuizDetailsActivity.this.loadingText.setText(R.string.message_try_again);
                        } catch (Exception unused) {
                        }
                    }
                }
            }
        }, false);
    }

    /**
     * Explains why storage access is needed and offers a button that either asks the system again
     * or opens app settings. It sets the ever-shown preference, which startDownload reads so that
     * a later tap comes straight here instead of going to the system prompt.
     */
    public final void showPermissionDialog() {
        if (this.statusDialog != null) {
            try {
                this.statusDialog.dismiss();
            } catch (Exception unused) {
            }
        }
        userPrefs.setEverShownPermissionDialog(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_permission_dialog, null);
        builder.setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.tvMessage)).setText(HtmlCompat.fromHtml(getString(R.string.message_storage_permission_required), HtmlCompat.FROM_HTML_MODE_COMPACT));
        String[] permissions = STORAGE_PERMISSIONS;
        boolean goToSettings = false;
        int length = permissions.length;
        int i = 0;
        // A permission that is denied without a rationale can only be granted from the app settings
        while (true) {
            if (i >= length) {
                break;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.hasPermission(this, permissions[i]) && !shouldShowRequestPermissionRationale(permissions[i])) {
                goToSettings = true;
                break;
            } else {
                i++;
            }
        }
        builder.setCancelable(false);
        this.statusDialog = builder.create();
        this.statusDialog.setCancelable(true);
        // Copied into an effectively final local so the lambda below can capture it.
        boolean finalGoToSettings = goToSettings;
        dialogView.findViewById(R.id.btnGivePermission).setOnClickListener(view -> {
            if (finalGoToSettings) {
                // Request code 501 is matched in onActivityResult, which resumes the download
                // check when the user returns from settings.
                AppUtils.openAppSettings(QuizDetailsActivity.this, 501);
            } else {
                // Request code 2 is matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(QuizDetailsActivity.this, STORAGE_PERMISSIONS, 2);
            }
            statusDialog.dismiss();
        });
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(view -> {
            // Setting NONE before startDownload makes it only report the current permission state
            // instead of asking again.
            permissionState = PermissionState.NONE;
            startDownload();
            // dismiss() does not fire the cancel listener below, so startDownload runs once on
            // this path.
            statusDialog.dismiss();
        });
        // Back press or a tap outside cancels the dialog, and that is handled the same way as the
        // Cancel button.
        this.statusDialog.setOnCancelListener(dialogInterface -> {
            permissionState = PermissionState.NONE;
            startDownload();
        });
        try {
            this.statusDialog.show();
        } catch (Exception unused2) {
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = this.statusDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Drives the PDF download through the permission steps. With state ASK_ALL_PERMISSIONS and
     * permissions missing: if the explanatory dialog was never shown and no system request was
     * made, it asks the system (code 2); otherwise it shows showPermissionDialog. With state NONE
     * it only toasts a refusal or starts the download. Example: first tap, system prompt denied,
     * then onRequestPermissionsResult sets permissionRequested and calls this again, which now
     * shows the dialog.
     */
    public final void startDownload() {
        String[] permissions = STORAGE_PERMISSIONS;
        boolean askSystem = false;
        if (this.permissionState == PermissionState.ASK_ALL_PERMISSIONS && !AppUtils.hasPermissions(this, permissions)) {
            // Re-tests the outer conditions and adds the two "never asked before" checks;
            // askSystem is true only on the first attempt.
            if (!(this.permissionState != PermissionState.ASK_ALL_PERMISSIONS || AppUtils.hasPermissions(this, permissions) || userPrefs.hasEverShownPermissionDialog() || this.permissionRequested)) {
                askSystem = true;
            }
            if (askSystem) {
                ActivityCompat.requestPermissions(this, permissions, 2);
                return;
            }
            showPermissionDialog();
        } else if (!AppUtils.hasPermissions(this, permissions)) {
            AppUtils.showToast(this, "Permission not granted");
        } else {
            AppUtils.showToast(this, "Downloading Started");
            // downloadFile runs on a new background thread, and the toast is shown before the
            // download is known to succeed.
            new Thread(() -> {
                String pdfUrl = quiz.questionPdf;
                AppUtils.downloadFile(getApplicationContext(), pdfUrl, "Downloading " + quiz.title, "", "", "");
            }).start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 501) {
            return;
        }
        this.permissionState = PermissionState.NONE;
        startDownload();
    }

    @Override
    public void onClick(View view) {
        // Each download tap resets the state to ASK_ALL_PERMISSIONS, so a user who cancelled
        // earlier is asked again.
        if (view.getId() == R.id.rlDownload) {
            this.permissionState = PermissionState.ASK_ALL_PERMISSIONS;
            startDownload();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_quiz_details);
        if (getIntent() != null && getIntent().hasExtra("EXTRA_COURSE_OBJECT")) {
            this.course = getIntent().getParcelableExtra("EXTRA_COURSE_OBJECT");
        }
        if (getIntent() != null && getIntent().hasExtra("EXTRA_QUIZ_OBJECT")) {
            this.quiz = getIntent().getParcelableExtra("EXTRA_QUIZ_OBJECT");
        }
        if (this.course == null || this.quiz == null) {
            AppUtils.showToast(this, "Details not found");
            finish();
            return;
        }
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(this.quiz.title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.progressBarView = findViewById(R.id.pbView);
        this.questionCountView = findViewById(R.id.tvQuestionCount);
        this.timeView = findViewById(R.id.tvTime);
        this.webView = findViewById(R.id.webView);
        this.loadingLayout = findViewById(R.id.llLoading);
        this.loadingProgressBar = findViewById(R.id.pbViewProgress);
        this.loadingText = findViewById(R.id.tvProgress);
        this.mainCard = findViewById(R.id.cvMainCard);
        this.ctaText = findViewById(R.id.tvCTA);
        findViewById(R.id.rlDownload).setOnClickListener(this);
        // The card decides what to do from stored state each time it is tapped. A saved attempt
        // JSON containing "id" is submitted first. Otherwise it loads questions (which then start
        // the quiz) when none are held, or starts the quiz directly when the prefetch already
        // filled questionList.
        this.mainCard.setOnClickListener(view -> {
            JSONObject attemptData;
            try {
                // Defaults to "{}" so a missing preference parses to an object without "id"; a
                // parse error yields null and falls through to the question path.
                attemptData = new JSONObject(UserPreferences.getInstance(AppController.instance).prefs.getString("KEY_LAST_ATTEMPTED_QUIZ_DATA", "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
                attemptData = null;
            }
            if (attemptData != null && attemptData.has("id")) {
                submitLastQuiz(attemptData);
            } else if (questionList == null || questionList.isEmpty()) {
                loadQuestions(false);
            } else {
                startQuiz();
            }
        });
        this.loadingText.setOnClickListener(view -> {
            // A hidden progress bar means the last details load failed, so the text acts as a
            // retry button; while a load is running, taps are ignored.
            if (loadingProgressBar.getVisibility() != View.VISIBLE) {
                loadQuizDetails();
            }
        });
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.setScrollbarFadingEnabled(false);
        this.webView.setWebViewClient(new QuizWebViewClient());
        // An empty description hides both the WebView and its loading indicator, since
        // onPageFinished would never come to hide the indicator.
        if (TextUtils.isEmpty(this.quiz.description)) {
            this.webView.setVisibility(View.GONE);
            this.progressBarView.setVisibility(View.GONE);
        } else {
            this.webView.setVisibility(View.VISIBLE);
            this.progressBarView.showLoading(getString(R.string.label_loading));
            // A null base URL with inline HTML renders the description text directly rather than
            // fetching a page.
            this.webView.loadDataWithBaseURL(null, this.quiz.description, "text/html", "UTF-8", null);
        }
        this.questionCountView.setText(this.quiz.questionCount + "");
        this.timeView.setText(this.quiz.duration + "");
        // Prefetch with silent=true: no dialog, no toasts, and no quiz start. It only fills
        // questionList for the first tap.
        loadQuestions(true);
        loadQuizDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar up arrow goes through the back dispatcher so it behaves exactly like the
        // system back action.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The first result only sets permissionRequested, so startDownload moves on to the
        // explanatory dialog. A later result, which comes after that dialog asked again, sets NONE
        // so startDownload just reports granted or denied.
        if (requestCode == 2) {
            if (this.permissionRequested) {
                this.permissionState = PermissionState.NONE;
            } else {
                this.permissionRequested = true;
            }
            startDownload();
        }
    }

    /**
     * silent marks a background fetch. With silent false, a progress dialog and error toasts are
     * shown, and the quiz starts once the questions arrive.
     */
    public final void loadQuestions(boolean silent) {
        if (!AppUtils.isNetworkAvailable(this)) {
            if (!silent) {
                AppUtils.showToast(this, getString(R.string.message_no_internet_error_response));
            }
            return;
        }
        // The progress dialog is created only when not silent, so in silent mode progressDialog
        // may still be null or point to an older dialog; the callbacks below touch it inside try
        // blocks.
        if (!silent) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(getString(R.string.label_loading));
            this.progressDialog.setCancelable(true);
            if (this.progressDialog != null) {
                this.progressDialog.show();
            }
        }
        // Argument order here is quiz id then package id, the reverse of QuizDataRequest.
        QuestionRequest request = new QuestionRequest(this.quiz.id, this.course.packageId);
        apiClient.execute(this, request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse errorResponse) {
                if (!QuizDetailsActivity.this.isFinishing()) {
                    try {
                        if (QuizDetailsActivity.this.progressDialog.isShowing()) {
                            QuizDetailsActivity.this.progressDialog.dismiss();
                        }
                        if (!silent) {
                            AppUtils.showToast(QuizDetailsActivity.this, QuizDetailsActivity.this.getString(R.string.message_other_internet_error_response));
                        }
                    } catch (Exception unused) {
                    }
                }
            }

            @Override
            public void onResponse(String json) {
                if (!QuizDetailsActivity.this.isFinishing()) {
                    BaseResponse response = AppUtils.parseResponse("GetQuizQuestionsParams", json);
                    if (response.status == 0) {
                        // Stored in both modes, so a silent prefetch lets the next card tap skip
                        // straight to startQuiz.
                        QuizDetailsActivity.this.questionList = ((SectionListResponse) response).sections;
                        if (!silent) {
                            // startQuiz shows its own dialog in this one's place
                            QuizDetailsActivity.this.progressDialog.dismiss();
                            QuizDetailsActivity.this.startQuiz();
                        }
                    } else {
                        try {
                            if (QuizDetailsActivity.this.progressDialog.isShowing()) {
                                QuizDetailsActivity.this.progressDialog.dismiss();
                            }
                            if (!silent) {
                                AppUtils.showToast(QuizDetailsActivity.this, QuizDetailsActivity.this.getString(R.string.message_other_internet_error_response));
                            }
                        } catch (Exception unused) {
                        }
                    }
                }
            }
        }, false);
    }

    /**
     * Sends an attempt that was saved earlier but never submitted, showing a non-blocking
     * "submitting" dialog in statusDialog. A failure or non-zero status toasts the server message,
     * or a default text when it is empty, and swaps in the retry dialog from
     * showSubmitFailedDialog. Success continues into the normal start flow.
     */
    public final void submitLastQuiz(JSONObject attemptData) {
        if (!isFinishing()) {
            if (!AppUtils.isNetworkAvailable(this)) {
                AppUtils.showToast(this, getString(R.string.message_no_internet_error_response));
                return;
            }
            if (this.statusDialog != null) {
                try {
                    this.statusDialog.dismiss();
                } catch (Exception unused) {
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_submitting_test, null);
            builder.setView(dialogView);
            builder.setCancelable(true);
            this.statusDialog = builder.create();
            ((TextView) dialogView.findViewById(R.id.tvTitle)).setText(R.string.message_submitting_last_quiz);
            this.statusDialog.setCancelable(true);
            try {
                this.statusDialog.show();
            } catch (Exception unused2) {
            }
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = this.statusDialog.getWindow();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            this.loadingProgressBar.setVisibility(View.VISIBLE);
            SubmitSolutionRequest request = new SubmitSolutionRequest(attemptData);
            apiClient.execute(this, request, new ApiResponseHandler.ResponseCallback() {
                @Override
                public void onFailure(BaseResponse errorResponse) {
                    if (!QuizDetailsActivity.this.isFinishing()) {
                        try {
                            QuizDetailsActivity.this.loadingProgressBar.setVisibility(View.GONE);
                            if (TextUtils.isEmpty(errorResponse.message)) {
                                AppUtils.showToast(QuizDetailsActivity.this, "Quiz Submission failed, Try Again");
                            } else {
                                AppUtils.showToast(QuizDetailsActivity.this, errorResponse.message);
                            }
                            QuizDetailsActivity.showSubmitFailedDialog(QuizDetailsActivity.this, attemptData);
                        } catch (Exception unused) {
                        }
                    }
                }

                @Override
                public void onResponse(String json) {
                    if (!QuizDetailsActivity.this.isFinishing()) {
                        BaseResponse response = AppUtils.parseResponse("GetQuizSolutionParams", json);
                        if (response.status == 0) {
                            UserPreferences preferences = UserPreferences.getInstance(AppController.instance);
                            // The saved attempt is cleared only after the server accepts it, so a
                            // failed submission stays stored and is retried on the next card tap.
                            preferences.setLastAttemptedQuizData("{}");
                            try {
                                QuizDetailsActivity.this.statusDialog.dismiss();
                            } catch (Exception unused) {
                            }
                            // performClick re-runs the card handler, which now finds no saved
                            // attempt and goes on to load questions or start the quiz, so one tap
                            // carries the user from resubmission into a new attempt.
                            if (QuizDetailsActivity.this.statusDialog != null) {
                                QuizDetailsActivity.this.mainCard.performClick();
                                return;
                            }
                            return;
                        }
                        if (TextUtils.isEmpty(response.message)) {
                            AppUtils.showToast(QuizDetailsActivity.this, "Quiz Submission failed, Try Again");
                        } else {
                            AppUtils.showToast(QuizDetailsActivity.this, response.message);
                        }
                        QuizDetailsActivity.showSubmitFailedDialog(QuizDetailsActivity.this, attemptData);
                    }
                }
            }, false);
        }
    }

    /**
     * Asks the server to open an attempt for this quiz and, on status 0, launches TakeQuizActivity
     * with the returned result object, the course, the quiz and the question list. It shows both
     * the inline loading layout and a progress dialog; on failure the inline text switches to "try
     * again".
     */
    public final void startQuiz() {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(this, getString(R.string.message_no_internet_error_response));
            return;
        }
        this.loadingLayout.setVisibility(View.VISIBLE);
        this.loadingProgressBar.setVisibility(View.VISIBLE);
        this.loadingText.setText(R.string.message_loading_quiz_detail);
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getString(R.string.label_loading));
        this.progressDialog.setCancelable(true);
        if (this.progressDialog != null) {
            this.progressDialog.show();
        }
        SubmitQuizSolutionRequest request = new SubmitQuizSolutionRequest(this.quiz.id, this.course.packageId);
        apiClient.execute(this, request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse errorResponse) {
                if (!QuizDetailsActivity.this.isFinishing()) {
                    try {
                        if (QuizDetailsActivity.this.progressDialog.isShowing()) {
                            QuizDetailsActivity.this.progressDialog.dismiss();
                        }
                        QuizDetailsActivity.this.loadingProgressBar.setVisibility(View.GONE);
                        QuizDetailsActivity.this.loadingText.setText(R.string.message_try_again);
                        AppUtils.showToast(QuizDetailsActivity.this, QuizDetailsActivity.this.getString(R.string.message_other_internet_error_response));
                    } catch (Exception unused) {
                    }
                }
            }

            @Override
            public void onResponse(String json) {
                if (!QuizDetailsActivity.this.isFinishing()) {
                    BaseResponse response = AppUtils.parseResponse("GetQuizSolutionParams", json);
                    if (response.status == 0) {
                        QuizResult solution = ((SingleSectionResponse) response).section;
                        Intent intent = new Intent(QuizDetailsActivity.this, TakeQuizActivity.class);
                        intent.putExtra("EXTRA_SOLUTION_OBJECT", solution);
                        intent.putExtra("EXTRA_COURSE_OBJECT", QuizDetailsActivity.this.course);
                        intent.putExtra("EXTRA_QUIZ_OBJECT", QuizDetailsActivity.this.quiz);
                        // questionList can be null here only if startQuiz is reached some other
                        // way; the card handler and loadQuestions call it only after the list is
                        // filled.
                        intent.putExtra("EXTRA_QUIZ_QUESTION_LIST", QuizDetailsActivity.this.questionList);
                        QuizDetailsActivity.this.progressDialog.dismiss();
                        // Request code 502 goes with the launch, but finish() follows at once, so
                        // this screen leaves the back stack and the quiz screen stands alone.
                        QuizDetailsActivity.this.startActivityForResult(intent, 502);
                        QuizDetailsActivity.this.finish();
                        return;
                    }
                    try {
                        if (QuizDetailsActivity.this.progressDialog.isShowing()) {
                            QuizDetailsActivity.this.progressDialog.dismiss();
                        }
                        AppUtils.showToast(QuizDetailsActivity.this, QuizDetailsActivity.this.getString(R.string.message_other_internet_error_response));
                        QuizDetailsActivity.this.loadingProgressBar.setVisibility(View.GONE);
                        QuizDetailsActivity.this.loadingText.setText(R.string.message_try_again);
                    } catch (Exception unused) {
                    }
                }
            }
        });
    }
}

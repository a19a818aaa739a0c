/*
 * Shows one subjective quiz: its HTML description in a WebView, and five numbered step cards for
 * downloading the question paper, downloading the answer booklet, uploading an answer PDF,
 * downloading the evaluated copy and downloading the model answer. onCreate starts two network
 * loads at the same time, one for quiz details and one for the user's submitted solution. Each
 * success calls refreshActionButtons, which does nothing until both have finished and then enables
 * or disables the cards. Download clicks go through startDownload's storage-permission flow. A
 * picked PDF goes to MultipartUploader, whose listener calls submitSolution once the upload is
 * done. The progressDialog and currentDialog fields are shared across these paths, and each is
 * dismissed before it is replaced.
 */
package com.evsario.insight.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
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
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import app.model.AnswerSheet;
import app.model.CoursePackage;
import app.model.Quiz;
import app.net.ApiResponseHandler;
import app.network.request.QuizDataRequest;
import app.network.request.QuizSolutionRequest;
import app.network.request.SolutionRequest;
import app.network.response.BaseResponse;
import app.network.response.ChildItemResponse;
import app.network.response.SingleKeyResponse;
import app.storage.MultipartUploader;
import app.ui.activity.BaseActivity;
import app.ui.activity.SubjectiveDialogDismissListener;
import app.ui.activity.SubmitCallback;
import app.util.AppUtils;

import com.evsario.insight.R;
import com.evsario.insight.widget.CustomProgressBarView;

import java.net.HttpURLConnection;

/**
 * The state is kept in public fields so that the static helpers refreshActionButtons,
 * submitSolution and showSubmitFailedDialog, which take the activity as a parameter, can read and
 * change it.
 */
public class SubjectiveQuizDetailsActivity extends BaseActivity {
    /**
     * Both storage permissions are passed as one array to every permission check and to every
     * request made with code 2.
     */
    public static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Overlay shown over the WebView while the description renders;
     * DetailsWebViewClient.onPageFinished hides it, and onCreate hides it at once when there is no
     * description.
     */
    public CustomProgressBarView progressView;
    public TextView questionCountView;
    public TextView timeView;
    public WebView webView;

    /**
     * mainLayout stays hidden until refreshActionButtons runs with both loads finished; until then
     * loadingLayout shows the spinner and progressText, and progressText also acts as the retry
     * button.
     */
    public View mainLayout;
    public View loadingLayout;
    public ProgressBar progressBar;
    public TextView progressText;
    public TextView uploadStatusView;

    /**
     * The five step cards, in order; refreshActionButtons enables each one with a white background
     * or disables it with disabledCardColor.
     */
    public CardView downloadQuestionCard;
    public CardView downloadAnswerCard;
    public CardView uploadAnswerCard;
    public CardView downloadEvaluatedCard;
    public CardView downloadModelCard;

    /**
     * Resolved once in onCreate and reused for every disabled card.
     */
    public int disabledCardColor;

    /**
     * circle1 to circle5 pair one to one with the five cards above, in the same order, and switch
     * drawable along with their card.
     */
    public View circle1;
    public View circle2;
    public View circle3;
    public View circle4;
    public View circle5;

    /**
     * Shared by the upload listener and submitSolution; each path dismisses the existing dialog
     * before assigning a new one, so no uploading dialog is left on screen.
     */
    public ProgressDialog progressDialog;
    /**
     * Created in onCreate with uploadListener; submitSolution reads its uploadedUrl after the
     * listener reports status 4.
     */
    public MultipartUploader fileUploader;

    /**
     * Holds either the permission dialog or the submit-failed dialog; each builder dismisses the
     * old one first, so only one is shown at a time.
     */
    public AlertDialog currentDialog;

    public CoursePackage course = null;
    public Quiz quiz = null;
    /**
     * Non-null only after a successful details load; the retry click uses it to decide whether
     * details still need loading.
     */
    public Quiz quizDetails = null;
    /**
     * Stays null when the solution request answers 404; refreshActionButtons reads null as nothing
     * uploaded yet and keeps the upload card enabled.
     */
    public AnswerSheet mainsSolution = null;
    /**
     * Set on the first permission result; a later result sees it true and switches permissionState
     * to NONE, which stops further prompting.
     */
    public boolean permissionRequested = false;

    /**
     * Set by a card click before startDownload; it stays set so that re-entry after a permission
     * result, the dialog or the settings screen retries the same download.
     */
    public String downloadUrl = null;
    public String downloadTitle = "";

    /**
     * ASK_ALL_PERMISSIONS lets startDownload try to obtain the permissions; NONE makes it only
     * check them and download or give up.
     */
    public PermissionState permissionState = PermissionState.ASK_ALL_PERMISSIONS;

    /**
     * Called by the uploader with a status code, and called directly with 1 from onActivityResult
     * so the dialog appears before the task starts.
     */
    public MultipartUploader.UploadListener uploadListener = new MultipartUploader.UploadListener() {
        @Override
        public synchronized void onUploadStatus(int status) {
            // Skips dialogs and toasts once the activity is finishing, because showing a dialog on
            // a closing window can fail.
            if (isFinishing()) {
                return;
            }

            // 1: upload running, 4: upload done, anything else: upload failed
            switch (status) {
                case 1:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // The dialog is not cancelable, so the user cannot leave the screen state
                    // while the upload runs.
                    progressDialog = new ProgressDialog(SubjectiveQuizDetailsActivity.this);
                    progressDialog.setMessage("Uploading...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    break;
                case 4:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // The upload dialog is dismissed first because submitSolution opens its own
                    // submitting dialog and sends the uploaded URL to the server.
                    submitSolution(SubjectiveQuizDetailsActivity.this);
                    break;
                default:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    AppUtils.showToast(SubjectiveQuizDetailsActivity.this, "Upload failed");
                    break;
            }
        }
    };

    /**
     * loadingDetails and loadingSolution are set before each request and cleared in both
     * callbacks, so a retry click never starts a second copy of a running request.
     */
    public boolean loadingDetails = false;
    public boolean loadingSolution = false;
    /**
     * Needed apart from mainsSolution because a 404 answer finishes the load but leaves
     * mainsSolution null.
     */
    public boolean solutionFetched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subjective_quiz_details);

        // Both extras are required; if either is missing the screen shows a toast and finishes,
        // and the return keeps the rest of setup from dereferencing null.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_COURSE_OBJECT")) {
            course = getIntent().getParcelableExtra("EXTRA_COURSE_OBJECT");
        }

        if (getIntent() != null && getIntent().hasExtra("EXTRA_QUIZ_OBJECT")) {
            quiz = getIntent().getParcelableExtra("EXTRA_QUIZ_OBJECT");
        }

        if (course == null || quiz == null) {
            AppUtils.showToast(this, "Details not found");
            finish();
            return;
        }

        disabledCardColor = AppUtils.getColor(this, R.color.cardDisabled);

        // The uploader gets its listener here, before any file can be picked, so every status
        // reaches uploadListener.
        fileUploader = new MultipartUploader(this, uploadListener);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar.
        getSupportActionBar().setTitle(quiz.title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressView = findViewById(R.id.pbView);
        questionCountView = findViewById(R.id.tvQuestionCount);
        timeView = findViewById(R.id.tvTime);
        webView = findViewById(R.id.webView);
        mainLayout = findViewById(R.id.clMain);
        loadingLayout = findViewById(R.id.llLoading);
        progressBar = findViewById(R.id.pbViewProgress);
        progressText = findViewById(R.id.tvProgress);
        uploadStatusView = findViewById(R.id.tvUploadStatus);
        circle1 = findViewById(R.id.viewCircle1);
        circle2 = findViewById(R.id.viewCircle2);
        circle3 = findViewById(R.id.viewCircle3);
        circle4 = findViewById(R.id.viewCircle4);
        circle5 = findViewById(R.id.viewCircle5);

        downloadQuestionCard = findViewById(R.id.cvDownloadQuestionPaper);
        downloadAnswerCard = findViewById(R.id.cvDownloadAnswerBooklet);
        uploadAnswerCard = findViewById(R.id.cvUploadYourAnswer);
        downloadEvaluatedCard = findViewById(R.id.cvDownloadEvaluatedCopy);
        downloadModelCard = findViewById(R.id.cvDownloadModelAnswer);

        // A visible spinner means a request is running, so the click is ignored. Otherwise only
        // the loads that have not succeeded are retried. For example, if details loaded but the
        // solution load failed, only loadSolution runs.
        progressText.setOnClickListener(view -> {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return;
            }

            if (!loadingDetails && quizDetails == null) {
                loadQuizDetails();
            }

            if (!loadingSolution && !solutionFetched) {
                loadSolution();
            }
        });

        // JavaScript and DOM storage let the description HTML run its scripts; the scrollbars sit
        // outside the content and never fade.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        // The custom client hides the loading overlay when the page finishes and sends link clicks
        // to outside apps.
        webView.setWebViewClient(new DetailsWebViewClient());
        // With an empty description both the WebView and its overlay are hidden; otherwise the
        // overlay shows until onPageFinished.
        if (TextUtils.isEmpty(quiz.description)) {
            webView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.VISIBLE);
            progressView.showLoading(getString(R.string.label_loading));
            webView.loadDataWithBaseURL(null, quiz.description, "text/html", "UTF-8", null);
        }

        // Concatenating with an empty string hands setText text, so a numeric value is never taken
        // as a string resource id.
        questionCountView.setText(quiz.questionCount + "");
        timeView.setText("" + quiz.duration);

        // Both loads run at the same time; whichever finishes second gets past the guard in
        // refreshActionButtons, so the order they complete in does not matter.
        loadQuizDetails();
        loadSolution();
    }

    /**
     * When offline it reports the error without setting loadingDetails, which leaves the retry
     * click able to call it again.
     */
    public final void loadQuizDetails() {
        if (!AppUtils.isNetworkAvailable(this)) {
            showLoadError(getString(R.string.message_no_internet_error_response));
            return;
        }

        loadingDetails = true;

        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText(R.string.message_loading_quiz_detail);

        QuizDataRequest request = new QuizDataRequest(course.packageId, quiz.id);
        // apiClient comes from BaseActivity; both callbacks return early when finishing so no
        // views of a closing screen are touched.
        apiClient.execute(this, request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse response) {
                if (isFinishing()) {
                    return;
                }

                loadingDetails = false;
                showLoadError(getString(R.string.message_other_internet_error_response));
            }

            @Override
            public void onResponse(String json) {
                if (isFinishing()) {
                    return;
                }

                loadingDetails = false;
                // Status 0 means success, and the parsed response is then a SingleKeyResponse
                // whose key holds the detailed quiz with the PDF links.
                BaseResponse response = AppUtils.parseResponse("GetQuizDetailsParams", json);
                if (response.status == 0) {
                    quizDetails = ((SingleKeyResponse) response).key;
                    // This may still return early if the solution load has not finished yet.
                    refreshActionButtons(SubjectiveQuizDetailsActivity.this);
                } else {
                    showLoadError(getString(R.string.message_other_internet_error_response));
                }
            }
        }, false);
    }

    /**
     * Follows the same guard, flag and loading-UI pattern as loadQuizDetails, but for the user's
     * submitted answer sheet.
     */
    public final void loadSolution() {
        if (!AppUtils.isNetworkAvailable(this)) {
            showLoadError(getString(R.string.message_no_internet_error_response));
            return;
        }

        loadingSolution = true;

        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText(R.string.message_loading_quiz_detail);

        QuizSolutionRequest request = new QuizSolutionRequest(quiz.id, course.packageId);
        apiClient.execute(this, request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse response) {
                if (isFinishing()) {
                    return;
                }

                loadingSolution = false;
                // A 404 counts as a finished load meaning no answer has been submitted:
                // solutionFetched becomes true while mainsSolution stays null.
                if (response.status == HttpURLConnection.HTTP_NOT_FOUND) {
                    solutionFetched = true;
                    refreshActionButtons(SubjectiveQuizDetailsActivity.this);
                } else {
                    showLoadError(getString(R.string.message_other_internet_error_response));
                }
            }

            @Override
            public void onResponse(String json) {
                if (isFinishing()) {
                    return;
                }

                loadingSolution = false;
                // On status 0 the response is a ChildItemResponse whose child is the answer sheet;
                // it is stored before the refresh so the upload and evaluated-copy cards see it.
                BaseResponse response = AppUtils.parseResponse("GetMainsQuizSolutionParams", json);
                if (response.status == 0) {
                    solutionFetched = true;
                    mainsSolution = ((ChildItemResponse) response).child;
                    refreshActionButtons(SubjectiveQuizDetailsActivity.this);
                } else {
                    showLoadError(getString(R.string.message_other_internet_error_response));
                }
            }
        }, false);
    }

    /**
     * Runs after each load succeeds and returns until quizDetails is set and solutionFetched is
     * true, so the cards are built only once both results exist. A disabled card gets no new
     * listener, and setEnabled(false) keeps clicks from reaching any listener set earlier.
     */
    public static void refreshActionButtons(SubjectiveQuizDetailsActivity activity) {
        if (activity.quizDetails == null || !activity.solutionFetched) {
            return;
        }

        activity.loadingLayout.setVisibility(View.GONE);
        activity.mainLayout.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(activity.quizDetails.questionPdf)) {
            activity.downloadQuestionCard.setEnabled(false);
            activity.downloadQuestionCard.setCardBackgroundColor(activity.disabledCardColor);
            activity.circle1.setBackgroundResource(R.drawable.bg_action_disabled_circle);
        } else {
            activity.downloadQuestionCard.setEnabled(true);
            activity.downloadQuestionCard.setCardBackgroundColor(Color.WHITE);
            activity.circle1.setBackgroundResource(R.drawable.bg_white_circle);

            // Each download card stores its own URL and title, then resets permissionState so that
            // every fresh click may prompt for permission again.
            activity.downloadQuestionCard.setOnClickListener(view -> {
                activity.downloadUrl = activity.quizDetails.questionPdf;
                activity.downloadTitle = "Downloading Question Paper";
                activity.permissionState = PermissionState.ASK_ALL_PERMISSIONS;
                activity.startDownload();
            });
        }

        if (TextUtils.isEmpty(activity.quizDetails.answerBookletPdf)) {
            activity.downloadAnswerCard.setEnabled(false);
            activity.downloadAnswerCard.setCardBackgroundColor(activity.disabledCardColor);
            activity.circle2.setBackgroundResource(R.drawable.bg_action_disabled_circle);
        } else {
            activity.downloadAnswerCard.setEnabled(true);
            activity.downloadAnswerCard.setCardBackgroundColor(Color.WHITE);
            activity.circle2.setBackgroundResource(R.drawable.bg_white_circle);

            activity.downloadAnswerCard.setOnClickListener(view -> {
                activity.downloadUrl = activity.quizDetails.answerBookletPdf;
                activity.downloadTitle = "Downloading Answer Booklet";
                activity.permissionState = PermissionState.ASK_ALL_PERMISSIONS;
                activity.startDownload();
            });
        }

        // Once a solution exists the upload card is locked; otherwise it opens a picker for one
        // PDF.
        if (activity.mainsSolution != null) {
            activity.markAnswerUploaded();
        } else {
            activity.uploadAnswerCard.setEnabled(true);
            activity.uploadAnswerCard.setCardBackgroundColor(Color.WHITE);
            activity.circle3.setBackgroundResource(R.drawable.bg_white_circle);

            activity.uploadAnswerCard.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

                try {
                    // Request code 502 routes the picked file to onActivityResult; a device with
                    // no app that can handle the picker gets a toast.
                    activity.startActivityForResult(Intent.createChooser(intent, "Select Your .pdf File"), 502);
                } catch (ActivityNotFoundException ex) {
                    AppUtils.showToast(activity, "Please Install a File Manager");
                }
            });
        }

        // The evaluated copy needs both a submitted solution and a non-empty evaluatedCopy link,
        // so the card stays disabled before submission and before evaluation.
        if (activity.mainsSolution != null && !TextUtils.isEmpty(activity.mainsSolution.evaluatedCopy)) {
            activity.downloadEvaluatedCard.setEnabled(true);
            activity.downloadEvaluatedCard.setCardBackgroundColor(Color.WHITE);
            activity.circle4.setBackgroundResource(R.drawable.bg_white_circle);

            activity.downloadEvaluatedCard.setOnClickListener(view -> {
                activity.downloadUrl = activity.mainsSolution.evaluatedCopy;
                activity.downloadTitle = "Downloading Evaluated Copy";
                activity.permissionState = PermissionState.ASK_ALL_PERMISSIONS;
                activity.startDownload();
            });
        } else {
            activity.downloadEvaluatedCard.setEnabled(false);
            activity.downloadEvaluatedCard.setCardBackgroundColor(activity.disabledCardColor);
            activity.circle4.setBackgroundResource(R.drawable.bg_action_disabled_circle);
        }

        if (TextUtils.isEmpty(activity.quizDetails.modelAnswerPdf)) {
            activity.downloadModelCard.setEnabled(false);
            activity.downloadModelCard.setCardBackgroundColor(activity.disabledCardColor);
            activity.circle5.setBackgroundResource(R.drawable.bg_action_disabled_circle);
        } else {
            activity.downloadModelCard.setEnabled(true);
            activity.downloadModelCard.setCardBackgroundColor(Color.WHITE);
            activity.circle5.setBackgroundResource(R.drawable.bg_white_circle);

            activity.downloadModelCard.setOnClickListener(view -> {
                activity.downloadUrl = activity.quizDetails.modelAnswerPdf;
                activity.downloadTitle = "Downloading Model Answer";
                activity.permissionState = PermissionState.ASK_ALL_PERMISSIONS;
                activity.startDownload();
            });
        }
    }

    /**
     * Called from the upload listener after status 4. When offline it only shows a toast, and no
     * request is sent.
     */
    public static void submitSolution(SubjectiveQuizDetailsActivity activity) {
        if (activity.isFinishing()) {
            return;
        }

        if (!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showToast(activity, activity.getString(R.string.message_no_internet_error_response));
            return;
        }

        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }

        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setMessage(activity.getString(R.string.message_submitting_solution));
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.show();

        // Sends the uploaded file's URL with the quiz and package ids; SubmitCallback receives the
        // server's answer.
        SolutionRequest request = new SolutionRequest(activity.fileUploader.uploadedUrl, activity.quiz.id, activity.course.packageId);
        activity.apiClient.execute(activity, request, new SubmitCallback(activity), false);
    }

    /**
     * Also called from refreshActionButtons whenever a solution already exists.
     */
    public final void markAnswerUploaded() {
        uploadStatusView.setText(R.string.message_answer_uploaded);
        uploadAnswerCard.setEnabled(false);
        uploadAnswerCard.setCardBackgroundColor(disabledCardColor);
        circle3.setBackgroundResource(R.drawable.bg_action_disabled_circle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Sends the toolbar home arrow through the back dispatcher so that it behaves like the
            // back button.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only code 2, the storage request, is handled. The first result sets permissionRequested and
     * retries with ASK still active: granted leads to a download, and denied leads to the
     * explanation dialog. A later result sets NONE, so the retry either downloads or shows a toast
     * instead of asking again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            if (permissionRequested) {
                permissionState = PermissionState.NONE;
            } else {
                permissionRequested = true;
            }

            startDownload();
        }
    }

    /**
     * An empty URL, or one that fails the web-URL pattern after trimming, ends the call silently.
     */
    public final void startDownload() {
        if (TextUtils.isEmpty(downloadUrl)) {
            return;
        }

        String url = downloadUrl.trim();
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            return;
        }

        String[] permission = storagePermissions;
        // This branch runs when the state is NONE or the permissions are already granted: it
        // downloads if granted and otherwise shows a toast. The else branch runs only while asking
        // and not yet granted.
        if (permissionState != PermissionState.ASK_ALL_PERMISSIONS || AppUtils.hasPermissions(this, permission)) {
            if (!AppUtils.hasPermissions(this, permission)) {
                AppUtils.showToast(SubjectiveQuizDetailsActivity.this, "Permission not granted");
                return;
            }

            AppUtils.showToast(this, "Downloading Started");

            // The download runs on a new thread with the application context, so the click handler
            // returns at once.
            new Thread(() -> {
                AppUtils.downloadFile(getApplicationContext(), url, downloadTitle, "", "", "");
            }).start();
        } else {
            if (permissionState == PermissionState.ASK_ALL_PERMISSIONS) {
                if (AppUtils.hasPermissions(this, permission)) {
                    return;
                }

                // The system prompt is shown directly only if the explanation dialog has never
                // been recorded in userPrefs and no request has been made yet; otherwise the
                // dialog comes first.
                if (!userPrefs.hasEverShownPermissionDialog() && !permissionRequested) {
                    ActivityCompat.requestPermissions(this, permission, 2);
                    return;
                }
            }

            showPermissionDialog();
        }
    }

    /**
     * Records in userPrefs that the explanation was shown, which makes later startDownload calls
     * go to this dialog instead of the bare system prompt.
     */
    public final void showPermissionDialog() {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception ex) {
                // Ignore
            }
        }

        userPrefs.setEverShownPermissionDialog(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        LayoutInflater layoutInflater = getLayoutInflater();

        View view = layoutInflater.inflate(R.layout.dialog_permission_dialog, null);
        builder.setView(view);

        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(androidx.core.text.HtmlCompat.fromHtml(getString(R.string.message_storage_permission_required), Html.FROM_HTML_MODE_COMPACT));

        // A permission that is denied without a rationale can only be granted from the app settings
        boolean isPermanentlyRejected = false;
        for (String permission : storagePermissions) {
            // Below Android M there are no runtime permissions, so the flag stays false there; the
            // loop stops at the first permission that is denied with no rationale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !AppUtils.hasPermission(this, permission)
                    && !shouldShowRequestPermissionRationale(permission)) {
                isPermanentlyRejected = true;
                break;
            }
        }

        // A final copy is needed so the click lambda can capture it.
        final boolean permanentlyRejected = isPermanentlyRejected;

        builder.setCancelable(false);

        currentDialog = builder.create();
        // This later setCancelable(true) on the created dialog is the one that takes effect, so
        // back press or an outside touch cancels it and reaches the cancel listener.
        currentDialog.setCancelable(true);

        // A permission that is permanently rejected can only be granted in the app settings, which
        // return with code 501; otherwise the system request is made again with code 2.
        view.findViewById(R.id.btnGivePermission).setOnClickListener(v -> {
            if (permanentlyRejected) {
                AppUtils.openAppSettings(SubjectiveQuizDetailsActivity.this, 501);
            } else {
                ActivityCompat.requestPermissions(SubjectiveQuizDetailsActivity.this, storagePermissions, 2);
            }

            currentDialog.dismiss();
        });

        // Dismissing from a button does not fire the cancel listener, so startDownload runs once
        // here: with NONE it downloads or shows "Permission not granted".
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> {
            permissionState = PermissionState.NONE;
            startDownload();
            currentDialog.dismiss();
        });

        currentDialog.setOnCancelListener(dialog -> {
            permissionState = PermissionState.NONE;
            startDownload();
        });

        // A failure to show, such as on a closing window, is ignored.
        try {
            currentDialog.show();
        } catch (Exception ex) {
            // Ignore
        }

        // Runs after show so the dialog's window and theme attributes exist; they are copied, then
        // widened to full width with content height.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = currentDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from app settings, the state is set to NONE so the retry uses whatever the
        // user granted there and does not prompt again.
        if (requestCode == 501) {
            permissionState = PermissionState.NONE;
            startDownload();
        } else if (requestCode == 502 && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                MultipartUploader uploader = fileUploader;
                // Any running upload task is cancelled first so that only one upload is in
                // progress.
                AsyncTask<Uri, Integer, String> uploadTask = uploader.uploadTask;
                if (uploadTask != null) {
                    uploadTask.cancel(true);
                }

                // Shows the uploading dialog at once, then starts a new task and stores it in the
                // uploader, because AsyncTask.execute returns the task itself.
                uploader.listener.onUploadStatus(1);
                uploader.uploadTask = uploader.new UploadTask(uploader.listener).execute(new Uri[]{uri});
            }
        }
    }

    /**
     * Stops the spinner and turns progressText into the retry label. The retry click checks the
     * spinner, so this is what makes it clickable again.
     */
    public final void showLoadError(String msg) {
        try {
            progressBar.setVisibility(View.GONE);
            progressText.setText(R.string.message_try_again);

            if (!TextUtils.isEmpty(msg)) {
                AppUtils.showToast(this, msg);
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Replaces any open dialog with the submit-failed message; tapping its main card is handled by
     * SubjectiveDialogDismissListener.
     */
    public static void showSubmitFailedDialog(SubjectiveQuizDetailsActivity activity) {
        if (activity.currentDialog != null) {
            try {
                activity.currentDialog.dismiss();
            } catch (Exception ex) {
                // Ignore
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        View view = layoutInflater.inflate(R.layout.dialog_submitting_test_failed, null);
        builder.setView(view);

        builder.setCancelable(true);

        activity.currentDialog = builder.create();

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.message_pending_submission_failed);

        activity.currentDialog.setCancelable(true);
        view.findViewById(R.id.cvMainCard).setOnClickListener(new SubjectiveDialogDismissListener(activity));

        try {
            activity.currentDialog.show();
        } catch (Exception ex) {
            // Ignore
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = activity.currentDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    /**
     * An inner class, so it reaches the activity's webView, progressView and package manager
     * directly.
     */
    public class DetailsWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            // Clears the background so the description sits on the activity background, and
            // scrolls to the top. A second scroll after 300 ms uses the activity's field, which is
            // checked for null.
            webView.setBackground(null);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.scrollTo(0, 0);
            webView.setVisibility(View.VISIBLE);
            webView.postDelayed(() -> {
                WebView currentWebView = SubjectiveQuizDetailsActivity.this.webView;
                if (currentWebView != null) {
                    currentWebView.scrollTo(0, 0);
                }
            }, 300);
            progressView.hide();
            super.onPageFinished(webView, url);
        }

        /**
         * Both error overloads defer to the default handling.
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest resourceRequest, WebResourceError resourceError) {
            super.onReceivedError(webView, resourceRequest, resourceError);
        }

        /**
         * Every navigation is intercepted and true is returned, so the WebView never leaves the
         * description. Schemes starting with "http" go to AppUtils.openUrl; any other scheme opens
         * with ACTION_VIEW only if some app resolves it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest resourceRequest) {
            Uri uri = resourceRequest.getUrl();
            if (TextUtils.isEmpty(uri.getScheme()) || !uri.getScheme().startsWith("http")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            } else {
                AppUtils.openUrl(SubjectiveQuizDetailsActivity.this, uri.toString());
            }

            return true;
        }

        /**
         * The String overload, used by older WebView versions, applies the same routing after
         * parsing the URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Uri uri = Uri.parse(url);
            if (TextUtils.isEmpty(uri.getScheme()) || !uri.getScheme().startsWith("http")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            } else {
                AppUtils.openUrl(SubjectiveQuizDetailsActivity.this, uri.toString());
            }

            return true;
        }
    }

    /**
     * NONE stops all prompting and only checks the permissions; ASK_ALL_PERMISSIONS allows the
     * system request or the explanation dialog.
     */
    public enum PermissionState {
        NONE,
        ASK_ALL_PERMISSIONS;
    }
}

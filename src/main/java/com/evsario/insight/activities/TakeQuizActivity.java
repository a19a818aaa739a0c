/*
 * Runs a timed multiple-choice quiz screen. It reads the course, quiz, question list and a prior
 * result from the launching intent, shows one question at a time in a WebView with generated
 * option buttons, and stores each answer and flag on the Question objects themselves. Navigation,
 * the overview grid popup and the submit dialogs all read and write the shared questions list and
 * currentIndex, so currentIndex must be set before any listener that writes to the current
 * question fires. Submission builds a JSON payload from the list and sends it through apiClient;
 * when the server's status is 0, it hands off to QuizResultActivity. Until then, onPause keeps
 * saving the same payload as a draft in UserPreferences.
 */
package com.evsario.insight.activities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.ui.activity.BaseActivity;
import app.ui.activity.QuizCountdownTimer;
import app.model.CoursePackage;
import app.model.Question;
import app.model.Quiz;
import app.model.QuizResult;
import app.network.request.SubmitSolutionRequest;
import app.network.response.BaseResponse;
import app.network.response.SingleSectionResponse;
import app.net.ApiResponseHandler;
import app.storage.UserPreferences;
import app.core.base.widget.option.CustomRadioButton;
import app.core.base.widget.option.OptionClickListener;

import com.evsario.insight.AppController;
import com.evsario.insight.R;
import com.evsario.insight.widget.custom_radio_button.CustomRadioGroup;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state lives in public fields, so the static showSubmitFailedDialog can reach the dialog
 * slot and call submitQuiz again for a retry.
 */
public class TakeQuizActivity extends BaseActivity {

    /**
     * All four model objects come from intent extras in onCreate. If any is missing, the activity
     * closes before views or the timer are set up, so the rest of the code treats them as present.
     */
    public CoursePackage courseObject = null;
    public Quiz quiz = null;
    public ArrayList<Question> questions = null;
    public QuizResult solution = null;

    public TextView remainingTimeView, questionIndexView, progressPercentView, attemptedCountView, notAttemptedCountView,
            reviseLaterCountView, nextButton, quizTitleView;
    public ProgressBar progressBar;
    public ImageView previousButton, viewTypeButton, bookmarkButton, closeButton;
    public WebView questionWebView;
    public CustomRadioGroup optionsGroup;
    public RecyclerView questionRecyclerView;
    public CheckBox reviseLaterCheckBox;

    /**
     * Set only after a successful submit response. It keeps onPause from overwriting the cleared
     * draft with the finished quiz.
     */
    public boolean submitted = false;

    /**
     * Totals written by updateQuestionCounts and read by buildSubmitRequest. Picking an option
     * does not refresh them, so they reflect the last recount rather than the current list.
     */
    public int attemptedCount = 0, reviewCount = 0;

    public androidx.constraintlayout.widget.Group closeGroup;
    public View popupLayout;

    /**
     * "00" pads to at least two digits, so 7 becomes "07" and 120 stays "120". "0.0" keeps one
     * decimal place for the progress percentage.
     */
    public DecimalFormat indexFormat = new DecimalFormat("00"), percentFormat = new DecimalFormat("0.0");

    public int blueColor, accentColor, secondaryTextColor, greenColor;

    public QuestionGridAdapter questionAdapter;
    /**
     * Position in questions of the question on screen. showQuestion is the only method that
     * changes it.
     */
    public int currentIndex = 0;

    /**
     * One slot shared by the confirm, progress and failure dialogs. Each method that shows a
     * dialog first dismisses whatever is in the slot and then replaces it.
     */
    public AlertDialog dialog;
    public CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_quiz);

        if (getIntent() != null && getIntent().hasExtra("EXTRA_COURSE_OBJECT")) {
            courseObject = getIntent().getParcelableExtra("EXTRA_COURSE_OBJECT");
        }

        if (getIntent() != null && getIntent().hasExtra("EXTRA_QUIZ_OBJECT")) {
            quiz = getIntent().getParcelableExtra("EXTRA_QUIZ_OBJECT");
        }

        if (getIntent() != null && getIntent().hasExtra("EXTRA_QUIZ_QUESTION_LIST")) {
            questions = getIntent().getParcelableArrayListExtra("EXTRA_QUIZ_QUESTION_LIST");
        }

        if (getIntent() != null && getIntent().hasExtra("EXTRA_SOLUTION_OBJECT")) {
            solution = getIntent().getParcelableExtra("EXTRA_SOLUTION_OBJECT");
        }

        // Any missing extra ends the screen here. onDestroy still runs afterwards and copes
        // because countDownTimer is still null.
        if (courseObject == null || quiz == null || questions == null || solution == null) {
            AppUtils.showToast(this, "Details not found");
            finish();
            return;
        }

        blueColor = AppUtils.getColor(this, R.color.colorBlue);
        accentColor = AppUtils.getColor(this, R.color.colorAccent);
        secondaryTextColor = AppUtils.getColor(this, R.color.secondary_text);
        greenColor = AppUtils.getColor(this, R.color.colorGreen);

        remainingTimeView = findViewById(R.id.tvRemainingTime);
        questionIndexView = findViewById(R.id.tvQuestionIndex);
        progressBar = findViewById(R.id.pbViewProgress);
        progressPercentView = findViewById(R.id.tvProgressPercent);
        questionWebView = findViewById(R.id.webViewQuestionText);
        optionsGroup = findViewById(R.id.rgOptions);
        questionRecyclerView = findViewById(R.id.rvQuizQuestions);
        View bottomLayout = findViewById(R.id.clBottom);
        popupLayout = findViewById(R.id.clPopup);
        closeGroup = findViewById(R.id.groupClose);
        reviseLaterCheckBox = findViewById(R.id.cbReviseLater);
        attemptedCountView = findViewById(R.id.tvAttemptedCount);
        notAttemptedCountView = findViewById(R.id.tvNotAttemptedCount);
        reviseLaterCountView = findViewById(R.id.tvReviseLaterCount);
        nextButton = findViewById(R.id.tvNext);
        quizTitleView = findViewById(R.id.tvQuizTitle);
        previousButton = findViewById(R.id.ivPrevious);
        viewTypeButton = findViewById(R.id.ivViewType);
        ImageView pauseButton = findViewById(R.id.ivPause);
        bookmarkButton = findViewById(R.id.ivBookmark);
        closeButton = findViewById(R.id.ivClose);

        // The progress bar counts answered questions, so its maximum is the question count rather
        // than 100.
        progressBar.setMax(questions.size());
        quizTitleView.setText(quiz.title);

        // Next moves forward one question, but on the last question it opens the submit
        // confirmation instead, so the same button doubles as the submit trigger.
        nextButton.setOnClickListener(view -> {
            if (currentIndex < questions.size() - 1) {
                showQuestion(currentIndex + 1);
            } else {
                showSubmitConfirmDialog();
            }
        });

        previousButton.setOnClickListener(view -> {
            if (currentIndex > 0) {
                showQuestion(currentIndex - 1);
            }
        });

        // Recounts before opening the popup, so its totals and grid colours include answers made
        // since it was last shown.
        viewTypeButton.setOnClickListener(view -> {
            updateQuestionCounts();
            popupLayout.setVisibility(View.VISIBLE);
            closeGroup.setVisibility(View.VISIBLE);
            viewTypeButton.setVisibility(View.INVISIBLE);
        });

        // Hides the popup again. Grid cells also trigger this through performClick, so both paths
        // restore the same visibility.
        closeButton.setOnClickListener(view -> {
            popupLayout.setVisibility(View.GONE);
            closeGroup.setVisibility(View.GONE);
            viewTypeButton.setVisibility(View.VISIBLE);
        });

        // Writes to whichever question is current when the box changes. showQuestion updates
        // currentIndex before calling setChecked, so its programmatic check lands on the new
        // question with that question's own value.
        reviseLaterCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            questions.get(currentIndex).bookmarked = isChecked;
        });

        // Question text is HTML loaded from a string, and these settings let scripts and DOM
        // storage run inside it.
        questionWebView.getSettings().setJavaScriptEnabled(true);
        questionWebView.getSettings().setDomStorageEnabled(true);
        questionWebView.getSettings().setAppCacheEnabled(true);
        questionWebView.getSettings().setAllowFileAccess(true);

        questionWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        questionWebView.setScrollbarFadingEnabled(false);

        questionWebView.setWebViewClient(new QuestionWebViewClient());

        questionAdapter = new QuestionGridAdapter();
        // Five question cells per row in the popup grid.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5);
        questionRecyclerView.setLayoutManager(gridLayoutManager);
        questionRecyclerView.setAdapter(questionAdapter);

        // Record the picked option and refresh the answered progress
        optionsGroup.setOnClickListener((OptionClickListener) view -> {
            // Only clicks on option buttons count. The option's sequence number is stored as the
            // answer, and -1 is the unanswered marker used throughout this class.
            if (view instanceof CustomRadioButton) {
                Question.QuestionOption option = ((CustomRadioButton) view).getOption();
                questions.get(currentIndex).selectedOption = option.sequence;

                // Once an option is picked, the button switches from its skip style to the filled
                // blue style, reading Submit on the last question and Next elsewhere.
                nextButton.setText(currentIndex == (questions.size() - 1)
                        ? R.string.label_submit : R.string.action_next);
                nextButton.setBackgroundResource(R.drawable.bg_blue_circle);
                nextButton.setTextColor(Color.WHITE);

                // This local count hides the field of the same name, so only the progress bar and
                // percentage change here; the popup totals wait for updateQuestionCounts.
                int attemptedCount = 0;
                for (Question question : questions) {
                    if (question.selectedOption != -1) {
                        attemptedCount++;
                    }
                }
                progressBar.setProgress(attemptedCount);

                // Whole percentages drop the decimal and others keep one. For example, 2 of 4
                // answered gives 50.0, shown as "50%", while 2 of 3 gives 66.67, shown as "66.7%".
                // The text turns green only at 100.
                float progress = ((attemptedCount * 100.0f) / questions.size());
                progressPercentView.setText((progress == Math.floor(progress)
                        ? (int) progress : percentFormat.format(progress)) + "%");
                progressPercentView.setTextColor(progress < 100.0f
                        ? accentColor : greenColor);
            }
        });

        // The bookmark icon toggles the skipped flag. This is separate from the bookmarked flag
        // that the revise-later checkbox sets and that the grid and review count read.
        bookmarkButton.setOnClickListener(view -> {
            questions.get(currentIndex).skipped = !questions.get(currentIndex).skipped;
            bookmarkButton.setImageResource(questions.get(currentIndex).skipped
                    ? R.drawable.ic_bookmark_filled_24px
                    : R.drawable.ic_bookmark_border_24px);
        });

        // Quiz duration is given in minutes
        long durationMillis = (long) (quiz.duration * 1000 * 60);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Ticks once a second over the whole quiz duration. It starts before the first question is
        // shown and is cancelled in submitQuiz and onDestroy.
        countDownTimer = new QuizCountdownTimer(this, durationMillis, 1000L);

        countDownTimer.start();

        // The first question is shown last, after every listener exists, so its setChecked call
        // and button styling go through the finished wiring.
        showQuestion(0);
    }

    /**
     * Asks whether to finish or keep going; it is reached from Next on the last question, the back
     * key and the toolbar home button. Finish hands over to submitQuiz, and Resume just closes the
     * dialog. Because the dialog is cancelable, dismissing it any other way also resumes the quiz.
     */
    public final void showSubmitConfirmDialog() {
        if (dialog != null) {
            try {
                // Any exception from dismissing the previous dialog is ignored, so a stale dialog
                // cannot stop the new one from being built.
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_submit_test_confirm, null);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        dialog = dialogBuilder.create();
        dialog.setCancelable(true);

        dialogView.findViewById(R.id.btnFinish).setOnClickListener(view -> {
            dialog.dismiss();
            submitQuiz();
        });

        dialogView.findViewById(R.id.btnResume).setOnClickListener(view -> {
            dialog.dismiss();
        });

        try {
            dialog.show();
        } catch (Exception ignored) {
        }

        // Window attributes are applied after show(), so the dialog spans the screen width and
        // wraps its content height.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.copyFrom(dialog.getWindow().getAttributes());
        lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
        lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lpWindow);
    }

    /**
     * Sends the answers to the server. It returns early, leaving the quiz and timer running, when
     * the activity is finishing or there is no network. Otherwise it locks the inputs, shows a
     * non-cancelable progress dialog and stops the countdown before sending the request. Both
     * failure paths end in showSubmitFailedDialog, whose card calls this method again to retry.
     */
    public final void submitQuiz() {

        if (isFinishing()) {
            return;
        }

        if (!AppUtils.isNetworkAvailable(TakeQuizActivity.this)) {
            AppUtils.showToast(TakeQuizActivity.this, getString(R.string.message_no_internet_error_response));
            return;
        }

        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_submitting_test, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        ProgressBar dialogProgressBar = dialogView.findViewById(R.id.pbViewProgress);
        dialogProgressBar.getIndeterminateDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);


        dialog = dialogBuilder.create();

        dialog.setCancelable(false);

        try {
            dialog.show();
        } catch (Exception ignored) {
        }

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.copyFrom(dialog.getWindow().getAttributes());
        lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
        lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lpWindow);

        // Recount first, because buildSubmitRequest reads attemptedCount and reviewCount from the
        // fields.
        updateQuestionCounts();
        reviseLaterCheckBox.setEnabled(false);
        optionsGroup.setRadioButtonEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        // Neither response path restarts the timer, so once a submit is attempted the countdown
        // stays stopped for the rest of this screen.
        countDownTimer.cancel();

        SubmitSolutionRequest submitSolutionRequest = new SubmitSolutionRequest(buildSubmitRequest());
        apiClient.execute(TakeQuizActivity.this, submitSolutionRequest, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse data) {

                // The screen may have been left while the request was in flight, so nothing is
                // touched on a finishing activity.
                if (isFinishing()) {
                    return;
                }

                // Exceptions from updating views or showing the dialog are swallowed, so a failed
                // UI step cannot end the callback abruptly.
                try {
                    progressBar.setVisibility(View.GONE);

                    AppUtils.showToast(TakeQuizActivity.this, TextUtils.isEmpty(data.message)
                            ? "Quiz Submission failed, Try Again" : data.message);

                    showSubmitFailedDialog(TakeQuizActivity.this);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onResponse(String body) {

                if (isFinishing()) {
                    return;
                }

                BaseResponse response = AppUtils.parseResponse("GetQuizSolutionParams", body);

                // Status 0 is the success case. Any other status falls through to the same toast
                // and retry dialog as a transport failure.
                if (response.status == 0) {
                    // Marked before finish(), so the onPause that follows does not save this quiz
                    // back over the "{}" draft written next.
                    submitted = true;

                    UserPreferences.getInstance(AppController.instance).setLastAttemptedQuizData("{}");

                    // The result screen gets the section returned by the server, not the solution
                    // this activity received at launch.
                    QuizResult solution = ((SingleSectionResponse) response).section;
                    Intent intent = new Intent(TakeQuizActivity.this, QuizResultActivity.class);
                    // The quiz and result go out under EXTRA_QUIZ and EXTRA_SOLUTION, not the
                    // EXTRA_..._OBJECT keys this activity reads.
                    intent.putExtra("EXTRA_COURSE_OBJECT", courseObject);
                    intent.putExtra("EXTRA_QUIZ", quiz);
                    intent.putExtra("EXTRA_SOLUTION", solution);
                    intent.putExtra("EXTRA_QUIZ_QUESTION_LIST", questions);
                    startActivity(intent);
                    finish();
                    return;
                }

                AppUtils.showToast(TakeQuizActivity.this, TextUtils.isEmpty(response.message) ? "Quiz Submission failed, Try Again" : response.message);
                showSubmitFailedDialog(TakeQuizActivity.this);
            }
        }, false);

    }

    /**
     * Static and taking the activity, so network callbacks can replace activity.dialog. The dialog
     * is non-cancelable, and tapping the card is the only way out: it retries submitQuiz. If
     * submitQuiz returns early for lack of network, it leaves this dialog open and only shows a
     * toast.
     */
    public static void showSubmitFailedDialog(TakeQuizActivity activity) {

        if (activity.dialog != null) {
            try {
                activity.dialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_submitting_test_failed, null);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        activity.dialog = dialogBuilder.create();
        activity.dialog.setCancelable(false);

        dialogView.findViewById(R.id.cvMainCard).setOnClickListener((view) -> activity.submitQuiz());

        try {
            activity.dialog.show();
        } catch (Exception ignored) {
        }

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.copyFrom(activity.dialog.getWindow().getAttributes());
        lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
        lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
        activity.dialog.getWindow().setAttributes(lpWindow);
    }

    /**
     * Builds the payload used both for submission and for the saved draft, returning an empty
     * object when any of the four model objects is missing. Totals come from the count fields, so
     * callers recount first when they need them current. Only answered questions appear in
     * answers: with three questions where the second has selectedOption -1, answers holds two
     * entries. A JSONException on a top-level field stops filling at that point and returns what
     * was built so far.
     */
    public final JSONObject buildSubmitRequest() {
        JSONObject parentObject = new JSONObject();

        if (courseObject != null && quiz != null && questions != null && solution != null) {
            try {
                parentObject.put("id", solution.id);
                parentObject.put("package_id", courseObject.packageId);
                parentObject.put("quiz_id", quiz.id);
                parentObject.put("total_review", reviewCount);
                parentObject.put("total_questions", questions.size());
                parentObject.put("total_attempted_questions", attemptedCount);
                // final_submit is 1 in every payload built here, including the draft saved by
                // onPause.
                parentObject.put("final_submit", 1);

                JSONArray array = new JSONArray();
                for (Question question : questions) {
                    if (question.selectedOption != -1) {
                        // The Answer only carries the question id and the chosen sequence into the
                        // JSON entry below.
                        QuizResult.Answer answer = new QuizResult.Answer(question.id, question.selectedOption);
                        JSONObject answerObject = new JSONObject();
                        try {
                            answerObject.put("question_id", answer.questionId);
                            answerObject.put("selected_option", answer.selectedOption);
                        } catch (JSONException ignored) {
                        }
                        array.put(answerObject);
                    }
                }

                parentObject.put("answers", array);
            } catch (JSONException ignored) {
            }
        }


        return parentObject;
    }

    /**
     * Recounts answered and revise-later questions from scratch and stores both in the fields read
     * by buildSubmitRequest. It then fills the popup's three counters and redraws the whole grid.
     * Not-attempted is the remainder: 10 questions with 7 answered shows "07" and "03".
     */
    public final void updateQuestionCounts() {
        attemptedCount = 0;
        reviewCount = 0;
        for (Question question : questions) {
            if (question.selectedOption != -1) {
                attemptedCount++;
            }
            if (question.bookmarked) {
                reviewCount++;
            }
        }

        attemptedCountView.setText(indexFormat.format(attemptedCount));
        notAttemptedCountView.setText(indexFormat.format(questions.size() - attemptedCount));
        reviseLaterCountView.setText(indexFormat.format(reviewCount));

        questionAdapter.notifyDataSetChanged();
    }

    /**
     * Toolbar home goes through the same confirm dialog as the back key, so neither leaves the
     * quiz without asking.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            showSubmitConfirmDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves an unfinished attempt as JSON each time the screen pauses. Its totals are those from
     * the last recount, not from this moment. After a successful submit, the flag skips this so
     * the cleared draft stays cleared.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (!submitted) {
            if (courseObject != null && quiz != null && questions != null && solution != null) {
                JSONObject parentObject = buildSubmitRequest();
                UserPreferences.getInstance(AppController.instance).setLastAttemptedQuizData(parentObject.toString());
            }
        }

    }

    /**
     * Shows the question at index and makes it current. Indices at or beyond the list size are
     * ignored, but negative ones are not checked, so callers keep index at 0 or above, as the
     * Previous button does. The Next label reads Submit or Next when the question is answered, and
     * Skip and Submit or Skip when it is not, with the first of each pair used on the last
     * question.
     */
    public final synchronized void showQuestion(int index) {

        if (questions != null) {
            if (questions.size() > index) {
                Question question = questions.get(index);
                this.currentIndex = index;

                questionIndexView.setText(indexFormat.format(index + 1));
                // The HTML comes from the question string with no base URL, so nothing is fetched
                // to build the page itself.
                questionWebView.loadDataWithBaseURL(null, question.question, "text/html", "UTF-8", null);
                reviseLaterCheckBox.setChecked(question.bookmarked);

                nextButton.setText(question.selectedOption != -1 ?
                        (currentIndex == (questions.size() - 1)
                                ? R.string.label_submit : R.string.action_next) :
                        (currentIndex == (questions.size() - 1)
                                ? R.string.label_skip_and_submit : R.string.label_skip));
                nextButton.setBackgroundResource(question.selectedOption != -1
                        ? R.drawable.bg_blue_circle : R.drawable.bg_secondary_border_circle);
                nextButton.setTextColor(question.selectedOption == -1
                        ? secondaryTextColor : Color.WHITE);

                bookmarkButton.setImageResource(question.skipped
                        ? R.drawable.ic_bookmark_filled_24px
                        : R.drawable.ic_bookmark_border_24px);

                // Options are rebuilt on every call. A button starts checked when its option's
                // sequence equals the stored answer, so returning to a question restores its
                // choice.
                optionsGroup.removeAllViews();

                for (int i = 0; i < question.options.size(); i++) {
                    CustomRadioButton radioButton = new CustomRadioButton(TakeQuizActivity.this);
                    radioButton.checked = question.selectedOption == question.options.get(i).sequence;
                    radioButton.setOptionObject(question.options.get(i));
                    optionsGroup.addView(radioButton);
                }
            }
        }

    }

    /**
     * Starts an endless white-red-white pulse on the remaining-time text. The blinkStarted flag
     * turns repeat calls into no-ops, so one animator runs per activity. ArgbEvaluator is needed
     * because textColor is a packed ARGB int, and plain int interpolation would step through
     * unrelated colours.
     */
    public final synchronized void startTimerBlink() {

        if (blinkStarted) {
            return;
        }

        blinkStarted = true;

        ObjectAnimator anim = ObjectAnimator.ofInt(remainingTimeView, "textColor", Color.WHITE, Color.RED, Color.WHITE);
        anim.setDuration(1500);
        anim.setEvaluator(new ArgbEvaluator());
        // With REVERSE, alternate 1500 ms cycles play backwards, and since the keyframes are
        // symmetric, the visible pulse looks the same.
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.start();
    }

    /**
     * Set once by startTimerBlink and never reset.
     */
    public boolean blinkStarted = false;

    @Override
    public void onBackPressed() {
        showSubmitConfirmDialog();
    }

    /**
     * Stops the countdown so it does not keep ticking for a destroyed screen. The null check
     * covers screens closed in onCreate before a timer was made.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Grid of question numbers for the popup, one cell per question. Answered cells are blue with
     * white text and unanswered ones are white with black text, and the revised marker appears for
     * bookmarked questions. Tapping a cell closes the popup and jumps to that question.
     */
    public class QuestionGridAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            return new GridViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.layout_quiz_preview_grid_item,
                    viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            GridViewHolder holder = (GridViewHolder) viewHolder;
            holder.indexView.setText(indexFormat.format(position + 1));
            holder.cardView.setCardBackgroundColor(questions.get(position).selectedOption != -1 ? blueColor : Color.WHITE);
            holder.indexView.setTextColor(questions.get(position).selectedOption == -1 ? Color.BLACK : Color.WHITE);
            holder.cardView.setOnClickListener(view -> {
                // performClick reuses the close button's listener, so the popup, close group and
                // view-type button end in the same state as after a manual close.
                closeButton.performClick();
                showQuestion(position);
            });
            holder.revisedView.setVisibility(questions.get(position).bookmarked ? View.VISIBLE : View.GONE);

        }

        @Override
        public int getItemCount() {
            return questions == null ? 0 : questions.size();
        }

        public class GridViewHolder extends RecyclerView.ViewHolder {

            public final View revisedView;
            public final CardView cardView;
            public final TextView indexView;

            public GridViewHolder(@NonNull View itemView) {
                super(itemView);

                @SuppressWarnings("unused")
                View rootLayout = itemView.findViewById(R.id.root);
                cardView = itemView.findViewById(R.id.cvMainCard);
                indexView = itemView.findViewById(R.id.tvQuestionIndex);
                revisedView = itemView.findViewById(R.id.viewRevised);

            }

        }

    }

    /**
     * Shows question HTML with a transparent background and routes every link out of the WebView.
     */
    public class QuestionWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the background so the layout behind shows through, then scrolls to the top
            // now and again 300 ms later.
            view.setBackground(null);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.scrollTo(0, 0);
            view.setVisibility(View.VISIBLE);
            view.postDelayed(() -> {
                if (questionWebView != null) {
                    questionWebView.scrollTo(0, 0);
                }
            }, 300L);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            super.onReceivedError(view, req, rerr);
        }

        /**
         * Used on API 24 and later. Schemes not starting with "http", such as mailto or tel, go to
         * any app that can view them, and nothing happens if none can; http and https go to
         * AppUtils.openUrl. Returning true keeps the WebView on the question page.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();

            if (TextUtils.isEmpty(uri.getScheme()) || !uri.getScheme().startsWith("http")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            } else {
                AppUtils.openUrl(TakeQuizActivity.this, uri.toString());
            }

            return true;
        }

        /**
         * Counterpart for older API levels with the same routing, parsing the URL string into a
         * Uri first.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            if (TextUtils.isEmpty(uri.getScheme()) || !uri.getScheme().startsWith("http")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            } else {
                AppUtils.openUrl(TakeQuizActivity.this, uri.toString());
            }

            return true;
        }
    }
}

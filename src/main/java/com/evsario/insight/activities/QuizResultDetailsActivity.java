/*
 * Shows a per-question solution pager for a finished quiz, using the same four extras as the
 * summary screen. onCreate fills a header with the user's name from userPrefs, the rank and the
 * score counts, then starts mapTask. mapTask indexes the result's answers by question id off the
 * main thread. SolutionAdapter is attached to the ViewPager2 only after that finishes, so binding
 * can rely on answerMap. Each page colours options as correct, wrongly chosen or neutral, shows
 * the share of correct attempts, and loads question and explanation HTML into WebViews whose link
 * taps SolutionWebViewClient sends outside the WebView. A page change scrolls the outer
 * NestedScrollView back up to pagerOffset.
 */
package com.evsario.insight.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.model.CoursePackage;
import app.model.Question;
import app.model.Quiz;
import app.model.QuizResult;
import app.ui.activity.BaseActivity;
import app.util.AppUtils;

import com.evsario.insight.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class QuizResultDetailsActivity extends BaseActivity {

    public CoursePackage course = null;
    public Quiz quiz = null;
    public ArrayList<Question> questionList = null;
    public QuizResult solution = null;
    public NestedScrollView scrollView;
    public TextView titleText;
    public TextView userNameText;
    public TextView airText;
    public TextView correctCountText;
    public TextView incorrectCountText;
    public TextView unattemptedCountText;
    public TextView negativeCountText;
    public TextView positiveCountText;
    public TextView totalCountText;
    public ViewPager2 viewPager;
    public SolutionAdapter adapter;
    /**
     * Maps question id to the user's answer and is built by mapTask. If two answers share an id,
     * the later one wins. The map is null until doInBackground runs, which is why the adapter is
     * attached only afterwards.
     */
    public HashMap<String, QuizResult.Answer> answerMap;
    public LayoutInflater inflater;
    /**
     * Always gives two decimals. For example, 2 of 3 correct prints "66.67".
     */
    public DecimalFormat decimalFormat = new DecimalFormat("0.00");
    public int pagerOffset;
    public ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Scroll back up so the top of the pager is visible again
            if (scrollView.getScrollY() > pagerOffset) {
                // It scrolls only when the view is below the pager's top. The vertical delta
                // brings scrollY back to pagerOffset over 250 ms, and the horizontal delta cancels
                // any x scroll. For example, scrollY 900 with offset 300 scrolls by -600.
                scrollView.smoothScrollBy(0 - scrollView.getScrollX(), pagerOffset - scrollView.getScrollY(), 250);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().hasExtra("EXTRA_COURSE_OBJECT")) {
            course = getIntent().getParcelableExtra("EXTRA_COURSE_OBJECT");
        }
        if (getIntent() != null && getIntent().hasExtra("EXTRA_QUIZ")) {
            quiz = getIntent().getParcelableExtra("EXTRA_QUIZ");
        }
        if (getIntent() != null && getIntent().hasExtra("EXTRA_QUIZ_QUESTION_LIST")) {
            questionList = getIntent().getParcelableArrayListExtra("EXTRA_QUIZ_QUESTION_LIST");
        }
        if (getIntent() != null && getIntent().hasExtra("EXTRA_SOLUTION")) {
            solution = getIntent().getParcelableExtra("EXTRA_SOLUTION");
        }
        // Binding and the header dereference all four values, so the screen closes before
        // setContentView if any is absent.
        if (course == null || quiz == null || questionList == null || solution == null) {
            AppUtils.showToast(this, "Result details not found");
            finish();
            return;
        }

        setContentView(R.layout.activity_quiz_result_details);

        inflater = LayoutInflater.from(this);

        scrollView = findViewById(R.id.scrollView);
        titleText = findViewById(R.id.tvTextTitleDetail);
        userNameText = findViewById(R.id.tvUserName);
        airText = findViewById(R.id.tvAir);
        correctCountText = findViewById(R.id.tvCorrectCount);
        incorrectCountText = findViewById(R.id.tvIncorrectCount);
        unattemptedCountText = findViewById(R.id.tvUnattemptedCount);
        positiveCountText = findViewById(R.id.tvPositiveCount);
        negativeCountText = findViewById(R.id.tvNegativeCount);
        totalCountText = findViewById(R.id.tvTotalCount);

        viewPager = findViewById(R.id.viewPagerQuiz);
        // Two pages on each side stay bound, so their WebViews load ahead of the user.
        viewPager.setOffscreenPageLimit(2);
        // Registers the page change callback on the pager
        viewPager.registerOnPageChangeCallback(pageChangeListener);
        // The adapter is created now but attached only in mapTask's onPostExecute.
        adapter = new SolutionAdapter();

        // For the "quiz" slug the rank line is hidden. It still receives text below.
        if ("quiz".equalsIgnoreCase(course.slug)) {
            airText.setVisibility(View.GONE);
        }

        findViewById(R.id.ivBack).setOnClickListener(view -> finish());

        // Posting defers the measurement until the pager has been laid out, so getLocationInWindow
        // reports its placed position.
        viewPager.post(() -> {
            int[] location = new int[2];
            viewPager.getLocationInWindow(location);
            int yPos = location[1];
            try {
                // Converts 20dp to pixels. At a display density of 3 this is 60px, which leaves
                // that margin above the pager when scrolling back.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20F, getResources().getDisplayMetrics());
                pagerOffset = yPos - padding;
            }
            catch (Exception ignored) {
                // The fallback treats the margin as 20 raw pixels.
                pagerOffset = yPos - (int) 20F;
            }
        });

        // The name is the first name, plus a space and the last name only when the last name is
        // non-empty.
        String username = userPrefs.getFirstName();
        if (!TextUtils.isEmpty(userPrefs.getLastName())) {
            username = username + " " + userPrefs.getLastName();
        }

        titleText.setText(quiz.title);
        userNameText.setText(username);
        // Shows "AIR rank / totalAttempt" when rank data came with the result, and a dash
        // placeholder otherwise.
        if (solution.rankInfo != null) {
            airText.setText("AIR " + solution.rankInfo.rank + " / " + solution.rankInfo.totalAttempt);
        }
        else {
            airText.setText("AIR -/-");
        }
        correctCountText.setText(solution.correctCount + "");
        incorrectCountText.setText(solution.incorrectCount + "");
        // Unlike the summary screen, these counts come from solution.totalQuestions rather than
        // the list size.
        unattemptedCountText.setText((solution.totalQuestions - solution.totalAttempted)+"");
        positiveCountText.setText(solution.positiveMarks + "");
        negativeCountText.setText(solution.negativeMarks + "");
        totalCountText.setText(solution.totalQuestions + "");

        // An AsyncTask instance can execute only once. Each activity object runs its own mapTask
        // once, here.
        mapTask.execute();
    }

    /**
     * The background step builds answerMap from solution.answers, and the UI-thread step attaches
     * the adapter.
     */
    public AsyncTask<Void, Void, Void> mapTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
            answerMap = new HashMap<>();
            for (QuizResult.Answer answer:solution.answers) {
                answerMap.put(answer.questionId, answer);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Skips attaching the adapter if the activity is already finishing, for example when
            // the user left before the map was ready.
            if (!isFinishing()) {
                viewPager.setAdapter(adapter);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // viewPager is still null when onCreate returned early over missing extras. The catch
        // absorbs that case.
        try {
            viewPager.unregisterOnPageChangeCallback(pageChangeListener);
        }
        catch (Exception ignored) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Provides one page per entry in questionList, in list order. onBindViewHolder reads
     * answerMap, which mapTask sets before attaching this adapter.
     */
    public class SolutionAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SolutionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_quiz_solution_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SolutionViewHolder viewHolder = (SolutionViewHolder) holder;

            Question question = questionList.get(position);
            viewHolder.indexText.setText((position + 1) + ".");
            // This is null when the result holds no answer for this question, and then "NA" is
            // shown.
            QuizResult.Answer answer = answerMap.get(question.id);

            // Holders are recycled, so options left from the previously bound question must be
            // removed before adding new ones.
            viewHolder.optionsLayout.removeAllViews();
            // Stays -1 when the user's selection matches none of the options.
            int selectedOptionIndex = -1;
            for (int i = 0; i < question.options.size(); i++) {
                Question.QuestionOption option = question.options.get(i);
                View view = inflater.inflate(R.layout.layout_quiz_result_option_item, null, false);
                // Options are labelled A, B, C, ...
                ((TextView) view.findViewById(R.id.tvOptionIndex)).setText(Character.toString((char) (i + 65)));
                ((TextView) view.findViewById(R.id.tvOptionText)).setText(option.text);

                // Options are matched by their sequence value, not by list index. The correct
                // option is always green, even when it was also the user's choice. Only a wrongly
                // chosen option turns red.
                if (option.sequence == question.correctOption) {
                    ((TextView) view.findViewById(R.id.tvOptionIndex)).setBackgroundResource(R.drawable.bg_green_circle);
                    ((TextView) view.findViewById(R.id.tvOptionIndex)).setTextColor(Color.WHITE);
                    if (option.sequence == question.selectedOption) {
                        selectedOptionIndex = i;
                    }
                }
                else if (option.sequence == question.selectedOption) {
                    ((TextView) view.findViewById(R.id.tvOptionIndex)).setBackgroundResource(R.drawable.bg_red_circle);
                    ((TextView) view.findViewById(R.id.tvOptionIndex)).setTextColor(Color.WHITE);
                    selectedOptionIndex = i;
                }
                else {
                    ((TextView) view.findViewById(R.id.tvOptionIndex)).setBackgroundResource(R.drawable.bg_secondary_circle);
                    ((TextView) view.findViewById(R.id.tvOptionIndex)).setTextColor(Color.BLACK);
                }
                viewHolder.optionsLayout.addView(view);
            }

            // With 3 correct and 1 incorrect attempt, 3*100/4 gives " | 75.00 marked this
            // correct". The text is skipped when there are no attempts, which avoids dividing by
            // zero.
            String userAnswer = "";
            String marksCorrect = "";
            if ((question.correctAttempts + question.incorrectAttempts) > 0) {
                marksCorrect = " | "+decimalFormat.format(question.correctAttempts * 100.0F / (question.correctAttempts+question.incorrectAttempts))+" marked this correct";
            }
            // The letter is shown only when an answer record exists and the selection matched an
            // option. For example, index 2 gives "(C)".
            if (answer != null && selectedOptionIndex != -1) {
                userAnswer = "Your answer:  (" + Character.toString((char) (selectedOptionIndex + 65)) + ")" + marksCorrect;
            }
            else {
                userAnswer = "Your answer:  NA" + marksCorrect;
            }
            viewHolder.userAnswerText.setText(userAnswer);

            // An empty description hides the explanation WebView. Otherwise the HTML is loaded
            // with no base URL.
            if (TextUtils.isEmpty(question.description)) {
                viewHolder.explanationWebView.setVisibility(View.GONE);
            }
            else {
                viewHolder.explanationWebView.setVisibility(View.VISIBLE);
                viewHolder.explanationWebView.loadDataWithBaseURL(null, question.description, "text/html", "UTF-8", null);
            }

            if (TextUtils.isEmpty(question.question)) {
                viewHolder.questionWebView.setVisibility(View.GONE);
            }
            else {
                viewHolder.questionWebView.setVisibility(View.VISIBLE);
                viewHolder.questionWebView.loadDataWithBaseURL(null, question.question, "text/html", "UTF-8", null);
            }

            // The last page disables and dims both next buttons, and the first page does the same
            // to both previous buttons. Each pair is kept in step.
            viewHolder.nextButton.setEnabled(position < questionList.size() - 1);
            viewHolder.nextButton.setAlpha(position == questionList.size() - 1 ? 0.5F : 1.0F);
            viewHolder.nextButton2.setEnabled(position < questionList.size() - 1);
            viewHolder.nextButton2.setAlpha(position == questionList.size() - 1 ? 0.5F : 1.0F);
            viewHolder.previousButton.setEnabled(position > 0);
            viewHolder.previousButton.setAlpha(position == 0 ? 0.5F : 1.0F);
            viewHolder.previousButton2.setEnabled(position > 0);
            viewHolder.previousButton2.setAlpha(position == 0 ? 0.5F : 1.0F);

            // The listeners capture the bound position. Because the end buttons are disabled, no
            // tap asks for position -1 or size.
            viewHolder.nextButton.setOnClickListener(view -> viewPager.setCurrentItem(position + 1));
            viewHolder.nextButton2.setOnClickListener(view -> viewPager.setCurrentItem(position + 1));
            viewHolder.previousButton.setOnClickListener(view -> viewPager.setCurrentItem(position - 1));
            viewHolder.previousButton2.setOnClickListener(view -> viewPager.setCurrentItem(position - 1));
        }

        @Override
        public int getItemCount() {
            return questionList.size();
        }

        /**
         * Both WebViews get the same setup: JavaScript and DOM storage on, file access off, and
         * their own SolutionWebViewClient.
         */
        public class SolutionViewHolder extends RecyclerView.ViewHolder {

            public final TextView indexText;
            public final WebView questionWebView;
            public final LinearLayout optionsLayout;
            public final TextView userAnswerText;
            public final WebView explanationWebView;
            public final ImageView nextButton;
            public final ImageView nextButton2;
            public final ImageView previousButton;
            public final ImageView previousButton2;

            public SolutionViewHolder(View itemView) {
                super(itemView);

                View root = itemView.findViewById(R.id.root);
                indexText = itemView.findViewById(R.id.tvQuestionIndex);
                questionWebView = itemView.findViewById(R.id.webViewQuestionText);
                optionsLayout = itemView.findViewById(R.id.llOptions);
                userAnswerText = itemView.findViewById(R.id.tvUserAnswer);
                explanationWebView = itemView.findViewById(R.id.webViewExplanation);
                nextButton = itemView.findViewById(R.id.ivNext);
                nextButton2 = itemView.findViewById(R.id.ivNext2);
                previousButton = itemView.findViewById(R.id.ivPrevious);
                previousButton2 = itemView.findViewById(R.id.ivPrevious2);

                questionWebView.getSettings().setJavaScriptEnabled(true);
                questionWebView.getSettings().setDomStorageEnabled(true);
                questionWebView.getSettings().setAppCacheEnabled(true);
                questionWebView.getSettings().setAllowFileAccess(false);
                questionWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                questionWebView.setScrollbarFadingEnabled(false);
                questionWebView.setWebViewClient(new SolutionWebViewClient());

                explanationWebView.getSettings().setJavaScriptEnabled(true);
                explanationWebView.getSettings().setDomStorageEnabled(true);
                explanationWebView.getSettings().setAppCacheEnabled(true);
                explanationWebView.getSettings().setAllowFileAccess(false);
                explanationWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                explanationWebView.setScrollbarFadingEnabled(false);
                explanationWebView.setWebViewClient(new SolutionWebViewClient());
            }
        }
    }

    /**
     * Both overrides share one rule. Any scheme beginning with "http" goes to AppUtils.openUrl.
     * Any other URI becomes a browsable ACTION_VIEW intent, started only when some activity
     * resolves it, and is otherwise dropped. Returning true keeps the WebView itself from
     * navigating.
     */
    public class SolutionWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (!TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().startsWith("http")) {
                AppUtils.openUrl(QuizResultDetailsActivity.this, uri.toString());
            }
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (!TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().startsWith("http")) {
                AppUtils.openUrl(QuizResultDetailsActivity.this, uri.toString());
            }
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the background and scrolls to the top, because a recycled WebView may keep
            // the previous question's scroll position.
            view.setBackground(null);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.scrollTo(0,0);
            view.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}

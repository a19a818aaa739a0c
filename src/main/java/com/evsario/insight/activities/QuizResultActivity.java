/*
 * Shows the score summary for a finished quiz, built from four parcelable extras: course, quiz,
 * question list and result. If any of them is missing, it shows a toast and closes. Counts are
 * shown against the size of the question list. A coins row appears, and a profile request goes out
 * through the inherited apiClient, when the course slug is "quiz" or the result has earned coins.
 * Tapping the answer-key area or the view-detail text passes the same four extras on to
 * QuizResultDetailsActivity.
 */
package com.evsario.insight.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Group;

import app.model.CoursePackage;
import app.model.Question;
import app.model.Quiz;
import app.model.QuizResult;
import app.network.request.ProfileRequest;
import app.ui.activity.BaseActivity;
import app.ui.activity.ProfileCallback;
import app.util.AppUtils;

import com.evsario.insight.AppController;
import com.evsario.insight.R;

import java.util.ArrayList;

public class QuizResultActivity extends BaseActivity {

    public TextView marksText;

    public TextView correctCountText;
    public TextView incorrectCountText;
    public TextView unattemptedCountText;
    public TextView quizTitleText;
    public TextView marksSummaryText;
    public TextView rightAnswerCountText;
    public TextView wrongAnswerCountText;
    public TextView attemptedCountText;
    public TextView coinsCountText;
    public Group coinsGroup;
    /**
     * These four stay null until onCreate copies them from the launching intent's extras.
     */
    public CoursePackage course = null;
    public Quiz quiz = null;
    public ArrayList<Question> questionList = null;
    public QuizResult solution = null;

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
        // Every later line dereferences all four, so a missing extra ends the activity here,
        // before any layout is set.
        if (course == null || quiz == null || questionList == null || solution == null) {
            AppUtils.showToast(this, "Result details not found");
            finish();
            return;
        }

        setContentView(R.layout.activity_quiz_result);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is left blank, and the home arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        CardView cardViewStatus = findViewById(R.id.cvStatus);
        marksText = findViewById(R.id.tvMarks);
        TextView statusText = findViewById(R.id.tvStatus);
        correctCountText = findViewById(R.id.tvCorrectCount);
        incorrectCountText = findViewById(R.id.tvIncorrectCount);
        unattemptedCountText = findViewById(R.id.tvUnattemptedCount);
        quizTitleText = findViewById(R.id.tvQuizTitle);
        marksSummaryText = findViewById(R.id.tvMarks2);
        TextView viewDetailsText = findViewById(R.id.tvViewDetail);
        rightAnswerCountText = findViewById(R.id.tvRightAnswerCount);
        wrongAnswerCountText = findViewById(R.id.tvWrongAnswerCount);
        attemptedCountText = findViewById(R.id.tvAttemptedCount);
        coinsCountText = findViewById(R.id.tvCoinsCount);
        coinsGroup = findViewById(R.id.groupCoins);

        if ("quiz".equalsIgnoreCase(course.slug) || solution.coinsEarned > 0) {
            coinsGroup.setVisibility(View.VISIBLE);
            coinsCountText.setText(solution.coinsEarned + " coins");
        }
        else {
            coinsGroup.setVisibility(View.GONE);
        }

        // Both tap targets open the same details screen.
        findViewById(R.id.clAnswerKey).setOnClickListener(v -> openDetails());
        findViewById(R.id.tvViewDetail).setOnClickListener(v -> openDetails());

        // The denominator is the question list size, not a total from the result. For example, 7
        // marks on 10 questions shows "7 / 10".
        marksText.setText(solution.marksObtained+" / "+questionList.size());
        correctCountText.setText(solution.correctCount+" / "+questionList.size());
        incorrectCountText.setText(solution.incorrectCount+" / "+questionList.size());
        // The unattempted count is derived here. With 10 questions and 8 attempted, it shows "2".
        unattemptedCountText.setText((questionList.size() - solution.totalAttempted)+"");
        quizTitleText.setText(quiz.title);
        marksSummaryText.setText(solution.marksObtained+" / "+questionList.size());
        rightAnswerCountText.setText(solution.correctCount + "");
        wrongAnswerCountText.setText(solution.incorrectCount + "");
        attemptedCountText.setText(solution.totalAttempted+" / "+questionList.size());

        if ("quiz".equalsIgnoreCase(course.slug) || solution.coinsEarned > 0) {
            ProfileRequest request = new ProfileRequest();
            // The application instance serves as context, and the reply goes to a ProfileCallback
            // that holds this activity.
            apiClient.execute(AppController.instance, request, new ProfileCallback(this));
        }
    }

    /**
     * It uses the same extra keys that this screen reads, so the details screen finds all four
     * values it requires.
     */
    public final void openDetails() {
        Intent intent = new Intent(QuizResultActivity.this, QuizResultDetailsActivity.class);
        intent.putExtra("EXTRA_COURSE_OBJECT", course);
        intent.putExtra("EXTRA_QUIZ", quiz);
        intent.putExtra("EXTRA_SOLUTION", solution);
        intent.putExtra("EXTRA_QUIZ_QUESTION_LIST", questionList);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's home arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

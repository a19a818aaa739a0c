package com.evsario.insight.activities;

import static com.evsario.insight.activities.AccountJobsTest.await;
import static com.evsario.insight.activities.AccountJobsTest.awaitNextScreen;
import static com.evsario.insight.activities.AccountJobsTest.unique;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.model.Quiz;
import app.storage.UserPreferences;
import app.ui.fragment.QuizListFragment;

import com.evsario.insight.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

/** The test-series and quiz jobs, from a test series' details screen, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TestSeriesJobsTest {

    @Before
    public void setUp() throws Exception {
        UserPreferences.instance = null;
        ApiServer.start();
        awaitNextScreen(new AccountJobsTest().register("Tara Sen", unique("tara"), "secret1"));
    }

    @After
    public void tearDown() {
        UserPreferences.instance = null;
    }

    static TestSeriesDetailActivity openSeries(String slug) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestSeriesDetailActivity.class);
        intent.putExtra("EXTRA_COURSE_SLUG", slug);
        TestSeriesDetailActivity screen = Robolectric.buildActivity(TestSeriesDetailActivity.class, intent).setup().get();
        await(() -> screen.packageDetail != null);
        return screen;
    }

    /** Opens the quiz's details screen as the series' quiz list does. */
    static QuizDetailsActivity openQuiz(TestSeriesDetailActivity series, String quizId) {
        QuizListFragment list = (QuizListFragment) series.pagerAdapter.fragments.get(1);
        await(() -> !list.allQuizzes.isEmpty());
        Intent intent = new Intent(series, QuizDetailsActivity.class);
        intent.putExtra("EXTRA_COURSE_OBJECT", series.course);
        for (Quiz quiz : list.allQuizzes) {
            if (quiz.id.equals(quizId)) intent.putExtra("EXTRA_QUIZ_OBJECT", quiz);
        }
        QuizDetailsActivity details = Robolectric.buildActivity(QuizDetailsActivity.class, intent).setup().get();
        await(() -> details.mainCard.getVisibility() == View.VISIBLE);
        return details;
    }

    /** Starts the quiz, picks the option at each index (-1 skips), submits and returns the result screen. */
    static QuizResultActivity takeQuiz(QuizDetailsActivity details, int... picks) throws Exception {
        details.mainCard.performClick();
        TakeQuizActivity quiz = next(details, TakeQuizActivity.class);
        for (int pick : picks) {
            if (pick >= 0) quiz.optionsGroup.getChildAt(pick).performClick();
            quiz.nextButton.performClick();
        }
        quiz.dialog.findViewById(R.id.btnFinish).performClick();
        return next(quiz, QuizResultActivity.class);
    }

    /** Waits for the screen the activity starts next, and opens it. */
    static <T extends Activity> T next(Activity activity, Class<T> type) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void takeTheDailyQuizThenSeeTheResultAndSolutions() throws Exception {
        QuizDetailsActivity details = openQuiz(openSeries("quiz"), "z1");
        assertEquals("Start", details.ctaText.getText().toString());
        QuizResultActivity result = takeQuiz(details, 1, 0, -1);
        assertEquals("1 / 3", text(result, R.id.tvMarks));
        assertEquals("1 / 3", text(result, R.id.tvCorrectCount));
        assertEquals("1 / 3", text(result, R.id.tvIncorrectCount));
        assertEquals("1", text(result, R.id.tvUnattemptedCount));
        assertEquals("10 coins", text(result, R.id.tvCoinsCount));
        UserPreferences prefs = UserPreferences.getInstance(RuntimeEnvironment.getApplication());
        await(() -> prefs.getCompleteUserDetails().contains("\"total_earned_game_credit\":10"));

        result.findViewById(R.id.tvViewDetail).performClick();
        QuizResultDetailsActivity solutions = next(result, QuizResultDetailsActivity.class);
        await(() -> solutions.viewPager.getAdapter() != null);
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) print(((android.view.ViewGroup) view).getChildAt(i));
        }
    }
}

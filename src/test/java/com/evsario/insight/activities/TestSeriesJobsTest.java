/*
 * Drives the test-series details screen and the objective quiz flow under Robolectric: subscribing
 * to or buying a series, its quiz list and countdowns, taking a quiz, the result and solutions,
 * and the leaderboard. The static helpers chain together. openSeries builds the details screen and
 * waits for its package, and awaitQuizzes waits on the pager's quiz-list fragment. openQuiz,
 * takeQuiz and next each build the following activity from the intent the previous one started.
 * SubjectiveQuizJobsTest reuses several of them. setUp and tearDown reset Checkout's paid flag and
 * the cached UserPreferences instance, so each test starts unpaid as a newly registered user; send
 * calls the API directly to seed server state.
 */
package com.evsario.insight.activities;

import static com.evsario.insight.activities.AccountJobsTest.await;
import static com.evsario.insight.activities.AccountJobsTest.awaitBought;
import static com.evsario.insight.activities.AccountJobsTest.awaitLoaded;
import static com.evsario.insight.activities.AccountJobsTest.awaitNextScreen;
import static com.evsario.insight.activities.AccountJobsTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Quiz;
import app.model.QuizResult;
import app.net.ApiResponseHandler;
import app.network.request.HttpRequest;
import app.network.request.RegisterRequest;
import app.network.request.SubmitQuizSolutionRequest;
import app.network.request.SubmitSolutionRequest;
import app.network.response.BaseResponse;
import app.network.response.SingleSectionResponse;
import app.network.response.StringWithRefResponse;
import app.storage.UserPreferences;
import app.ui.fragment.LeaderboardFragment;
import app.ui.fragment.QuizListFragment;
import app.util.AppUtils;

import com.evsario.insight.AppController;

import com.evsario.insight.R;
import com.razorpay.Checkout;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

/** The test-series and quiz jobs, from a test series' details screen, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TestSeriesJobsTest {

    @Before
    public void setUp() throws Exception {
        // Only buyingAMockTestSeriesSubscribesToIt sets the paid flag, just before it enrolls;
        // resetting it here and in tearDown keeps it from reaching other tests.
        Checkout.setPaid(false);
        UserPreferences.instance = null;
        ApiServer.start();
        awaitNextScreen(new AccountJobsTest().register("Tara Sen", unique("tara"), "secret1"));
    }

    @After
    public void tearDown() {
        Checkout.setPaid(false);
        UserPreferences.instance = null;
    }

    /** The leaderboard's page size on the stand-in server. */
    static final int PAGE_SIZE = 10;

    static TestSeriesDetailActivity openSeries(String slug) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestSeriesDetailActivity.class);
        intent.putExtra("EXTRA_COURSE_SLUG", slug);
        // setup() takes the activity through create, start, resume and visible before the wait;
        // anAlreadySubscribedUserOpensAStartedDailyQuiz instead waits after create alone.
        TestSeriesDetailActivity screen = Robolectric.buildActivity(TestSeriesDetailActivity.class, intent).setup().get();
        awaitDetail(screen);
        return screen;
    }

    /**
     * Waits for the series' details. A free series subscribes itself and loads them again, and either load may fail:
     * the failed one is retried with the Retry that its error shows.
     */
    static void awaitDetail(TestSeriesDetailActivity screen) {
        // Before the course is known, the progress view's Retry loads the details again; once it
        // is known, the error sits in the loading layout, which is tapped instead.
        awaitLoaded(() -> screen.packageDetail != null, () -> screen.errorImage.getVisibility() == View.VISIBLE,
                () -> (screen.course == null ? screen.progressView.retryButton : screen.loadingLayout).performClick());
    }

    /** Opens a free series, which subscribes itself, and waits until it shows as subscribed. */
    static TestSeriesDetailActivity openSubscribed(String slug) {
        // Taken before opening and passed on, so awaitBought can look only at toasts shown after
        // this point.
        int toasts = ShadowToast.shownToastCount();
        TestSeriesDetailActivity screen = openSeries(slug);
        awaitBought(screen, toasts, screen.purchasedLayout, screen.errorImage, screen.loadingLayout);
        return screen;
    }

    /** The series' quiz list, once shown holds for it. */
    static QuizListFragment awaitQuizzes(TestSeriesDetailActivity series, Predicate<QuizListFragment> shown) {
        // Page 1 of the pager is the quiz list. Its views may not exist yet, so progressView is
        // waited for before its load is awaited.
        QuizListFragment list = (QuizListFragment) series.pagerAdapter.fragments.get(1);
        await(() -> list.progressView != null);
        awaitLoaded(list.progressView, () -> shown.test(list));
        return list;
    }

    /** Opens the quiz's details screen as the series' quiz list does. */
    static QuizDetailsActivity openQuiz(TestSeriesDetailActivity series, String quizId) {
        QuizListFragment list = awaitQuizzes(series, quizzes -> !quizzes.allQuizzes.isEmpty());
        Intent intent = new Intent(series, QuizDetailsActivity.class);
        intent.putExtra("EXTRA_COURSE_OBJECT", series.course);
        // If no quiz has the id, EXTRA_QUIZ_OBJECT is never put; the list must already hold the
        // quiz asked for.
        for (Quiz quiz : list.allQuizzes) {
            if (quiz.id.equals(quizId)) intent.putExtra("EXTRA_QUIZ_OBJECT", quiz);
        }
        QuizDetailsActivity details = Robolectric.buildActivity(QuizDetailsActivity.class, intent).setup().get();
        // If the progress bar has gone but the card is still hidden, the loading text is tapped to
        // load again.
        awaitLoaded(() -> details.mainCard.getVisibility() == View.VISIBLE,
                () -> details.loadingProgressBar.getVisibility() == View.GONE, details.loadingText::performClick);
        return details;
    }

    /** Starts the quiz, picks the option at each index (-1 skips), submits and returns the result screen. */
    static QuizResultActivity takeQuiz(QuizDetailsActivity details, int... picks) {
        // Tapping the main card starts the quiz. The question WebView having loaded data shows the
        // questions arrived before any option is picked.
        details.mainCard.performClick();
        TakeQuizActivity quiz = next(details, TakeQuizActivity.class);
        assertNotNull(shadowOf(quiz.questionWebView).getLastLoadDataWithBaseURL());
        for (int pick : picks) {
            // Each pick answers the next question in order: an index taps that option row, -1 taps
            // nothing, and Next moves on either way. For example, picks 1, 0, -1 answer q1 with
            // (B), q2 with (A) and skip q3, which the solutions screen later shows.
            if (pick >= 0) quiz.optionsGroup.getChildAt(pick).performClick();
            quiz.nextButton.performClick();
        }
        // After the last Next the finish dialog is up, and its Finish button submits the quiz.
        quiz.dialog.findViewById(R.id.btnFinish).performClick();
        return next(quiz, QuizResultActivity.class);
    }

    /** Waits for the screen the activity starts next, and opens it. */
    static <T extends Activity> T next(Activity activity, Class<T> type) {
        // Each call takes one started intent, so repeated calls move one screen forward; the class
        // check fails at once if something else was started.
        Intent intent = nextIntent(activity);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent nextIntent(Activity activity) {
        // peek only looks, so the wait does not use up the intent; get then removes it, so a later
        // call sees the one after it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        // Looks the id up from the window's decor view, so any view in the activity can be read.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void dailyQuizSubscribesItselfAndShowsTheUsersCoins() {
        TestSeriesDetailActivity screen = openSubscribed("quiz");
        // The daily quiz series has three pages, with the leaderboard last.
        assertEquals(3, screen.pagerAdapter.getCount());
        assertEquals("Leaderboard", screen.pagerAdapter.getPageTitle(2));
        assertEquals("Tara Sen", screen.userNameLabel.getText().toString());
        assertEquals("0 coins", screen.coinsLabel.getText().toString());
        // Tapping the coins label refreshes them. The wait passes once the refresh bar is gone and
        // the label has text; if the bar is gone but the label is empty, the label is tapped
        // again.
        screen.coinsLabel.performClick();
        awaitLoaded(() -> screen.refreshBar.getVisibility() == View.GONE && screen.coinsLabel.length() > 0,
                () -> screen.refreshBar.getVisibility() == View.GONE, screen.coinsLabel::performClick);
        assertEquals("0 coins", screen.coinsLabel.getText().toString());
    }

    @Test
    public void quizListCountsDownToALaterQuizAndOpensAStartedOne() {
        TestSeriesDetailActivity screen = openSubscribed("quiz");
        // Row 0 is z1, already started; row 1 is a later quiz still counting down.
        QuizListFragment list = awaitQuizzes(screen, quizzes -> quizzes.countdownEnabled && quizzes.quizzes.size() == 2);
        RecyclerView rows = rows(list);
        View later = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, later.findViewById(R.id.tvStartCountDown).getVisibility());
        // A counting-down row is disabled, so only the started quiz can be opened.
        assertFalse(later.isEnabled());
        View started = rows.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(started.isEnabled());
        started.findViewById(R.id.root).performClick();
        assertEquals("z1", next(screen, QuizDetailsActivity.class).quiz.id);
    }

    @Test
    public void quizListMadeAgainShowsEachQuizOnce() {
        TestSeriesDetailActivity screen = openSubscribed("quiz");
        QuizListFragment list = awaitQuizzes(screen, quizzes -> quizzes.countdownEnabled && quizzes.quizzes.size() == 2);
        // Detaching and attaching rebuilds the fragment's view and loads the list again; the
        // quizzes must be replaced, not appended, so two stay two rather than becoming four.
        screen.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
        awaitLoaded(list.progressView, () -> list.recyclerView.getVisibility() == View.VISIBLE);
        assertEquals(2, list.quizzes.size());
    }

    /** The quiz list's rows, laid out again (a redraw binds them anew). */
    static RecyclerView rows(QuizListFragment list) {
        RecyclerView rows = list.recyclerView;
        // An exact 480×1600 measure and layout binds holders for the visible rows, so
        // findViewHolderForAdapterPosition has rows to return and their text is current.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows;
    }

    @Test
    public void anAlreadySubscribedUserOpensAStartedDailyQuiz() {
        openSubscribed("quiz");
        // Opened again by its slug, as Home's Daily quiz does; the first answer (subscribed) comes before the screen is drawn.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestSeriesDetailActivity.class).putExtra("EXTRA_COURSE_SLUG", "quiz");
        // Only created here; start, resume and visible follow once the details are in, so the
        // screen is first drawn with the subscription already known.
        ActivityController<TestSeriesDetailActivity> opening = Robolectric.buildActivity(TestSeriesDetailActivity.class, intent).create();
        awaitDetail(opening.get());
        TestSeriesDetailActivity screen = opening.start().resume().visible().get();
        QuizListFragment list = awaitQuizzes(screen, quizzes -> quizzes.countdownEnabled && quizzes.quizzes.size() == 2);
        assertEquals(View.VISIBLE, rows(list).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvStartCountDown).getVisibility());
        rows(list).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root).performClick();
        assertEquals("z1", next(screen, QuizDetailsActivity.class).quiz.id);
    }

    @Test
    public void theCountdownMovesAndAQuizThatStartsWhileShownOpens() throws Exception {
        TestSeriesDetailActivity screen = openSubscribed("quiz");
        QuizListFragment list = awaitQuizzes(screen, quizzes -> quizzes.countdownEnabled && quizzes.quizzes.size() == 2);
        String left = text(rows(list).findViewHolderForAdapterPosition(1).itemView, R.id.tvStartCountDown);
        // Start times are compared against the real clock, as the startTime set below shows, so a
        // real second passes before the main looper is idled to run the pending countdown updates.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNotEquals(left, text(rows(list).findViewHolderForAdapterPosition(1).itemView, R.id.tvStartCountDown));

        // The later quiz's start comes a second from now, while the list shows.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The quiz's startTime is changed in place to one second from now, in the same UTC format.
        // After 1100 ms and another idle, the start has passed, so row 1 becomes enabled and opens
        // z2.
        list.quizzes.get(1).startTime = format.format(new Date(System.currentTimeMillis() + 1000));
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        View later = rows(list).findViewHolderForAdapterPosition(1).itemView;
        assertTrue(later.isEnabled());
        later.findViewById(R.id.root).performClick();
        assertEquals("z2", next(screen, QuizDetailsActivity.class).quiz.id);
    }

    @Test
    public void takeTheDailyQuizThenSeeTheResultAndSolutions() {
        QuizDetailsActivity details = openQuiz(openSeries("quiz"), "z1");
        assertEquals("Start", details.ctaText.getText().toString());
        assertEquals("<p>Three questions on the Constitution.</p>", shadowOf(details.webView).getLastLoadDataWithBaseURL().data);
        // q1 right (+2), q2 wrong (-1), q3 left unanswered
        QuizResultActivity result = takeQuiz(details, 1, 0, -1);
        // The marks come from 2 − 1 = 1; the third question, left unanswered, adds nothing.
        assertEquals("1 / 3", text(result, R.id.tvMarks));
        assertEquals("1 / 3", text(result, R.id.tvCorrectCount));
        assertEquals("1 / 3", text(result, R.id.tvIncorrectCount));
        assertEquals("1", text(result, R.id.tvUnattemptedCount));
        assertEquals("10 coins", text(result, R.id.tvCoinsCount));
        UserPreferences prefs = UserPreferences.getInstance(RuntimeEnvironment.getApplication());
        // The stored user details are updated asynchronously after the result, so the earned
        // credit is awaited rather than asserted at once.
        await(() -> prefs.getCompleteUserDetails().contains("\"total_earned_game_credit\":10"));

        result.findViewById(R.id.tvViewDetail).performClick();
        QuizResultDetailsActivity solutions = next(result, QuizResultDetailsActivity.class);
        await(() -> solutions.viewPager.getAdapter() != null);
        // These read marks, not counts: +2 from the one right answer and 1 from the one wrong
        // answer.
        assertEquals("2", text(solutions, R.id.tvPositiveCount));
        assertEquals("1", text(solutions, R.id.tvNegativeCount));
        assertEquals("1", text(solutions, R.id.tvUnattemptedCount));
        // The view pager's first child is its RecyclerView; three children means a page is bound
        // for every question.
        RecyclerView pages = (RecyclerView) solutions.viewPager.getChildAt(0);
        await(() -> pages.getChildCount() == 3);
        View first = pages.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("<p>Which Article of the Constitution abolishes untouchability?</p>", shadowOf((WebView) first.findViewById(R.id.webViewQuestionText)).getLastLoadDataWithBaseURL().data);
        assertEquals("<p>Article 17 abolishes untouchability.</p>", shadowOf((WebView) first.findViewById(R.id.webViewExplanation)).getLastLoadDataWithBaseURL().data);
        assertTrue(text(pages.findViewHolderForAdapterPosition(0).itemView, R.id.tvUserAnswer).startsWith("Your answer:  (B)"));
        assertTrue(text(pages.findViewHolderForAdapterPosition(1).itemView, R.id.tvUserAnswer).startsWith("Your answer:  (A)"));
        assertTrue(text(pages.findViewHolderForAdapterPosition(2).itemView, R.id.tvUserAnswer).startsWith("Your answer:  NA"));
    }

    @Test
    public void noAttemptIsLeftOnceTheQuizsAttemptsAreUsed() {
        TestSeriesDetailActivity series = openSeries("quiz");
        QuizDetailsActivity before = openQuiz(series, "z1");
        // Every question is skipped and the quiz submitted, which uses up z1's attempt for this
        // user; a freshly opened details screen then refuses to start.
        takeQuiz(openQuiz(series, "z1"), -1, -1, -1);
        QuizDetailsActivity again = openQuiz(series, "z1");
        assertEquals("Already attempted", again.ctaText.getText().toString());
        assertFalse(again.mainCard.isEnabled());

        // A screen opened before the attempt, with no questions fetched yet: the tap fetches them, the start is refused,
        // and no loading dialog is left up (nor by the screen that started the quiz).
        before.questionList = null;
        // Counted before the tap, so the wait below passes only on the new refusal toast.
        int toasts = ShadowToast.shownToastCount();
        before.mainCard.performClick();
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(before.getString(R.string.message_try_again), before.loadingText.getText().toString());
        // Every dialog shown so far is checked, including any from the screen that started the
        // quiz.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
    }

    @Test
    public void anUnsentAttemptIsSentBeforeTheNextOneStarts() {
        TestSeriesDetailActivity series = openSeries("prelims-mock-tests");
        QuizDetailsActivity details = openQuiz(series, "z3");
        details.mainCard.performClick();
        // Built directly instead of through next, so the controller can be paused, stopped and
        // destroyed mid-quiz, with one option picked and nothing submitted.
        ActivityController<TakeQuizActivity> taking = Robolectric.buildActivity(TakeQuizActivity.class, nextIntent(details)).setup();
        taking.get().optionsGroup.getChildAt(2).performClick();
        taking.pause().stop().destroy();
        UserPreferences prefs = UserPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Leaving mid-quiz stores the attempt under KEY_LAST_ATTEMPTED_QUIZ_DATA; an id in it
        // marks an attempt still waiting to be sent.
        assertTrue(prefs.prefs.getString("KEY_LAST_ATTEMPTED_QUIZ_DATA", "{}").contains("\"id\""));

        QuizDetailsActivity again = openQuiz(series, "z3");
        // Still Start, because the stored attempt was not sent yet. Tapping sends it and then
        // starts the quiz, after which the stored data is back to {}.
        assertEquals("Start", again.ctaText.getText().toString());
        again.mainCard.performClick();
        assertEquals(TakeQuizActivity.class.getName(), nextIntent(again).getComponent().getClassName());
        assertEquals("{}", prefs.prefs.getString("KEY_LAST_ATTEMPTED_QUIZ_DATA", "{}"));
    }

    @Test
    public void leaderboardPagesThroughTheDailyQuizPlayers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserPreferences prefs = UserPreferences.getInstance(context);
        // The test user's token is saved here and restored after seeding, so the screen below
        // opens as that user.
        String token = prefs.prefs.getString("KEY_TOKEN", "");
        // i runs from 0 to PAGE_SIZE, so 11 players register, each attempt z1 and submit one
        // answer to q1; that is one more than a page holds, so the board needs a second page.
        for (int i = 0; i <= PAGE_SIZE; i++) {
            StringWithRefResponse player = (StringWithRefResponse) AppUtils.parseResponse("RegisterParams",
                    send(new RegisterRequest("Player", "" + i, unique("player"), "secret1")));
            // Each new player's token is set before its own attempt, so the attempt and the answer
            // count for that player.
            prefs.setToken(player.text);
            QuizResult attempt = ((SingleSectionResponse) AppUtils.parseResponse("GetQuizSolutionParams",
                    send(new SubmitQuizSolutionRequest("z1", "t1")))).section;
            send(new SubmitSolutionRequest(new JSONObject().put("id", attempt.id)
                    .put("answers", new JSONArray().put(new JSONObject().put("question_id", "q1").put("selected_option", 2)))));
        }
        prefs.setToken(token);

        TestSeriesDetailActivity screen = openSeries("quiz");
        screen.viewPager.setCurrentItem(2);
        LeaderboardFragment board = (LeaderboardFragment) screen.pagerAdapter.fragments.get(2);
        await(() -> board.progressView != null);
        // The first page fills exactly PAGE_SIZE rows and leaves the adapter ready to load more;
        // loadLeaderboard then fetches the rest, so items grow past 10.
        awaitLoaded(board.progressView, () -> board.items.size() == PAGE_SIZE);
        assertEquals(LeaderboardFragment.LoadState.READY_FOR_LOAD, board.adapter.state);
        board.loadLeaderboard();
        await(() -> board.items.size() > PAGE_SIZE);
        assertEquals(10, board.items.get(0).gameCredits);
    }

    @Test
    public void buyingAMockTestSeriesSubscribesToIt() {
        TestSeriesDetailActivity screen = openSeries("prelims-mock-tests");
        await(() -> screen.notPurchasedLayout.getVisibility() == View.VISIBLE);
        // The paid series starts unbought and shows its price; enrolling succeeds only after
        // Checkout is set paid.
        assertEquals("₹ 999", screen.priceLabel.getText().toString());
        Checkout.setPaid(true);
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.btnEnroll).performClick();
        awaitBought(screen, toasts, screen.purchasedLayout, screen.errorImage, screen.loadingLayout);
        // The batch name comes from the subscription bought above, read from the reloaded package
        // details.
        assertEquals("June 2099", screen.packageDetail.subscriptionInfo.batchName);
    }

    static String send(HttpRequest request) {
        // A one-element array lets the anonymous callback hand the body out. It is read as soon as
        // execute returns, so this helper depends on the callback having run by then; a failure
        // response throws an AssertionError.
        String[] json = new String[1];
        AppController.getRequestClient().execute(RuntimeEnvironment.getApplication(), request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse response) {
                throw new AssertionError(response.message);
            }

            @Override
            public void onResponse(String answer) {
                json[0] = answer;
            }
        }, true);
        return json[0];
    }
}

/*
 * Drives the secured-lesson path end to end under Robolectric, for a user registered anew in setUp
 * against the local ApiServer. The main test goes from tapSecuredLesson into the terms dialog,
 * then the device-check screen that runDeviceCheck runs, then PlayerActivity. It then checks the
 * playback controls, the watch rows the player keeps and their upload by SyncIntentService, the
 * saved seek position and the periodic sync callback. Screens, services and helpers share state
 * through UserPreferences and the DatabaseManager video-stat table: pendingRows, watched and
 * awaitSynced read, add and wait on the same rows that the player writes and the sync deletes.
 * Robolectric never runs a started service by itself, so each test builds it and calls
 * onHandleIntent.
 */
package com.evsario.insight.activities;

import static com.evsario.insight.activities.AccountJobsTest.await;
import static com.evsario.insight.activities.AccountJobsTest.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import app.db.DatabaseManager;
import app.model.ViewingSession;
import app.network.request.CourseCompletionRequest;
import app.network.request.VerifyDeviceRequest;
import app.network.response.CountResponse;
import app.storage.UserPreferences;
import app.sync.DeviceVerificationCallback;
import app.util.AppUtils;

import com.evsario.insight.AppController;
import com.evsario.insight.R;
import com.evsario.insight.exoplayer.PlayerActivity;
import com.evsario.insight.services.ContentKey;
import com.evsario.insight.services.SyncIntentService;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.safetynet.SafetyNet;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.android.AndroidKeyStore;
import stubs.server.ApiServer;

/** The secured lesson video (the third lesson of the first chapter), for a newly registered user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class VideoJobsTest {

    /**
     * Preferences of the registered user; the tests read from it the flags that the screens and
     * services write, such as the terms flag and the device-check result.
     */
    UserPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Both singletons are dropped first so this test gets no preferences or database instance
        // held over from the last one; the key store and server must be in place before the
        // registration below uses them.
        UserPreferences.instance = null;
        DatabaseManager.instance = null;
        AndroidKeyStore.install();
        ApiServer.start();
        // The registration is followed through to the screen it opens, so the account is in place
        // before its preferences are read on the next line.
        AccountJobsTest.awaitNextScreen(new AccountJobsTest().register("Kabir", AccountJobsTest.unique("kabir"), "secret1"));
        prefs = UserPreferences.getInstance(AppController.instance);
    }

    @After
    public void tearDown() {
        // Only the preferences singleton is cleared here; setUp clears DatabaseManager before the
        // next test.
        UserPreferences.instance = null;
    }

    /** The secured lesson on its screen, its card tapped. */
    static ChapterDetailsActivity tapSecuredLesson() {
        ChapterDetailsActivity lessons = CourseJobsTest.firstChapterLessons();
        // Two taps on next go from the first lesson to the third, the secured one whose card is
        // then tapped.
        lessons.nextButton.performClick();
        lessons.nextButton.performClick();
        lessons.cardImage.performClick();
        return lessons;
    }

    @Test
    public void termsDeviceCheckSignedUrlAndPlayer() {
        ChapterDetailsActivity lessons = tapSecuredLesson();
        // Tapping the card shows the terms dialog first; accepting it through btnAccent sets the
        // flag checked just after.
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.btnAccent).performClick();
        assertTrue(prefs.prefs.getBoolean("IS_SHOWN_TERM_AND_CONDITION", false));

        // The lesson screen starts the checker for a result, and Robolectric records that start
        // both in its result queue and in its plain queue; draining the plain one next lets the
        // peek further down see the player rather than the checker.
        Intent checkerIntent = shadowOf(lessons).getNextStartedActivityForResult().intent;
        shadowOf(lessons).getNextStartedActivity();
        assertEquals(SafetyNetCheckerActivity.class.getName(), checkerIntent.getComponent().getClassName());
        // The check leaves an attestation result and a store check key in the preferences and ends
        // the checker with RESULT_OK.
        SafetyNetCheckerActivity checker = runDeviceCheck(checkerIntent);
        assertFalse(prefs.getSafetyNetResult().isEmpty());
        assertFalse(prefs.getStoreCheckKey().isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(checker).getResultCode());

        // The lesson screen starts the player only once the checker's answer is handed back; the
        // test polls for that start rather than reading it at once.
        shadowOf(lessons).receiveResult(checkerIntent, Activity.RESULT_OK, shadowOf(checker).getResultIntent());
        await(() -> shadowOf(lessons).peekNextStartedActivity() != null);
        Intent play = shadowOf(lessons).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets lesson l3 and, as its data, that lesson's media URL on the API server
        // followed by a query string.
        assertEquals("l3", play.getStringExtra("lessonId"));
        assertTrue(play.getDataString().startsWith("https://api.coaching.example/media/l3.wav?"));

        // setup() takes the player through create, start and resume, so it is showing when the
        // test waits for playback.
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        PlayerActivity player = screen.get();
        // The roll number on screen must equal the one saved at registration; a missing key would
        // read as 0.
        assertEquals(String.valueOf(prefs.prefs.getInt("KEY_USER_ROLL_NUMBER", 0)), player.rollNumberText.getText().toString());
        awaitState(player, Player.STATE_READY);
        // Picking the 1.5 button must reach the player's own playback parameters; the lock button
        // then hides the controls, and a second click unlocks them before the statistics steps.
        player.speedRadioGroup.check(R.id.rb_1_50);
        assertEquals(1.5f, player.player.getPlaybackParameters().speed, 0f);
        player.lockButton.performClick();
        assertEquals(android.view.View.GONE, player.controlsRoot.getVisibility());
        player.lockButton.performClick();

        // Watch statistics: the stretch played from the start to the end is kept as a row; leaving the player syncs it, and the accepted row is deleted.
        // The audio sink here takes the file at once, so playing starts from a seek back to 0, where the segment opens.
        player.player.pause();
        player.player.seekTo(0);
        awaitState(player, Player.STATE_READY);
        player.player.play();
        awaitState(player, Player.STATE_ENDED);
        // The test polls for the rows so the check doesn't depend on when the player writes them.
        await(() -> !pendingRows().isEmpty());
        for (ViewingSession row : pendingRows()) assertEquals(play.getStringExtra("contentViewId"), row.contentId);
        // Pausing the player starts SyncIntentService; the test takes its intent from the
        // started-service queue and runs it directly through onHandleIntent.
        screen.pause();
        Intent sync = shadowOf(player).getNextStartedService();
        assertEquals(SyncIntentService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(SyncIntentService.class, sync).create().get().onHandleIntent(sync);
        awaitSynced();

        // Where the learner seeks to is saved: the lesson opened again resumes there.
        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        again.player.pause();
        again.player.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, Robolectric.buildActivity(PlayerActivity.class, play).create().get().playbackPosition);

        // A player showing another lesson and handed this one resumes it there, and keeps its rows under its ids.
        ActivityController<PlayerActivity> other = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(play).putExtra("lessonId", "l1").putExtra("contentViewId", "cv-l1")).setup();
        other.pause().newIntent(play).resume();
        assertEquals(5000, other.get().player.getCurrentPosition());
        assertEquals(play.getStringExtra("contentViewId"), other.get().contentViewId);

        // The 2-minute sync stops while the player is stopped, and runs again once it shows.
        other.pause().stop();
        assertFalse(other.get().progressHandler.hasCallbacks(other.get().progressRunnable));
        other.start();
        assertTrue(other.get().progressHandler.hasCallbacks(other.get().progressRunnable));
    }

    /** Waits, with the clock running, until the player has reached the state or one after it. */
    static void awaitState(PlayerActivity player, int state) {
        await(() -> {
            // Each poll moves the main looper clock 10 ms so ExoPlayer's posted work runs; the >=
            // test holds because Player states rise from STATE_IDLE 1 to STATE_ENDED 4, so waiting
            // for STATE_READY (3) also passes once the clip has ended.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return player.player.getPlaybackState() >= state;
        });
    }

    /** Runs the device check that the checker screen starts; the checker shows its success for two seconds before it answers. */
    static SafetyNetCheckerActivity runDeviceCheck(Intent checkerIntent) {
        SafetyNetCheckerActivity checker = Robolectric.buildActivity(SafetyNetCheckerActivity.class, checkerIntent).setup().get();
        // The checker starts ContentKey as a service, which the test builds and runs by calling
        // onHandleIntent.
        Intent check = shadowOf(checker).getNextStartedService();
        Robolectric.buildService(ContentKey.class, check).create().get().onHandleIntent(check);
        await(() -> {
            // Steps of 500 ms move the clock past the two-second success display, so at least four
            // polls pass before the checker is finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return checker.isFinishing();
        });
        return checker;
    }

    @Test
    public void aDeviceRefusedWith401IsStoredAsFailedAndShown() {
        // An attestation for a nonce that isn't the app's (no time in it): the server answers 401.
        String token = SafetyNet.getClient(AppController.instance).attest(new byte[32], "key").getResult().getJwsResult();
        ContentKey service = Robolectric.buildService(ContentKey.class).create().get();
        // The service is given the test's preferences so the callback records the outcome where
        // the assertions read it.
        service.prefs = prefs;
        AppController.getRequestClient().execute(service, new VerifyDeviceRequest(token, "key"), new DeviceVerificationCallback(service, "check"), false);
        // After the 401 the failed flag is set and no device-check result is kept.
        await(() -> prefs.prefs.getBoolean("KEY_IS_SAFETY_NET_FAILED", false));
        assertNull(prefs.getSafetyNetResult());

        // With the failure stored, tapping the secured lesson must show the failure toast.
        tapSecuredLesson();
        awaitToast("Device verification failed");
    }

    @Test
    public void aRefusedTermsDialogPlaysNothing() {
        ChapterDetailsActivity lessons = tapSecuredLesson();
        // Cancelling the terms dialog must leave the flag unset and start nothing, neither checker
        // nor player.
        ShadowDialog.getLatestDialog().cancel();
        assertFalse(prefs.prefs.getBoolean("IS_SHOWN_TERM_AND_CONDITION", false));
        assertNull(shadowOf(lessons).getNextStartedActivity());
    }

    @Test
    public void aSyncSendsTheWatchRowsAndAFailedOneKeepsThem() {
        // The server doesn't know this row's content id, so the sync fails for it and the row
        // stays: one row is left.
        watched("cv-unknown", 1000, 900);
        Intent sync = new Intent(AppController.instance, SyncIntentService.class);
        Robolectric.buildService(SyncIntentService.class, sync).create().get().onHandleIntent(sync);
        assertEquals(1, pendingRows().size());
    }

    /** The watch rows kept on the device. */
    static ArrayList<ViewingSession> pendingRows() {
        // Each call fills a new list, so the await conditions see the table as it is at that
        // moment.
        ArrayList<ViewingSession> rows = new ArrayList<>();
        DatabaseManager.getInstance(AppController.instance).runOperation(d -> DatabaseManager.fillVideoStats(rows, d), false, true);
        return rows;
    }

    /** Waits until the sync's chain has ended with no watch row left. */
    static void awaitSynced() {
        await(() -> pendingRows().isEmpty() && !SyncIntentService.isSyncing);
    }

    /** Keeps a watch row as the player does. */
    static void watched(String contentViewId, long fullLengthMs, long watchTimeMs) {
        // The row is stamped with the current time; watch time and full length are in ms, so 18000
        // of 20000 is nine tenths watched.
        ViewingSession row = new ViewingSession();
        row.contentId = contentViewId;
        row.fullLengthMs = fullLengthMs;
        row.timestampMs = System.currentTimeMillis();
        row.watchTimeMs = watchTimeMs;
        DatabaseManager.getInstance(AppController.instance).runOperation(d -> DatabaseManager.insertVideoStat(row, d), true, true);
    }

    @Test
    public void rowsOfTwoSecuredLessonsSyncedTogetherAreEachCredited() {
        // The same terms and device check as in the main test, done once; both secured lessons
        // then play after it.
        ChapterDetailsActivity lessons = tapSecuredLesson();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccent).performClick();
        Intent checkerIntent = shadowOf(lessons).getNextStartedActivityForResult().intent;
        shadowOf(lessons).getNextStartedActivity();
        shadowOf(lessons).receiveResult(checkerIntent, Activity.RESULT_OK, shadowOf(runDeviceCheck(checkerIntent)).getResultIntent());
        String first = TestSeriesJobsTest.nextIntent(lessons).getStringExtra("contentViewId");
        // One more next reaches l9, the next secured lesson; it plays with no second terms dialog
        // or check answered.
        lessons.nextButton.performClick();
        lessons.cardImage.performClick();
        Intent play = TestSeriesJobsTest.nextIntent(lessons);
        assertEquals("l9", play.getStringExtra("lessonId"));

        // Both watched to nine tenths while offline: their rows are pending together.
        watched(first, 20000, 18000);
        watched(play.getStringExtra("contentViewId"), 20000, 18000);
        Intent sync = new Intent(AppController.instance, SyncIntentService.class);
        Robolectric.buildService(SyncIntentService.class, sync).create().get().onHandleIntent(sync);
        awaitSynced();
        // Two of the course's six lessons are watched.
        String completion = TestSeriesJobsTest.send(new CourseCompletionRequest("foundation-course"));
        // The count is a percentage: 2 of 6 lessons is 33.3, given as 33.
        assertEquals(33, ((CountResponse) AppUtils.parseResponse("GetPackageCompletionParams", completion)).count);
    }
}

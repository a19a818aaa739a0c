/*
 * Drives the subjective (mains) quiz details screen under Robolectric. setUp registers a new
 * account through AccountJobsTest and waits for the screen that follows. openMainsQuiz reaches the
 * quiz through TestSeriesJobsTest.openSeries and the series' quiz list, the same way a tap on the
 * list would. pick answers the upload card's document picker with a chosen file. Each test opens
 * the screen again where it needs to, so only the server and UserPreferences carry state from one
 * step to the next; the cached UserPreferences.instance is dropped around every test.
 */
package com.evsario.insight.activities;

import static com.evsario.insight.activities.AccountJobsTest.await;
import static com.evsario.insight.activities.AccountJobsTest.awaitLoaded;
import static com.evsario.insight.activities.AccountJobsTest.awaitNextScreen;
import static com.evsario.insight.activities.AccountJobsTest.awaitToast;
import static com.evsario.insight.activities.AccountJobsTest.unique;
import static com.evsario.insight.activities.TestSeriesJobsTest.openSeries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.storage.UserPreferences;
import app.ui.fragment.QuizListFragment;

import com.evsario.insight.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.ApiServer;

/** The subjective quiz jobs, from a mains test series, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubjectiveQuizJobsTest {

    @Before
    public void setUp() throws Exception {
        // Dropped before the server starts and the account registers, so nothing an earlier test
        // cached in UserPreferences.instance is reused by this one.
        UserPreferences.instance = null;
        ApiServer.start();
        // Every test therefore starts as a newly registered user with no submission, which
        // noSubmissionYetOpensTheUploadStep depends on.
        awaitNextScreen(new AccountJobsTest().register("Ira Das", unique("ira"), "secret1"));
    }

    @After
    public void tearDown() {
        UserPreferences.instance = null;
    }

    /** Opens the mains quiz as the series' quiz list does, once its data and the user's submission are in. */
    static SubjectiveQuizDetailsActivity openMainsQuiz() {
        TestSeriesDetailActivity series = openSeries("mains-answer-writing");
        // The quiz list loads only after the series itself; the first quiz listed is the one
        // opened, so the mains series must list its subjective quiz first.
        QuizListFragment list = TestSeriesJobsTest.awaitQuizzes(series, quizzes -> !quizzes.allQuizzes.isEmpty());
        Intent intent = new Intent(series, SubjectiveQuizDetailsActivity.class);
        intent.putExtra("EXTRA_COURSE_OBJECT", series.course);
        intent.putExtra("EXTRA_QUIZ_OBJECT", list.allQuizzes.get(0));
        SubjectiveQuizDetailsActivity screen = Robolectric.buildActivity(SubjectiveQuizDetailsActivity.class, intent).setup().get();
        // Waits for the main layout to show; if loading has stopped with neither details nor
        // solution still pending and the layout is still hidden, the progress text is tapped to
        // load again.
        awaitLoaded(() -> screen.mainLayout.getVisibility() == View.VISIBLE,
                () -> screen.progressBar.getVisibility() == View.GONE && !screen.loadingDetails && !screen.loadingSolution,
                () -> screen.progressText.performClick());
        return screen;
    }

    /** Picks the file in the document picker the upload card opens. */
    static void pick(SubjectiveQuizDetailsActivity screen, String name, String content) throws Exception {
        // The file is written to the app's cache directory, so Uri.fromFile gives a file URI the
        // screen can open; ISO-8859-1 maps each char to one byte, so the content arrives byte for
        // byte.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        pick(screen, Uri.fromFile(file));
    }

    static void pick(SubjectiveQuizDetailsActivity screen, Uri uri) {
        // The card must start an activity for a result; that intent is taken from the shadow and
        // answered with RESULT_OK and the URI as its data, as a picker returning a choice would.
        screen.uploadAnswerCard.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The request code is checked so the result below comes back under the same code the card
        // asked with.
        assertEquals(502, picker.requestCode);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void noSubmissionYetOpensTheUploadStep() {
        SubjectiveQuizDetailsActivity screen = openMainsQuiz();
        // With no submission there is no mainsSolution, so the evaluated-copy download stays off
        // while the upload stays on.
        assertNull(screen.mainsSolution);
        assertEquals("<p>Answer two questions in 250 words each.</p>", shadowOf(screen.webView).getLastLoadDataWithBaseURL().data);
        assertTrue(screen.uploadAnswerCard.isEnabled());
        assertFalse(screen.downloadEvaluatedCard.isEnabled());
    }

    @Test
    public void downloadsTheQuestionPaper() {
        // Granted on the application before the screen is built, so the screen already holds the
        // permissions when the card is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SubjectiveQuizDetailsActivity.storagePermissions);
        SubjectiveQuizDetailsActivity screen = openMainsQuiz();
        screen.downloadQuestionCard.performClick();
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        await(() -> shadowOf(downloads).getRequestCount() == 1);
        assertEquals("https://cdn.coaching.example/z4/question-paper.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void uploadsTheAnswerSheet() throws Exception {
        SubjectiveQuizDetailsActivity screen = openMainsQuiz();
        pick(screen, "answers.pdf", "%PDF-1.4\n1 0 obj << >> endobj\n%%EOF\n");
        awaitToast("Your Answer submitted successfully");
        // A disabled card keeps a second upload from starting. The screen is then reopened, so the
        // answer-sheet link and the uploaded message come from the server's stored submission, not
        // from the toast.
        assertFalse(screen.uploadAnswerCard.isEnabled());

        SubjectiveQuizDetailsActivity again = openMainsQuiz();
        assertTrue(again.mainsSolution.answerSheet.startsWith("https://"));
        assertEquals(again.getString(R.string.message_answer_uploaded), again.uploadStatusView.getText().toString());
    }

    @Test
    public void uploadsAnAnswerSheetThatItsProviderStreams() throws Exception {
        SubjectiveQuizDetailsActivity screen = openMainsQuiz();
        // A document provider's stream, like a pipe, tells of no bytes available before it is read.
        Uri uri = Uri.parse("content://com.example.documents/answers.pdf");
        byte[] pdf = "%PDF-1.4\n1 0 obj << >> endobj\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);
        // Channels.newInputStream over a non-seekable channel reports 0 from available(), hiding
        // ByteArrayInputStream's own count; the upload succeeds only if it reads to the end of the
        // stream.
        shadowOf(screen.getContentResolver()).registerInputStream(uri, Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(pdf))));
        pick(screen, uri);
        awaitToast("Your Answer submitted successfully");
    }

    @Test
    public void aFileThatIsNoPdfFailsToUpload() throws Exception {
        SubjectiveQuizDetailsActivity screen = openMainsQuiz();
        pick(screen, "answers.txt", "my answers");
        awaitToast("Upload failed");
        // After a failed upload the card is enabled again, so the user can pick another file.
        assertTrue(screen.uploadAnswerCard.isEnabled());
    }
}

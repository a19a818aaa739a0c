/*
 * Drives the login, registration, password reset, Google sign-in and splash routing through real
 * activity clicks against ApiServer, then checks what UserPreferences holds. Every test starts
 * from a new UserPreferences singleton and a started server. The static helpers (await,
 * awaitLoaded, awaitBought, awaitNextScreen, awaitToast, unique, register) are also used by
 * CourseJobsTest. They all pump the main looper, because replies are delivered there and views
 * change only when it runs.
 */
package com.evsario.insight.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.storage.UserPreferences;

import com.evsario.insight.R;
import com.evsario.insight.widget.CustomProgressBarView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

/** The account jobs, from the login screen, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The preferences the app writes during a test, read back by the assertions.
     */
    UserPreferences prefs;

    @Before
    public void setUp() {
        // Clearing the singleton makes getInstance build it again against this test's application,
        // so no login state survives from an earlier test.
        UserPreferences.instance = null;
        ApiServer.start();
        prefs = UserPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // googleSignInAndARefusedToken changes the GoogleSignIn account email, so it is put back
        // here for the tests that follow.
        GoogleSignIn.setAccountEmail("learner@example.com");
        UserPreferences.instance = null;
    }

    /** Runs the main looper until done holds: the server's answers arrive on it. */
    static void await(BooleanSupplier done) {
        // Each wait gives up after 15 s of wall-clock time with an AssertionError rather than
        // hanging the build.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives the network threads time to finish between looper passes,
                // so the loop does not spin.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until a screen shows what its loads bring. Loads sent at once on the app's one client now and then fail,
     * because the library gives all of a client's requests one HttpContext; the screen then shows its load error, and
     * the test taps that screen's Retry once, as a user would, and waits again.
     */
    static void awaitLoaded(BooleanSupplier shown, BooleanSupplier failed, Runnable retry) {
        await(() -> shown.getAsBoolean() || failed.getAsBoolean());
        // Only one retry is made: if the load fails again, the second await runs until its 15 s
        // timeout.
        if (!shown.getAsBoolean()) {
            retry.run();
            await(shown);
        }
    }

    /** The same, for a load whose error shows in the progress view with its Retry button. */
    static void awaitLoaded(CustomProgressBarView progress, BooleanSupplier shown) {
        // The load counts as failed once the progress view's Retry button is visible, and the
        // retry is a click on that button.
        awaitLoaded(shown, () -> progress.retryButton.getVisibility() == View.VISIBLE, progress.retryButton::performClick);
    }

    /**
     * Waits until a course or test series shows as bought after an enrolment, judging by the toasts shown after the
     * given count. As a user would, an enrolment whose subscription or payment fails is tapped again, and a reload of
     * the details that fails is tapped to retry.
     */
    static void awaitBought(Activity screen, int toasts, View bought, View errorIcon, View reload) {
        // Because && binds tighter than ||, a toast counts as failure only when it is newer than
        // the given count and its text is something other than the success message. For example,
        // with toasts = 3, a fourth toast with any other text triggers one retry, while a fourth
        // "Subscription Successful" makes the check keep waiting for the bought view.
        awaitLoaded(() -> bought.getVisibility() == View.VISIBLE,
                () -> errorIcon.getVisibility() == View.VISIBLE
                        || ShadowToast.shownToastCount() > toasts && !"Subscription Successful".equals(ShadowToast.getTextOfLatestToast()),
                () -> (errorIcon.getVisibility() == View.VISIBLE ? reload : screen.findViewById(R.id.btnEnroll)).performClick());
    }

    /**
     * The nanoTime suffix gives each call a new address, so a registration is never refused as a
     * duplicate of one from an earlier test or run.
     */
    static String unique(String name) {
        return name + System.nanoTime() + "@example.com";
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * peekNextStartedActivity leaves the intent in place so the poll can repeat.
     * getNextStartedActivity then consumes it, so a later call waits for the next launch.
     */
    static Class<?> awaitNextScreen(Activity activity) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Compares only the latest toast, so callers reset ShadowToast first when an older toast with
     * the same text could match.
     */
    static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The email screen is built from the intent that LoginActivity starts, so it receives the same
     * extras the app would pass.
     */
    LoginWithEmailActivity openEmailScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLoginEmail).performClick();
        return Robolectric.buildActivity(LoginWithEmailActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    LoginWithEmailActivity register(String name, String email, String password) {
        LoginWithEmailActivity screen = openEmailScreen();
        // tvCreateAccount switches the screen to its registration form before the fields are
        // filled in.
        screen.findViewById(R.id.tvCreateAccount).performClick();
        type(screen, R.id.etUserName, name);
        type(screen, R.id.etEmailRegister, email);
        type(screen, R.id.etPasswordRegister, password);
        // Returns as soon as the button is tapped. Callers wait on the result with awaitNextScreen
        // or awaitToast.
        screen.findViewById(R.id.btnRegister).performClick();
        return screen;
    }

    LoginWithEmailActivity logIn(String email, String password) {
        LoginWithEmailActivity screen = openEmailScreen();
        type(screen, R.id.etEmail, email);
        type(screen, R.id.etPassword, password);
        screen.findViewById(R.id.btnLogin).performClick();
        return screen;
    }

    @Test
    public void registerThenLogInWithEmail() throws Exception {
        String email = unique("asha");
        assertEquals(MainActivity.class, awaitNextScreen(register("Asha Devi Rao", email, "secret1")));
        assertTrue(prefs.isUserLoggedIn());
        // The full name is split at the last space: "Asha Devi Rao" gives first name "Asha Devi"
        // and last name "Rao".
        assertEquals("Asha Devi", prefs.getFirstName());
        assertEquals("Rao", prefs.getLastName());

        // Wiping the stored preferences logs the user out locally while the account stays on the
        // server, so the email login below has an account to match.
        prefs.prefs.edit().clear().commit();
        assertEquals(MainActivity.class, awaitNextScreen(logIn(email, "secret1")));
        assertTrue(prefs.isUserLoggedIn());
        assertEquals(email, prefs.getUserEmail());
        // A successful login stores a non-empty token under KEY_TOKEN.
        assertFalse(prefs.prefs.getString("KEY_TOKEN", "").isEmpty());
    }

    @Test
    public void refusedLoginsAndRegistrations() throws Exception {
        String email = unique("ravi");
        awaitNextScreen(register("Ravi", email, "right1"));
        prefs.prefs.edit().clear().commit();

        LoginWithEmailActivity wrong = logIn(email, "wrong1");
        awaitToast("Login Failed");
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertFalse(prefs.isUserLoggedIn());

        // Resetting clears the earlier "Login Failed" toast, so the next check sees only what the
        // malformed email causes.
        ShadowToast.reset();
        LoginWithEmailActivity malformed = logIn("ravi@", "right1");
        // This is checked without waiting and no progress dialog is ever created, which shows the
        // bad address is refused before any request is sent.
        assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast());
        assertNull(malformed.progressDialog);

        // The same email as the account registered above, so the server refuses it as already
        // taken.
        register("Ravi Again", email, "other1");
        awaitToast("An account with this email already exists");
        assertFalse(prefs.isUserLoggedIn());
    }

    @Test
    public void forgotPasswordForKnownAndUnknownEmails() throws Exception {
        String email = unique("mina");
        awaitNextScreen(register("Mina", email, "secret1"));

        LoginWithEmailActivity screen = openEmailScreen();
        screen.findViewById(R.id.tvForgotPassword).performClick();
        type(screen, R.id.etEmailFP, email);
        // Toasts are cleared first, so a null latest toast after the dialog closes means a known
        // email produced none.
        ShadowToast.reset();
        screen.findViewById(R.id.btnResetPassword).performClick();
        await(() -> !screen.progressDialog.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());

        type(screen, R.id.etEmailFP, unique("nobody"));
        screen.findViewById(R.id.btnResetPassword).performClick();
        awaitToast("No account with this email");
    }

    @Test
    public void googleSignInAndARefusedToken() throws Exception {
        GoogleSignIn.setAccountEmail(unique("gita"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLoginGoogle).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // The sign-in launch is recorded both as a for-result start and as a plain start.
        // Discarding the plain one lets awaitNextScreen see only the screen opened after sign-in.
        shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, GoogleSignIn.getSignInResultIntent(signIn.intent));
        assertEquals(MainActivity.class, awaitNextScreen(login));
        assertTrue(prefs.isUserLoggedIn());

        prefs.prefs.edit().clear().commit();
        // An account email that is not a valid address leads to a sign-in that the server refuses,
        // so the app shows "Login Failed" and stays logged out.
        GoogleSignIn.setAccountEmail("not-an-email");
        LoginActivity refused = Robolectric.buildActivity(LoginActivity.class).setup().get();
        refused.findViewById(R.id.btnLoginGoogle).performClick();
        signIn = shadowOf(refused).getNextStartedActivityForResult();
        shadowOf(refused).getNextStartedActivity();
        shadowOf(refused).receiveResult(signIn.intent, Activity.RESULT_OK, GoogleSignIn.getSignInResultIntent(signIn.intent));
        awaitToast("Login Failed");
        assertFalse(prefs.isUserLoggedIn());
    }

    @Test
    public void splashOpensLoginWhenLoggedOutAndMainWhenLoggedIn() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of looper time let the splash's delayed routing run before the started
        // screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class, awaitNextScreen(splash));

        // Setting only the logged-in flag is enough to send the splash to MainActivity.
        prefs.setLoggedIn(true);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class, awaitNextScreen(splash));
    }
}

/*
 * Each test starts from a freshly registered user. setUp clears the singleton, starts ApiServer,
 * keeps the UserPreferences instance, and registers through AccountJobsTest, waiting until
 * registration leaves its screen. The tests drive the profile screen and its result back to
 * MainActivity, the settings and edit screens with their checks, logout, push token storage and
 * the profile refresh in AppController.onCreate. next builds whichever screen an activity started,
 * without taking the intent off the queue. prefs is read and written directly to change stored
 * values behind the screens.
 */
package com.evsario.insight.activities;

import static com.evsario.insight.activities.AccountJobsTest.await;
import static com.evsario.insight.activities.AccountJobsTest.awaitLoaded;
import static com.evsario.insight.activities.AccountJobsTest.awaitNextScreen;
import static com.evsario.insight.activities.AccountJobsTest.awaitToast;
import static com.evsario.insight.activities.AccountJobsTest.type;
import static com.evsario.insight.activities.TestSeriesJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import app.db.DatabaseManager;
import app.storage.UserPreferences;

import com.evsario.insight.AppController;
import com.evsario.insight.R;
import com.evsario.insight.services.MyFirebaseMessagingService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ApiServer;

/** The profile jobs of a registered user, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    UserPreferences prefs;

    @Before
    public void setUp() throws Exception {
        UserPreferences.instance = null;
        ApiServer.start();
        // Taken after the reset, so the tests read and write the same instance that getInstance
        // hands out from here on.
        prefs = UserPreferences.getInstance(RuntimeEnvironment.getApplication());
        // awaitNextScreen waits for the registration request to finish, so every test begins
        // logged in.
        awaitNextScreen(new AccountJobsTest().register("Asha Rao", AccountJobsTest.unique("asha"), "secret1"));
    }

    @After
    public void tearDown() {
        UserPreferences.instance = null;
    }

    /** Opens the screen the activity started, as the system would. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity, so a
        // later check can still read it.
        return Robolectric.buildActivity(type, shadowOf(from).peekNextStartedActivity()).setup();
    }

    @Test
    public void myProfileRefreshesAndItsEmptyListsLeadToTheMainTabs() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.viewDashboard).performClick();
        // The profile is opened for a result, and its request intent is kept to pass results back
        // to main later.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, request).setup().get();
        assertEquals("Asha Rao", text(profile, R.id.tvName));
        assertEquals("0 coins", text(profile, R.id.tvCoins));

        // The stored first name is made stale. Tapping the coins reloads the profile from the
        // server, which puts "Asha Rao" back.
        prefs.prefs.edit().putString("KEY_FIRST_NAME", "Old").commit();
        profile.findViewById(R.id.tvCoins).performClick();
        await(() -> text(profile, R.id.tvName).equals("Asha Rao"));

        shadowOf(profile).clickMenuItem(R.id.action_settings);
        assertEquals(UserInfoActivity.class, awaitNextScreen(profile));

        // Page 0 lists courses and page 1 test series. A new user has neither, so each page shows
        // its empty-list button once loading ends.
        View courses = profile.pagerAdapter.fragments.get(0).getView().findViewById(R.id.btnEmptyList);
        View testSeries = profile.pagerAdapter.fragments.get(1).getView().findViewById(R.id.btnEmptyList);
        awaitLoaded(profile.pagerAdapter.fragments.get(0).getView().findViewById(R.id.pbView), () -> courses.getVisibility() == View.VISIBLE);
        awaitLoaded(profile.pagerAdapter.fragments.get(1).getView().findViewById(R.id.pbView), () -> testSeries.getVisibility() == View.VISIBLE);
        // Tapping the empty test-series button sets a result and finishes the profile. The test
        // hands that result to main as the system would, and main moves to the test series tab.
        testSeries.performClick();
        assertTrue(profile.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertEquals(R.id.rbTestSeries, ((RadioGroup) main.findViewById(R.id.rgHome)).getCheckedRadioButtonId());
        // The courses button on the finishing profile replaces the result, and passing it back
        // moves main to the courses tab.
        courses.performClick();
        shadowOf(main).receiveResult(request, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertEquals(R.id.rbCourses, ((RadioGroup) main.findViewById(R.id.rgHome)).getCheckedRadioButtonId());
    }

    @Test
    public void settingsShowTheUserAndAnEditIsSavedAndShown() throws Exception {
        ActivityController<UserInfoActivity> settings = Robolectric.buildActivity(UserInfoActivity.class).setup();
        assertEquals("Asha Rao", text(settings.get(), R.id.tvUserName));
        assertEquals(prefs.getUserEmail(), text(settings.get(), R.id.tvEmail));

        settings.get().findViewById(R.id.ivEditProfile).performClick();
        EditUserInfoActivity edit = next(settings.get(), EditUserInfoActivity.class).get();
        type(edit, R.id.etUserName, "Asha Devi Rao");
        type(edit, R.id.etPhone, "98765 43210");
        edit.findViewById(R.id.btnSave).performClick();
        awaitToast("Profile updated");
        assertTrue(edit.isFinishing());

        // Pausing and resuming makes the settings screen read the saved values again after the
        // edit screen closed.
        settings.pause().resume();
        assertEquals("Asha Devi Rao", text(settings.get(), R.id.tvUserName));
        assertEquals("98765 43210", text(settings.get(), R.id.tvPhone));
    }

    @Test
    public void editsWithAnEmptyNameOrABadPhoneAreRefused() {
        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
        // An empty name is refused before the phone is checked.
        type(edit, R.id.etUserName, "");
        type(edit, R.id.etPhone, "9876543210");
        edit.findViewById(R.id.btnSave).performClick();
        awaitToast("Name can't be empty");

        type(edit, R.id.etUserName, "Asha");
        // A hyphen in the phone is refused, while a space was accepted in the previous test.
        // progressDialog stays null, so no save started.
        type(edit, R.id.etPhone, "98765-43210");
        edit.findViewById(R.id.btnSave).performClick();
        awaitToast("Invalid phone number");
        assertNull(edit.progressDialog);
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() throws Exception {
        // A saved video position is stored first, so the check below shows logout empties the
        // saved_videos table.
        DatabaseManager.getInstance(AppController.instance).saveSeekValue("l1", 0, 5000);
        UserInfoActivity settings = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // Logout asks for confirmation in a dialog, and its positive button is tapped next.
        settings.findViewById(R.id.llLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.isUserLoggedIn());
        assertNull(prefs.prefs.getString("KEY_TOKEN", null));
        DatabaseManager.getInstance(AppController.instance).runOperation(
                db -> assertEquals(0, DatabaseUtils.queryNumEntries(db, "saved_videos")), false, true);
        // Logout started SplashActivity. With the login flag cleared, after 2 seconds it goes on
        // to login.
        SplashActivity splash = next(settings, SplashActivity.class).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class, awaitNextScreen(splash));
    }

    @Test
    public void aNewPushTokenIsStoredAndSent() {
        Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-1");
        // The service stores the token at once. Sending it to the server sets IS_FCMID_UPDATED
        // later, so that flag is awaited.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        assertEquals("push-1", prefs.getFcmId());
        await(() -> prefs.prefs.getBoolean("IS_FCMID_UPDATED", false));
    }

    @Test
    public void startUpRefreshesTheProfile() {
        prefs.prefs.edit().putString("KEY_FIRST_NAME", "Old").commit();
        // Running onCreate again starts the refresh, which replaces the stale first name with
        // "Asha" from the server.
        AppController.instance.onCreate();
        await(() -> "Asha".equals(prefs.getFirstName()));
    }
}

/*
 * Robolectric tests that register an account, then read and change its profile against the stub
 * ApiServer. Real requests go through AppController's shared RequestClient, and answers are parsed
 * with AppUtils.parseResponse under the same keys the app uses. Each test clears the
 * UserPreferences singleton, so a token stored by one test cannot authorise the next.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.network.request.HttpRequest;
import app.network.request.ProfileRequest;
import app.network.request.ProfileUpdateRequest;
import app.network.request.RegisterRequest;
import app.network.response.RefResponse;
import app.network.response.StringWithRefResponse;
import app.storage.UserPreferences;
import app.util.AppUtils;

import com.evsario.insight.AppController;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

/** The profile a logged-in user refreshes and edits, through the app's own request client. */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {

    Context context;

    static RequestClientTest.Outcome send(Context context, HttpRequest request) {
        RequestClientTest.Outcome outcome = new RequestClientTest.Outcome();
        // The outcome is read as soon as execute returns, so these tests rely on the final true
        // making the call finish first. A failed request leaves json null.
        AppController.getRequestClient().execute(context, request, outcome, true);
        return outcome;
    }

    static String newEmail() {
        // A random address per call keeps each registration from colliding with accounts created
        // earlier on the same server.
        return "asha." + UUID.randomUUID() + "@example.com";
    }

    @Before
    public void setUp() {
        // Dropping the singleton forces getInstance to build it again, with no token carried over.
        UserPreferences.instance = null;
        context = RuntimeEnvironment.getApplication();
        ApiServer.start();
    }

    @After
    public void tearDown() {
        UserPreferences.instance = null;
    }

    @Test
    public void registerThenTheTokenFetchesTheProfile() {
        String email = newEmail();
        StringWithRefResponse registered = (StringWithRefResponse) AppUtils.parseResponse("RegisterParams",
                send(context, new RegisterRequest("Asha", "Rao", email, "secret1")).json);
        assertEquals(0, registered.status);
        assertEquals(email, registered.ref.email);

        // The text field of the register answer is the token. Storing it is what authenticates the
        // next request.
        UserPreferences.getInstance(context).setToken(registered.text);
        RefResponse profile = (RefResponse) AppUtils.parseResponse("GetProfileParams", send(context, new ProfileRequest()).json);
        assertEquals(registered.ref.id, profile.ref.id);
        assertEquals("Asha", profile.ref.firstName);
        assertEquals("Rao", profile.ref.lastName);
        assertEquals(registered.ref.rollNumber, profile.ref.rollNumber);
    }

    @Test
    public void profileUpdatesNeedTheToken() {
        // Before any token is stored, the profile request is refused and reaches onFailure with
        // status 401.
        assertEquals(401, send(context, new ProfileRequest()).failure.status);

        StringWithRefResponse registered = (StringWithRefResponse) AppUtils.parseResponse("RegisterParams",
                send(context, new RegisterRequest("Asha", "Rao", newEmail(), "secret1")).json);
        UserPreferences.getInstance(context).setToken(registered.text);
        // The session from the register answer is saved as well before the profile is changed.
        registered.ref.saveSession();

        RefResponse updated = (RefResponse) AppUtils.parseResponse("ProfileParams",
                send(context, new ProfileUpdateRequest("Asha", "Iyer", "9876543210", null, null)).json);
        assertEquals("Iyer", updated.ref.lastName);
        assertEquals("9876543210", updated.ref.mobile);
        // The email is expected to survive an update that changes only other fields.
        assertEquals(registered.ref.email, updated.ref.email);
    }
}

package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.network.request.ForgotPasswordRequest;
import app.network.request.HttpRequest;
import app.network.request.LoginRequest;
import app.network.request.ProfileRequest;
import app.network.request.ProfileRequest2;
import app.network.request.RegisterRequest;
import app.network.response.BaseResponse;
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

/** The account endpoints of the API stand-in, reached through the app's own request client. */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {

    Context context;

    /** The callback's two methods, as the app uses them: a failure, or the answer's JSON. */
    static class Outcome implements ApiResponseHandler.ResponseCallback {
        BaseResponse failure;
        String json;

        @Override
        public void onSuccess(BaseResponse baseResponse) {
            failure = baseResponse;
        }

        @Override
        public void onError(String message) {
            json = message;
        }
    }

    static Outcome send(Context context, HttpRequest request) {
        Outcome outcome = new Outcome();
        AppController.getRequestClient().execute(context, request, outcome, true);
        return outcome;
    }

    static String newEmail() {
        return "asha." + UUID.randomUUID() + "@example.com";
    }

    @Before
    public void setUp() {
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

        UserPreferences.getInstance(context).setToken(registered.text);
        RefResponse profile = (RefResponse) AppUtils.parseResponse("GetProfileParams", send(context, new ProfileRequest()).json);
        assertEquals(registered.ref.id, profile.ref.id);
        assertEquals("Asha", profile.ref.firstName);
        assertEquals("Rao", profile.ref.lastName);
        assertEquals(registered.ref.rollNumber, profile.ref.rollNumber);
    }

    @Test
    public void aWrongPasswordIsRefused() {
        String email = newEmail();
        send(context, new RegisterRequest("Asha", "Rao", email, "secret1"));

        Outcome login = send(context, new LoginRequest(email, "wrong"));
        assertNull(login.json);
        assertEquals(401, login.failure.status);
        assertEquals("Invalid email or password", login.failure.message);

        StringWithRefResponse ok = (StringWithRefResponse) AppUtils.parseResponse("LoginParams",
                send(context, new LoginRequest(email, "secret1")).json);
        assertEquals(email, ok.ref.email);
    }

    @Test
    public void aTakenEmailIsRefusedAndForgotPasswordKnowsTheAccount() {
        String email = newEmail();
        send(context, new RegisterRequest("Asha", "Rao", email, "secret1"));

        assertEquals(409, send(context, new RegisterRequest("Other", "One", email, "x")).failure.status);
        assertEquals(0, AppUtils.parseResponse("ForgotPasswordParams", send(context, new ForgotPasswordRequest(email)).json).status);
        assertEquals(404, send(context, new ForgotPasswordRequest(newEmail())).failure.status);
    }

    @Test
    public void profileUpdatesNeedTheToken() {
        assertEquals(401, send(context, new ProfileRequest()).failure.status);

        StringWithRefResponse registered = (StringWithRefResponse) AppUtils.parseResponse("RegisterParams",
                send(context, new RegisterRequest("Asha", "Rao", newEmail(), "secret1")).json);
        UserPreferences.getInstance(context).setToken(registered.text);
        registered.ref.saveSession();

        RefResponse updated = (RefResponse) AppUtils.parseResponse("ProfileParams",
                send(context, new ProfileRequest2("Asha", "Iyer", "9876543210", null, null)).json);
        assertEquals("Iyer", updated.ref.lastName);
        assertEquals("9876543210", updated.ref.mobile);
        assertEquals(registered.ref.email, updated.ref.email);
    }
}

package app.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import app.network.request.GoogleLoginRequest;
import app.network.request.VerifyDeviceRequest;
import app.network.response.StringWithRefResponse;
import app.network.response.TextOnlyResponse;
import app.storage.UserPreferences;
import app.util.AppUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.safetynet.SafetyNet;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import stubs.server.ApiServer;

/**
 * Google sign-in and the device check on the API stand-in. The legacy looper gives this class a
 * second Robolectric sandbox (another class loader), so ApiServer.start() runs again there.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class SignInServerTest {

    Context context;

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

    /** The ID token the sign-in stand-in hands the app for this account and client id. */
    String idToken(String email, String clientId) throws Exception {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId).requestEmail().build();
        Intent chosen = GoogleSignIn.getClient(context, options).getSignInIntent().putExtra("email", email);
        return GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.getSignInResultIntent(chosen)).getResult().getIdToken();
    }

    @Test
    public void googleSignInLogsInAndTheDeviceCheckSealsTheUserId() throws Exception {
        String email = AccountServerTest.newEmail();
        StringWithRefResponse login = (StringWithRefResponse) AppUtils.parseResponse("GoogleLoginParams",
                AccountServerTest.send(context, new GoogleLoginRequest(idToken(email, "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"))).json);
        assertEquals(email, login.ref.email);

        UserPreferences.getInstance(context).setToken(login.text);
        KeyPair device = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String jws = SafetyNet.getClient(context).attest(new byte[24], "key").getResult().getJwsResult();
        TextOnlyResponse verified = (TextOnlyResponse) AppUtils.parseResponse("VerifyAndroidDeviceParam", AccountServerTest.send(context,
                new VerifyDeviceRequest(jws, Base64.encodeToString(device.getPublic().getEncoded(), Base64.DEFAULT))).json);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, device.getPrivate());
        assertEquals(login.ref.id, new String(cipher.doFinal(Base64.decode(verified.text, Base64.DEFAULT))));
    }

    @Test
    public void aTokenForAnotherClientIsRefused() throws Exception {
        AccountServerTest.Outcome outcome = AccountServerTest.send(context,
                new GoogleLoginRequest(idToken(AccountServerTest.newEmail(), "another-client")));
        assertEquals(401, outcome.failure.status);
        assertEquals("Invalid Google token", outcome.failure.message);
        assertEquals(401, AccountServerTest.send(context, new GoogleLoginRequest("not a token")).failure.status);
    }
}

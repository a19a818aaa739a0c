package com.evsario.insight.activities;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import b.v.t;

import c.c.a.d.b.a.d.c.h_2;
import c.c.a.e.w.a0;
import app.ui.activity.BaseActivity;
import app.net.ApiResponseHandler;
import app.network.request.GoogleLoginRequest;
import app.network.response.BaseResponse;
import app.network.response.StringWithRefResponse;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.evsario.insight.AppController;
import com.evsario.insight.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * isActive is a process-wide flag. GhostActivity reads it to avoid stacking a splash screen over
 * this screen.
 */
public class LoginActivity extends BaseActivity {

    public static boolean isActive;
    public c.c.a.d.b.a.d.a_2 signInClient;
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared again in onDestroy. The flag is true for as long as an instance exists.
        isActive = true;

        // Default sign-in options plus an ID token for the web client and the email scope
        GoogleSignInOptions defaultOptions = GoogleSignInOptions.q;
        new HashSet<>();
        new HashMap<>();
        t.b(defaultOptions);
        ArrayList defaultScopes = defaultOptions.c;
        Set scopes = new HashSet<>(defaultScopes);
        boolean serverAuthCodeRequested = defaultOptions.f;
        boolean forceCodeForRefreshToken = defaultOptions.g;
        boolean idTokenRequested = defaultOptions.e;
        String serverClientId = defaultOptions.h;
        Account account = defaultOptions.d;
        String hostedDomain = defaultOptions.i;
        Map<Integer, c.c.a.d.b.a.d.c.a_2> extensions = GoogleSignInOptions.a(defaultOptions.j);
        String logSessionId = defaultOptions.k;
        t.c("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
        // Fails if the default options already carry a different server client id from the one
        // requested below.
        t.b(serverClientId == null || serverClientId.equals("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"),
                "two different server client ids provided");
        scopes.add(GoogleSignInOptions.m);
        // When scopes p and o are both present, o is removed, so the two never go into the options
        // together.
        if (scopes.contains(GoogleSignInOptions.p) && scopes.contains(GoogleSignInOptions.o)) {
            scopes.remove(GoogleSignInOptions.o);
        }
        // n is added whenever there is no account or the scope set is not empty. It is added
        // unconditionally here, unlike the sign-out paths, which also require an id token request.
        if (account == null || !scopes.isEmpty()) {
            scopes.add(GoogleSignInOptions.n);
        }
        ArrayList scopeList = new ArrayList<>(scopes);
        // The id token request is forced to true whatever the default options hold, because
        // loginWithToken needs the token.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions(3, scopeList, account, true,
                serverAuthCodeRequested, forceCodeForRefreshToken,
                "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", hostedDomain, extensions, logSessionId);
        t.b(googleSignInOptions);
        signInClient = new c.c.a.d.b.a.d.a_2(this, googleSignInOptions);

        setContentView(R.layout.activity_login);

        findViewById(R.id.btnLoginEmail).setOnClickListener(v -> startActivity(new Intent(this, LoginWithEmailActivity.class)));

        findViewById(R.id.btnLoginGoogle).setOnClickListener(v -> {
            c.c.a.d.b.a.d.a_2 client = signInClient;
            Context context = client.a;
            Intent intent;
            // Every branch builds the sign-in intent from the same options. The first and last
            // branches only change its action.
            switch (c.c.a.d.b.a.d.h_2.a[client.c() - 1]) {
                case 1: {
                    GoogleSignInOptions options = (GoogleSignInOptions) client.c_4;
                    h_2.a.a("getFallbackSignInIntent()");
                    intent = h_2.a(context, options);
                    intent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
                    break;
                }
                case 2:
                    intent = h_2.a(context, (GoogleSignInOptions) client.c_4);
                    break;
                default: {
                    GoogleSignInOptions options = (GoogleSignInOptions) client.c_4;
                    h_2.a.a("getNoImplementationSignInIntent()");
                    intent = h_2.a(context, options);
                    intent.setAction("com.google.android.gms.auth.NO_IMPL");
                    break;
                }
            }
            // Request code 100 must match the check in onActivityResult, or the result is ignored.
            startActivityForResult(intent, 100);
            // Zero for both resources turns off the transition animation.
            overridePendingTransition(0, 0);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            c.c.a.d.b.a.d.b_2 result = h_2.a(data);
            GoogleSignInAccount signInAccount = result.c;
            c.c.a.d.o.h_2<GoogleSignInAccount> task;
            // The account is used only when the status reports success and an account is present.
            // Otherwise the task is built from the status alone.
            if (result.b.c0() && signInAccount != null)
                task = t.d(signInAccount);
            else
                task = t.a(t.a(result.b));
            try {
                // A failed task throws b_2 here, which ends in the same failure message as a null
                // account.
                GoogleSignInAccount account = task.a(c.c.a.d.e.m.b_2.class);
                if (account != null) {
                    a0.d(this, "Google Login Successful");
                    loginWithToken(account.d);
                } else {
                    a0.d(this, "Google Login failed");
                }
            } catch (c.c.a.d.e.m.b_2 e) {
                a0.d(this, "Google Login failed");
            }
        }
    }

    /**
     * A null or empty token returns before any dialog is shown or request is sent.
     */
    public final void loginWithToken(String token) {
        if (TextUtils.isEmpty(token))
            return;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.label_loading));
        progressDialog.setCancelable(true);
        if (progressDialog != null)
            progressDialog.show();
        GoogleLoginRequest request = new GoogleLoginRequest(token);
        appState.sendRequest(this, request, new ApiResponseHandler.ResponseCallback() {

            @Override
            public void onSuccess(String rawString) {
                // The callback can arrive after the screen is closing, so UI work is skipped then.
                if (LoginActivity.this != null && !LoginActivity.this.isFinishing()) {
                    try {
                        // Dismissing can throw once the window is gone. That error is ignored so
                        // the response is still handled.
                        if(progressDialog != null) progressDialog.dismiss();
                    } catch (Exception ignored) { }
                    BaseResponse response = a0.d("GoogleLoginParams", rawString);
                    // Status 0 is the only success case. The cast relies on a0.d returning a
                    // StringWithRefResponse for that status.
                    if (response.status == 0) {
                        StringWithRefResponse stringWithRefResponse = (StringWithRefResponse) response;
                        // The token and ref are stored before the logged-in flag is set and before
                        // MainActivity starts.
                        cacheStore.setAuthToken(stringWithRefResponse.text);
                        stringWithRefResponse.ref.save();
                        cacheStore.setUserLoggedIn(true);
                        launchMainActivity(LoginActivity.this);
                    } else {
                        // A Google login the server rejected is signed out, using options rebuilt
                        // from the defaults.
                        try {
                            // Sign out of Google with the default options
                            AppController app = AppController.instance;
                            GoogleSignInOptions defaultOptions = GoogleSignInOptions.q;
                            new HashSet<>();
                            new HashMap<>();
                            t.b(defaultOptions);
                            Set scopes = new HashSet<>(defaultOptions.c);
                            boolean serverAuthCodeRequested = defaultOptions.f;
                            boolean forceCodeForRefreshToken = defaultOptions.g;
                            boolean idTokenRequested = defaultOptions.e;
                            String serverClientId = defaultOptions.h;
                            Account account = defaultOptions.d;
                            String hostedDomain = defaultOptions.i;
                            Map<Integer, c.c.a.d.b.a.d.c.a_2> extensions = GoogleSignInOptions.a(defaultOptions.j);
                            String logSessionId = defaultOptions.k;
                            if (scopes.contains(GoogleSignInOptions.p) && scopes.contains(GoogleSignInOptions.o)) {
                                scopes.remove(GoogleSignInOptions.o);
                            }
                            if (idTokenRequested && (account == null || !scopes.isEmpty())) {
                                scopes.add(GoogleSignInOptions.n);
                            }
                            t.a(app, new GoogleSignInOptions(3, new ArrayList<>(scopes), account, idTokenRequested,
                                    serverAuthCodeRequested, forceCodeForRefreshToken, serverClientId, hostedDomain,
                                    extensions, logSessionId)).b();
                        } catch (Exception ignored) {
                        }
                        a0.d(LoginActivity.this, "Login Failed");
                    }
                }
            }

            @Override
            public void onFailure(BaseResponse response) {
                // The sign-out runs before the isFinishing check, so it happens even when the
                // screen is closing.
                try {
                    // Sign out of Google with the default options
                    AppController app = AppController.instance;
                    GoogleSignInOptions defaultOptions = GoogleSignInOptions.q;
                    new HashSet<>();
                    new HashMap<>();
                    t.b(defaultOptions);
                    Set scopes = new HashSet<>(defaultOptions.c);
                    boolean serverAuthCodeRequested = defaultOptions.f;
                    boolean forceCodeForRefreshToken = defaultOptions.g;
                    boolean idTokenRequested = defaultOptions.e;
                    String serverClientId = defaultOptions.h;
                    Account account = defaultOptions.d;
                    String hostedDomain = defaultOptions.i;
                    Map<Integer, c.c.a.d.b.a.d.c.a_2> extensions = GoogleSignInOptions.a(defaultOptions.j);
                    String logSessionId = defaultOptions.k;
                    if (scopes.contains(GoogleSignInOptions.p) && scopes.contains(GoogleSignInOptions.o)) {
                        scopes.remove(GoogleSignInOptions.o);
                    }
                    if (idTokenRequested && (account == null || !scopes.isEmpty())) {
                        scopes.add(GoogleSignInOptions.n);
                    }
                    t.a(app, new GoogleSignInOptions(3, new ArrayList<>(scopes), account, idTokenRequested,
                            serverAuthCodeRequested, forceCodeForRefreshToken, serverClientId, hostedDomain,
                            extensions, logSessionId)).b();
                } catch (Exception ignored) {
                }
                if (LoginActivity.this.isFinishing()) return;
                try {
                    if(progressDialog != null) progressDialog.dismiss();
                } catch (Exception ignored) { }
                a0.d(LoginActivity.this, "Login Failed");
            }
        }, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    public static void launchMainActivity(LoginActivity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // MainActivity becomes the only activity in a fresh task, so back cannot return to the
        // login screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}

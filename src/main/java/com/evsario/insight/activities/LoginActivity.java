/*
 * Shows the sign-in choices: the email button opens LoginWithEmailActivity, and the Google button
 * runs the Google Sign-In flow, whose ID token is sent to the app's server in a
 * GoogleLoginRequest. On a status-0 reply the server token and session are saved, the user is
 * marked logged in, and MainActivity replaces the whole task. Any other reply, or a network
 * failure, signs out of Google and shows "Login Failed". The static isActive flag is true from
 * onCreate to onDestroy and lets GhostActivity avoid opening the splash screen over this one.
 */
package com.evsario.insight.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.AppUtils;
import app.ui.activity.BaseActivity;
import app.net.ApiResponseHandler;
import app.network.request.GoogleLoginRequest;
import app.network.response.BaseResponse;
import app.network.response.StringWithRefResponse;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.evsario.insight.AppController;
import com.evsario.insight.R;

public class LoginActivity extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy; GhostActivity reads it to decide whether to start
     * the splash screen.
     */
    public static boolean isActive;
    /**
     * Built in onCreate with the ID-token options, so the sign-in intent it returns yields an
     * account that carries a token for the server.
     */
    public GoogleSignInClient signInClient;
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;

        // Default sign-in options plus an ID token for the web client and the email scope
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        signInClient = GoogleSignIn.getClient(this, googleSignInOptions);

        setContentView(R.layout.activity_login);

        findViewById(R.id.btnLoginEmail).setOnClickListener(v -> startActivity(new Intent(this, LoginWithEmailActivity.class)));

        findViewById(R.id.btnLoginGoogle).setOnClickListener(v -> {
            Intent intent = signInClient.getSignInIntent();
            // Request code 100 ties the result back to onActivityResult;
            // overridePendingTransition(0, 0) shows the account chooser without an animation.
            startActivityForResult(intent, 100);
            overridePendingTransition(0, 0);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass.
        if (requestCode == 100) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // A failed task throws ApiException here, which ends in the same failure message as a null
                // account.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    AppUtils.showToast(this, "Google Login Successful");
                    // loginWithToken returns at once for a null or empty token, so in that case no
                    // server call follows the toast.
                    loginWithToken(account.getIdToken());
                } else {
                    AppUtils.showToast(this, "Google Login failed");
                }
            } catch (ApiException e) {
                AppUtils.showToast(this, "Google Login failed");
            }
        }
    }

    /**
     * Shows a cancelable progress dialog and posts the token through apiClient. The callback
     * arrives later, so each handler checks isFinishing before touching the screen and dismisses
     * the dialog inside a try block.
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
        apiClient.execute(this, request, new ApiResponseHandler.ResponseCallback() {

            @Override
            public void onResponse(String rawString) {
                if (LoginActivity.this != null && !LoginActivity.this.isFinishing()) {
                    try {
                        if(progressDialog != null) progressDialog.dismiss();
                    } catch (Exception ignored) { }
                    BaseResponse response = AppUtils.parseResponse("GoogleLoginParams", rawString);
                    // Status 0 is the only success case. The cast relies on parseResponse returning a
                    // StringWithRefResponse for that status.
                    if (response.status == 0) {
                        StringWithRefResponse stringWithRefResponse = (StringWithRefResponse) response;
                        // The server token is stored and the session carried in ref is saved
                        // before the logged-in flag is set, so the flag is only set once both are
                        // stored.
                        userPrefs.setToken(stringWithRefResponse.text);
                        stringWithRefResponse.ref.saveSession();
                        userPrefs.setLoggedIn(true);
                        launchMainActivity(LoginActivity.this);
                    } else {
                        // Signing out clears the cached Google account, so the next tap on the
                        // Google button shows the account chooser again instead of reusing the
                        // account the server refused.
                        try {
                            // Sign out of Google with the default options
                            GoogleSignIn.getClient(AppController.instance, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()).signOut();
                        } catch (Exception ignored) {
                        }
                        AppUtils.showToast(LoginActivity.this, "Login Failed");
                    }
                }
            }

            @Override
            public void onFailure(BaseResponse response) {
                // Sign-out runs before the isFinishing check, so the Google account is cleared
                // even when the screen has already closed.
                try {
                    // Sign out of Google with the default options
                    GoogleSignIn.getClient(AppController.instance, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()).signOut();
                } catch (Exception ignored) {
                }
                if (LoginActivity.this.isFinishing()) return;
                try {
                    if(progressDialog != null) progressDialog.dismiss();
                } catch (Exception ignored) { }
                AppUtils.showToast(LoginActivity.this, "Login Failed");
            }
        }, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once cleared, GhostActivity may route to the splash screen again.
        isActive = false;
    }

    /**
     * CLEAR_TASK with NEW_TASK starts MainActivity as the root of a fresh task, removing the
     * screens beneath it. finish() also ends this instance explicitly.
     */
    public static void launchMainActivity(LoginActivity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}

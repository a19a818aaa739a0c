// Stand-in for Google Sign-In's GoogleSignIn (Play services sign-in, which can't run here). The
// account to sign in with is chosen by the caller (a test or the start command) with
// setAccountEmail (default "learner@example.com"); getSignInResultIntent(signInIntent) is what the
// stand-in chooser hands back to onActivityResult: the account email and, when the options asked
// for one, an ID token computed from that email and the requested server client id: the
// URL-safe Base64 (no padding) of the UTF-8 JSON {"aud":<server client id>,"email":<email>}.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class GoogleSignIn {

    static String accountEmail = "learner@example.com";

    private GoogleSignIn() {
    }

    public static void setAccountEmail(String email) {
        accountEmail = email;
    }

    /**
     * The context is ignored here, while the library builds its client with it.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Intent getSignInResultIntent(Intent signInIntent) {
        String email = signInIntent.getStringExtra("email");
        String serverClientId = signInIntent.getStringExtra("serverClientId");
        Intent result = new Intent();
        result.putExtra("email", email);
        if (serverClientId != null) {
            result.putExtra("idToken", idToken(email, serverClientId));
        }
        return result;
    }

    static String idToken(String email, String serverClientId) {
        try {
            JSONObject claims = new JSONObject();
            claims.put("aud", serverClientId);
            claims.put("email", email);
            // The token is one unsigned Base64 part, not the library's signed three-part JWT.
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR)));
        }
        String email = data.getStringExtra("email");
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(email, data.getStringExtra("idToken")));
    }
}

// Stand-in for Google Sign-In's GoogleSignInClient (Play services sign-in, which can't run here).
// getSignInIntent() (action "com.google.android.gms.auth.GOOGLE_SIGN_IN") targets no activity: it
// carries the account the stand-in chooser will pick (extra "email", from
// GoogleSignIn.setAccountEmail) and the options (extras "serverClientId" when an ID token is
// requested, "emailRequested"); GoogleSignIn.getSignInResultIntent makes the answer.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        intent.putExtra("email", GoogleSignIn.accountEmail);
        if (options.idTokenRequested) {
            intent.putExtra("serverClientId", options.serverClientId);
        }
        // Passed along but never read: the email always comes back, whereas the library's getEmail
        // gives null without requestEmail.
        intent.putExtra("emailRequested", options.emailRequested);
        return intent;
    }

    // Nothing is kept signed in by the stand-in, so signing out has nothing to clear.
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}

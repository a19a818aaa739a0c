// Stand-in for Google Sign-In's GoogleSignInAccount (Play services sign-in, which can't run here):
// the account GoogleSignIn.getSignedInAccountFromIntent reads from the sign-in result intent.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;
    private final String idToken;

    /**
     * Holds only email and ID token, unlike the library.
     */
    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}

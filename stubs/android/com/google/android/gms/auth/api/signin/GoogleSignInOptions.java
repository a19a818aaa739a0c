// Stand-in for Google Sign-In's GoogleSignInOptions (Play services sign-in, which can't run here):
// records whether an ID token (and for which server client id) and the email are requested.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /**
     * DEFAULT_SIGN_IN here records no request at all, whereas in Play services it asks for the
     * user's ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null, false);

    final boolean idTokenRequested;
    final String serverClientId;
    final boolean emailRequested;

    GoogleSignInOptions(boolean idTokenRequested, String serverClientId, boolean emailRequested) {
        this.idTokenRequested = idTokenRequested;
        this.serverClientId = serverClientId;
        this.emailRequested = emailRequested;
    }

    public static final class Builder {
        private boolean idTokenRequested;
        private String serverClientId;
        private boolean emailRequested;

        public Builder(GoogleSignInOptions options) {
            idTokenRequested = options.idTokenRequested;
            serverClientId = options.serverClientId;
            emailRequested = options.emailRequested;
        }

        public Builder requestIdToken(String serverClientId) {
            if (serverClientId == null || serverClientId.isEmpty()) {
                throw new IllegalArgumentException("Given String is empty or null");
            }
            if (this.serverClientId != null && !this.serverClientId.equals(serverClientId)) {
                throw new IllegalArgumentException("two different server client ids provided");
            }
            idTokenRequested = true;
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idTokenRequested, serverClientId, emailRequested);
        }
    }
}

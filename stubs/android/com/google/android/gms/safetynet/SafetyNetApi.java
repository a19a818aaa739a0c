// Stand-in for Play services' SafetyNetApi (SafetyNet attestation can't run here): the attestation
// answer the stand-in SafetyNetClient computes.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class AttestationResponse {
        private final String jwsResult;

        AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}

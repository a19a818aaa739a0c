// Stand-in for Play services' SafetyNetClient (SafetyNet attestation can't run here). attest()
// computes the attestation token from its input: the URL-safe Base64 (no padding) of the UTF-8 JSON
// {"nonce":<standard Base64 of the nonce>,"timestampMs":<now>,"apkPackageName":<package>,
// "ctsProfileMatch":true,"basicIntegrity":true}. A nonce shorter than 16 bytes fails with an
// ApiException (DEVELOPER_ERROR).
package com.google.android.gms.safetynet;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SafetyNetClient {

    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    /**
     * The API key is never read, whereas the library sends it to the attestation service; nothing
     * here leaves the device.
     */
    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        if (nonce == null || nonce.length < 16) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR,
                    "The nonce must be at least 16 bytes")));
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("nonce", Base64.getEncoder().encodeToString(nonce));
            payload.put("timestampMs", System.currentTimeMillis());
            payload.put("apkPackageName", context.getPackageName());
            payload.put("ctsProfileMatch", true);
            payload.put("basicIntegrity", true);
            String jws = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(new SafetyNetApi.AttestationResponse(jws));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }
}

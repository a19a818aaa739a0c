/*
 * Checks the device on a worker thread when it gets ACTION_SAFETY_NET_REQUEST. It decrypts a
 * stored phrase with the app's RSA key pair and compares it to the stored user id. If the phrase
 * is empty or does not match, and both network and Play services are available, it asks SafetyNet
 * for an attestation. The JWS result goes to the server together with the public key, handled by
 * DeviceVerificationCallback. Failure paths send code 101 to the caller's ResultReceiver when one
 * was given. A match sends nothing.
 */
package com.evsario.insight.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;

import app.util.AppUtils;

import app.sync.DeviceVerificationCallback;
import app.network.request.VerifyDeviceRequest;
import app.storage.UserPreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.evsario.insight.AppController;
import com.evsario.insight.R;

import java.security.SecureRandom;

public class ContentKey extends IntentService {
    /**
     * Taken from each intent's EXTRA_RESULT_RECEIVER. The attestation failure listener reads it
     * later, so it holds the receiver of the last intent handled.
     */
    public ResultReceiver resultReceiver;
    public UserPreferences prefs;

    public ContentKey() {
        super("ContentKey");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        prefs = UserPreferences.getInstance(AppController.instance);

        // A null intent is ignored without any reply. Every other action replies 101.
        if (intent != null) {
            final String action = intent.getAction();
            resultReceiver = intent.getParcelableExtra("EXTRA_RESULT_RECEIVER");
            if ("ACTION_SAFETY_NET_REQUEST".equals(action)) {
                try {
                    // Called ahead of every use of rsaCipher below.
                    AppController.rsaCipher.initKeyPair();


                    String storedPhrase = prefs.getStoreCheckKey();
                    String userId = prefs.prefs.getString("KEY_USER_ID", null);
                    // The stored phrase is the RSA-encrypted user id
                    byte[] encryptedPhrase = Base64.decode(storedPhrase, Base64.DEFAULT);
                    String decryptedPhrase;
                    // A failed decrypt yields "", so a bad or unreadable phrase counts as a
                    // mismatch and does not abort.
                    try {
                        decryptedPhrase = new String(AppController.rsaCipher.decrypt(encryptedPhrase));
                    } catch (Exception e) {
                        e.printStackTrace();
                        decryptedPhrase = "";
                    }
                    // If KEY_USER_ID is absent, userId is null and this call throws. The outer
                    // catch then sends 101.
                    boolean match = userId.equals(decryptedPhrase);
                    if (TextUtils.isEmpty(storedPhrase) || !match) {

                        boolean hasNetwork = AppUtils.isNetworkAvailable(AppController.instance);
                        int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppController.instance);

                        // Both conditions must hold; otherwise the caller gets 101 and no
                        // attestation is attempted.
                        if (hasNetwork && playServicesStatus == ConnectionResult.SUCCESS) {
                            // The public key is sent as Base64 of its encoded form. The encrypted
                            // user id goes to the callback as checkKey, not into the request.
                            String publicKeyText = Base64.encodeToString(AppController.rsaCipher.keyPair.getPublic().getEncoded(), Base64.DEFAULT);
                            String encryptedUserId = AppController.rsaCipher.encrypt(prefs.prefs.getString("KEY_USER_ID", null));
                            sendSafetyNetAttestation(publicKeyText,encryptedUserId);
                        } else if (resultReceiver != null) {
                            resultReceiver.send(101, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (resultReceiver != null) {
                        resultReceiver.send(101, null);
                    }

                }

            } else {
                if (resultReceiver != null) {
                    resultReceiver.send(101, null);
                }
            }
        }
    }

    //Generate attestation
    public final void sendSafetyNetAttestation(String publicKey, String checkKey) {
        String nonceData = "SAFETY_NET_" + System.currentTimeMillis();
        byte[] nonce = getNonce(nonceData);
        // The attestation uses the nonce and the API key from resources. Both listeners run on the
        // main thread.
        Task<SafetyNetApi.AttestationResponse> task = SafetyNet.getClient(this).attest(nonce, getString(R.string.google_api_key));
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, response -> {
                    String jwsResult = response.getJwsResult();
                    VerifyDeviceRequest request = new VerifyDeviceRequest(jwsResult, publicKey);
                    // The request carries the JWS result and the public key. The encrypted user id
                    // travels with the callback.
                    AppController.getRequestClient().execute(this, request, new DeviceVerificationCallback(this, checkKey), false);
                }).addOnFailureListener(TaskExecutors.MAIN_THREAD, e -> {
            e.printStackTrace();
            if (resultReceiver != null) {
                resultReceiver.send(101, null);
            }
        });
    }


    //Generate the nonce for attestation.
    private byte[] getNonce(String nonceData) {
        // The nonce is 24 random bytes followed by the bytes of nonceData in the default charset.
        // "SAFETY_NET_" (11 chars) plus a 13-digit millisecond time gives 24 chars, so the nonce
        // is 48 bytes.
        byte[] requestData = nonceData.getBytes();
        byte[] nonce = new byte[24];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(nonce);
        byte[] bytes = new byte[nonce.length + requestData.length];
        System.arraycopy(nonce, 0, bytes, 0, nonce.length);
        System.arraycopy(requestData, 0, bytes, nonce.length,
                requestData.length);
        return bytes;
    }
}

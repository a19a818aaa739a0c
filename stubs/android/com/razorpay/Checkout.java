// Stand-in for Razorpay Checkout (a payment service, which can't run here). It takes no payment:
// open() answers UNPAID, reporting onPaymentError(PAYMENT_CANCELED, ...) to the activity's
// PaymentResultListener on the main thread, unless a test has called setPaid(true); then it
// reports onPaymentSuccess with a payment id computed from the key id, "order_id" and "amount":
// "pay_" + the first 14 hex digits of SHA-256("<key id>|<order_id>|<amount>").
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Checkout {

    public static final int PAYMENT_CANCELED = 0;

    private static boolean paid;

    private String keyId;

    /**
     * Razorpay has no such method; the flag is static, so it holds for every Checkout until set
     * again.
     */
    public static void setPaid(boolean paid) {
        Checkout.paid = paid;
    }

    public void setKeyID(String keyId) {
        this.keyId = keyId;
    }

    public void open(Activity activity, JSONObject options) {
        // Razorpay also reports to a PaymentResultWithDataListener; here any other activity gets
        // no callback at all.
        if (!(activity instanceof PaymentResultListener)) {
            return;
        }
        PaymentResultListener listener = (PaymentResultListener) activity;
        boolean success = paid;
        String paymentId = success ? paymentId(options) : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (success) {
                listener.onPaymentSuccess(paymentId);
            } else {
                listener.onPaymentError(PAYMENT_CANCELED, "Payment cancelled by user");
            }
        });
    }

    private String paymentId(JSONObject options) {
        String text = keyId + "|" + options.optString("order_id") + "|" + options.optString("amount");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder("pay_");
            for (int i = 0; i < 7; i++) {
                id.append(String.format("%02x", digest[i]));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // The stand-in keeps no user data (saved cards, contacts), so there is nothing to clear.
    public static void clearUserData(Context context) {
    }
}

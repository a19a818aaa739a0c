// Stand-in for Razorpay Checkout's PaymentResultListener (a payment service, which can't run here):
// the activity that opens Checkout gets the payment's outcome through it.
package com.razorpay;

public interface PaymentResultListener {
    void onPaymentSuccess(String razorpayPaymentID);

    void onPaymentError(int code, String response);
}

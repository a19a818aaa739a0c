/*
 * Describes a POST that asks for a payment order for the given amount, with the currency fixed to
 * INR.
 */
package app.network.request;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentOrderRequest implements HttpRequest {

    public float amount;

    public PaymentOrderRequest(float amount) {
        this.amount = amount;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getMethod() {
        return POST;
    }

    @Override
    public String getUrl() {
        return "https://api.coaching.example/apis/v1/payment-order";
    }

    @Override
    public HttpEntity getBody() {
        JSONObject json = new JSONObject();
        try {
            // The float is widened to double before serialization, so 99.5f prints as 99.5 but
            // 0.1f prints with extra digits; a NaN or infinite amount makes put throw before
            // currency is added, leaving the body {}.
            json.put("amount",amount);
            json.put("currency","INR");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
    }

    @Override
    public RequestParams getParams() {
        return null;
    }
}

package app.network.request;

import c.d.a.a.n;

import d.a.a.a.j;
import d.a.a.a.l0.e_2;
import d.a.a.a.l0.g_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The amount goes out with a fixed "INR" currency.
 */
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

    /**
     * For example, 499.5 gives {"amount":499.5,"currency":"INR"}. NaN or infinity makes put throw
     * before currency is added, so the body is {}.
     */
    @Override
    public j getBody() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("amount",amount);
            jo.put("currency","INR");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new g_2(jo.toString(), e_2.e);
    }

    @Override
    public n getParams() {
        return null;
    }
}

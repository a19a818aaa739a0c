package app.network.request;

import c.d.a.a.n;

import d.a.a.a.j;
import d.a.a.a.l0.e_2;
import d.a.a.a.l0.g_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IDs are sent as payment_id and package_id.
 */
public class PackagePaymentRequest implements HttpRequest {
    public String paymentId;
    public String packageId;

    public PackagePaymentRequest(String paymentId, String packageId) {
        this.paymentId = paymentId;
        this.packageId = packageId;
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
        return "https://api.coaching.example/apis/v1/package/payment";
    }

    /**
     * A null ID is left out of the JSON, because org.json's put removes the key for null.
     */
    @Override
    public j getBody() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("payment_id",paymentId);
            jo.put("package_id",packageId);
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

/*
 * Describes a POST that sends a payment id and a package id to the package payment endpoint as a
 * JSON body.
 */
package app.network.request;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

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

    @Override
    public HttpEntity getBody() {
        // A null id drops its key, since put removes entries for null values; e.g. paymentId pay_1
        // with a null packageId gives {"payment_id":"pay_1"}.
        JSONObject json = new JSONObject();
        try {
            json.put("payment_id",paymentId);
            json.put("package_id",packageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // ContentType.APPLICATION_JSON marks the entity as UTF-8 JSON, matching the Content-Type
        // header RequestClient adds from getContentType.
        return new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
    }

    @Override
    public RequestParams getParams() {
        return null;
    }
}

/*
 * Describes a POST that sends a JWS token and a public key to the device verification endpoint as
 * a two-field JSON body.
 */
package app.network.request;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyDeviceRequest implements HttpRequest {

    public String jwsToken;
    public String publicKey;

    public VerifyDeviceRequest(String jwsToken, String publicKey) {
        this.jwsToken = jwsToken;
        this.publicKey = publicKey;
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
        return "https://api.coaching.example/apis/v1/verify-android-device-v2";
    }

    @Override
    public HttpEntity getBody() {
        JSONObject json = new JSONObject();
        try {
            // The fields map to jws_token and mobile_pub_key; a null field drops its key because
            // put removes entries with null values, so a null publicKey sends only jws_token.
            json.put("jws_token",jwsToken);
            json.put("mobile_pub_key",publicKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is rebuilt from the current field values on each getBody call and sent as UTF-8
        // application/json.
        return new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
    }

    @Override
    public RequestParams getParams() {
        return null;
    }
}

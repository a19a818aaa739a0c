package app.network.request;

import c.d.a.a.n;

import d.a.a.a.j;
import d.a.a.a.l0.e_2;
import d.a.a.a.l0.g_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor order is jwsToken then publicKey. The JSON keys are jws_token and
 * mobile_pub_key.
 */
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

    /**
     * Any null value is left out, because org.json's put removes the key for null.
     */
    @Override
    public j getBody() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("jws_token",jwsToken);
            jo.put("mobile_pub_key",publicKey);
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

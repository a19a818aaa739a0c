package app.network.request;

import c.d.a.a.n;

import d.a.a.a.j;
import d.a.a.a.l0.e_2;
import d.a.a.a.l0.g_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The token is sent under the key "gToken", not snake_case like the other bodies.
 */
public class GoogleLoginRequest implements HttpRequest {

    public String gToken;

    public GoogleLoginRequest(String gToken) {
        this.gToken = gToken;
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
        return "https://api.coaching.example/apis/v1/google-login";
    }

    /**
     * A null token is left out, because org.json's put removes the key for null, so the body is
     * {}.
     */
    @Override
    public j getBody() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("gToken",gToken);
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

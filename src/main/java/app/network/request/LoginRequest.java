package app.network.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends email and password as a JSON object. A null value removes that key from the JSON instead
 * of sending null.
 */
public class LoginRequest implements HttpRequest {
    public String email, password;

    public LoginRequest(String email, String password){
        this.email = email;
        this.password = password;
    }

    @Override
    public c.d.a.a.n getParams() {
        // Takes no query parameters; everything travels in the body.
        return null;
    }

    @Override
    public d.a.a.a.j getBody() {
        JSONObject object = new JSONObject();
        try {
            object.put("email", email);
            object.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new d.a.a.a.l0.g_2(object.toString(), d.a.a.a.l0.e_2.e);
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public String getUrl() {
        return "https://api.coaching.example/apis/v1/login";
    }
}

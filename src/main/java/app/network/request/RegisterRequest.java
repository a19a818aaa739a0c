package app.network.request;

import c.d.a.a.n;

import d.a.a.a.j;
import d.a.a.a.l0.e_2;
import d.a.a.a.l0.g_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields map to first_name, last_name, email and password. Any null field is left out, because
 * org.json's put removes the key for null.
 */
public class RegisterRequest implements HttpRequest {
    public String firstName;
    public String lastName;
    public String email;
    public String password;

    public RegisterRequest(String firstName, String lastName, String email, String password) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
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
        return "https://api.coaching.example/apis/v1/register";
    }

    /**
     * put throws JSONException only for a null name. With the fixed names here, the catch is not
     * expected to run.
     */
    @Override
    public j getBody() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("first_name",firstName);
            jo.put("last_name",lastName);
            jo.put("email",email);
            jo.put("password",password);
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

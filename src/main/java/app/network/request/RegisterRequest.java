/*
 * Describes a POST to the register endpoint carrying first name, last name, email and password as
 * a four-field JSON body.
 */
package app.network.request;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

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

    @Override
    public HttpEntity getBody() {
        JSONObject json = new JSONObject();
        try {
            // Each null field is left out because put removes keys with null values, e.g. a null
            // lastName yields only first_name, email and password; for these string values put
            // does not throw, so the catch is not reached.
            json.put("first_name",firstName);
            json.put("last_name",lastName);
            json.put("email",email);
            json.put("password",password);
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

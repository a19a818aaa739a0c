/*
 * Describes a login call with no request params, a JSON body holding the email and password, a
 * JSON content type, POST as the method and a fixed login endpoint.
 */
package app.network.request;

import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest implements HttpRequest {
    public String email, password;

    public LoginRequest(String email, String password){
        this.email = email;
        this.password = password;
    }

    @Override
    public RequestParams getParams() {
        return null;
    }

    @Override
    public HttpEntity getBody() {
        // The body is rebuilt on each call from the current public fields, so later changes to
        // email or password are sent. With org.json, putting a null value removes the key, so a
        // null field is left out.
        JSONObject object = new JSONObject();
        try {
            object.put("email", email);
            object.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new StringEntity(object.toString(), ContentType.APPLICATION_JSON);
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
        return "https://api.coaching.example/apis/v1/login";
    }
}

package app.network.request;

import c.d.a.a.n;

import d.a.a.a.j;

import java.util.HashMap;
import java.util.Map;

/**
 * getParams is non-null, so RequestClient sends the email as params and never reads getBody.
 */
public class ForgotPasswordRequest implements HttpRequest {

    public String email;

    public ForgotPasswordRequest(String email) {
        this.email = email;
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
        return "https://api.coaching.example/apis/v1/forgot/password";
    }

    @Override
    public j getBody() {
        return null;
    }

    @Override
    public n getParams() {
        Map<String,String> paramsMap = new HashMap<>();
        paramsMap.put("email",email);
        return new n(paramsMap);
    }
}

/*
 * Describes a POST that sends the email as a request parameter rather than a JSON body.
 */
package app.network.request;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

import java.util.HashMap;
import java.util.Map;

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
    public HttpEntity getBody() {
        return null;
    }

    @Override
    public RequestParams getParams() {
        // Because getParams is non-null, RequestClient takes its params branch and getBody's null
        // is not used; the declared content type application/json is still passed with these
        // params.
        Map<String,String> paramsMap = new HashMap<>();
        paramsMap.put("email",email);
        return new RequestParams(paramsMap);
    }
}

/*
 * Describes a fixed-URL GET to the profile endpoint with no body or params; the only caller
 * identity sent is the Authorization header RequestClient adds when a token is stored.
 */
package app.network.request;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public class ProfileRequest implements HttpRequest {
    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getMethod() {
        return GET;
    }

    @Override
    public String getUrl() {
       return "https://api.coaching.example/apis/v1/profile";
    }

    @Override
    public HttpEntity getBody() {
        return null;
    }

    @Override
    public RequestParams getParams() {
        return null;
    }

}

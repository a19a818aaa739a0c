/*
 * Describes a PATCH whose JSON body is the caller's object; RequestClient's PATCH branch sends
 * getBody and ignores params.
 */
package app.network.request;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class ContentViewRequest implements HttpRequest {

    public JSONObject body;

    public ContentViewRequest(JSONObject body) {
        this.body = body;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getMethod() {
        return "PATCH";
    }

    @Override
    public String getUrl() {
        return "https://api.coaching.example/apis/v1/contentview";
    }

    @Override
    public HttpEntity getBody() {
        // A null body is sent as an empty object, {}; otherwise the object is serialized at each
        // getBody call, so changes made to it before the request runs still appear.
        JSONObject json = body != null ? body : new JSONObject();
        return new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
    }

    @Override
    public RequestParams getParams() {
        return null;
    }
}

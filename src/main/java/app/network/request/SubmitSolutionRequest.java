/*
 * Describes a POST of a caller-built JSON object to the solution endpoint, with no params.
 */
package app.network.request;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class SubmitSolutionRequest implements HttpRequest {

    public JSONObject body;

    public SubmitSolutionRequest(JSONObject body) {
        this.body = body;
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
        return "https://api.coaching.example/apis/v1/solution";
    }

    @Override
    public HttpEntity getBody() {
        // body must be non-null, because toString is called on it directly, unlike
        // ContentViewRequest, which falls back to {}; the object is serialized when getBody runs.
        return new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
    }

    @Override
    public RequestParams getParams() {
        return null;
    }
}

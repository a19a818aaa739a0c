/*
 * Describes a POST that sends the gToken value as a one-field JSON body under the key gToken.
 */
package app.network.request;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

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

    @Override
    public HttpEntity getBody() {
        JSONObject json = new JSONObject();
        try {
            // Android's JSONObject.put removes the key for a null value, so a null gToken sends
            // {}; put throws only for a null name or a non-finite number, so the catch is not
            // reached for this string.
            json.put("gToken",gToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
    }

    @Override
    public RequestParams getParams() {
        return null;
    }
}

package app.network.request;

import c.d.a.a.n;

import d.a.a.a.j;
import d.a.a.a.l0.e_2;
import d.a.a.a.l0.g_2;

import org.json.JSONObject;

/**
 * The method is the literal "PATCH", so RequestClient sends getBody instead of params.
 */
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

    /**
     * A null body is sent as {}, so the request always carries JSON.
     */
    @Override
    public j getBody() {
        JSONObject json = body != null ? body : new JSONObject();
        return new g_2(json.toString(), e_2.e);
    }

    @Override
    public n getParams() {
        return null;
    }
}

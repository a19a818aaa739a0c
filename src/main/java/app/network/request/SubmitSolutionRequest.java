package app.network.request;

import c.d.a.a.n;

import d.a.a.a.j;
import d.a.a.a.l0.e_2;
import d.a.a.a.l0.g_2;

import org.json.JSONObject;

/**
 * Sends the caller's JSONObject as is. It shares its endpoint with SubmitQuizSolutionRequest, and
 * a null body throws at toString.
 */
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
    public j getBody() {
        return new g_2(body.toString(), e_2.e);
    }

    @Override
    public n getParams() {
        return null;
    }
}

package app.network.request;

import c.d.a.a.n;

import d.a.a.a.j;
import d.a.a.a.l0.e_2;
import d.a.a.a.l0.g_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor takes quizId first. This request shares its endpoint with SubmitSolutionRequest
 * but builds the body from the two IDs.
 */
public class SubmitQuizSolutionRequest implements HttpRequest {

    public String quizId;
    public String packageId;


    public SubmitQuizSolutionRequest(String quizId, String packageId) {
        this.quizId = quizId;
        this.packageId = packageId;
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

    /**
     * A null ID is left out of the JSON, because org.json's put removes the key for null.
     */
    @Override
    public j getBody() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("package_id",packageId);
            jo.put("quiz_id",quizId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new g_2(jo.toString(), e_2.e);
    }

    @Override
    public n getParams() {
        return null;
    }
}

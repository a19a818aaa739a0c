package app.network.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an answer sheet for one quiz within one package as JSON.
 */
public class SolutionRequest implements HttpRequest {
    public String answerSheet;
    public String quizId;
    public String packageId;

    public SolutionRequest(String answerSheet, String quizId, String packageId) {
        this.answerSheet=answerSheet;
        this.quizId=quizId;
        this.packageId = packageId;
    }

    @Override
    public c.d.a.a.n getParams() {
        return null;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getUrl() {
        return "https://api.coaching.example/apis/v1/mains/solution";
    }

    @Override
    public d.a.a.a.j getBody() {
        // All three keys are always written; a null field drops its key rather than sending null.
        JSONObject object = new JSONObject();
        try {
            object.put("answer_sheet", answerSheet);
            object.put("quiz_id", quizId);
            object.put("package_id", packageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new d.a.a.a.l0.g_2(object.toString(), d.a.a.a.l0.e_2.e);
    }

    @Override
    public String getMethod() {
        return "POST";
    }
}

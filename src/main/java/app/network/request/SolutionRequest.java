/*
 * Describes a solution submission as a POST with a JSON body and no request params. The body
 * carries the answer sheet, quiz id and package id under snake_case keys.
 */
package app.network.request;

import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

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
    public RequestParams getParams() {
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
    public HttpEntity getBody() {
        // Built fresh from the public fields on each call. A null field is dropped from the JSON
        // because org.json removes a key put with null. A JSONException is only printed, and the
        // keys put so far are still sent.
        JSONObject object = new JSONObject();
        try {
            object.put("answer_sheet", answerSheet);
            object.put("quiz_id", quizId);
            object.put("package_id", packageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new StringEntity(object.toString(), ContentType.APPLICATION_JSON);
    }

    @Override
    public String getMethod() {
        return POST;
    }
}

/*
 * Describes a POST to the solution endpoint whose JSON body names only the package and quiz ids;
 * SubmitSolutionRequest posts to the same endpoint with a caller-built body.
 */
package app.network.request;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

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

    @Override
    public HttpEntity getBody() {
        JSONObject json = new JSONObject();
        try {
            // A null id drops its key; otherwise quizId q3 and packageId p7 give a body with
            // package_id p7 and quiz_id q3.
            json.put("package_id",packageId);
            json.put("quiz_id",quizId);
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

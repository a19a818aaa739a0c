/*
 * Describes a GET for a quiz's solution, with quiz id and package id as query values; no body or
 * params.
 */
package app.network.request;

import app.util.ViewHelper;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public class QuizSolutionRequest implements HttpRequest {

    public String quizId;
    public String packageId;

    public QuizSolutionRequest(String quizId, String packageId) {
        this.quizId = quizId;
        this.packageId = packageId;
    }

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
        // For quizId q3 and packageId p7 the URL ends in solution?quiz_id=q3&package_id=p7; this
        // GET reads from a different path than the one SubmitQuizSolutionRequest posts to.
        return ViewHelper.builder("https://api.coaching.example/apis/v1/mains/quiz/solution?quiz_id=").append(quizId).append("&package_id=").append(packageId).toString();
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

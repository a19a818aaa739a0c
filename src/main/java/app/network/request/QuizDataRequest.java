/*
 * Describes a GET for quiz data addressed by two path segments, package id then quiz id; no body
 * or params.
 */
package app.network.request;

import app.util.ViewHelper;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public class QuizDataRequest implements HttpRequest{
    public String packageId;
    public String quizId;

    public QuizDataRequest(String packageId, String quizId) {
        this.packageId = packageId;
        this.quizId = quizId;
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
       // Unlike QuestionRequest, the constructor takes packageId first; packageId p7 and quizId q3
       // give a URL ending in quiz/data/p7/q3.
       return ViewHelper.builder("https://api.coaching.example/apis/v1/quiz/data/").append(packageId).append("/").append(quizId).toString();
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

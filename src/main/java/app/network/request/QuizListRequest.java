/*
 * Describes a GET for the quizzes of one package, passing the package id as the package query
 * value; no body or params.
 */
package app.network.request;

import app.util.ViewHelper;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public class QuizListRequest implements HttpRequest {

    public String packageId;
    public QuizListRequest(String packageId) {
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
        // For packageId p7 the URL ends in quiz?package=p7.
        return ViewHelper.builder("https://api.coaching.example/apis/v1/quiz?package=").append(packageId).toString();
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

package app.network.request;

import app.util.ViewHelper;

import c.d.a.a.n;

import d.a.a.a.j;

/**
 * packageId becomes the package query value with no encoding, e.g. package=p2.
 */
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
        return ViewHelper.builder("https://api.coaching.example/apis/v1/quiz?package=").append(packageId).toString();
    }

    @Override
    public j getBody() {
        return null;
    }

    @Override
    public n getParams() {
        return null;
    }
}

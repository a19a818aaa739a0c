/*
 * Describes a GET for one faculty record, identified by an id placed as the last path segment;
 * there is no body or params.
 */
package app.network.request;

import app.util.ViewHelper;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public class FacultyRequest implements HttpRequest {
    public String facultyId;
    public FacultyRequest(String facultyId) {
        this.facultyId = facultyId;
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
        // For facultyId f9 the URL ends in faculty/f9; the string is rebuilt on each call from the
        // current field.
        return ViewHelper.builder("https://api.coaching.example/apis/v1/faculty/").append(facultyId).toString();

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

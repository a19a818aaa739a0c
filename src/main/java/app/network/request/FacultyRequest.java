package app.network.request;

import app.util.ViewHelper;

import c.d.a.a.n;

import d.a.a.a.j;

/**
 * facultyId is appended to the path with no encoding, e.g. "f9" gives .../faculty/f9.
 */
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
        return ViewHelper.builder("https://api.coaching.example/apis/v1/faculty/").append(facultyId).toString();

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

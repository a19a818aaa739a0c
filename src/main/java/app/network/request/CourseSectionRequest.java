package app.network.request;

import app.util.ViewHelper;

import c.d.a.a.n;

import d.a.a.a.j;

/**
 * courseId becomes the course_id query value with no encoding, e.g. course_id=c3.
 */
public class CourseSectionRequest implements HttpRequest {

    public String courseId;

    public CourseSectionRequest( String courseId) {
        this.courseId = courseId;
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
        return ViewHelper.builder("https://api.coaching.example/apis/v1/course/section?course_id=").append(courseId).toString();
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

/*
 * Describes a GET for one section's content, identified by a course id and a section id that both
 * go in the query; no body or params are sent.
 */
package app.network.request;

import app.util.ViewHelper;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

/**
 * Both IDs go into the query with no encoding, e.g. course_id=c3&section_id=s1.
 */
public class CourseSectionContentRequest implements HttpRequest {

    public String courseId;
    public String sectionId;

    public CourseSectionContentRequest(String courseId, String sectionId) {
        this.courseId = courseId;
        this.sectionId = sectionId;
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
        // The order of the append calls fixes the parameter order: course_id first, then
        // section_id after the literal &.
        return ViewHelper.builder("https://api.coaching.example/apis/v1/course/section/content?course_id=").append(courseId).append("&section_id=").append(sectionId).toString();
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

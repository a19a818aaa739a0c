/*
 * Describes a GET to the course-completion endpoint, with the course id appended as the course_id
 * query value and no body or params.
 */
package app.network.request;

import app.util.ViewHelper;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public class CourseCompletionRequest implements HttpRequest {

    public String courseId;

    public CourseCompletionRequest(String courseId) {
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
        // The id follows the fixed prefix directly, e.g. courseId c3 yields a URL ending in
        // course_id=c3.
        return ViewHelper.builder("https://api.coaching.example/apis/v1/course-completion?course_id=").append(courseId).toString();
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

package app.network.request;

import android.text.TextUtils;

import c.d.a.a.n;

import d.a.a.a.j;

/**
 * A null or empty url selects the default subscribed-course list. Any other value is used
 * verbatim.
 */
public class SubscribedCourseRequest implements HttpRequest {
    public  String url;

    public SubscribedCourseRequest(String url) {
        this.url = url;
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
        if (TextUtils.isEmpty(url))
            return "https://api.coaching.example/apis/v1/subscribed/course";
        else
            return url;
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

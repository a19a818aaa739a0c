/*
 * Describes a GET for one news item, identified by an id placed as the last path segment; no body
 * or params.
 */
package app.network.request;

import app.util.ViewHelper;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public class NewsDetailRequest implements HttpRequest{

    public String newsId;
    public NewsDetailRequest(String newsId) {
        this.newsId = newsId;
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
        // For newsId n42 the URL ends in detail/news/n42; it is rebuilt on each call, so a changed
        // newsId field is picked up.
        return ViewHelper.builder("https://api.coaching.example/apis/v1/detail/news/").append(newsId).toString();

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

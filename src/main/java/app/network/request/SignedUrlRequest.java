/*
 * Describes a GET for a signed URL for one content item, whose id goes in the content_id query
 * value; no body or params.
 */
package app.network.request;

import app.util.ViewHelper;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public class SignedUrlRequest implements HttpRequest {

    public String contentId;

    public SignedUrlRequest(String contentId) {
        this.contentId = contentId;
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
        // For contentId k5 the URL ends in signedurl-v2?content_id=k5.
        return ViewHelper.builder("https://api.coaching.example/apis/v1/signedurl-v2?content_id=").append(contentId).toString();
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

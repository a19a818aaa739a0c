/*
 * Contract RequestClient reads from each request: method, URL, content type, and params or an
 * entity body, either possibly null.
 */
package app.network.request;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public interface HttpRequest {
    public static final String POST = "POST";
    public static final String GET = "GET";

    public String getContentType();
    public String getMethod();
    public String getUrl();

    public HttpEntity getBody();
    public RequestParams getParams();

}

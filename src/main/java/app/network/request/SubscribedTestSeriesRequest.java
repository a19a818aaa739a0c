/*
 * Describes a GET for the subscribed test series list with no body or params.
 */
package app.network.request;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public class SubscribedTestSeriesRequest implements HttpRequest {

    public  String url;

    public SubscribedTestSeriesRequest(String url) {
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
        // A null or empty url, as TextUtils.isEmpty judges it, selects the fixed test-series
        // endpoint; any other url is used unchanged.
        if (TextUtils.isEmpty(url))
            return "https://api.coaching.example/apis/v1/subscribed/test-series";
        else
            return url;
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

/*
 * Describes a POST that subscribes to a plan whose id is the last path segment, with nothing in
 * the body.
 */
package app.network.request;

import app.util.ViewHelper;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public class FreeSubscriptionRequest implements HttpRequest {

    public String planId;


    public FreeSubscriptionRequest(String planId) {
        this.planId = planId;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getMethod() {
        return POST;
    }

    @Override
    public String getUrl() {
        return ViewHelper.builder("https://api.coaching.example/apis/v1/subscribe/free/").append(planId).toString();
    }

    @Override
    public HttpEntity getBody() {
       // With both getParams and getBody null, RequestClient's post branch falls to the body
       // variant and passes a null entity.
       return null;
    }

    @Override
    public RequestParams getParams() {
        return null;
    }
}

/*
 * Describes a GET for one package's misc detail, identified by an id placed as the last path
 * segment; no body or params are sent.
 */
package app.network.request;

import app.util.ViewHelper;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public class PackageMiscDetailRequest implements HttpRequest {

    public String packageId;
    public PackageMiscDetailRequest(String packageId) {
        this.packageId = packageId;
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
        // For packageId p7 the URL ends in package/misc/detail/p7.
        return ViewHelper.builder("https://api.coaching.example/apis/v1/package/misc/detail/").append(packageId).toString();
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

package app.network.request;

import c.d.a.a.n;

import d.a.a.a.j;

/**
 * RequestClient matches getMethod exactly against "GET" and "PATCH".
 */
public interface HttpRequest {
    public static final String POST = "POST";
    public static final String GET = "GET";

    public String getContentType();
    public String getMethod();
    public String getUrl();

    public j getBody();
    public n getParams();

}

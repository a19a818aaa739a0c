package app.network.request;

import c.d.a.a.n;

import d.a.a.a.j;

/**
 * This request takes no inputs. The only per-user data sent is the Authorization header that
 * RequestClient adds.
 */
public class ProfileRequest implements HttpRequest {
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
       return "https://api.coaching.example/apis/v1/profile";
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

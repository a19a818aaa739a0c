package app.net;

import android.content.Context;
import android.text.TextUtils;

import app.network.request.HttpRequest;
import app.storage.UserPreferences;
import app.util.ViewHelper;

import c.d.a.a.d_2;
import c.d.a.a.f_2;
import c.d.a.a.m;
import c.d.a.a.r;

import d.a.a.a.j0.u.e_2;
import d.a.a.a.p0.b_2;

import java.util.ArrayList;

public class RequestClient {

    public d_2 jsonClient;
    public d_2 httpClient;
    /**
     * This is static, so every RequestClient and both of its clients share this one instance.
     */
    public static e_2 defaultConfig = e_2.c();

    public RequestClient() {
        httpClient = new d_2(false, 80, 443);
        httpClient.a(false,true,true);
        // 20 * 1000 = 20000, and both clients get the same value.
        httpClient.a(20*1000);

        jsonClient = new r();
        jsonClient.a(false,true,true);
        jsonClient.a(20 * 1000);

        httpClient.a(defaultConfig);
        jsonClient.a(defaultConfig);


    }

    /**
     * Headers go out in this order: Content-Type (skipped when null or empty), Authorization,
     * App-Version.
     */
    public m execute(Context context, HttpRequest request, ApiResponseHandler.ResponseCallback callback, boolean retry) {
        ArrayList<b_2> headers = new ArrayList<>();
        if(request.getContentType()!= null && !TextUtils.isEmpty(request.getContentType()))
            headers.add(new b_2("Content-Type",request.getContentType()));

        String token = UserPreferences.getInstance(context).preferences.getString("KEY_TOKEN", null);

        // Authorization is added only when a token is stored. For example, token "abc" becomes
        // "Bearer abc".
        if(!TextUtils.isEmpty(token))
            headers.add(new b_2("Authorization", (ViewHelper.concat(("Bearer "), token))));

        // This fixed value is sent with every request, whatever its type.
        headers.add(new b_2("App-Version", "28"));

        b_2[] headerArray = headers.toArray(new b_2[headers.size()]);

        f_2 responseHandler = new ApiResponseHandler(context, request, callback);
        responseHandler.a(retry);

        // In synchronous mode the blocking client carries out the request
        if(responseHandler.b) {
            // Both branches dispatch the same way, matching method strings exactly. GET sends
            // params and PATCH sends the body. Any other method sends params when they are
            // non-null, otherwise the body. A null method throws NullPointerException.
            switch (request.getMethod()) {
                case "GET":
                    return jsonClient.a(context, request.getUrl(), headerArray, request.getParams(), responseHandler);
                case "PATCH":
                    return jsonClient.a(context, request.getUrl(), headerArray, request.getBody(), request.getContentType(), responseHandler);
                default:
                    if (request.getParams() != null) {
                        return jsonClient.a(context, request.getUrl(), headerArray, request.getParams(), request.getContentType(), responseHandler);
                    } else {
                        return jsonClient.b(context, request.getUrl(), headerArray, request.getBody(), request.getContentType(), responseHandler);
                    }
            }
        }else{
            switch (request.getMethod()) {
                case "GET":
                    return httpClient.a(context, request.getUrl(), headerArray, request.getParams(), responseHandler);
                case "PATCH":
                    return httpClient.a(context, request.getUrl(), headerArray, request.getBody(), request.getContentType(), responseHandler);
                default:
                    if (request.getParams() != null) {
                        return httpClient.a(context, request.getUrl(), headerArray, request.getParams(), request.getContentType(), responseHandler);
                    }else {
                        return httpClient.b(context, request.getUrl(), headerArray, request.getBody(), request.getContentType(), responseHandler);

                    }
            }
        }
    }

    /**
     * Same as the four-argument form with retry set to false.
     */
    public m execute(Context context, HttpRequest request, ApiResponseHandler.ResponseCallback callback) {
        return execute(context, request, callback, false);
    }
}

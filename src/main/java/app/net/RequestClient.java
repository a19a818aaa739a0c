package app.net;

import android.content.Context;
import android.text.TextUtils;

import app.network.request.HttpRequest;
import app.storage.UserPreferences;
import app.util.ViewHelper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;

public class RequestClient {

    public AsyncHttpClient jsonClient;
    public AsyncHttpClient httpClient;
    /**
     * This is static, so every RequestClient and both of its clients share this one instance.
     */
    public static SSLSocketFactory defaultConfig = SSLSocketFactory.getSocketFactory();

    public RequestClient() {
        httpClient = new AsyncHttpClient(false, 80, 443);
        httpClient.setEnableRedirects(false,true,true);
        // 20 * 1000 = 20000, and both clients get the same value.
        httpClient.setTimeout(20*1000);

        jsonClient = new SyncHttpClient();
        jsonClient.setEnableRedirects(false,true,true);
        jsonClient.setTimeout(20*1000);

        httpClient.setSSLSocketFactory(defaultConfig);
        jsonClient.setSSLSocketFactory(defaultConfig);


    }

    /**
     * Headers go out in this order: Content-Type (skipped when null or empty), Authorization,
     * App-Version.
     */
    public RequestHandle execute(Context context, HttpRequest request, ApiResponseHandler.ResponseCallback callback, boolean retry) {
        ArrayList<BasicHeader> headers = new ArrayList<>();
        if(request.getContentType()!= null && !TextUtils.isEmpty(request.getContentType()))
            headers.add(new BasicHeader("Content-Type",request.getContentType()));

        String token = UserPreferences.getInstance(context).prefs.getString("KEY_TOKEN", null);

        // Authorization is added only when a token is stored. For example, token "abc" becomes
        // "Bearer abc".
        if(!TextUtils.isEmpty(token))
            headers.add(new BasicHeader("Authorization", (ViewHelper.concat(("Bearer "), token))));

        // This fixed value is sent with every request, whatever its type.
        headers.add(new BasicHeader("App-Version", "28"));

        BasicHeader[] headerArray = headers.toArray(new BasicHeader[headers.size()]);

        AsyncHttpResponseHandler responseHandler = new ApiResponseHandler(context, request, callback);
        responseHandler.setUseSynchronousMode(retry);

        // In synchronous mode the blocking client carries out the request
        if(responseHandler.getUseSynchronousMode()) {
            // Both branches dispatch the same way, matching method strings exactly. GET sends
            // params and PATCH sends the body. Any other method sends params when they are
            // non-null, otherwise the body. A null method throws NullPointerException.
            switch (request.getMethod()) {
                case HttpRequest.GET:
                    return jsonClient.get(context, request.getUrl(), headerArray, request.getParams(), responseHandler);
                case "PATCH":
                    return jsonClient.patch(context, request.getUrl(), headerArray, request.getBody(), request.getContentType(), responseHandler);
                default:
                    if (request.getParams() != null) {
                        return jsonClient.post(context, request.getUrl(), headerArray, request.getParams(), request.getContentType(), responseHandler);
                    } else {
                        return jsonClient.post(context, request.getUrl(), headerArray, request.getBody(), request.getContentType(), responseHandler);
                    }
            }
        }else{
            switch (request.getMethod()) {
                case HttpRequest.GET:
                    return httpClient.get(context, request.getUrl(), headerArray, request.getParams(), responseHandler);
                case "PATCH":
                    return httpClient.patch(context, request.getUrl(), headerArray, request.getBody(), request.getContentType(), responseHandler);
                default:
                    if (request.getParams() != null) {
                        return httpClient.post(context, request.getUrl(), headerArray, request.getParams(), request.getContentType(), responseHandler);
                    }else {
                        return httpClient.post(context, request.getUrl(), headerArray, request.getBody(), request.getContentType(), responseHandler);

                    }
            }
        }
    }

    /**
     * Same as the four-argument form with retry set to false.
     */
    public RequestHandle execute(Context context, HttpRequest request, ApiResponseHandler.ResponseCallback callback) {
        return execute(context, request, callback, false);
    }
}

/*
 * Sends any HttpRequest through one of two preconfigured clients, one blocking and one
 * asynchronous, and delivers results to an ApiResponseHandler wrapping the caller's callback.
 * execute builds headers from the request and stored preferences. It then picks the client from
 * the handler's synchronous flag and the call shape from the request's method, params and body.
 */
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

    public AsyncHttpClient syncClient;
    public AsyncHttpClient asyncClient;
    /**
     * Created once and shared by every RequestClient instance and both of its clients.
     */
    public static SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();

    public RequestClient() {
        // Ports 80 and 443 are the plain and TLS defaults; the first flag leaves the library's
        // NoHttpResponseException workaround off.
        asyncClient = new AsyncHttpClient(false, 80, 443);
        // Redirects are not followed, and the timeout is 20 000 ms, i.e. 20 seconds; the blocking
        // client below gets the same settings.
        asyncClient.setEnableRedirects(false,true,true);
        asyncClient.setTimeout(20*1000);

        syncClient = new SyncHttpClient();
        syncClient.setEnableRedirects(false,true,true);
        syncClient.setTimeout(20*1000);

        asyncClient.setSSLSocketFactory(sslSocketFactory);
        syncClient.setSSLSocketFactory(sslSocketFactory);


    }

    public RequestHandle execute(Context context, HttpRequest request, ApiResponseHandler.ResponseCallback callback, boolean synchronous) {
        ArrayList<BasicHeader> headers = new ArrayList<>();
        // The header is skipped when getContentType is null or empty; every request class here
        // returns application/json, so even GETs carry it.
        if(request.getContentType()!= null && !TextUtils.isEmpty(request.getContentType()))
            headers.add(new BasicHeader("Content-Type",request.getContentType()));

        // A missing or empty KEY_TOKEN preference sends the request without an Authorization
        // header.
        String token = UserPreferences.getInstance(context).prefs.getString("KEY_TOKEN", null);

        if(!TextUtils.isEmpty(token))
            headers.add(new BasicHeader("Authorization", (ViewHelper.concat(("Bearer "), token))));

        headers.add(new BasicHeader("App-Version", "28"));

        BasicHeader[] headerArray = headers.toArray(new BasicHeader[headers.size()]);

        AsyncHttpResponseHandler responseHandler = new ApiResponseHandler(context, request, callback);
        // The library forces synchronous mode on a thread with no Looper even when false is
        // passed, which is why the branch below reads the flag back instead of using the argument.
        responseHandler.setUseSynchronousMode(synchronous);

        // In synchronous mode the blocking client carries out the request
        if(responseHandler.getUseSynchronousMode()) {
            // Only GET and PATCH are matched by name; every other method, POST included, falls to
            // the post branch, which prefers params and uses the body only when getParams returns
            // null. A null method makes the string switch throw NullPointerException.
            switch (request.getMethod()) {
                case HttpRequest.GET:
                    return syncClient.get(context, request.getUrl(), headerArray, request.getParams(), responseHandler);
                case "PATCH":
                    return syncClient.patch(context, request.getUrl(), headerArray, request.getBody(), request.getContentType(), responseHandler);
                default:
                    if (request.getParams() != null) {
                        return syncClient.post(context, request.getUrl(), headerArray, request.getParams(), request.getContentType(), responseHandler);
                    } else {
                        return syncClient.post(context, request.getUrl(), headerArray, request.getBody(), request.getContentType(), responseHandler);
                    }
            }
        }else{
            switch (request.getMethod()) {
                case HttpRequest.GET:
                    return asyncClient.get(context, request.getUrl(), headerArray, request.getParams(), responseHandler);
                case "PATCH":
                    return asyncClient.patch(context, request.getUrl(), headerArray, request.getBody(), request.getContentType(), responseHandler);
                default:
                    if (request.getParams() != null) {
                        return asyncClient.post(context, request.getUrl(), headerArray, request.getParams(), request.getContentType(), responseHandler);
                    }else {
                        return asyncClient.post(context, request.getUrl(), headerArray, request.getBody(), request.getContentType(), responseHandler);

                    }
            }
        }
    }

    /**
     * Same as the four-argument form with synchronous set to false.
     */
    public RequestHandle execute(Context context, HttpRequest request, ApiResponseHandler.ResponseCallback callback) {
        return execute(context, request, callback, false);
    }
}

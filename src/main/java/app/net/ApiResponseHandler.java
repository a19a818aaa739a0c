/*
 * Adapts the HTTP library's success and failure callbacks to the two-method ResponseCallback that
 * RequestClient hands in. A success passes the raw body text straight through. A failure becomes a
 * BaseResponse whose status and message come from the server body, or from fixed values for four
 * kinds of network exception.
 */
package app.net;

import android.content.Context;

import app.network.request.HttpRequest;
import app.network.response.BaseResponse;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a successful answer's JSON to the callback's onResponse, and turns a failed call into a
 * BaseResponse for its onFailure.
 */
public class ApiResponseHandler extends AsyncHttpResponseHandler {

    public HttpRequest request;
    public ResponseCallback callback;

    public ApiResponseHandler(Context context, HttpRequest request, ResponseCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    /**
     * Decodes the body with the platform default charset and checks neither status nor JSON, so
     * any answer the library treats as success reaches onResponse as text.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        callback.onResponse(new String(responseBody));
    }

    /**
     * error must be non-null because it is dereferenced first.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        error.printStackTrace();

        BaseResponse response;
        // A null or empty body keeps createUnknownError's defaults. Otherwise the raw text becomes
        // the message, and a JSON "message" field replaces it when present: {"message":"Bad
        // token"} gives Bad token, while plain text stays as is.
        if (responseBody != null && responseBody.length != 0) {
            response = BaseResponse.createUnknownError();
            response.message = new String(responseBody);
            try {
                response.message = new JSONObject(new String(responseBody)).optString("message", response.message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            response = BaseResponse.createUnknownError();
        }
        response.status = statusCode;
        // Each check matches a substring of the exception's toString and builds a fresh
        // BaseResponse, dropping the server status and message; when several match, the last one
        // wins, e.g. text holding both UnknownHostException and ConnectException ends with 603.
        if(error.toString().contains("UnknownHostException")){
            response = new BaseResponse();
            response.status = 601;
            response.message = "Not connected to internet.";
        }
        if(error.toString().contains("SocketTimeoutException")){
            response = new BaseResponse();
            response.status = 602;
            response.message = "Slow Internet.";        }
        if(error.toString().contains("ConnectException")){
            response = new BaseResponse();
            response.status = 603;
            response.message = "Server not reachable.";
        }
        if(error.toString().contains("SSLHandshakeException")){
            response = new BaseResponse();
            response.status = 604;
            response.message = "SSL Handshake failure";
        }
        callback.onFailure(response);
    }

    public interface ResponseCallback {
        public void onFailure(BaseResponse baseResponse);
        public void onResponse(String json);
    }

}

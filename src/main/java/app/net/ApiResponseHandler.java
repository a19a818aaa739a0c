package app.net;

import android.content.Context;
import android.os.SystemClock;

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

        SystemClock.elapsedRealtime();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        callback.onResponse(new String(responseBody));
    }

    /**
     * error must be non-null because it is dereferenced first.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        SystemClock.elapsedRealtime();
        error.printStackTrace();

        BaseResponse bs;
        if (responseBody != null && responseBody.length != 0) {
            bs = BaseResponse.createUnknownError();
            bs.message = new String(responseBody);
            // If the body parses as a JSON object, its "message" field replaces the raw text.
            // Otherwise the raw text stays.
            try {
                bs.message = new JSONObject(new String(responseBody)).optString("message", bs.message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            bs = BaseResponse.createUnknownError();
        }
        bs.status = statusCode;
        // These checks match substrings of error.toString(). When several match, the last one
        // below sets the message.
        if(error.toString().contains("UnknownHostException")){
            bs = new BaseResponse();
            bs.status = 601;
            bs.message = "Not connected to internet.";
        }
        if(error.toString().contains("SocketTimeoutException")){
            bs = new BaseResponse();
            bs.status = 602;
            bs.message = "Slow Internet.";        }
        if(error.toString().contains("ConnectException")){
            bs = new BaseResponse();
            bs.status = 603;
            bs.message = "Server not reachable.";
        }
        if(error.toString().contains("SSLHandshakeException")){
            bs = new BaseResponse();
            bs.status = 604;
            bs.message = "SSL Handshake failure";
        }
        callback.onFailure(bs);
    }

    public interface ResponseCallback {
        public void onFailure(BaseResponse baseResponse);
        public void onResponse(String json);
    }

}

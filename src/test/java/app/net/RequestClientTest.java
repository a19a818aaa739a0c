/*
 * Robolectric tests of RequestClient and ApiResponseHandler against a local HttpServer that
 * records what it receives. setUp starts the server on a free port and resets the UserPreferences
 * singleton. Each test either sends an EchoRequest and checks the recorded method, headers and
 * body, or calls the handler's onFailure directly to check how error bodies become BaseResponse
 * failures. tearDown stops the server so the next setUp can start a fresh one.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.network.request.HttpRequest;
import app.network.response.BaseResponse;
import app.storage.UserPreferences;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestClientTest {

    HttpServer server;
    /**
     * Filled by the server handler with the latest request's method, headers and body. A header
     * that was not sent is stored as null.
     */
    final Map<String, String> seen = new HashMap<>();
    Context context;

    /** The callback's two methods, as the app uses them: a failure, or the answer's JSON. */
    static class Outcome implements ApiResponseHandler.ResponseCallback {
        BaseResponse failure;
        String json;

        @Override
        public void onFailure(BaseResponse baseResponse) {
            failure = baseResponse;
        }

        @Override
        public void onResponse(String answer) {
            json = answer;
        }
    }

    /**
     * An inner class rather than static, because getUrl reads the port of the server that setUp
     * started.
     */
    class EchoRequest implements HttpRequest {
        final String method;

        EchoRequest(String method) {
            this.method = method;
        }

        @Override
        public String getContentType() {
            return "application/json";
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public String getUrl() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        }

        @Override
        public HttpEntity getBody() {
            // A fixed body, so the server should record exactly this text.
            return new StringEntity("{\"a\":1}", ContentType.APPLICATION_JSON);
        }

        @Override
        public RequestParams getParams() {
            // No form parameters; the body is the only payload.
            return null;
        }
    }

    @Before
    public void setUp() throws IOException {
        UserPreferences.instance = null;
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick any free port, so repeated runs do not clash. A backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            seen.put("method", exchange.getRequestMethod());
            seen.put("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            seen.put("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            seen.put("App-Version", exchange.getRequestHeaders().getFirst("App-Version"));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every request is answered 200 with status 0, so any failure seen comes from the
            // client side.
            byte[] answer = "{\"status\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port at once.
        server.stop(0);
        UserPreferences.instance = null;
    }

    @Test
    public void sendsTheStoredTokenAndHandsTheAnswerToOnError() {
        UserPreferences.getInstance(context).setToken("abc");
        Outcome outcome = new Outcome();

        // The assertions follow immediately, so the final true is expected to make execute wait
        // for the answer.
        new RequestClient().execute(context, new EchoRequest("PATCH"), outcome, true);

        assertEquals("PATCH", seen.get("method"));
        // The stored token goes out as a Bearer Authorization header.
        assertEquals("Bearer abc", seen.get("Authorization"));
        assertEquals("application/json", seen.get("Content-Type"));
        // The request itself sets no App-Version header, so the client adds it; the expected value
        // is fixed here.
        assertEquals("28", seen.get("App-Version"));
        assertEquals("{\"a\":1}", seen.get("body"));
        // The raw answer text reaches onResponse without parsing.
        assertEquals("{\"status\":0}", outcome.json);
        assertNull(outcome.failure);
    }

    @Test
    public void sendsNoAuthorizationWithoutAToken() {
        new RequestClient().execute(context, new EchoRequest("POST"), new Outcome(), true);

        assertEquals("POST", seen.get("method"));
        // With no stored token, the header is left out entirely rather than sent empty.
        assertNull(seen.get("Authorization"));
    }

    @Test
    public void failureBodyMessageReachesTheCallback() {
        Outcome outcome = new Outcome();
        ApiResponseHandler handler = new ApiResponseHandler(context, null, outcome);

        // The message field of a JSON body becomes the failure message, and the HTTP code becomes
        // its status.
        handler.onFailure(401, null, "{\"message\":\"Wrong password\"}".getBytes(), new IOException("401"));
        assertEquals(401, outcome.failure.status);
        assertEquals("Wrong password", outcome.failure.message);

        handler.onFailure(500, null, "plain text".getBytes(), new IOException("500"));
        // A body that is not JSON is passed on whole as the message.
        assertEquals("plain text", outcome.failure.message);

        // With no body and an UnknownHostException, the handler reports the offline message with
        // status 601 instead of the code 0 it was given.
        handler.onFailure(0, null, null, new UnknownHostException("api"));
        assertEquals("Not connected to internet.", outcome.failure.message);
        assertEquals(601, outcome.failure.status);
        // None of the failures ever reach onResponse.
        assertNull(outcome.json);
    }
}

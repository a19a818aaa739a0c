// Stand-in for the app's backend API: one HTTPS server on 127.0.0.1:443 that answers the API's
// https://api.coaching.example/apis/v1/... URLs (also under api.coursehub.example and
// api.learning.example) in process. The JVM needs -Djdk.net.hosts.file=stubs/server/hosts and the
// trust store (-Djavax.net.ssl.trustStore, -Djavax.net.ssl.trustStorePassword) that the build
// makes with keytool; the server's key store is server.p12 next to the trust store, same password
// (or -Dstubs.server.keystore / -Dstubs.server.password).
// Wire format: a success is HTTP 200 with {"status":0, ...answer}; a refusal is an HTTP 4xx with
// {"status":<HTTP code>,"message":<text>}. One dispatcher thread runs the handlers one at a time.
package stubs.server;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

    /** Set once the server runs: a string literal is the same object in every class loader. */
    private static final String STARTED = "stubs.server.started";

    private static final Map<String, Endpoint> routes = new HashMap<>();
    /** Shared by the endpoint classes: the users (Accounts.user(call)) and the packages. */
    static Accounts accounts;
    static Catalog catalog;

    private ApiServer() {
    }

    /** Answers one call with the fields of its success, or throws a Refusal. */
    interface Endpoint {
        Map<String, Object> answer(Call call);
    }

    /** A refusal: the HTTP status and the message the app shows. */
    static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** What a call sent: its method, its params (query, then a JSON or form body) and its bearer token. */
    static final class Call {
        final String method;
        final Map<String, Object> params = new HashMap<>();
        final String token;
        /** The body as sent: a multipart upload is read from here, not into params. */
        final byte[] raw;
        /** For a route that ends in "/*": the path's segments after its prefix. */
        String[] rest = {};

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            readForm(exchange.getRequestURI().getRawQuery());
            raw = exchange.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8).trim();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.startsWith("multipart/");
            if (!multipart && body.startsWith("{")) {
                try {
                    ((Map<?, ?>) Json.parse(body)).forEach((k, v) -> params.put((String) k, v));
                } catch (IllegalArgumentException e) {
                    throw new Refusal(HTTP_BAD_REQUEST, "Malformed request body");
                }
            } else if (!multipart) {
                readForm(body);
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
        }

        private void readForm(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        /** The param as text; "" when it was not sent or is null. */
        String text(String key) {
            Object value = params.get(key);
            return value == null ? "" : value.toString().trim();
        }
    }

    /**
     * Starts the server once per JVM; later calls, from any class loader (Robolectric loads test
     * classes in sandbox class loaders), return at once.
     */
    public static void start() {
        synchronized (STARTED) {
            if (System.getProperty(STARTED) != null) return;
            try {
                HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));

                accounts = new Accounts();
                catalog = new Catalog();
                route("POST", "/register", accounts::register);
                route("POST", "/login", accounts::login);
                route("POST", "/google-login", accounts::googleLogin);
                route("POST", "/forgot/password", accounts::forgotPassword);
                route("GET", "/profile", accounts::profile);
                route("PATCH", "/profile", accounts::updateProfile);
                // News: the category lists and the articles by slug (News)
                News news = new News();
                route("GET", "/list/news", news::list);
                route("GET", "/detail/news/*", news::detail);

                // The user's subscribed packages (Subscribed)
                Subscribed subscribed = new Subscribed();
                route("GET", "/subscribed/course", subscribed::courses);
                route("GET", "/subscribed/test-series", subscribed::testSeries);

                // The main screen's lists: banners, courses, test series (Lists)
                Lists lists = new Lists();
                route("GET", "/list/banner", lists::banners);
                route("GET", "/package", lists::packages);
                route("GET", "/mobile-list/package", lists::testSeries);

                // Test-series quizzes, attempts and the daily quiz's leaderboard
                Quizzes quizzes = new Quizzes();
                route("GET", "/quiz", quizzes::list);
                route("GET", "/quiz/data/*", quizzes::data);
                route("GET", "/question", quizzes::questions);
                route("POST", "/solution", quizzes::solution);
                route("GET", "/daily-quiz/leaders", quizzes::leaders);

                // Subjective (mains) quizzes: the uploaded answer sheets and the submissions
                MainsAnswers mains = new MainsAnswers(quizzes);
                route("GET", "/mains/quiz/solution", mains::submission);
                route("POST", "/solution/upload", mains::upload);
                route("POST", "/mains/solution", mains::submit);

                // Payments and subscriptions, for any package (Payments)
                Payments payments = new Payments();
                route("POST", "/payment-order", payments::order);
                route("POST", "/package/payment", payments::pay);
                route("POST", "/subscribe/free/*", payments::subscribeFree);

                // A course's details, faculty, chapters, lessons and completion (Courses)
                Courses courses = new Courses();
                route("GET", "/package/misc/detail/*", courses::detail);
                route("GET", "/faculty/*", courses::faculty);
                route("GET", "/course/section", courses::sections);
                route("GET", "/course/section/content", courses::content);
                route("GET", "/course-completion", courses::completion);

                // The secured lesson video: device check, signed URL and its file, watch statistics (Videos)
                Videos videos = new Videos(courses);
                route("POST", "/verify-android-device-v2", videos::verifyDevice);
                route("GET", "/signedurl-v2", videos::signedUrl);
                route("PATCH", "/contentview", videos::contentView);
                server.createContext("/media/", videos::media);

                server.createContext("/", ApiServer::handle);
                server.start();
                System.setProperty(STARTED, "https://127.0.0.1:443");
            } catch (Exception e) {
                throw new IllegalStateException("The API stand-in could not start", e);
            }
        }
    }

    /** An answer of one field: {key: value}. */
    static Map<String, Object> answer(String key, Object value) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(key, value);
        return answer;
    }

    /** A path that ends in "/*" also takes the paths below it (Call.rest). */
    private static void route(String method, String path, Endpoint endpoint) {
        routes.put(method + " /apis/v1" + path, endpoint);
    }

    /** Not pinned to a provider (Robolectric puts Conscrypt first), and warmed with one engine. */
    private static SSLContext sslContext() throws Exception {
        String trustStore = System.getProperty("javax.net.ssl.trustStore", "");
        String path = System.getProperty("stubs.server.keystore", new File(new File(trustStore).getParentFile(), "server.p12").getPath());
        char[] password = System.getProperty("stubs.server.password", System.getProperty("javax.net.ssl.trustStorePassword", "")).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        context.createSSLEngine();
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status;
        Map<String, Object> body = new LinkedHashMap<>();
        try {
            String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Endpoint endpoint = routes.get(key);
            String rest = "";
            for (int slash = key.lastIndexOf('/'); endpoint == null && slash > 0; slash = key.lastIndexOf('/', slash - 1)) {
                endpoint = routes.get(key.substring(0, slash) + "/*");
                rest = key.substring(slash + 1);
            }
            if (endpoint == null) throw new Refusal(HTTP_NOT_FOUND, "Not found");
            Call call = new Call(exchange);
            if (!rest.isEmpty()) call.rest = rest.split("/");
            Map<String, Object> answer = endpoint.answer(call);
            status = HTTP_OK;
            body.put("status", 0);
            body.putAll(answer);
        } catch (Refusal refusal) {
            status = refusal.status;
            body.put("status", status);
            body.put("message", refusal.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = HTTP_INTERNAL_ERROR;
            body.put("status", status);
            body.put("message", "Server error");
        }
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

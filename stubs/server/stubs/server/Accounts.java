// Stand-in for the app's backend API: the account endpoints (register, login, Google login,
// forgot password, profile), with users and their tokens kept in memory.
package stubs.server;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CONFLICT;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;
import static stubs.server.ApiServer.answer;

import stubs.server.ApiServer.Call;
import stubs.server.ApiServer.Refusal;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Accounts {

    /** The server client id the app asks Google sign-in for (LoginActivity's requestIdToken). */
    static final String GOOGLE_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    /** The profile fields a PATCH /profile may change. */
    static final String[] EDITABLE = {"first_name", "last_name", "mobile", "city", "state", "country"};

    static final class User {
        /** The keys app.model.User(JSONObject) reads. */
        final Map<String, Object> profile = new LinkedHashMap<>();
        String password, fcmToken;

        Map<String, Object> json() {
            Map<String, Object> json = new LinkedHashMap<>(profile);
            String first = (String) profile.get("first_name");
            String email = (String) profile.get("email");
            json.put("user_name", first.isEmpty() ? email.substring(0, email.indexOf('@')) : first);
            return json;
        }
    }

    private final Map<String, User> byEmail = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastRollNumber = 1000;

    Map<String, Object> register(Call call) {
        String email = call.text("email").toLowerCase();
        String password = call.text("password");
        if (email.indexOf('@') < 1 || password.isEmpty()) throw new Refusal(HTTP_BAD_REQUEST, "Email and password are required");
        if (byEmail.containsKey(email)) throw new Refusal(HTTP_CONFLICT, "An account with this email already exists");
        User user = create(email, call.text("first_name"), call.text("last_name"));
        user.password = password;
        return signIn(user);
    }

    Map<String, Object> login(Call call) {
        User user = byEmail.get(call.text("email").toLowerCase());
        if (user == null || user.password == null || !user.password.equals(call.text("password"))) {
            throw new Refusal(HTTP_UNAUTHORIZED, "Invalid email or password");
        }
        return signIn(user);
    }

    /** gToken: the URL-safe Base64 of {"aud":<server client id>,"email":<email>}. */
    Map<String, Object> googleLogin(Call call) {
        // A real Google ID token, a signed JWT of dot-separated parts, fails to decode here and
        // gets the 401; only the unsigned Base64 claims object passes, with no signature or expiry
        // check.
        Map<?, ?> claims = claims(call.text("gToken"), "Invalid Google token");
        Object email = claims.get("email");
        if (!GOOGLE_CLIENT_ID.equals(claims.get("aud")) || !(email instanceof String) || ((String) email).indexOf('@') < 1) {
            throw new Refusal(HTTP_UNAUTHORIZED, "Invalid Google token");
        }
        User user = byEmail.get(((String) email).toLowerCase());
        return signIn(user != null ? user : create(((String) email).toLowerCase(), "", ""));
    }

    Map<String, Object> forgotPassword(Call call) {
        if (!byEmail.containsKey(call.text("email").toLowerCase())) throw new Refusal(HTTP_NOT_FOUND, "No account with this email");
        return new LinkedHashMap<>();
    }

    Map<String, Object> profile(Call call) {
        return answer("ref", user(call).json());
    }

    Map<String, Object> updateProfile(Call call) {
        User user = user(call);
        for (String key : EDITABLE) {
            if (call.params.containsKey(key)) user.profile.put(key, call.text(key));
        }
        if (call.params.containsKey("fcm_token")) user.fcmToken = call.text("fcm_token");
        return answer("ref", user.json());
    }

    private User create(String email, String firstName, String lastName) {
        User user = new User();
        lastRollNumber++;
        user.profile.put("id", "u" + lastRollNumber);
        user.profile.put("email", email);
        user.profile.put("first_name", firstName);
        user.profile.put("last_name", lastName);
        user.profile.put("mobile", "");
        user.profile.put("city", "");
        user.profile.put("state", "");
        user.profile.put("country", "");
        user.profile.put("roll_number", lastRollNumber);
        byEmail.put(email, user);
        return user;
    }

    /** A new token for the user: {"text":<token>,"ref":<user>}. */
    private Map<String, Object> signIn(User user) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        byToken.put(token, user);
        Map<String, Object> answer = answer("text", token);
        answer.put("ref", user.json());
        return answer;
    }

    /** The id of the user the call's bearer token names; 401 without a valid one. */
    String userId(Call call) {
        return (String) user(call).profile.get("id");
    }

    /** The user the call's bearer token names; 401 without a valid one. */
    User user(Call call) {
        User user = call.token == null ? null : byToken.get(call.token);
        if (user == null) throw new Refusal(HTTP_UNAUTHORIZED, "Please log in again");
        return user;
    }

    /** The JSON object inside a URL-safe Base64 token; 401 with the message when it is malformed. */
    private static Map<?, ?> claims(String token, String message) {
        try {
            return (Map<?, ?>) Json.parse(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Refusal(HTTP_UNAUTHORIZED, message);
        }
    }
}

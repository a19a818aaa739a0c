// Stand-in for the app's backend API: the secured lesson video. The device check takes the
// attestation token (the SafetyNet stand-in's: URL-safe Base64 of its JSON) and the device's RSA
// public key, and answers with a content key encrypted for that key; a signed URL is given to a
// verified device of a user who may open the lesson, with a content-view id; the signed URL serves
// a WAV file of silence made when the server starts; watch statistics (PATCH /contentview)
// are kept per user and content view, and a lesson counts as watched once nine tenths of it were.
package stubs.server;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import com.sun.net.httpserver.HttpExchange;

import stubs.server.ApiServer.Call;
import stubs.server.ApiServer.Refusal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * A user becomes verified once verifyDevice() accepts a token whose nonce ends in SAFETY_NET_ and
 * a time within ten minutes of timestampMs, with the expected package name and both integrity
 * flags true. The token is read as unsigned Base64 JSON, whereas a real SafetyNet attestation is a
 * JWS whose signature the server checks. signedUrl() needs that verification and the lesson's
 * access check. It opens a numbered content view and signs lessonId|expires, an hour ahead, with
 * SHA-256 over a secret drawn at each start, so URLs stop working after a restart. media()
 * recomputes that signature and serves the same silent WAV for every lesson: 8000 × 2 × 20 =
 * 320000 data bytes after a 44-byte header. contentView() adds up watch time and marks the lesson
 * watched once watched × 10 ≥ full length × 9, for example 54 s of 60 s.
 */
final class Videos {

    /** The package the attestation must name. */
    static final String PACKAGE = "com.evsario.insight";
    /** How far the attestation's time may be from the time in its nonce. */
    static final long MAX_SKEW_MS = 10 * 60 * 1000;

    private static final class View {
        final String userId, lessonId;
        long watchedMs, fullLengthMs;

        View(String userId, String lessonId) {
            this.userId = userId;
            this.lessonId = lessonId;
        }
    }

    private final Courses courses;
    private final Set<String> verifiedUsers = new HashSet<>();
    private final Map<String, View> views = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];
    /** The file every signed URL serves: twenty seconds of 8 kHz mono 16-bit silence. */
    private final byte[] media = wav(8000, 20);

    Videos(Courses courses) {
        this.courses = courses;
        random.nextBytes(secret);
    }

    /** POST /verify-android-device-v2 {jws_token, mobile_pub_key}: {"text":<content key encrypted for the device's key>}. */
    Map<String, Object> verifyDevice(Call call) {
        String userId = ApiServer.accounts.userId(call);
        Map<?, ?> attestation;
        byte[] nonce;
        try {
            attestation = (Map<?, ?>) Json.parse(new String(Base64.getUrlDecoder().decode(call.text("jws_token")), StandardCharsets.UTF_8));
            nonce = Base64.getDecoder().decode((String) attestation.get("nonce"));
        } catch (RuntimeException e) {
            throw new Refusal(HTTP_UNAUTHORIZED, "Device verification failed");
        }
        // The nonce: 24 random bytes, then "SAFETY_NET_" and the time it was made.
        String data = new String(nonce, Math.min(24, nonce.length), Math.max(0, nonce.length - 24), StandardCharsets.UTF_8);
        Object time = attestation.get("timestampMs");
        if (nonce.length <= 24 || !data.matches("SAFETY_NET_\\d+") || !(time instanceof Number)
                || Math.abs(((Number) time).longValue() - Long.parseLong(data.substring(11))) > MAX_SKEW_MS
                || !PACKAGE.equals(attestation.get("apkPackageName"))
                || !Boolean.TRUE.equals(attestation.get("ctsProfileMatch")) || !Boolean.TRUE.equals(attestation.get("basicIntegrity"))) {
            throw new Refusal(HTTP_UNAUTHORIZED, "Device verification failed");
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(call.text("mobile_pub_key"))));
            byte[] contentKey = new byte[16];
            random.nextBytes(contentKey);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            verifiedUsers.add(userId);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("text", Base64.getEncoder().encodeToString(cipher.doFinal(contentKey)));
            return answer;
        } catch (Exception e) {
            throw new Refusal(HTTP_BAD_REQUEST, "Malformed device key");
        }
    }

    /** GET /signedurl-v2?content_id=<lesson>: {"first":<signed URL>,"second":<content-view id>}. */
    Map<String, Object> signedUrl(Call call) {
        String userId = ApiServer.accounts.userId(call);
        String lessonId = call.text("content_id");
        Map<String, Object> lesson = courses.lesson(lessonId);
        if (lesson == null || "".equals(lesson.getOrDefault("video_url", ""))) throw new Refusal(HTTP_NOT_FOUND, "No such video");
        if (!verifiedUsers.contains(userId)) throw new Refusal(HTTP_FORBIDDEN, "Please verify this device first");
        courses.checkAccess(userId, (String) lesson.get("chapter"));
        String viewId = "cv" + (views.size() + 1);
        views.put(viewId, new View(userId, lessonId));
        long expires = System.currentTimeMillis() / 1000 + 3600;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("first", "https://api.coaching.example/media/" + lessonId + ".wav?expires=" + expires
                + "&signature=" + signature(lessonId + "|" + expires));
        answer.put("second", viewId);
        return answer;
    }

    /** PATCH /contentview {id, seek_time_ms, watch_time_ms, full_length_ms}: adds the watched time to the user's view. */
    Map<String, Object> contentView(Call call) {
        String userId = ApiServer.accounts.userId(call);
        View view = views.get(call.text("id"));
        if (view == null || !view.userId.equals(userId) || !(call.params.get("watch_time_ms") instanceof Number)) {
            throw new Refusal(HTTP_NOT_FOUND, "No such content view");
        }
        view.watchedMs += ((Number) call.params.get("watch_time_ms")).longValue();
        if (call.params.get("full_length_ms") instanceof Number) view.fullLengthMs = ((Number) call.params.get("full_length_ms")).longValue();
        if (view.fullLengthMs > 0 && view.watchedMs * 10 >= view.fullLengthMs * 9) {
            courses.watched.computeIfAbsent(userId, k -> new HashSet<>()).add(view.lessonId);
        }
        return new LinkedHashMap<>();
    }

    /** GET /media/<lesson>.wav?expires=&signature=: the file, while the signature holds and has not expired. */
    void media(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String lessonId = name.endsWith(".wav") ? name.substring(0, name.length() - 4) : "";
        boolean valid;
        try {
            valid = query.getOrDefault("signature", "").equals(signature(lessonId + "|" + query.get("expires")))
                    && Long.parseLong(query.get("expires")) >= System.currentTimeMillis() / 1000;
        } catch (RuntimeException e) {
            valid = false;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        if (!valid) {
            exchange.sendResponseHeaders(HTTP_FORBIDDEN, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(HTTP_OK, media.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(media);
        }
    }

    private String signature(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(secret);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PCM WAV file of silence at the given sample rate (mono, 16-bit). */
    static byte[] wav(int sampleRate, int seconds) {
        int dataLength = sampleRate * 2 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.array(), 0, 44);
        out.write(new byte[dataLength], 0, dataLength);
        return out.toByteArray();
    }
}

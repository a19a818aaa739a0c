/*
 * Turns server answers into typed response objects, and holds the app's small platform helpers.
 * parseResponse looks the request key up in RESPONSE_TYPES and creates that class. fill then walks
 * its public fields, with read choosing a conversion for each field type and model building nested
 * objects, which may call fill again for a Topic. Any exception along this path becomes one
 * unknown-error response. The remaining methods are independent wrappers over intents, system
 * services and formatting, and each needs a usable Context or Activity from the caller.
 */
package app.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.model.Topic;
import app.network.request.ProfileUpdateRequest;
import app.network.response.*;
import app.storage.FcmUpdateCallback;

import com.evsario.insight.AppController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's static helpers: answer parsing, toasts, colours, links, permissions, downloads and
 * time formatting.
 */
public final class AppUtils {

    /** The response class each request's answer is read into; keys not listed give a BaseResponse. */
    public static final Map<String, Class<? extends BaseResponse>> RESPONSE_TYPES = new HashMap<>();

    static {
        // Keys are the names callers pass to parseResponse. A misspelt or unregistered key is not
        // an error: it yields a plain BaseResponse, so only the base fields get filled.
        RESPONSE_TYPES.put("LoginParams", StringWithRefResponse.class);
        RESPONSE_TYPES.put("RegisterParams", StringWithRefResponse.class);
        RESPONSE_TYPES.put("GoogleLoginParams", StringWithRefResponse.class);
        RESPONSE_TYPES.put("ForgotPasswordParams", AckResponse.class);
        RESPONSE_TYPES.put("GetProfileParams", RefResponse.class);
        RESPONSE_TYPES.put("ProfileParams", RefResponse.class);
        RESPONSE_TYPES.put("VerifyAndroidDeviceParam", TextOnlyResponse.class);
        RESPONSE_TYPES.put("GetBannerParams", ItemListResponse.class);
        RESPONSE_TYPES.put("GetNewsParams", HeaderWithListResponse.class);
        RESPONSE_TYPES.put("GetNewsDetailsParams", ItemDetailResponse.class);
        RESPONSE_TYPES.put("GetLeaderBoardParams", ItemWithListResponse.class);
        RESPONSE_TYPES.put("GetPackageParams", ParentWithListResponse.class);
        RESPONSE_TYPES.put("GetSubscribedPackageParams", ParentWithChildrenResponse.class);
        RESPONSE_TYPES.put("GetSubscribedTestSeriesParams", ParentWithChildrenAltResponse.class);
        RESPONSE_TYPES.put("GetPackageDetailParams", ParentResponse.class);
        RESPONSE_TYPES.put("GetFacultyParams", SingleItemResponse.class);
        RESPONSE_TYPES.put("GetPackageCompletionParams", CountResponse.class);
        RESPONSE_TYPES.put("GetSectionParams", SectionItemListResponse.class);
        RESPONSE_TYPES.put("GetSectionContentParams", SectionArrayResponse.class);
        RESPONSE_TYPES.put("GetSignedVideoUrlParams", TwoStringResponse.class);
        RESPONSE_TYPES.put("GetQuizParams", KeyListResponse.class);
        RESPONSE_TYPES.put("GetQuizDetailsParams", SingleKeyResponse.class);
        RESPONSE_TYPES.put("GetQuizQuestionsParams", SectionListResponse.class);
        RESPONSE_TYPES.put("GetQuizSolutionParams", SingleSectionResponse.class);
        RESPONSE_TYPES.put("GetMainsQuizSolutionParams", ChildItemResponse.class);
        RESPONSE_TYPES.put("CreatePaymentOrderParams", TextResponse.class);
    }

    /**
     * Reads an answer into the response class registered for key: each public field is filled from
     * the JSON value of the same name, models through their JSONObject constructors. Status 0 is
     * success. Text that is not JSON gives BaseResponse.createUnknownError().
     */
    public static BaseResponse parseResponse(String key, String json) {
        try {
            Class<? extends BaseResponse> type = RESPONSE_TYPES.get(key);
            // newInstance needs a public no-argument constructor. Without one the exception is
            // caught below, and the caller gets the unknown-error response rather than a partly
            // built object.
            BaseResponse response = type == null ? new BaseResponse() : type.newInstance();
            fill(response, new JSONObject(json));
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return BaseResponse.createUnknownError();
        }
    }

    /**
     * getFields returns public fields including inherited ones, so a subclass also gets its
     * BaseResponse fields filled. isNull is true both for a missing key and for an explicit JSON
     * null, so such fields keep their default value.
     */
    static void fill(Object target, JSONObject json) throws Exception {
        for (Field field : target.getClass().getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || json.isNull(field.getName())) continue;
            field.set(target, read(field.getType(), field.getGenericType(), json, field.getName()));
        }
    }

    /**
     * Primitives and String use the lenient opt getters: an int field given "7" reads 7, and one
     * given a non-numeric value reads 0 rather than failing. Lists and other objects use the
     * strict getters, which throw when the value is not an array or object.
     */
    static Object read(Class<?> type, Type generic, JSONObject json, String name) throws Exception {
        if (type == int.class) return json.optInt(name);
        if (type == long.class) return json.optLong(name);
        if (type == boolean.class) return json.optBoolean(name);
        if (type == String.class) return json.optString(name);
        if (type == ArrayList.class) {
            // The element class comes from the field's declared generic type; for example
            // ArrayList<Topic> gives Topic. Every array element must be a JSON object.
            Class<?> itemType = (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
            ArrayList<Object> list = new ArrayList<>();
            JSONArray array = json.getJSONArray(name);
            for (int i = 0; i < array.length(); i++) list.add(model(itemType, array.getJSONObject(i)));
            return list;
        }
        return model(type, json.getJSONObject(name));
    }

    /**
     * Every model class other than Topic needs a public constructor taking a JSONObject, or
     * getConstructor throws and the whole parse fails.
     */
    static Object model(Class<?> type, JSONObject json) throws Exception {
        if (type == Topic.class) {
            // The Topic is built from its name and then filled by reflection like a response, so
            // its other public non-final fields come from the same object.
            Topic topic = new Topic(json.optString("name"));
            fill(topic, json);
            return topic;
        }
        return type.getConstructor(JSONObject.class).newInstance(json);
    }

    /**
     * Server times are UTC, as in 2020-05-01T10:30:00.000Z. Text that does not parse gives 0.
     */
    public static long parseTimeMillis(String time) {
        // A new formatter is made per call because SimpleDateFormat keeps state and cannot be
        // shared across threads. Locale.US keeps the pattern's digits and symbols fixed whatever
        // the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /** Formats a time left as hours, minutes and seconds, e.g. 3723000 gives 01:02:03. */
    public static String formatDuration(long millis) {
        // Negative times clamp to zero, sub-second remainders are dropped, and hours are not
        // capped: 360000000 gives 360000 seconds, shown as 100:00:00.
        long seconds = Math.max(0, millis / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isValidEmail(String email) {
        // Null or empty text is rejected before the pattern runs.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens a message to the given mobile number, with text when it is given. */
    public static void openChat(Context context, String mobile, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile));
        // Without text the extra is left out, so the messaging app opens with an empty body.
        if (text != null) intent.putExtra("sms_body", text);
        context.startActivity(intent);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // The first permission not granted stops the loop; an empty array returns true.
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) return false;
        }
        return true;
    }

    /** Opens this app's page in the system settings; the result comes back under requestCode. */
    public static void openAppSettings(Activity activity, int requestCode) {
        // The package URI selects this app's own details page rather than the general settings
        // list.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }

    /** Queues a download into the public Downloads folder through the system's DownloadManager. */
    public static void downloadFile(Context context, String url, String title, String description, String mimeType, String fileName) {
        // Without a file name, one is guessed from the URL and mime type. The notification stays
        // after completion so the user can open the file.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(title)
                .setDescription(description)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        TextUtils.isEmpty(fileName) ? URLUtil.guessFileName(url, null, mimeType) : fileName);
        // The mime type is set only when given; otherwise the download manager decides it.
        if (!TextUtils.isEmpty(mimeType)) request.setMimeType(mimeType);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /** The video id of a YouTube link (watch?v=, youtu.be/ or embed/), or null. */
    public static String extractVideoId(String url) {
        if (url == null) return null;
        // find, unlike matches, lets the marker sit anywhere in the link, and the first marker
        // found wins. Exactly eleven id characters are taken: a longer run is cut to its first
        // eleven, and a shorter one gives null.
        Matcher matcher = Pattern.compile("(?:v=|youtu\\.be/|embed/)([A-Za-z0-9_-]{11})").matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static String getVideoThumbnailUrl(String videoId) {
        return "https://img.youtube.com/vi/" + videoId + "/0.jpg";
    }

    /** Offers the app's store link to other apps, for a notification that asks to share it. */
    public static void shareApp(Context context) {
        // The store link is built from the running package name, so it follows whichever package
        // is installed.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        // A chooser with no title makes the user pick the receiving app each time.
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static String getFileName(Uri uri) {
        // Gives null for a URI that has no path segments.
        return uri.getLastPathSegment();
    }

    /** Sends the messaging token with the profile (PATCH /profile); "-1" clears it at logout. */
    public static void sendFcmToken(Context context, String token) {
        // Only fcmToken is set. The request goes out through the shared client, and
        // FcmUpdateCallback receives its outcome.
        ProfileUpdateRequest request = new ProfileUpdateRequest();
        request.fcmToken = token;
        AppController.getRequestClient().execute(context, request, new FcmUpdateCallback());
    }
}

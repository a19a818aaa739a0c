/*
 * The process-wide Application. On start it publishes itself and its context through static
 * fields, then creates the key cipher, the user agent and a notification channel. For a logged-in
 * user it also starts two requests: a profile refresh, and a resend of any quiz answers stored
 * under KEY_LAST_ATTEMPTED_QUIZ_DATA. The request client and the media cache are created lazily on
 * first use and then shared by the whole app.
 */
package com.evsario.insight;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.core.main.GetProfileCallback;
import app.core.main.GetQuizSolutionCallback;
import app.net.RequestClient;
import app.network.request.ProfileRequest;
import app.network.request.SubmitSolutionRequest;
import app.storage.RsaCipher;
import app.storage.UserPreferences;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: holds the shared request client, key cipher and video cache. At start a
 * logged-in user's profile is refreshed, and a quiz attempt left unsent is submitted again.
 */
public class AppController extends Application {

    public static AppController instance;
    public static Context appContext;
    public static RsaCipher rsaCipher;
    public static RequestClient requestClient;

    public String userAgent;
    public SimpleCache cache;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static fields are set first, so code run by the later steps can already reach the
        // application and its context.
        instance = this;
        appContext = getApplicationContext();
        rsaCipher = new RsaCipher(this);
        userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        // Notification channels exist only from Android O onward. Notifications posted on this
        // channel id need the channel to exist first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("channel_id_other",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        UserPreferences preferences = UserPreferences.getInstance(this);
        if (preferences.isUserLoggedIn()) {
            getRequestClient().execute(this, new ProfileRequest(), new GetProfileCallback(this));
            try {
                // The default empty object has no id, so nothing is resubmitted when no attempt
                // was stored. Unreadable stored text is only logged, and the profile request
                // already sent still runs.
                JSONObject lastQuiz = new JSONObject(preferences.prefs.getString("KEY_LAST_ATTEMPTED_QUIZ_DATA", "{}"));
                if (lastQuiz.has("id")) {
                    getRequestClient().execute(this, new SubmitSolutionRequest(lastQuiz), new GetQuizSolutionCallback(this));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static RequestClient getRequestClient() {
        // The client is built on the first call and the same instance is reused afterwards.
        if (requestClient == null) {
            requestClient = new RequestClient();
        }
        return requestClient;
    }

    /**
     * synchronized, so concurrent callers share one cache instance over the media folder. The
     * evictor keeps that folder under 100 * 1024 * 1024 = 104857600 bytes, removing the least
     * recently used content first.
     */
    public synchronized SimpleCache getCache() {
        if (cache == null) {
            cache = new SimpleCache(new File(getCacheDir(), "media"),
                    new LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024), new StandaloneDatabaseProvider(this));
        }
        return cache;
    }
}

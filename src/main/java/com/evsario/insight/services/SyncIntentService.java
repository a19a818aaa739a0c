/*
 * Uploads stored video viewing statistics one content item at a time. syncEventsToServer loads
 * every stored row, keeps those that share the first row's content id, merges them into one JSON
 * object and sends it. On success it deletes those rows and calls itself again, until no rows
 * remain or an upload fails. The static isSyncing flag stops a second upload from starting while
 * one is in flight, and nothing runs when no user is logged in.
 */
package com.evsario.insight.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import app.db.DatabaseManager;
import app.model.ViewingSession;
import app.net.ApiResponseHandler;
import app.net.RequestClient;
import app.network.request.ContentViewRequest;
import app.network.response.BaseResponse;
import app.storage.UserPreferences;
import app.util.AppUtils;

import com.evsario.insight.AppController;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncIntentService extends IntentService {

    public SyncIntentService() {
        super("SyncIntentService");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        syncEventsToServer();
    }

    /**
     * Shared across instances. It is set just before a request and cleared in both callbacks, so a
     * failure never leaves it stuck.
     */
    public static boolean isSyncing = false;

    public final synchronized void syncEventsToServer() {
        UserPreferences prefs = UserPreferences.getInstance(AppController.instance);
        if (!prefs.isUserLoggedIn()) return;
        if (isSyncing) return;

        ArrayList<ViewingSession> events = new ArrayList<>();
        // Every stored viewing row is read into events, not only the rows of one content id.
        DatabaseManager.getInstance(AppController.instance).runOperation(db -> DatabaseManager.fillVideoStats(events, db), false, true);
        if (events.isEmpty()) return;
        // One upload holds the rows of the first row's content view only; the chain below sends
        // the rest.
        String contentViewId = events.get(0).contentId;
        events.removeIf(event -> !TextUtils.equals(contentViewId, event.contentId));

        // These rows collapse into one object using the first row's content id and full length. The
        // seek time comes from the earliest timestamp and watch times are summed. For example,
        // rows (t=200, seek=5000, watch=3000) and (t=100, seek=0, watch=2000) give seek_time_ms 0
        // and watch_time_ms 5000.
        JSONObject eventsObject = buildEventsJson(events);

        if (eventsObject == null) return;

        isSyncing = true;

        RequestClient client = new RequestClient();
        client.execute(AppController.instance, new ContentViewRequest(eventsObject), new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse error) {
                isSyncing = false;
            }

            @Override
            public void onResponse(String response) {
                // Only status 0 counts as synced. Any other status keeps the rows and ends the
                // chain.
                boolean synced = AppUtils.parseResponse("SyncEventsParam", response).status == 0;
                if (synced) {
                    // The ids come from the filtered list only, so rows for other content stay for
                    // the next pass.
                    ArrayList<Integer> ids = extractIds(SyncIntentService.this, events);
                    DatabaseManager.getInstance(AppController.instance).deleteVideoStats(ids);
                }

                isSyncing = false;
                // The flag is cleared before the recursive call, or the isSyncing check would end
                // the chain at once.
                if (synced) syncEventsToServer();
            }
        }, true);
    }

    /**
     * Returns null for a null or empty list. A startTime of 0 means unset, so a row whose
     * timestamp is 0 never stays as the earliest.
     */
    public final JSONObject buildEventsJson(ArrayList<ViewingSession> events) {
        if (events == null || events.isEmpty()) return null;

        String contentId = events.get(0).contentId;
        long fullLengthMs = events.get(0).fullLengthMs;
        long startTime = 0;
        long sumWatchTime = 0;
        long seekTime = 0;

        for (ViewingSession event : events) {
            if (startTime == 0 || startTime > event.timestampMs) {
                startTime = event.timestampMs;
                seekTime = event.seekTimeMs;
            }
            sumWatchTime += event.watchTimeMs;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("id", contentId);
            object.put("seek_time_ms", seekTime);
            object.put("watch_time_ms", sumWatchTime);
            object.put("full_length_ms", fullLengthMs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Returns null for a null or empty list, else the row ids in list order.
     */
    public static ArrayList extractIds(SyncIntentService service, ArrayList<ViewingSession> events) {
        if (events == null || events.isEmpty()) return null;
        ArrayList<Integer> ids = new ArrayList<>();
        for (ViewingSession session : events) ids.add(session.id);
        return ids;
    }
}

/*
 * A plain record of one watched segment with millisecond values; toJson turns it into the object
 * that is uploaded.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One watched segment of a lesson video: PlayerActivity records it, DatabaseManager keeps it and
 * SyncIntentService sends the saved rows to the server.
 */
public class ViewingSession {
    public int id;
    public String contentId;
    public long fullLengthMs;
    public long timestampMs;
    public long seekTimeMs;
    public long watchTimeMs;

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // The content id is sent under the key id, and the local row id is not part of the
            // JSON.
            object.put("id", contentId);
            object.put("full_length_ms", fullLengthMs);
            object.put("timestamp_ms", timestampMs);
            object.put("seek_time_ms", seekTimeMs);
            object.put("watch_time_ms", watchTimeMs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}

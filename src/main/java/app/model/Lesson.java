/*
 * Builds a lesson record from a server JSON object and keeps its id, video URL, title,
 * description, download field and index in public fields. Every key is read through an opt getter
 * with a default, so an absent or mistyped value yields an empty string or a number instead of an
 * exception.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class Lesson {

    public String id;
    public String videoUrl;
    public String title;
    public String description;
    public String downloadField;
    public int index;

    /**
     * jsonObject must not be null, because the first call dereferences it.
     */
    public Lesson(JSONObject jsonObject) {
        id = jsonObject.optString("id", "");
        String packageId = jsonObject.optString("package_id", "");
        String sectionId = jsonObject.optString("section_id", "");
        String slug = jsonObject.optString("slug", "");
        int videoRefTime = jsonObject.optInt("video_ref_time", 0);
        downloadField = jsonObject.optString("download_field", "");
        title = jsonObject.optString("title", "");
        // An absent or non-numeric index falls back to 10000; for example {"title":"Intro"} gives
        // index 10000.
        index = jsonObject.optInt("index", 10000);
        description = jsonObject.optString("description", "");
        JSONArray tagsJSONArray = null;
        if (jsonObject.has("tags")) {
            tagsJSONArray = jsonObject.optJSONArray("tags");
        }
        if (tagsJSONArray == null) {
            tagsJSONArray = new JSONArray();
        }
        String tags = tagsJSONArray.toString();
        videoUrl = jsonObject.optString("video_url", "");
        String created = jsonObject.optString("created", "");
        String updated = jsonObject.optString("updated", "");
        int delete = jsonObject.optInt("delete", 0);
        int demo = jsonObject.optInt("demo", 0);
        int securedVideo = jsonObject.optInt("securedvideo", 0);
        int classReady = jsonObject.optInt("class_ready", 0);
        String startTime = jsonObject.optString("start_time", "");
    }
}

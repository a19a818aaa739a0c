package app.model;

import org.json.JSONObject;

/**
 * Missing link or featured_image keys leave those fields as empty strings, never null, and
 * non-string values are stored in their string form.
 */
public class Banner {

    public String link;
    public String featuredImage;

    public Banner(JSONObject bannerJson) {
        bannerJson.optString("id","");
        bannerJson.optString("title","");
        bannerJson.optString("type","");
        link = bannerJson.optString("link","");
        bannerJson.optString("description","");
        featuredImage = bannerJson.optString("featured_image","");
        bannerJson.optString("start_time","");
        bannerJson.optString("end_time","");
        bannerJson.optString("created","");
        bannerJson.optString("updated","");
        bannerJson.optInt("published",0);
        bannerJson.optInt("delete",0);
    }
}

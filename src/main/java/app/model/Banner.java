/*
 * Reads a banner's link and featured image from a non-null JSON object, each defaulting to empty.
 */
package app.model;

import org.json.JSONObject;

public class Banner {

    public String link;
    public String featuredImage;

    public Banner(JSONObject bannerJson) {
        link = bannerJson.optString("link","");
        featuredImage = bannerJson.optString("featured_image","");
    }
}

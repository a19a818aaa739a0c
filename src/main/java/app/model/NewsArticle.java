/*
 * Parses a news article from JSON and carries it across Android components as a Parcelable. The
 * JSON constructor copies scalar fields with empty or zero defaults, gathers categories and tags
 * into string lists and derives newsTimestamp from newsTime through AppUtils.parseTimeMillis.
 * writeToParcel and the Parcel constructor move every field, the derived timestamp included, in
 * one matching order, so the timestamp is carried over rather than computed again after
 * unparcelling.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsArticle implements Parcelable {

    public String id;
    public String creator;
    public String title;
    public String slug;
    public String description;

    public String featuredImage;
    public String featuredImageAlt;
    public String featuredImageCaption;
    public String featuredImageTitle;

    /**
     * Never null after JSON parsing; empty when "categories" is missing or not an array.
     */
    public ArrayList<String> categories;
    public String primaryCategory;

    public ArrayList<String> tags;

    public int published;
    public int deleted;

    public String created;
    public String updated;
    public String newsTime;
    public long newsTimestamp;

    public String videoUrl;
    public String pdfUrl;

    public NewsArticle(JSONObject newsArticleJson) {

        id = newsArticleJson.optString("id", "");
        creator = newsArticleJson.optString("creator", "");
        title = newsArticleJson.optString("title", "");
        slug = newsArticleJson.optString("slug", "");
        description = newsArticleJson.optString("description", "");

        featuredImage = newsArticleJson.optString("featured_image", "");
        featuredImageAlt = newsArticleJson.optString("featured_image_alt", "");
        // The JSON key is the shortened "featured_image_cap".
        featuredImageCaption = newsArticleJson.optString("featured_image_cap", "");
        featuredImageTitle = newsArticleJson.optString("featured_image_title", "");

        categories = new ArrayList<>();
        JSONArray categoriesArr = newsArticleJson.optJSONArray("categories");
        if(categoriesArr != null){
            for(int i = 0; i < categoriesArr.length(); i++) {
                // getString is called per entry, so a failure drops only that entry and the loop
                // goes on with the next one.
                try {
                    categories.add(categoriesArr.getString(i));
                } catch (JSONException e) {
                    //ignore the malformed categories
                }
            }
        }
        primaryCategory = newsArticleJson.optString("primary_category", "");

        tags = new ArrayList<>();
        JSONArray tagsArr = newsArticleJson.optJSONArray("tags");
        if(tagsArr != null){
            for(int i = 0; i < tagsArr.length(); i++) {
                try {
                    tags.add(tagsArr.getString(i));
                } catch (JSONException e) {
                    //ignore the malformed tag
                }
            }
        }

        published = newsArticleJson.optInt("published", 0);
        // The JSON key is "delete", as in the other models.
        deleted = newsArticleJson.optInt("delete", 0);

        created = newsArticleJson.optString("created", "");
        updated = newsArticleJson.optString("updated", "");
        newsTime = newsArticleJson.optString("news_time", "");

        videoUrl = newsArticleJson.optString("video_url", "");
        pdfUrl = newsArticleJson.optString("pdf_url", "");

        // Must stay after the newsTime assignment, since it is derived from that string.
        newsTimestamp = AppUtils.parseTimeMillis(newsTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(creator);
        parcel.writeString(title);
        parcel.writeString(slug);
        parcel.writeString(description);

        parcel.writeString(featuredImage);
        parcel.writeString(featuredImageAlt);
        parcel.writeString(featuredImageCaption);
        parcel.writeString(featuredImageTitle);

        // writeStringList pairs with createStringArrayList on the read side.
        parcel.writeStringList(categories);
        parcel.writeString(primaryCategory);

        parcel.writeStringList(tags);

        parcel.writeInt(published);
        parcel.writeInt(deleted);
        parcel.writeString(created);
        parcel.writeString(updated);
        parcel.writeString(newsTime);
        parcel.writeString(videoUrl);
        parcel.writeString(pdfUrl);
        parcel.writeLong(newsTimestamp);
    }

    public static final Creator<NewsArticle> CREATOR = new Creator<NewsArticle>() {
        @Override
        public NewsArticle createFromParcel(Parcel parcel) {
            return new NewsArticle(parcel);
        }

        @Override
        public NewsArticle[] newArray(int size) {
            return new NewsArticle[size];
        }
    };

    /**
     * Reads in writeToParcel's order; categories and tags come back as new lists built from the
     * parcel.
     */
    public NewsArticle(Parcel parcel) {

        id = parcel.readString();
        creator = parcel.readString();
        title = parcel.readString();
        slug = parcel.readString();
        description = parcel.readString();

        featuredImage = parcel.readString();
        featuredImageAlt = parcel.readString();
        featuredImageCaption = parcel.readString();
        featuredImageTitle = parcel.readString();

        categories = parcel.createStringArrayList();
        primaryCategory = parcel.readString();

        tags = parcel.createStringArrayList();

        published = parcel.readInt();
        deleted = parcel.readInt();

        created = parcel.readString();
        updated = parcel.readString();
        newsTime = parcel.readString();

        videoUrl = parcel.readString();
        pdfUrl = parcel.readString();
        newsTimestamp = parcel.readLong();
    }
}

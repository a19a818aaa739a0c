/*
 * A course chapter built either from server JSON, where missing keys fall back to empty strings or
 * 0, or from a Parcel that writeToParcel filled, so it can travel in an Intent or Bundle.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One chapter (section) of a course, listed under a Topic and opened in ChapterDetailsActivity.
 */
public class Chapter implements Parcelable {

    public String id;
    public String title;
    public int lessonCount;
    public int status;
    public String startTime;

    public Chapter(JSONObject chapterJson) {
        id = chapterJson.optString("id", "");
        title = chapterJson.optString("title", "");
        lessonCount = chapterJson.optInt("lesson_count", 0);
        status = chapterJson.optInt("status", 0);
        startTime = chapterJson.optString("start_time", "");
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Fields go out as id, title, lessonCount, status, startTime; the Parcel constructor reads
        // them back in that exact order, so changing one means changing the other.
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeInt(lessonCount);
        parcel.writeInt(status);
        parcel.writeString(startTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Chapter> CREATOR = new Creator<Chapter>() {
        @Override
        public Chapter createFromParcel(Parcel parcel) {
            return new Chapter(parcel);
        }

        @Override
        public Chapter[] newArray(int size) {
            return new Chapter[size];
        }
    };

    public Chapter(Parcel parcel) {
        id = parcel.readString();
        title = parcel.readString();
        lessonCount = parcel.readInt();
        status = parcel.readInt();
        startTime = parcel.readString();
    }
}

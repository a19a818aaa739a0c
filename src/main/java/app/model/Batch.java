/*
 * A course batch parsed from JSON and passed between components as a Parcelable; a missing
 * batch_name or start_time becomes an empty string, and a missing price becomes 0.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One batch of a course package, from the package's batch_info list.
 */
public class Batch implements Parcelable {

    public String name;
    public String startTime;
    public int price;

    public Batch(JSONObject batchJson) {
        name = batchJson.optString("batch_name", "");
        startTime = batchJson.optString("start_time", "");
        price = batchJson.optInt("price", 0);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the read order of the Parcel constructor: name, startTime,
        // price.
        parcel.writeString(name);
        parcel.writeString(startTime);
        parcel.writeInt(price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Batch> CREATOR = new Creator<Batch>() {
        @Override
        public Batch createFromParcel(Parcel parcel) {
            return new Batch(parcel);
        }

        @Override
        public Batch[] newArray(int size) {
            return new Batch[size];
        }
    };

    public Batch(Parcel parcel) {
        name = parcel.readString();
        startTime = parcel.readString();
        price = parcel.readInt();
    }
}

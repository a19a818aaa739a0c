/*
 * Holds a user's subscription state for a course package: a subscribed flag, a batch name and a
 * date. CoursePackage fills it from JSON, and findActiveBatch treats isSubscribed above 0 as
 * subscribed.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SubscriptionInfo implements Parcelable {

    public int isSubscribed;
    public String batchName;
    public String subscriptionDate;

    public SubscriptionInfo() { }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(isSubscribed);
        parcel.writeString(batchName);
        parcel.writeString(subscriptionDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubscriptionInfo> CREATOR = new Creator<SubscriptionInfo>() {
        @Override
        public SubscriptionInfo createFromParcel(Parcel parcel) {
            return new SubscriptionInfo(parcel);
        }

        @Override
        public SubscriptionInfo[] newArray(int size) {
            return new SubscriptionInfo[size];
        }
    };

    public SubscriptionInfo(Parcel parcel) {
        isSubscribed = parcel.readInt();
        batchName = parcel.readString();
        subscriptionDate = parcel.readString();
    }
}

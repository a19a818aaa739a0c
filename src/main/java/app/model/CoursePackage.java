/*
 * Turns a course package JSON object into a Parcelable model and picks which of its batches
 * applies to the user. The JSON constructor flattens scalar fields with empty or zero defaults,
 * keeps tags as JSON text, fills a SubscriptionInfo from "monkey_patch" and builds one Batch per
 * "batch_info" entry. writeToParcel and the private Parcel constructor copy all fields in a single
 * shared order, with SubscriptionInfo and the batch list nested. findActiveBatch then reads
 * subscriptionInfo and batches: a subscriber gets the batch named in the subscription, anyone else
 * the earliest batch that has not started yet.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoursePackage implements Parcelable {

    public String packageId;
    public String title;
    public String image;
    public String slug;
    public String description;

    public int price;
    public int rating;
    public int subscriberCount;

    /**
     * Tags are held as JSON array text, not as a list.
     */
    public String tagsJson;

    public String type;

    public String subType;
    public int deleted;
    public String created;
    public String updated;

    public String creator;
    public int quizCount;
    public SubscriptionInfo subscriptionInfo;

    public int index;
    public int sectionCount;

    public String topic;
    public int notBundlePackage;

    public String faculty;
    public int duration;
    /**
     * Read from "subscribers_count", separate from subscriberCount, which comes from "subscriber";
     * the two values are not reconciled here.
     */
    public int subscribersCount;

    public String pdfUrl;
    public String startTime;
    public String endTime;

    public int discount;
    public int appDiscount;

    public String rules;
    public String currentBatchName;

    /**
     * Starts empty, so a package without "batch_info" has no batches rather than a null list.
     */
    public ArrayList<Batch> batches = new ArrayList<>();

    public String metaDesc;
    public String metaTitle;
    public String admissionEndTime;
    public String admissionStartTime;

    public CoursePackage(JSONObject courseJson) {
        packageId = courseJson.optString("id", "");
        title = courseJson.optString("title", "");
        image = courseJson.optString("image", "");
        slug = courseJson.optString("slug", "");
        description = courseJson.optString("description", "");

        price = courseJson.optInt("price", 0);
        rating = courseJson.optInt("rating", 0);
        subscriberCount = courseJson.optInt("subscriber", 0);

        // optJSONArray returns null both for a missing key and for a value that is not an array,
        // so either case is stored as "[]"; tags ["a","b"] are stored as the text ["a","b"].
        JSONArray tagsArr = courseJson.optJSONArray("tags");
        if (tagsArr == null) {
            tagsArr = new JSONArray();
        }
        tagsJson = tagsArr.toString();

        type = courseJson.optString("type", "");

        subType = courseJson.optString("sub_type", "");
        // The JSON key is "delete", not "deleted".
        deleted = courseJson.optInt("delete", 0);
        created = courseJson.optString("created", "");
        updated = courseJson.optString("updated", "");

        creator = courseJson.optString("creator", "");
        quizCount = courseJson.optInt("quiz_count", 0);

        // Always created, so a JSON-built package has subscriptionInfo even without
        // "monkey_patch"; then isSubscribed is 0 and both strings stay null.
        subscriptionInfo = new SubscriptionInfo();

        // An absent or JSON-null key takes the empty branch; a value that is not an object passes,
        // but optJSONObject returns null and the inner check skips it.
        if (!(courseJson.has("monkey_patch") && !courseJson.isNull("monkey_patch"))) {

        } else {
            JSONObject monkeyPatchJson = courseJson.optJSONObject("monkey_patch");
            if (monkeyPatchJson != null) {
                subscriptionInfo.isSubscribed = monkeyPatchJson.optInt("is_subscribed", 0);
                subscriptionInfo.batchName = monkeyPatchJson.optString("batch_name", "");
                subscriptionInfo.subscriptionDate = monkeyPatchJson.optString("subscription_date", "");
            }
        }

        index = courseJson.optInt("index", 0);
        sectionCount = courseJson.optInt("section_count", 0);

        topic = courseJson.optString("topic", "");
        notBundlePackage = courseJson.optInt("is_not_bundle_package", 0);

        faculty = courseJson.optString("faculty", "");
        duration = courseJson.optInt("duration", 0);

        subscribersCount = courseJson.optInt("subscribers_count", 0);
        pdfUrl = courseJson.optString("pdf_url", "");
        startTime = courseJson.optString("start_time", "");
        endTime = courseJson.optString("end_time", "");
        discount = courseJson.optInt("discount", 0);

        appDiscount = courseJson.optInt("app_discount", 0);
        rules = courseJson.optString("rules", "");
        currentBatchName = courseJson.optString("current_batch_name", "");

        JSONArray batchArr = courseJson.optJSONArray("batch_info");
        if (batchArr != null) {
            for (int i = 0; i < batchArr.length(); i++) {
                // Entries are added in JSON order; an entry that is not an object reaches the
                // Batch constructor as null.
                batches.add(new Batch(batchArr.optJSONObject(i)));
            }
        }

        metaDesc = courseJson.optString("meta_desc", "");
        metaTitle = courseJson.optString("meta_title", "");

        admissionEndTime = courseJson.optString("admission_end_time", "");
        admissionStartTime = courseJson.optString("admission_start_time", "");
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(packageId);
        parcel.writeString(title);
        parcel.writeString(image);
        parcel.writeString(slug);
        parcel.writeString(description);
        parcel.writeInt(price);
        parcel.writeInt(rating);
        parcel.writeInt(subscriberCount);
        parcel.writeString(tagsJson);
        parcel.writeString(type);
        parcel.writeString(subType);
        parcel.writeInt(deleted);
        parcel.writeString(created);
        parcel.writeString(updated);
        parcel.writeString(creator);
        parcel.writeInt(quizCount);
        parcel.writeParcelable(subscriptionInfo, flags);
        parcel.writeInt(index);
        parcel.writeInt(sectionCount);
        parcel.writeString(topic);
        parcel.writeInt(notBundlePackage);
        parcel.writeString(faculty);
        parcel.writeInt(duration);
        parcel.writeInt(subscribersCount);
        parcel.writeString(pdfUrl);
        parcel.writeString(startTime);
        parcel.writeString(endTime);
        parcel.writeInt(discount);
        parcel.writeInt(appDiscount);
        parcel.writeString(rules);
        parcel.writeString(currentBatchName);
        // writeTypedList pairs with createTypedArrayList(Batch.CREATOR) on the read side.
        parcel.writeTypedList(batches);
        parcel.writeString(metaDesc);
        parcel.writeString(metaTitle);
        parcel.writeString(admissionEndTime);
        parcel.writeString(admissionStartTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CoursePackage> CREATOR = new Creator<CoursePackage>() {
        @Override
        public CoursePackage createFromParcel(Parcel parcel) {
            return new CoursePackage(parcel);
        }

        @Override
        public CoursePackage[] newArray(int size) {
            return new CoursePackage[size];
        }
    };

    /**
     * Private, so it is reached only through CREATOR.
     */
    private CoursePackage(Parcel parcel) {
        packageId = parcel.readString();
        title = parcel.readString();
        image = parcel.readString();
        slug = parcel.readString();
        description = parcel.readString();
        price = parcel.readInt();
        rating = parcel.readInt();
        subscriberCount = parcel.readInt();
        tagsJson = parcel.readString();
        type = parcel.readString();
        subType = parcel.readString();
        deleted = parcel.readInt();
        created = parcel.readString();
        updated = parcel.readString();
        creator = parcel.readString();
        quizCount = parcel.readInt();
        subscriptionInfo = parcel.readParcelable(SubscriptionInfo.class.getClassLoader());
        index = parcel.readInt();
        sectionCount = parcel.readInt();
        topic = parcel.readString();
        notBundlePackage = parcel.readInt();
        faculty = parcel.readString();
        duration = parcel.readInt();
        subscribersCount = parcel.readInt();
        pdfUrl = parcel.readString();
        startTime = parcel.readString();
        endTime = parcel.readString();
        discount = parcel.readInt();
        appDiscount = parcel.readInt();
        rules = parcel.readString();
        currentBatchName = parcel.readString();
        batches = parcel.createTypedArrayList(Batch.CREATOR);
        metaDesc = parcel.readString();
        metaTitle = parcel.readString();
        admissionEndTime = parcel.readString();
        admissionStartTime = parcel.readString();
    }

    /**
     * Returns the subscribed batch or the next batch to start, or null when none qualifies. For a
     * non-subscriber at time 1000 with batches starting at 500, 1500 and 1200: 500 has already
     * started and is skipped, 1500 is taken first, then 1200 replaces it, so the 1200 batch is
     * returned.
     */
    public Batch findActiveBatch() {
        Batch activeBatch = null;
        Batch futureBatch = null;

        if(batches != null){
            if(subscriptionInfo != null && subscriptionInfo.isSubscribed > 0){
                for(Batch batch: batches){
                    // The name match ignores case; the first batch with that name wins, and no
                    // match leaves activeBatch null.
                    if(batch.name.equalsIgnoreCase(subscriptionInfo.batchName)){
                        activeBatch = batch;
                        break;
                    }
                }
            }else {

                // earliest batch that has not started yet
                for(Batch batch: batches){
                    // Strictly later than now, so a batch starting exactly now counts as started;
                    // the current time is read again for each batch.
                    if(Calendar.getInstance().getTimeInMillis() < AppUtils.parseTimeMillis(batch.startTime)){
                        if(futureBatch == null || AppUtils.parseTimeMillis(batch.startTime) < AppUtils.parseTimeMillis(futureBatch.startTime)){
                            futureBatch = batch;
                        }
                    }
                }

                // A non-subscriber returns here and never reaches activeBatch.
                return futureBatch;
            }
        }

        return activeBatch;
    }

}

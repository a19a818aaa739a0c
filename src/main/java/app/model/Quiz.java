/*
 * Parses a quiz from JSON into a Parcelable model with two nested Parcelable types. The JSON
 * constructor copies scalar fields with empty, zero or "[]" defaults, fills a QuizAttemptInfo from
 * "monkey_patch" and builds a QuizBatch for each usable object in the "meta_data" array.
 * writeToParcel and the Parcel constructor copy every field, nested objects and the batch list
 * included, in one shared order; QuizAttemptInfo and QuizBatch follow the same pattern for their
 * own fields.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Quiz implements Parcelable {

    public String id;
    public String title;
    public String description;
    public String tags;
    public int questionCount;
    public int attemptCount;
    public int marks;
    public int marksPos;
    /**
     * Negative marks are a double while positive marks are an int, so each is written and read
     * with its matching Parcel method.
     */
    public double marksNeg;
    public String creator;
    public String questionPdf;
    public String answerBookletPdf;
    public String modelAnswerPdf;
    public String created;
    public String updated;
    /**
     * These JSON-valued fields are kept as text, to be parsed again by whoever reads them.
     */
    public String packageJson;
    public String sectionJson;
    public String contentJson;
    public int deleted;
    public String comprehensionsJson;
    public int duration;
    public String startTime;
    public String endTime;
    public QuizAttemptInfo attemptInfo;
    public String videoUrl;
    public int index;
    public int isOpen;
    public String topic;
    public int demo;
    public String mcq;
    public int isEngineQuiz;
    /**
     * Starts empty, so a quiz without usable "meta_data" has an empty list, not null.
     */
    public ArrayList<QuizBatch> batches = new ArrayList<>();
    public String accessCode;
    public String demoMainsReport;
    public String demoEvaluatedCopy;
    public String notesUrl;

    public Quiz(JSONObject quizJson) {

        id = quizJson.optString("id", "");
        title = quizJson.optString("title", "");
        description = quizJson.optString("description", "");
        tags = quizJson.optString("tags", "");
        questionCount = quizJson.optInt("question_count", 0);
        attemptCount = quizJson.optInt("attempt_count", 0);
        marks = quizJson.optInt("marks", 0);

        marksPos = quizJson.optInt("marks_pos", 0);
        // optDouble gives 0.0 for a missing or non-numeric value.
        marksNeg = quizJson.optDouble("marks_neg", 0.0);

        creator = quizJson.optString("creator", "");
        questionPdf = quizJson.optString("question_pdf", "");
        answerBookletPdf = quizJson.optString("answer_booklet_pdf", "");
        modelAnswerPdf = quizJson.optString("model_answer_pdf", "");

        created = quizJson.optString("created", "");
        updated = quizJson.optString("updated", "");

        // optString turns a nested array or object into its JSON text; "[]" is used when the key
        // is absent.
        packageJson = quizJson.optString("package", "[]");
        sectionJson = quizJson.optString("section", "[]");
        contentJson = quizJson.optString("content", "[]");

        // The JSON key is "delete".
        deleted = quizJson.optInt("delete", 0);
        comprehensionsJson = quizJson.optString("comprehensions", "[]");

        duration = quizJson.optInt("duration", 0);
        startTime = quizJson.optString("start_time", "");
        endTime = quizJson.optString("end_time", "");

        // Always created, so attemptInfo is never null after JSON parsing. Without monkey_patch,
        // userAttemptCount stays 0 and packageDetail stays null.
        attemptInfo = new QuizAttemptInfo();
        // An absent or JSON-null key takes the empty branch; a value that is not an object passes
        // this test, but optJSONObject returns null and the inner check leaves the defaults.
        if (!(quizJson.has("monkey_patch") && !quizJson.isNull("monkey_patch"))) {

        } else {
            JSONObject quizAttemptJson = quizJson.optJSONObject("monkey_patch");
            if (quizAttemptJson != null) {
                attemptInfo.userAttemptCount = quizAttemptJson.optInt("user_attempt_count", 0);
                attemptInfo.packageDetail = quizAttemptJson.optString("package_detail", "");
            }
        }

        videoUrl = quizJson.optString("video_url", "");
        index = quizJson.optInt("index", 0);
        isOpen = quizJson.optInt("is_open", 0);
        topic = quizJson.optString("topic", "");
        demo = quizJson.optInt("demo", 0);
        mcq = quizJson.optString("mcq", "");
        isEngineQuiz = quizJson.optInt("is_engine_quiz", 0);

        // Same two-step guard for "meta_data"; a value that is not an array gives null from
        // optJSONArray and adds nothing.
        if (!(quizJson.has("meta_data") && !quizJson.isNull("meta_data"))) {

        } else {
            JSONArray batchInfoArr = quizJson.optJSONArray("meta_data");
            if (batchInfoArr != null) {
                for (int i = 0; i < batchInfoArr.length(); i++) {
                    JSONObject batchInfoJson = batchInfoArr.optJSONObject(i);
                    // Entries that are not objects or lack "batch_name" are skipped. For
                    // [{"batch_name":"B1"}, {"title":"X"}, 5] only one QuizBatch is built, with
                    // sequence 10000000, the quiz's own title and an empty quizStartTime.
                    if(batchInfoJson != null && batchInfoJson.has("batch_name")){
                        QuizBatch quizBatch = new QuizBatch();
                        // 10000000 is the value used when "sequence" is missing.
                        quizBatch.sequence = batchInfoJson.optInt("sequence", 10000000);
                        // Falls back to the quiz title read earlier, so this loop must run after
                        // title is assigned.
                        quizBatch.title = batchInfoJson.optString("title", title);
                        quizBatch.batchName = batchInfoJson.optString("batch_name", "");
                        quizBatch.quizStartTime = batchInfoJson.optString("quiz_start_time", "");
                        batches.add(quizBatch);
                    }
                }
            }
        }

        accessCode = quizJson.optString("access_code", "");
        demoMainsReport = quizJson.optString("demo_mains_report", "");
        demoEvaluatedCopy = quizJson.optString("demo_evaluated_copy", "");
        notesUrl = quizJson.optString("notes_url", "");
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(tags);
        parcel.writeInt(questionCount);
        parcel.writeInt(attemptCount);
        parcel.writeInt(marks);

        parcel.writeInt(marksPos);
        parcel.writeDouble(marksNeg);

        parcel.writeString(creator);
        parcel.writeString(questionPdf);
        parcel.writeString(answerBookletPdf);
        parcel.writeString(modelAnswerPdf);
        parcel.writeString(created);
        parcel.writeString(updated);
        parcel.writeString(packageJson);
        parcel.writeString(sectionJson);
        parcel.writeString(contentJson);
        parcel.writeInt(deleted);
        parcel.writeString(comprehensionsJson);
        parcel.writeInt(duration);
        parcel.writeString(startTime);
        parcel.writeString(endTime);
        // A null attemptInfo is written as null and read back as null.
        parcel.writeParcelable(attemptInfo, flags);
        parcel.writeString(videoUrl);
        parcel.writeInt(index);
        parcel.writeInt(isOpen);
        parcel.writeString(topic);
        parcel.writeInt(demo);
        parcel.writeString(mcq);
        parcel.writeInt(isEngineQuiz);
        parcel.writeTypedList(batches);
        parcel.writeString(accessCode);
        parcel.writeString(demoMainsReport);
        parcel.writeString(demoEvaluatedCopy);
        parcel.writeString(notesUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Holds the user's attempt count and package detail text, carried through the parcel as an int
     * followed by a string.
     */
    public static class QuizAttemptInfo implements Parcelable {
        public int userAttemptCount;
        public String packageDetail;

        public QuizAttemptInfo() { }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(userAttemptCount);
            parcel.writeString(packageDetail);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<QuizAttemptInfo> CREATOR = new Creator<QuizAttemptInfo>() {

            @Override
            public QuizAttemptInfo createFromParcel(Parcel parcel) {
                return new QuizAttemptInfo(parcel);
            }

            @Override
            public QuizAttemptInfo[] newArray(int size) {
                return new QuizAttemptInfo[size];
            }
        };

        public QuizAttemptInfo(Parcel parcel) {
            userAttemptCount = parcel.readInt();
            packageDetail = parcel.readString();
        }
    }

    /**
     * One "meta_data" row: a batch-specific sequence, title, batch name and start time, built by
     * the JSON constructor only from objects that carry "batch_name".
     */
    public static class QuizBatch implements Parcelable {

        public int sequence;
        public String title;
        public String batchName;
        public String quizStartTime;

        public QuizBatch() { }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(sequence);
            parcel.writeString(title);
            parcel.writeString(batchName);
            parcel.writeString(quizStartTime);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<QuizBatch> CREATOR = new Creator<QuizBatch>() {

            @Override
            public QuizBatch createFromParcel(Parcel parcel) {
                return new QuizBatch(parcel);
            }

            @Override
            public QuizBatch[] newArray(int size) {
                return new QuizBatch[size];
            }
        };

        public QuizBatch(Parcel parcel) {
            sequence = parcel.readInt();
            title = parcel.readString();
            batchName = parcel.readString();
            quizStartTime = parcel.readString();
        }
    }

    /**
     * createFromParcel delegates to the Parcel constructor below, and newArray only allocates an
     * empty array.
     */
    public static final Creator<Quiz> CREATOR = new Creator<Quiz>() {
        @Override
        public Quiz createFromParcel(Parcel parcel) {
            return new Quiz(parcel);
        }

        @Override
        public Quiz[] newArray(int size) {
            return new Quiz[size];
        }
    };

    /**
     * Reads in writeToParcel's order.
     */
    public Quiz(Parcel parcel) {

        id = parcel.readString();
        title = parcel.readString();
        description = parcel.readString();
        tags = parcel.readString();
        questionCount = parcel.readInt();
        attemptCount = parcel.readInt();
        marks = parcel.readInt();

        marksPos = parcel.readInt();
        marksNeg = parcel.readDouble();

        creator = parcel.readString();
        questionPdf = parcel.readString();
        answerBookletPdf = parcel.readString();
        modelAnswerPdf = parcel.readString();
        created = parcel.readString();
        updated = parcel.readString();
        packageJson = parcel.readString();
        sectionJson = parcel.readString();
        contentJson = parcel.readString();
        deleted = parcel.readInt();
        comprehensionsJson = parcel.readString();
        duration = parcel.readInt();
        startTime = parcel.readString();
        endTime = parcel.readString();
        // The class loader lets readParcelable locate QuizAttemptInfo.
        attemptInfo = parcel.readParcelable(QuizAttemptInfo.class.getClassLoader());
        videoUrl = parcel.readString();
        index = parcel.readInt();
        isOpen = parcel.readInt();
        topic = parcel.readString();
        demo = parcel.readInt();
        mcq = parcel.readString();
        isEngineQuiz = parcel.readInt();
        // createTypedArrayList rebuilds each QuizBatch through QuizBatch.CREATOR.
        batches = parcel.createTypedArrayList(QuizBatch.CREATOR);
        accessCode = parcel.readString();
        demoMainsReport = parcel.readString();
        demoEvaluatedCopy = parcel.readString();
        notesUrl = parcel.readString();
    }
}

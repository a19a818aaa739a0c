/*
 * Builds a graded answer sheet from a JSON object and moves it between Android components as a
 * Parcelable. The JSON constructor reads flat fields with empty-string or zero defaults and takes
 * the rank figures from the nested "monkey_patch" object into an EvaluationStats. writeToParcel
 * and the Parcel constructor copy every field, the nested stats included, in one fixed order that
 * both sides must share.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AnswerSheet implements Parcelable {

    public String answerId;
    public String userId;
    public String packageId;
    public String quizId;
    public String answerSheet;
    public String answerText;
    public String created;
    public String updated;
    public int marks;
    public EvaluationStats stats;
    public int evaluationDone;
    public String evaluatedCopy;
    public String evaluationText;
    public String userMonkeyPatch;
    public String personalisedReport;
    public String packageSlug;

    /**
     * A null argument leaves every field at its Java default, so stats is null as well as the
     * strings; a non-null object gives a non-null stats.
     */
    public AnswerSheet(JSONObject answerSheetJson) {
        if(answerSheetJson != null) {
            answerId = answerSheetJson.optString("id", "");
            packageId = answerSheetJson.optString("package_id", "");
            quizId = answerSheetJson.optString("quiz_id", "");
            userId = answerSheetJson.optString("user_id", "");

            answerSheet = answerSheetJson.optString("answer_sheet", "");
            answerText = answerSheetJson.optString("answer_text", "");

            created = answerSheetJson.optString("created", "");
            updated = answerSheetJson.optString("updated", "");

            // Created before the monkey_patch check, so a sheet parsed from JSON always has stats,
            // holding zeros when the nested object is missing, JSON null or not an object.
            stats = new EvaluationStats();
            // The empty branch covers a missing or JSON-null key; when the key holds something
            // other than an object, optJSONObject returns null and the inner check skips it, so
            // the counts stay zero either way.
            if (!(answerSheetJson.has("monkey_patch") && !answerSheetJson.isNull("monkey_patch"))) {

            } else {
                JSONObject statsJson = answerSheetJson.optJSONObject("monkey_patch");
                if (statsJson != null) {
                    stats.rank = statsJson.optInt("rank", 0);
                    stats.totalAttempt = statsJson.optInt("total_attempt", 0);
                    stats.leaderBoardRank = statsJson.optInt("leader_board_rank", 0);
                }
            }

            // A missing or non-numeric "marks" gives 0, so zero alone does not tell an absent
            // value from a real score of zero.
            marks = answerSheetJson.optInt("marks", 0);
            evaluationDone = answerSheetJson.optInt("evaluation_done", 0);
            evaluatedCopy = answerSheetJson.optString("evaluated_copy", "");
            evaluationText = answerSheetJson.optString("evaluation_text", "");

            userMonkeyPatch = answerSheetJson.optString("user_monkey_patch", "");
            packageSlug = answerSheetJson.optString("package_slug", "");

            personalisedReport = answerSheetJson.optString("personalised_report", "");
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(answerId);
        parcel.writeString(userId);
        parcel.writeString(packageId);
        parcel.writeString(quizId);
        parcel.writeString(answerSheet);
        parcel.writeString(answerText);
        parcel.writeInt(marks);
        parcel.writeString(created);
        parcel.writeString(updated);
        // writeParcelable records the class name before the values, so a null stats is also
        // written and comes back as null.
        parcel.writeParcelable(stats, flags);
        parcel.writeInt(evaluationDone);
        parcel.writeString(evaluatedCopy);
        parcel.writeString(evaluationText);
        parcel.writeString(userMonkeyPatch);
        parcel.writeString(packageSlug);
        parcel.writeString(personalisedReport);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AnswerSheet> CREATOR = new Creator<AnswerSheet>() {
        @Override
        public AnswerSheet createFromParcel(Parcel parcel) {
            return new AnswerSheet(parcel);
        }

        @Override
        public AnswerSheet[] newArray(int size) {
            return new AnswerSheet[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote.
     */
    public AnswerSheet(Parcel parcel) {
        answerId = parcel.readString();
        userId = parcel.readString();
        packageId = parcel.readString();
        quizId = parcel.readString();
        answerSheet = parcel.readString();
        answerText = parcel.readString();
        marks = parcel.readInt();
        created = parcel.readString();
        updated = parcel.readString();
        // The class loader lets readParcelable find the nested EvaluationStats type.
        stats = parcel.readParcelable(EvaluationStats.class.getClassLoader());
        evaluationDone = parcel.readInt();
        evaluatedCopy = parcel.readString();
        evaluationText = parcel.readString();
        userMonkeyPatch = parcel.readString();
        packageSlug = parcel.readString();
        personalisedReport = parcel.readString();
    }

    /**
     * Three counters read from the sheet's "monkey_patch" object; each is 0 unless the JSON
     * supplies a number.
     */
    public static class EvaluationStats implements Parcelable {

        public int rank;
        public int totalAttempt;
        public int leaderBoardRank;

        public EvaluationStats() { }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(rank);
            parcel.writeInt(totalAttempt);
            parcel.writeInt(leaderBoardRank);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<EvaluationStats> CREATOR = new Creator<EvaluationStats>() {

            @Override
            public EvaluationStats createFromParcel(Parcel parcel) {
                return new EvaluationStats(parcel);
            }

            @Override
            public EvaluationStats[] newArray(int size) {
                return new EvaluationStats[size];
            }
        };

        public EvaluationStats(Parcel parcel) {
            rank = parcel.readInt();
            totalAttempt = parcel.readInt();
            leaderBoardRank = parcel.readInt();
        }
    }

}

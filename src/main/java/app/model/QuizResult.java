/*
 * Holds a quiz attempt result from a server JSON object: ids, timestamps, marks and counts, the
 * per-question Answer list, coins earned and a RankInfo block taken from the monkey_patch key. The
 * JSON constructor accepts null and then keeps its defaults. The nested Answer and RankInfo types
 * are Parcelable like the outer class, and each reads its fields back in the order it writes them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizResult implements Parcelable {
    public String id, quizId, packageId, updated, userId, created;
    /**
     * Starts empty, so an absent or empty answers array leaves an empty list.
     */
    public ArrayList<Answer> answers = new ArrayList<>();
    public int isOpen, marksObtained, positiveMarks, negativeMarks, totalQuestions, correctCount, incorrectCount, totalAttempted, coinsEarned;
    /**
     * The JSON constructor sets this to a new object for any non-null input, zero-filled if no
     * rank data came, and leaves it null for null input.
     */
    public RankInfo rankInfo;

    public QuizResult(JSONObject jsonObject) {
        // A null object leaves the strings and rankInfo null, the ints 0 and answers empty.
        if (jsonObject == null) {
            return;
        }
        id = jsonObject.optString("id", "");
        packageId = jsonObject.optString("package_id", "");
        quizId = jsonObject.optString("quiz_id", "");
        userId = jsonObject.optString("user_id", "");
        JSONArray answersJsonArray = jsonObject.optJSONArray("answers");
        if (answersJsonArray != null && answersJsonArray.length() != 0) {
            // A non-object element becomes an Answer with a null questionId and 0 in its ints,
            // since Answer returns early on null.
            for (int i = 0; i < answersJsonArray.length(); i++) {
                answers.add(new Answer(answersJsonArray.optJSONObject(i)));
            }
        }
        created = jsonObject.optString("created", "");
        updated = jsonObject.optString("updated", "");
        marksObtained = jsonObject.optInt("marks_obtained", 0);
        positiveMarks = jsonObject.optInt("positive_marks", 0);
        negativeMarks = jsonObject.optInt("negative_marks", 0);
        totalQuestions = jsonObject.optInt("total_questions", 0);
        totalAttempted = jsonObject.optInt("total_attempted_questions", 0);
        correctCount = jsonObject.optInt("correct_count", 0);
        incorrectCount = jsonObject.optInt("incorrect_count", 0);
        isOpen = jsonObject.optInt("is_open", 0);
        rankInfo = new RankInfo();
        // has and isNull together skip both an absent key and an explicit JSON null; the null
        // check below also skips a value that is not an object.
        if(jsonObject.has("monkey_patch") && !jsonObject.isNull("monkey_patch")){
            JSONObject rankJson = jsonObject.optJSONObject("monkey_patch");
            if(rankJson != null) {
                rankInfo.rank = rankJson.optInt("rank", 0);
                rankInfo.totalAttempt = rankJson.optInt("total_attempt", 0);
                rankInfo.leaderBoardRank = rankJson.optInt("leader_board_rank", 0);
            }
        }
        coinsEarned = jsonObject.optInt("coins_earned", 0);

    }

    /**
     * Reads in the same order as writeToParcel: answers sits between quizId and userId, and
     * rankInfo between isOpen and coinsEarned.
     */
    public QuizResult(Parcel in) {
        id = in.readString();
        packageId = in.readString();
        quizId = in.readString();
        answers = in.createTypedArrayList(Answer.CREATOR);
        userId = in.readString();
        created = in.readString();
        updated = in.readString();
        marksObtained = in.readInt();
        positiveMarks = in.readInt();
        negativeMarks = in.readInt();
        totalQuestions = in.readInt();
        totalAttempted = in.readInt();
        correctCount = in.readInt();
        incorrectCount = in.readInt();
        isOpen = in.readInt();
        // Uses RankInfo's class loader so the nested Parcelable can be resolved; a rankInfo
        // written as null reads back as null.
        rankInfo = in.readParcelable(RankInfo.class.getClassLoader());
        coinsEarned = in.readInt();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(packageId);
        dest.writeString(quizId);
        dest.writeTypedList(answers);
        dest.writeString(userId);
        dest.writeString(created);
        dest.writeString(updated);
        dest.writeInt(marksObtained);
        dest.writeInt(positiveMarks);
        dest.writeInt(negativeMarks);
        dest.writeInt(totalQuestions);
        dest.writeInt(totalAttempted);
        dest.writeInt(correctCount);
        dest.writeInt(incorrectCount);
        dest.writeInt(isOpen);
        dest.writeParcelable(rankInfo, flags);
        dest.writeInt(coinsEarned);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QuizResult> CREATOR = new Creator<QuizResult>() {
        @Override
        public QuizResult createFromParcel(Parcel in) {
            return new QuizResult(in);
        }

        @Override
        public QuizResult[] newArray(int size) {
            return new QuizResult[size];
        }
    };

    /**
     * One question's answer. The JSON form carries the server's marking, while the two-argument
     * form holds only a question id and a chosen option.
     */
    public static class Answer implements Parcelable {
        public String questionId;
        public int selectedOption, correctFlag, correctOption;
        public String correctValue;

        public Answer(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }
            questionId = jsonObject.optString("question_id", "");
            selectedOption = jsonObject.optInt("selected_option", -1);
            correctOption = jsonObject.optInt("correct_option", -1);
            // The key correct is read twice, once as an int and once as text. Example: correct 1
            // gives correctFlag 1 and correctValue "1"; correct "yes" gives correctFlag -1 and
            // correctValue "yes"; an absent key gives -1 and an empty string.
            correctFlag = jsonObject.optInt("correct", -1);
            correctValue = jsonObject.optString("correct", "");
        }

        /**
         * Leaves correctOption and correctFlag at 0 and correctValue null, not the -1 and
         * empty-string defaults the JSON constructor uses.
         */
        public Answer(String questionId, int selectedOption) {
            this.questionId = questionId;
            this.selectedOption = selectedOption;
        }

        /**
         * Field order here matches writeToParcel below.
         */
        public Answer(Parcel in) {
            questionId = in.readString();
            selectedOption = in.readInt();
            correctOption = in.readInt();
            correctFlag = in.readInt();
            correctValue = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(questionId);
            dest.writeInt(selectedOption);
            dest.writeInt(correctOption);
            dest.writeInt(correctFlag);
            dest.writeString(correctValue);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Answer> CREATOR = new Creator<Answer>() {
            @Override
            public Answer createFromParcel(Parcel in) {
                return new Answer(in);
            }

            @Override
            public Answer[] newArray(int size) {
                return new Answer[size];
            }
        };
    }
    /**
     * Rank figures from the monkey_patch object; every int stays 0 when that object is missing.
     */
    public static class RankInfo implements Parcelable {
        public RankInfo() {}

        public int rank;
        public int totalAttempt;
        public int leaderBoardRank;

        /**
         * Reads rank, totalAttempt and leaderBoardRank in the order writeToParcel writes them.
         */
        public RankInfo(Parcel in) {
            rank = in.readInt();
            totalAttempt = in.readInt();
            leaderBoardRank = in.readInt();
        }

        public static final Creator<RankInfo> CREATOR = new Creator<RankInfo>() {
            @Override
            public RankInfo createFromParcel(Parcel in) {
                return new RankInfo(in);
            }

            @Override
            public RankInfo[] newArray(int size) {
                return new RankInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(rank);
            parcel.writeInt(totalAttempt);
            parcel.writeInt(leaderBoardRank);
        }
    }
}

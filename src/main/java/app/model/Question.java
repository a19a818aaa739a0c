/*
 * Represents one quiz question parsed from a server JSON object. Its answer options are sorted by
 * sequence and given 0-based positions. It also holds bookmarked, skipped and selectedOption
 * state, which the JSON constructor leaves at false, false and -1. Question and its nested
 * QuestionOption are Parcelable: each writeToParcel writes fields in a fixed order and the
 * matching Parcel constructor reads them back in that same order, with options nested through
 * writeTypedList and QuestionOption.CREATOR.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question implements Parcelable {
    public String id;
    public String question;
    public String description;
    /**
     * Starts empty, so a question whose JSON lacks options, or has an empty options array, keeps
     * an empty list rather than null.
     */
    public ArrayList<QuestionOption> options = new ArrayList<>();
    public String updated, videoUrlHi, questionHi, examType, descriptionHi, quizId, comprehensionId, videoUrl, created, questionSubType, questionTags, questionType, questionSubSubType, creator;
    public int difficultyLevel, deleted, correctOption, reviewed, videoRefTimeHi, videoRefTime, numberAttempts, numberCorrectAttempts, index, correctAttempts, incorrectAttempts;
    /**
     * Not read from JSON: the JSON constructor leaves both false, while the parcel carries their
     * current values across.
     */
    public boolean bookmarked = false, skipped = false;
    /**
     * Starts at -1, below the 0-based positions options receive; the JSON constructor never
     * changes it, and the parcel constructor restores whatever value was written.
     */
    public int selectedOption = -1;
    public Question(JSONObject jsonObject) {
        id = jsonObject.optString("id", "");
        question = jsonObject.optString("question", "");
        description = jsonObject.optString("description", "");
        // Each element must be a JSON object, because QuestionOption dereferences whatever
        // optJSONObject returns.
        JSONArray optionsJsonArray = jsonObject.optJSONArray("options");
        if (optionsJsonArray != null && optionsJsonArray.length() != 0) {
            for (int i = 0; i < optionsJsonArray.length(); i++) {
                options.add(new QuestionOption(optionsJsonArray.optJSONObject(i)));
            }
            // Order options by their sequence, then record each option's position in that order
            Collections.sort(options, (first, second) -> first.sequence - second.sequence);
            // Example: sequences 3, 1, 2 sort to 1, 2, 3 and get positions 0, 1, 2. The sort is
            // stable, so equal sequences keep their JSON order; two options both missing a
            // sequence both get 99999 and stay in JSON order at the end.
            for (int i = 0; i < options.size(); i++) {
                options.get(i).position = i;
            }
        }
        comprehensionId = jsonObject.optString("comprehension_id", "");
        created = jsonObject.optString("created", "");
        updated = jsonObject.optString("updated", "");
        difficultyLevel = jsonObject.optInt("difficulty_level", 0);
        deleted = jsonObject.optInt("delete", 0);
        creator = jsonObject.optString("creator", "");
        // The key is matched case-sensitively as CorrectOption, unlike the snake_case keys around
        // it.
        correctOption = jsonObject.optInt("CorrectOption", 0);
        reviewed = jsonObject.optInt("reviewed", 0);
        questionType = jsonObject.optString("question_type", "");
        questionSubType = jsonObject.optString("question_sub_type", "");
        questionSubSubType = jsonObject.optString("question_sub_sub_type", "");
        questionTags = jsonObject.optString("question_tags", "");
        examType = jsonObject.optString("exam_type", "");
        quizId = jsonObject.optString("quiz_id", "");
        numberAttempts = jsonObject.optInt("number_attempts", 0);
        numberCorrectAttempts = jsonObject.optInt("number_correct_attempts", 0);
        videoUrl = jsonObject.optString("video_url", "");
        index = jsonObject.optInt("index", 0);
        videoRefTime = jsonObject.optInt("video_ref_time", 0);
        questionHi = jsonObject.optString("question_hi", "");
        descriptionHi = jsonObject.optString("description_hi", "");
        videoUrlHi = jsonObject.optString("video_url_hi", "");
        videoRefTimeHi = jsonObject.optInt("video_ref_time_hi", 0);
        correctAttempts = jsonObject.optInt("correct_attempts", 0);
        incorrectAttempts = jsonObject.optInt("incorrect_attempts", 0);
    }

    /**
     * Reads every field in exactly the order writeToParcel writes it; adding, removing or
     * reordering a field on one side without the other shifts every later read.
     */
    public Question(Parcel in) {
        id = in.readString();
        question = in.readString();
        description = in.readString();
        options = in.createTypedArrayList(QuestionOption.CREATOR);
        comprehensionId = in.readString();
        created = in.readString();
        updated = in.readString();
        difficultyLevel = in.readInt();
        deleted = in.readInt();
        creator = in.readString();
        correctOption = in.readInt();
        reviewed = in.readInt();
        questionType = in.readString();
        questionSubType = in.readString();
        questionSubSubType = in.readString();
        questionTags = in.readString();
        examType = in.readString();
        quizId = in.readString();
        numberAttempts = in.readInt();
        numberCorrectAttempts = in.readInt();
        videoUrl = in.readString();
        index = in.readInt();
        videoRefTime = in.readInt();
        questionHi = in.readString();
        descriptionHi = in.readString();
        videoUrlHi = in.readString();
        videoRefTimeHi = in.readInt();
        correctAttempts = in.readInt();
        incorrectAttempts = in.readInt();
        // Booleans travel as ints: 1 means true and any other value means false.
        bookmarked = in.readInt() == 1;
        skipped = in.readInt() == 1;
        selectedOption = in.readInt();
    }

    /**
     * Writes the JSON-derived fields first, then bookmarked, skipped and selectedOption, so that
     * state also survives a pass through a Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(question);
        dest.writeString(description);
        dest.writeTypedList(options);
        dest.writeString(comprehensionId);
        dest.writeString(created);
        dest.writeString(updated);
        dest.writeInt(difficultyLevel);
        dest.writeInt(deleted);
        dest.writeString(creator);
        dest.writeInt(correctOption);
        dest.writeInt(reviewed);
        dest.writeString(questionType);
        dest.writeString(questionSubType);
        dest.writeString(questionSubSubType);
        dest.writeString(questionTags);
        dest.writeString(examType);
        dest.writeString(quizId);
        dest.writeInt(numberAttempts);
        dest.writeInt(numberCorrectAttempts);
        dest.writeString(videoUrl);
        dest.writeInt(index);
        dest.writeInt(videoRefTime);
        dest.writeString(questionHi);
        dest.writeString(descriptionHi);
        dest.writeString(videoUrlHi);
        dest.writeInt(videoRefTimeHi);
        dest.writeInt(correctAttempts);
        dest.writeInt(incorrectAttempts);
        dest.writeInt(bookmarked ? 1 : 0);
        dest.writeInt(skipped ? 1 : 0);
        dest.writeInt(selectedOption);
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild a Question from a Parcel;
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<Question> CREATOR = new Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    /**
     * One answer choice. sequence comes from JSON, while position is set by the Question
     * constructor after sorting and stays 0 when an option is built from JSON outside Question.
     */
    public static class QuestionOption implements Parcelable {
        public int sequence, position;
        public String text, textHi;

        public QuestionOption(JSONObject jsonObject) {
            // A missing sequence defaults to 99999, so the option sorts after the numbered ones.
            sequence = jsonObject.optInt("sequence", 99999);
            text = jsonObject.optString("text", "");
            textHi = jsonObject.optString("text_hi", "");
        }

        /**
         * The read order of sequence, text, textHi and position must match writeToParcel.
         */
        public QuestionOption(Parcel in) {
            sequence = in.readInt();
            text = in.readString();
            textHi = in.readString();
            position = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(sequence);
            dest.writeString(text);
            dest.writeString(textHi);
            dest.writeInt(position);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<QuestionOption> CREATOR = new Creator<QuestionOption>() {
            @Override
            public QuestionOption createFromParcel(Parcel in) {
                return new QuestionOption(in);
            }

            @Override
            public QuestionOption[] newArray(int size) {
                return new QuestionOption[size];
            }
        };
    }
}

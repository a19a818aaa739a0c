/*
 * Parses a user profile from a server JSON object into public fields and keeps the whole JSON text
 * in rawJson. saveSession then copies those fields into UserPreferences and sets the crash
 * reporter's user id along with its name and email keys. Every key is read through an opt getter
 * with a default. Nested objects or arrays that fail to parse are caught, so the rest of the
 * profile still loads.
 */
package app.model;

import android.text.TextUtils;

import app.util.ViewHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.evsario.insight.AppController;

import app.storage.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String id, email, userName, mobile, city, country, firstName, lastName, state, profilePic, profilePicThumbnail;
    public int rollNumber;
    public int totalEarnedGameCredit;
    /**
     * Text of the whole constructor input, including keys not kept in fields; saveSession stores
     * it under KEY_COMPLETE_USER_DETAILS.
     */
    public String rawJson;

    /**
     * Writes the profile fields to UserPreferences, then passes id, name and email to the crash
     * reporter below. The fields must already be set, as the JSON constructor does.
     */
    public void saveSession() {
        UserPreferences userPreferences = UserPreferences.getInstance(AppController.instance);
        ViewHelper.saveString(userPreferences.prefs, "KEY_USER_ID", id);
        ViewHelper.saveString(userPreferences.prefs, "KEY_USER_EMAIL", email);
        // Each edit().commit() is a separate synchronous write on the calling thread; the roll
        // number is stored as an int.
        userPreferences.prefs.edit().putInt("KEY_USER_ROLL_NUMBER", rollNumber).commit();
        ViewHelper.saveString(userPreferences.prefs, "KEY_USER_NAME", userName);
        ViewHelper.saveString(userPreferences.prefs, "KEY_FIRST_NAME", firstName);
        ViewHelper.saveString(userPreferences.prefs, "KEY_LAST_NAME", lastName);
        ViewHelper.saveString(userPreferences.prefs, "KEY_CITY", city);
        ViewHelper.saveString(userPreferences.prefs, "KEY_STATE", state);
        ViewHelper.saveString(userPreferences.prefs, "KEY_COUNTRY", country);
        ViewHelper.saveString(userPreferences.prefs, "KEY_MOBILE_NUMBER", mobile);
        userPreferences.prefs.edit().putString("KEY_COMPLETE_USER_DETAILS", rawJson).commit();

        // Stores the user id in the crash reporter's user metadata
        FirebaseCrashlytics.getInstance().setUserId(id);
        // The display name is rebuilt from the values just written to preferences, not from the
        // fields. TextUtils.isEmpty treats null and empty alike, so a missing last name leaves
        // only the first name.
        String name = userPreferences.getFirstName();
        if (!TextUtils.isEmpty(userPreferences.getLastName())) {
            name = ViewHelper.startBuilder(name, " ").append(userPreferences.getLastName()).toString();
        }
        FirebaseCrashlytics.getInstance().setCustomKey("name", name);
        FirebaseCrashlytics.getInstance().setCustomKey("email", email);
    }

    /**
     * jsonObject must not be null, since toString is called on it first; rawJson is captured
     * before any field is read.
     */
    public User(JSONObject jsonObject) {
        rawJson = jsonObject.toString();
        id = jsonObject.optString("id", "");
        String referralCode = jsonObject.optString("referral_code", "");
        String facultyReferralCode = jsonObject.optString("faculty_referral_code", "");
        userName = jsonObject.optString("user_name", "");
        firstName = jsonObject.optString("first_name", "");
        lastName = jsonObject.optString("last_name", "");
        email = jsonObject.optString("email", "");
        String sex = jsonObject.optString("sex", "");
        city = jsonObject.optString("city", "");
        state = jsonObject.optString("state", "");
        country = jsonObject.optString("country", "");
        // getJSONObject throws JSONException when location is not an object, for example a string;
        // the catch swallows it so parsing continues with the next keys.
        if (jsonObject.has("location")) {
            try {
                JSONObject locationJsonObject = jsonObject.getJSONObject("location");
                String locationStr = locationJsonObject.toString();

            } catch (JSONException e) {

            }
        }

        String idProof = jsonObject.optString("id_proof","");
        String address = jsonObject.optString("address","");
        int kycVerified = jsonObject.optInt("kyc_verified", 0);
        profilePic = jsonObject.optString("profile_pic","");
        profilePicThumbnail = jsonObject.optString("profile_pic_thumbnail","");

        // Same guard for birth_day: a value that is not an object is skipped without failing the
        // constructor.
        if (jsonObject.has("birth_day")) {
            try {
                JSONObject birthdayJsonObject = jsonObject.getJSONObject("birth_day");
                String birthDayStr = birthdayJsonObject.toString();

            } catch (JSONException e) {

            }
        }
        mobile = jsonObject.optString("mobile", "");
        int emailVerified = jsonObject.optInt("email_verified", 0);
        int mobileVerified = jsonObject.optInt("number_verified", 0);
        String otp = jsonObject.optString("otp", "");
        String otpTime = jsonObject.optString("otp_time", "");
        int admin = jsonObject.optInt("admin", 0);
        int moderator = jsonObject.optInt("moderator", 0);
        int faculty = jsonObject.optInt("faculty", 0);
        String facultyDesc = jsonObject.optString("faculty_desc", "");
        String created = jsonObject.optString("created", "");
        int promoIncorrectRetry = jsonObject.optInt("promo_incorrect_retry", 0);
        // An absent or non-numeric roll number becomes 0, which saveSession stores as is.
        rollNumber = jsonObject.optInt("roll_number", 0);
        String parentReferralCode = jsonObject.optString("parent_referral_code", "");
        int referralRedeemed = jsonObject.optInt("referral_redeemed", 0);
        int currentReferralValue = jsonObject.optInt("current_referral_value", 0);
        String facultyCouponCode = jsonObject.optString("faculty_coupon_code", "");
        int qbTotalAttempt = jsonObject.optInt("question_bank_total_attempt", 0);
        int qbUsedAttempt = jsonObject.optInt("question_bank_used_attempt", 0);
        totalEarnedGameCredit = jsonObject.optInt("total_earned_game_credit", 0);
        int usedGameCredit = jsonObject.optInt("used_game_credit", 0);

        // getJSONArray throws if mybooks is not an array; the exception is caught and parsing goes
        // on.
        if (jsonObject.has("mybooks")) {
            try {
                JSONArray bookIdsJsonArray = jsonObject.getJSONArray("mybooks");
                String bookIdsStr = bookIdsJsonArray.toString();

            } catch (JSONException e) {

            }
        }

        String dafURL = jsonObject.optString("daf_url", "");


        // interview_day follows the same guarded pattern as location.
        if (jsonObject.has("interview_day")) {
            try {
                JSONObject interviewDayJsonObject = jsonObject.getJSONObject("interview_day");
                String interviewDayStr = interviewDayJsonObject.toString();

            } catch (JSONException e) {

            }
        }
        String optionalSubject = jsonObject.optString("optional_subject", "");
        String college = jsonObject.optString("college", "");
        String videoUrl = jsonObject.optString("video_url", "");
    }

}

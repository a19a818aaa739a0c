/*
 * A lazily created, process-wide wrapper over two SharedPreferences files. APP_PREFS holds
 * session, profile, permission and device-check values, while PREF_FIXED holds the FCM id. Every
 * setter here writes through prefs.edit().commit(), which blocks until the value is stored.
 * setLoggedIn ties login to the FCM token by reading IS_FCMID_UPDATED before it stores the login
 * flag.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.util.AppUtils;

import com.evsario.insight.AppController;

public class UserPreferences {

    public final SharedPreferences prefs;
    public final SharedPreferences fixedPrefs;
    /**
     * A single Editor over PREF_FIXED, made at construction; its changes are persisted only when
     * it is committed or applied.
     */
    public final SharedPreferences.Editor editor;

    public static UserPreferences instance;

    public UserPreferences(Context context){
        prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        fixedPrefs = context.getSharedPreferences("PREF_FIXED", Context.MODE_PRIVATE);
        editor = fixedPrefs.edit();
    }

    /**
     * The first caller's context decides where the preference files come from; the context passed
     * on later calls is ignored.
     */
    public static UserPreferences getInstance(Context context){
        if(instance == null){
            instance = new UserPreferences(context);
        }
        return instance;
    }

    public void setLastAttemptedQuizData(String data) {
        prefs.edit().putString("KEY_LAST_ATTEMPTED_QUIZ_DATA", data).commit();
    }

    public void setEverShownPermissionDialog(boolean shown){
        prefs.edit().putBoolean("EVER_SHOWN_PERMISSION_DIALOG", shown).commit();
    }

    public boolean hasEverShownPermissionDialog() {
        return prefs.getBoolean("EVER_SHOWN_PERMISSION_DIALOG", false);
    }

    public void setLoggedIn(boolean isLoggedIn){
        // While IS_FCMID_UPDATED is false, logging in with a stored FCM id sends the token before the
        // login flag is written.
        if(!prefs.getBoolean("IS_FCMID_UPDATED", false)){
            // getFcmId reads PREF_FIXED, so with no id stored there nothing is sent, and logging
            // out never sends.
            if(getFcmId() != null && isLoggedIn){
                AppUtils.sendFcmToken(AppController.instance, getFcmId());
            }
        }
        prefs.edit().putBoolean("KEY_IS_USER_LOGGED_IN", isLoggedIn).commit();
    }

    /**
     * Written by DeviceVerificationCallback together with the user key. It defaults to an empty
     * string, while most other getters here default to null.
     */
    public String getStoreCheckKey(){
        return prefs.getString("KEY_STORE_CHECK_KEY", "");
    }

    public void setToken(String token) {
        prefs.edit().putString("KEY_TOKEN", token).commit();
    }

    public String getCompleteUserDetails() {
        return prefs.getString("KEY_COMPLETE_USER_DETAILS", null);
    }

    public String getFcmId() {
        return fixedPrefs.getString("FCMID", null);
    }

    public String getFirstName() {
        return prefs.getString("KEY_FIRST_NAME", null);
    }

    public String getLastName() {
        return prefs.getString("KEY_LAST_NAME", null);
    }

    public String getMobileNumber() {
        return prefs.getString("KEY_MOBILE_NUMBER", null);
    }

    public String getUserEmail() {
        return prefs.getString("KEY_USER_EMAIL", null);
    }

    public boolean isUserLoggedIn() {
        return prefs.getBoolean("KEY_IS_USER_LOGGED_IN", false);
    }

    /**
     * Joins city and state with ", " and skips any part that is null or empty. City Pune and state
     * Maharashtra give "Pune, Maharashtra", a state alone gives just the state, and neither gives
     * an empty string.
     */
    public String getLocation(){
        String location = "";
        if(!TextUtils.isEmpty(prefs.getString("KEY_CITY", null))){
            location = prefs.getString("KEY_CITY", null);
        }
        if(!TextUtils.isEmpty(prefs.getString("KEY_STATE", null))){
            if(!TextUtils.isEmpty(location)){
                location+=", ";
            }
            location+=prefs.getString("KEY_STATE", null);
        }
        return location;
    }

    public String getUserName() {
        return prefs.getString("KEY_USER_NAME", null);
    }

    /**
     * Reads KEY_STORE_USER_KEY, which DeviceVerificationCallback stores from a successful
     * verification reply.
     */
    public String getSafetyNetResult() {
        return prefs.getString("KEY_STORE_USER_KEY", null);
    }

    public boolean hasShownRationale() {
        return prefs.getBoolean("KEY_SHOWN_RATIONALE", false);
    }

    public void setRationaleShown(boolean shown) {
        prefs.edit().putBoolean("KEY_SHOWN_RATIONALE", shown).commit();
    }
}

/*
 * Builds a PATCH request whose JSON body carries the profile. getBody lays the fields set here
 * over the user's full stored details, so the server receives a whole profile rather than only the
 * changed fields. getParams returns null because everything travels in the body, whose content
 * type matches getContentType.
 */
package app.network.request;

import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import android.text.TextUtils;

import app.storage.UserPreferences;

import com.evsario.insight.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileUpdateRequest implements HttpRequest {

    /**
     * Any of these may be null or empty, and getBody then keeps the stored value for that key.
     */
    public String firstName, lastName, fcmToken, mobile;

    public ProfileUpdateRequest(String firstName, String lastName, String mobile, String fcmToken, String city) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.mobile = mobile;
        this.fcmToken = fcmToken;
    }

    /**
     * With no fields set, getBody sends the stored details unchanged, or an empty object when
     * there are none.
     */
    public ProfileUpdateRequest(){
    }

    /**
     * Starts from the stored full user details, so fields not set here are sent as they were
     * stored.
     */
    @Override
    public HttpEntity getBody() {
        JSONObject json = new JSONObject();
        try{
            // Stored details that are missing or fail to parse leave an empty object as the base.
            if(!TextUtils.isEmpty(UserPreferences.getInstance(AppController.instance).getCompleteUserDetails())){
                json = new JSONObject(UserPreferences.getInstance(AppController.instance).getCompleteUserDetails());
            }
        }catch (JSONException je){}
        // Only non-empty fields overwrite the base, so an empty string cannot clear a stored
        // value.
        try {
            if(!TextUtils.isEmpty(firstName)){
                json.put("first_name", firstName);
            }
            if(!TextUtils.isEmpty(lastName)){
                json.put("last_name", lastName);
            }
            if(!TextUtils.isEmpty(fcmToken)){
                json.put("fcm_token", fcmToken);
            }
            if(!TextUtils.isEmpty(mobile)){
                json.put("mobile", mobile);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is the merged object's text; keys that are neither stored nor set here are not
        // sent at all.
        return new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
    }

    @Override
    public RequestParams getParams() {
        return null;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getMethod() {
        return "PATCH";
    }

    @Override
    public String getUrl() {
        return "https://api.coaching.example/apis/v1/profile";
    }
}

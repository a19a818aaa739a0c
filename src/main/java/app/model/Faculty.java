/*
 * Reads a faculty member's names, profile pictures and mobile number from a non-null JSON object,
 * each an empty string when its key is missing.
 */
package app.model;

import org.json.JSONObject;

public class Faculty {

    public String firstName;
    public String lastName;
    public String profilePic;
    public String profilePicThumbnail;
    public String mobile;

    public Faculty(JSONObject facultyJson) {
        firstName = facultyJson.optString("first_name", "");
        lastName = facultyJson.optString("last_name", "");
        profilePic = facultyJson.optString("profile_pic", "");
        profilePicThumbnail = facultyJson.optString("profile_pic_thumbnail", "");
        mobile = facultyJson.optString("mobile", "");
    }
}

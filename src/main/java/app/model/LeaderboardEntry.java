/*
 * A leaderboard row read from JSON, with empty strings and 0 for missing keys.
 */
package app.model;

import org.json.JSONObject;

/**
 * One row of the daily quiz leaderboard.
 */
public class LeaderboardEntry {

    public String imageUrl;
    public String fallbackImageUrl;
    public String firstName;
    public String lastName;
    public int gameCredits;

    public LeaderboardEntry(JSONObject entryJson) {
        // The thumbnail is the main image, and the full profile picture is kept as the fallback.
        imageUrl = entryJson.optString("profile_pic_thumbnail", "");
        fallbackImageUrl = entryJson.optString("profile_pic", "");
        firstName = entryJson.optString("first_name", "");
        lastName = entryJson.optString("last_name", "");
        gameCredits = entryJson.optInt("total_earned_game_credit", 0);
    }
}

/*
 * Shows the signed-in user's name, phone, email, location and profile picture, and offers logout
 * and a link to the editing screen. onCreate binds the views and wires the logout dialog and the
 * edit button. onResume fills the views each time the screen becomes visible, so changes saved on
 * the editing screen show up on return. Logout signs out of Google, clears Checkout data and
 * reports "-1" through sendFcmToken. It then wipes the stored preferences and saved videos and
 * restarts at the splash screen in a fresh task.
 */
package com.evsario.insight.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.util.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.razorpay.Checkout;
import com.evsario.insight.AppController;
import com.evsario.insight.R;

import app.ui.activity.BaseActivity;
import app.db.DatabaseManager;
import app.storage.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the signed-in user's profile from userPrefs and offers logout and profile editing.
 */
public class UserInfoActivity extends BaseActivity {

    /**
     * Both name views get the same full name in onResume. All six view fields stay null until
     * onCreate has run findViewById.
     */
    public TextView userNameView;
    public TextView userNameView2;
    public TextView phoneView;
    public TextView emailView;
    public TextView locationView;
    /**
     * Shows the thumbnail, else the full profile picture, else the ic_user drawable.
     */
    public ImageView profileImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_user_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is blanked so the toolbar shows only the up arrow. Its click reaches
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        userNameView = findViewById(R.id.tvUserName);
        userNameView2 = findViewById(R.id.tvUserName2);
        phoneView = findViewById(R.id.tvPhone);
        emailView = findViewById(R.id.tvEmail);
        locationView = findViewById(R.id.tvLocation);
        profileImageView = findViewById(R.id.ivProfile);

        // Logout asks for confirmation first. Cancel only dismisses the dialog, and OK runs the
        // sign-out steps.
        findViewById(R.id.llLogout).setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(UserInfoActivity.this, R.style.AppCompatAlertDialogStyle);
            builder.setCancelable(true);
            builder.setMessage(getString(R.string.message_relogin));

            builder.setNegativeButton(getString(R.string.label_cancel), (dialog, which) -> dialog.dismiss());
            builder.setPositiveButton(getString(R.string.label_ok), (dialog, which) -> {
                // The Google sign-out and Checkout clearing share one try block. An exception
                // skips the rest of that block but never the local cleanup that follows it.
                try {
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
                    GoogleSignIn.getClient(UserInfoActivity.this, gso).signOut();
                    Checkout.clearUserData(UserInfoActivity.this);
                } catch (Exception ignored) {
                }

                // The fixed value "-1" goes through sendFcmToken before the preferences are wiped
                // on the next line.
                AppUtils.sendFcmToken(AppController.instance, "-1");
                // commit() writes synchronously, so the cleared preferences are saved before the
                // splash screen starts.
                UserPreferences.getInstance(AppController.instance).prefs.edit().clear().commit();
                // Saved videos are removed through the database manager's runOperation helper.
                DatabaseManager.getInstance(AppController.instance).runOperation(DatabaseManager::clearSavedVideos, true, true);
                Intent intent = new Intent(UserInfoActivity.this, SplashActivity.class);
                // NEW_TASK with CLEAR_TASK drops this activity and the rest of its task, so Back
                // cannot return to the profile after logout. The launch also carries USER_STATUS
                // set to LOGGED_OUT.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("USER_STATUS", "LOGGED_OUT");
                startActivity(intent);
                dialog.dismiss();
            });

            AlertDialog alertDialog = builder.create();
            // An exception from show() is swallowed so the click handler does not crash.
            try {
                alertDialog.show();
            } catch (Exception ignored) {
            }
            // The dialog window's current attributes are copied first so only width and height
            // change. The width becomes MATCH_PARENT and the height wraps its content.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = alertDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        });

        // No result is expected back. onResume re-reads userPrefs, so edits appear when this
        // screen returns.
        findViewById(R.id.ivEditProfile).setOnClickListener(v -> {
            Intent intent = new Intent(this, EditUserInfoActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Reads every value from userPrefs on each resume, not only at creation, so edits made on
     * EditUserInfoActivity appear without a result callback.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The full name is the first name plus a space and the last name, used only when the last
        // name is non-empty. For example, "first" and "" gives "first", while "first" and "last"
        // gives "first last".
        String userName = userPrefs.getFirstName();
        if (!TextUtils.isEmpty(userPrefs.getLastName())) {
            userName = new StringBuilder(userName).append(" ").append(userPrefs.getLastName()).toString();
        }
        userNameView.setText(userName);
        userNameView2.setText(userName);
        phoneView.setText(userPrefs.getMobileNumber());
        emailView.setText(userPrefs.getUserEmail());
        locationView.setText(userPrefs.getLocation());

        // When the stored details JSON is empty, parsing is skipped and the image view keeps
        // whatever it already showed.
        String userJson = userPrefs.getCompleteUserDetails();
        if (!TextUtils.isEmpty(userJson)) {

            try {

                // Every value starts as "" or 0. The opt* calls keep that default when a key is
                // missing or cannot be converted.
                String userId = "";
                String referralCode = "";
                String facultyReferralCode = "";
                String jsonUserName = "";
                String firstName = "";
                String lastName = "";
                String email = "";
                String sex = "";
                String city = "";
                String state = "";
                String country = "";
                String location = "";
                String idProof = "";
                String address = "";
                int kycVerified = 0;
                String profilePic = "";
                String thumbnail = "";
                String birthDay = "";
                String mobile = "";
                int emailVerified = 0;
                int numberVerified = 0;
                String otp = "";
                String otpTime = "";
                int admin = 0;
                int moderator = 0;
                int faculty = 0;
                String facultyDesc = "";
                String created = "";
                int promoIncorrectRetry = 0;
                int rollNumber = 0;
                String parentReferralCode = "";
                int referralRedeemed = 0;
                int currentReferralValue = 0;
                String facultyCouponCode = "";
                int questionBankTotalAttempt = 0;
                int questionBankUsedAttempt = 0;
                int totalEarnedGameCredit = 0;
                int usedGameCredit = 0;
                String mybooks = "";
                String dafUrl = "";
                String interviewDay = "";
                String optionalSubject = "";
                String college = "";
                String videoUrl = "";

                // Malformed JSON throws here and lands in the empty catch at the end. The text
                // views set above stay, and the picture step is skipped.
                JSONObject jsonObject = new JSONObject(userJson);
                mybooks = jsonObject.toString();

                userId = jsonObject.optString("id", "");
                referralCode = jsonObject.optString("referral_code", "");
                facultyReferralCode = jsonObject.optString("faculty_referral_code", "");
                jsonUserName = jsonObject.optString("user_name", "");
                firstName = jsonObject.optString("first_name", "");
                lastName = jsonObject.optString("last_name", "");
                email = jsonObject.optString("email", "");
                sex = jsonObject.optString("sex", "");
                city = jsonObject.optString("city", "");
                state = jsonObject.optString("state", "");
                country = jsonObject.optString("country", "");

                // location is taken only when it is a nested object. Otherwise getJSONObject
                // throws, the local catch leaves "", and parsing goes on.
                if(jsonObject.has("location"))
                    try{location = jsonObject.getJSONObject("location").toString();}catch (JSONException e){}

                idProof = jsonObject.optString("id_proof", "");
                address = jsonObject.optString("address", "");
                kycVerified = jsonObject.optInt("kyc_verified", 0);
                profilePic = jsonObject.optString("profile_pic", "");
                thumbnail = jsonObject.optString("profile_pic_thumbnail", "");

                // birth_day follows the same rule: a nested object or "".
                if(jsonObject.has("birth_day"))
                    try{birthDay = jsonObject.getJSONObject("birth_day").toString();}catch (JSONException e){}

                mobile = jsonObject.optString("mobile", "");
                emailVerified = jsonObject.optInt("email_verified", 0);
                numberVerified = jsonObject.optInt("number_verified", 0);
                otp = jsonObject.optString("otp", "");
                otpTime = jsonObject.optString("otp_time", "");
                admin = jsonObject.optInt("admin", 0);
                moderator = jsonObject.optInt("moderator", 0);
                faculty = jsonObject.optInt("faculty", 0);
                facultyDesc = jsonObject.optString("faculty_desc", "");
                created = jsonObject.optString("created", "");
                promoIncorrectRetry = jsonObject.optInt("promo_incorrect_retry", 0);
                rollNumber = jsonObject.optInt("roll_number", 0);
                parentReferralCode = jsonObject.optString("parent_referral_code", "");
                referralRedeemed = jsonObject.optInt("referral_redeemed", 0);
                currentReferralValue = jsonObject.optInt("current_referral_value", 0);
                facultyCouponCode = jsonObject.optString("faculty_coupon_code", "");
                questionBankTotalAttempt = jsonObject.optInt("question_bank_total_attempt", 0);
                questionBankUsedAttempt = jsonObject.optInt("question_bank_used_attempt", 0);
                totalEarnedGameCredit = jsonObject.optInt("total_earned_game_credit", 0);
                usedGameCredit = jsonObject.optInt("used_game_credit", 0);

                // mybooks is replaced only when it is a JSON array. Otherwise it keeps the
                // whole-object string set just after parsing.
                if(jsonObject.has("mybooks"))
                    try{mybooks = jsonObject.getJSONArray("mybooks").toString();}catch (JSONException e){}

                dafUrl = jsonObject.optString("daf_url", "");

                if(jsonObject.has("interview_day"))
                    try{interviewDay = jsonObject.getJSONObject("interview_day").toString();}catch (JSONException e){}

                optionalSubject = jsonObject.optString("optional_subject", "");
                college = jsonObject.optString("college", "");
                videoUrl = jsonObject.optString("video_url", "");

                // The thumbnail is preferred, with profile_pic used only when the thumbnail is
                // empty.
                String picture = thumbnail;
                if (TextUtils.isEmpty(picture)) picture = profilePic;

                if(!TextUtils.isEmpty(picture)){
                    RequestOptions options = new RequestOptions();
                    options.placeholder(R.drawable.ic_user);
                    // Glide shows ic_user while the image loads and ties the request to this
                    // activity's lifecycle.
                    Glide.with(this).load(picture).apply(options).into(profileImageView);
                }else {
                    // With no picture URL at all, the placeholder is set directly and no load is
                    // started.
                    profileImageView.setImageResource(R.drawable.ic_user);
                }


            } catch (JSONException e) {
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish(); // Close activity when toolbar back arrow is clicked
            // Returning true marks the up-arrow event as handled. Every other item goes to the
            // superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

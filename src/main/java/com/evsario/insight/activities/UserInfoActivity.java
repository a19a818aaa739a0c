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
 * Shows the signed-in user's profile from sessionStore and offers logout and profile editing.
 */
public class UserInfoActivity extends BaseActivity {

    public TextView userNameView;
    public TextView userNameView2;
    public TextView phoneView;
    public TextView emailView;
    public TextView locationView;
    public ImageView profileImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        userNameView = findViewById(R.id.tvUserName);
        userNameView2 = findViewById(R.id.tvUserName2);
        phoneView = findViewById(R.id.tvPhone);
        emailView = findViewById(R.id.tvEmail);
        locationView = findViewById(R.id.tvLocation);
        profileImageView = findViewById(R.id.ivProfile);

        // Logout asks for confirmation first. Only the OK button clears local state and restarts
        // at SplashActivity.
        findViewById(R.id.llLogout).setOnClickListener(v -> {
            AlertDialog.Builder Dialog = new AlertDialog.Builder(UserInfoActivity.this, R.style.AppCompatAlertDialogStyle);
            Dialog.setCancelable(true);
            Dialog.setMessage(getString(R.string.message_relogin));

            Dialog.setNegativeButton(getString(R.string.label_cancel), (dialog, which) -> dialog.dismiss());
            Dialog.setPositiveButton(getString(R.string.label_ok), (dialog, which) -> {
                // Google and Razorpay sign-out failures are swallowed so that the local cleanup
                // below always runs.
                try {
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
                    GoogleSignIn.getClient(UserInfoActivity.this, gso).signOut();
                    Checkout.clearUserData(UserInfoActivity.this);
                } catch (Exception ignored) {
                }

                AppUtils.sendFcmToken(AppController.instance, "-1");
                // commit() writes synchronously, so the preferences are already empty when
                // SplashActivity starts.
                UserPreferences.getInstance(AppController.instance).prefs.edit().clear().commit();
                DatabaseManager.getInstance(AppController.instance).runOperation(DatabaseManager::clearSavedVideos, true, true);
                Intent intent = new Intent(UserInfoActivity.this, SplashActivity.class);
                // CLEAR_TASK with NEW_TASK removes this screen and everything under it, so Back
                // cannot return to a logged-out profile.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Lets SplashActivity know that this launch follows a logout.
                intent.putExtra("USER_STATUS", "LOGGED_OUT");
                startActivity(intent);
                dialog.dismiss();
            });

            AlertDialog alertDialog = Dialog.create();
            try {
                alertDialog.show();
            } catch (Exception ignored) {
            }
            // The width and height are applied after show(), once the dialog window has its
            // attributes. The dialog spans the screen width and wraps its content height.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = alertDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        });

        // No result is expected back. onResume re-reads sessionStore, so edits appear when this
        // screen returns.
        findViewById(R.id.ivEditProfile).setOnClickListener(v -> {
            Intent intent = new Intent(this, EditUserInfoActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Runs on every return to this screen, not only the first time, so the views always reflect
     * the current session values.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The last name is appended with one space only when it is non-empty. For example, "A" and
        // "B" give "A B", and "A" with an empty last name gives "A".
        String userName = userPrefs.getFirstName();
        if (!TextUtils.isEmpty(userPrefs.getLastName())) {
            userName = new StringBuilder(userName).append(" ").append(userPrefs.getLastName()).toString();
        }
        userNameView.setText(userName);
        userNameView2.setText(userName);
        phoneView.setText(userPrefs.getMobileNumber());
        emailView.setText(userPrefs.getUserEmail());
        locationView.setText(userPrefs.getLocation());

        // The full user JSON is only used here to pick the profile image. When it is empty, the
        // image keeps whatever it last showed.
        String userJson = userPrefs.getCompleteUserDetails();
        if (!TextUtils.isEmpty(userJson)) {

            // If userJson is malformed, the constructor throws. The exception is swallowed, the
            // text views set above remain, and the image is left unchanged.
            try {

                String user_id = "";
                String referral_code = "";
                String faculty_referral_code = "";
                String user_name = "";
                String first_name = "";
                String last_name = "";
                String email = "";
                String sex = "";
                String city = "";
                String state = "";
                String country = "";
                String location = "";
                String id_proof = "";
                String address = "";
                int kyc_verified = 0;
                String profile_pic = "";
                String thumbnail = "";
                String birth_day = "";
                String mobile = "";
                int email_verified = 0;
                int number_verified = 0;
                String otp = "";
                String otp_time = "";
                int admin = 0;
                int moderator = 0;
                int faculty = 0;
                String faculty_desc = "";
                String created = "";
                int promo_incorrect_retry = 0;
                int roll_number = 0;
                String parent_referral_code = "";
                int referral_redeemed = 0;
                int current_referral_value = 0;
                String faculty_coupon_code = "";
                int question_bank_total_attempt = 0;
                int question_bank_used_attempt = 0;
                int total_earned_game_credit = 0;
                int used_game_credit = 0;
                String mybooks = "";
                String daf_url = "";
                String interview_day = "";
                String optional_subject = "";
                String college = "";
                String video_url = "";

                JSONObject jsonObject = new JSONObject(userJson);
                // mybooks starts as the whole user JSON. It is replaced only when a "mybooks" key
                // holds an array.
                mybooks = jsonObject.toString();

                // Every optString/optInt falls back to "" or 0 when its key is missing.
                user_id = jsonObject.optString("id", "");
                referral_code = jsonObject.optString("referral_code", "");
                faculty_referral_code = jsonObject.optString("faculty_referral_code", "");
                user_name = jsonObject.optString("user_name", "");
                first_name = jsonObject.optString("first_name", "");
                last_name = jsonObject.optString("last_name", "");
                email = jsonObject.optString("email", "");
                sex = jsonObject.optString("sex", "");
                city = jsonObject.optString("city", "");
                state = jsonObject.optString("state", "");
                country = jsonObject.optString("country", "");

                // Nested objects are kept as JSON text. A key that holds a non-object throws here
                // and the value stays "".
                if(jsonObject.has("location"))
                    try{location = jsonObject.getJSONObject("location").toString();}catch (JSONException e){}

                id_proof = jsonObject.optString("id_proof", "");
                address = jsonObject.optString("address", "");
                kyc_verified = jsonObject.optInt("kyc_verified", 0);
                profile_pic = jsonObject.optString("profile_pic", "");
                thumbnail = jsonObject.optString("profile_pic_thumbnail", "");

                if(jsonObject.has("birth_day"))
                    try{birth_day = jsonObject.getJSONObject("birth_day").toString();}catch (JSONException e){}

                mobile = jsonObject.optString("mobile", "");
                email_verified = jsonObject.optInt("email_verified", 0);
                number_verified = jsonObject.optInt("number_verified", 0);
                otp = jsonObject.optString("otp", "");
                otp_time = jsonObject.optString("otp_time", "");
                admin = jsonObject.optInt("admin", 0);
                moderator = jsonObject.optInt("moderator", 0);
                faculty = jsonObject.optInt("faculty", 0);
                faculty_desc = jsonObject.optString("faculty_desc", "");
                created = jsonObject.optString("created", "");
                promo_incorrect_retry = jsonObject.optInt("promo_incorrect_retry", 0);
                roll_number = jsonObject.optInt("roll_number", 0);
                parent_referral_code = jsonObject.optString("parent_referral_code", "");
                referral_redeemed = jsonObject.optInt("referral_redeemed", 0);
                current_referral_value = jsonObject.optInt("current_referral_value", 0);
                faculty_coupon_code = jsonObject.optString("faculty_coupon_code", "");
                question_bank_total_attempt = jsonObject.optInt("question_bank_total_attempt", 0);
                question_bank_used_attempt = jsonObject.optInt("question_bank_used_attempt", 0);
                total_earned_game_credit = jsonObject.optInt("total_earned_game_credit", 0);
                used_game_credit = jsonObject.optInt("used_game_credit", 0);

                if(jsonObject.has("mybooks"))
                    try{mybooks = jsonObject.getJSONArray("mybooks").toString();}catch (JSONException e){}

                daf_url = jsonObject.optString("daf_url", "");

                if(jsonObject.has("interview_day"))
                    try{interview_day = jsonObject.getJSONObject("interview_day").toString();}catch (JSONException e){}

                optional_subject = jsonObject.optString("optional_subject", "");
                college = jsonObject.optString("college", "");
                video_url = jsonObject.optString("video_url", "");

                // The thumbnail is preferred, then the full picture, then the placeholder
                // drawable.
                String dp = thumbnail;
                if (TextUtils.isEmpty(dp)) dp = profile_pic;

                if(!TextUtils.isEmpty(dp)){
                    RequestOptions options = new RequestOptions();
                    // The placeholder shows while Glide loads, and it is the only image if loading
                    // never completes.
                    options.placeholder(R.drawable.ic_user);
                    Glide.with(this).load(dp).apply(options).into(profileImageView);
                }else {
                    // This reset is needed because onResume runs again after editing. Without it,
                    // a removed picture would keep showing the old image.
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
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

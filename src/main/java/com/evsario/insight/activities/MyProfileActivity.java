/*
 * Shows the user's profile: a header with name, location, coin count and picture read from
 * userPrefs, above a two-page tab pager for the user's courses and test series. showProfile
 * redraws the header on every onResume. Tapping the coin count or its icon calls fetchProfile,
 * which requests the profile from the server, calls saveSession on a successful response and then
 * redraws through reloadProfile. While a request is running, the progress bar is visible in place
 * of the coin text, and that visibility is what blocks a second request.
 */
package com.evsario.insight.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.util.AppUtils;
import app.ui.activity.BaseActivity;
import app.ui.fragment.CoursesFragment;
import app.ui.fragment.MyTestSeriesFragment;
import app.network.request.ProfileRequest;
import app.network.response.BaseResponse;
import app.network.response.RefResponse;
import app.net.ApiResponseHandler;

import com.google.android.material.tabs.TabLayout;
import com.evsario.insight.AppController;
import com.evsario.insight.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends BaseActivity {

    public ProfilePagerAdapter pagerAdapter;
    public ImageView profileImage;
    public TextView nameView;
    public TextView addressView;
    public TextView coinsView;
    public ImageView coinsIcon;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        profileImage = findViewById(R.id.ivProfile);
        nameView = findViewById(R.id.tvName);
        addressView = findViewById(R.id.tvAddress);
        coinsView = findViewById(R.id.tvCoins);
        coinsIcon = findViewById(R.id.ivCoins);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        progressBar = findViewById(R.id.pbRefresh);

        tabLayout.setupWithViewPager(viewPager);

        // With only two pages, a limit of 2 keeps both fragments alive when the user swipes
        // between them.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
        // The order of addFragment calls sets the tab order: courses first, then test series.
        pagerAdapter.addFragment(new CoursesFragment(), getString(R.string.label_my_courses));
        pagerAdapter.addFragment(new MyTestSeriesFragment(), getString(R.string.label_my_test_series));
        viewPager.setAdapter(pagerAdapter);

        // MULTIPLY tints the indeterminate spinner with the primary color.
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColor(this, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        coinsView.setOnClickListener((v) -> {
            fetchProfile();
        });

        coinsIcon.setOnClickListener((v) -> {
            fetchProfile();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        if (id == R.id.action_settings) {
            startActivity(new Intent(MyProfileActivity.this, UserInfoActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        showProfile();
    }

    public final void fetchProfile() {
        // A visible progress bar means a request is already running, so repeated taps do nothing
        // until it ends.
        if(progressBar.getVisibility() == View.VISIBLE)
            return;

        progressBar.setVisibility(View.VISIBLE);
        // INVISIBLE, rather than GONE, keeps the coin text's space in the layout while the spinner
        // is shown.
        coinsView.setVisibility(View.INVISIBLE);

        ProfileRequest req = new ProfileRequest();
        AppController.getRequestClient().execute(AppController.instance, req, new ApiResponseHandler.ResponseCallback() {

            @Override
            public void onFailure(BaseResponse resp) {
                // On failure the spinner and coin text are restored only while the activity is
                // still alive.
                if(isFinishing())
                    return;

                progressBar.setVisibility(View.GONE);
                coinsView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(String json) {
                // Status 0 is treated as success, and the result is then cast to RefResponse, so
                // parseResponse must return that type for this key in that case.
                BaseResponse resp = AppUtils.parseResponse("GetProfileParams", json);

                if(resp.status == 0) {
                    ((RefResponse) resp).ref.saveSession();

                    // reloadProfile runs before the isFinishing check below, but showProfile
                    // performs its own isFinishing check.
                    reloadProfile(MyProfileActivity.this);
                }

                if(isFinishing())
                    return;

                progressBar.setVisibility(View.GONE);
                coinsView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Static entry point that redraws the given instance's header.
     */
    public static void reloadProfile(MyProfileActivity activity) {
        activity.showProfile();
    }

    public final void showProfile() {
        if(isFinishing())
            return;

        // Resetting the spinner and coin text here also ends the loading state whenever the header
        // is redrawn.
        progressBar.setVisibility(View.GONE);
        coinsView.setVisibility(View.VISIBLE);

        String name = userPrefs.getFirstName();
        if(!TextUtils.isEmpty(userPrefs.getLastName()))
            name += " "+userPrefs.getLastName();
        nameView.setText(name);

        // The address line comes from userPrefs.getLocation, not from the location object in the
        // stored JSON.
        addressView.setText(userPrefs.getLocation());

        String profile = userPrefs.getCompleteUserDetails();
        if(!TextUtils.isEmpty(profile)) {
            try {
                JSONObject jObject = new JSONObject(profile);

                String id = jObject.optString("id", "");
                String referralCode = jObject.optString("referral_code", "");
                String facultyReferralCode = jObject.optString("faculty_referral_code", "");
                String userName = jObject.optString("user_name", "");
                String firstName = jObject.optString("first_name", "");
                String lastName = jObject.optString("last_name", "");
                String email = jObject.optString("email", "");
                String sex = jObject.optString("sex", "");
                String city = jObject.optString("city", "");
                String state = jObject.optString("state", "");
                String country = jObject.optString("country", "");

                String location = null;
                if(jObject.has("location")) {
                    try {
                        JSONObject locationObj = jObject.getJSONObject("location");

                        // Object JSON
                        location = locationObj.toString();

                    } catch (JSONException e) {
                    }
                }

                String idProof = jObject.optString("id_proof", "");
                String address = jObject.optString("address", "");
                int kycVerified = jObject.optInt("kyc_verified", 0);
                String profilePic = jObject.optString("profile_pic", "");
                String profilePicThumbnail = jObject.optString("profile_pic_thumbnail", "");

                String dob = null;
                if(jObject.has("birth_day")) {
                    try {
                        JSONObject dobObj = jObject.getJSONObject("birth_day");

                        // Object JSON
                        dob = dobObj.toString();

                    } catch (JSONException e) {
                    }
                }

                String mobile = jObject.optString("mobile", "");
                int emailVerified = jObject.optInt("email_verified", 0);
                int numberVerified = jObject.optInt("number_verified", 0);
                String otp = jObject.optString("otp", "");
                String otpTime = jObject.optString("otp_time", "");
                int admin = jObject.optInt("admin", 0);
                int moderator = jObject.optInt("moderator", 0);
                int faculty = jObject.optInt("faculty", 0);
                String facultyDesc = jObject.optString("faculty_desc", "");
                String created = jObject.optString("created", "");
                int attempt = jObject.optInt("promo_incorrect_retry", 0);
                int rollNumber = jObject.optInt("roll_number", 0);
                String parentReferralCode = jObject.optString("parent_referral_code", "");
                int referralRedeemed = jObject.optInt("referral_redeemed", 0);
                int currentReferralValue = jObject.optInt("current_referral_value", 0);
                String facultyCouponCode = jObject.optString("faculty_coupon_code", "");
                int questionBankTotalAttempts = jObject.optInt("question_bank_total_attempt", 0);
                int questionBankUsedAttempts = jObject.optInt("question_bank_used_attempt", 0);
                int totalEarnedGameCredit = jObject.optInt("total_earned_game_credit", 0);
                int usedGameCredit = jObject.optInt("used_game_credit", 0);

                // Shows the total earned credit, not earned minus used; e.g. 120 earned and 30
                // used still shows "120 coins". The count is only set when the stored profile is
                // non-empty and parses.
                coinsView.setText(totalEarnedGameCredit+" coins");

                String myBooks = null;
                if(jObject.has("mybooks")) {
                    try {
                        JSONArray myBooksArr = jObject.getJSONArray("mybooks");

                        // JSON Array
                        myBooks = myBooksArr.toString();

                    } catch (JSONException e) {
                    }
                }

                String dafUrl = jObject.optString("daf_url", "");

                String interviewDay = null;
                if(jObject.has("interview_day")) {
                    try {
                        JSONObject interviewDayObj = jObject.getJSONObject("interview_day");

                        // Object JSON
                        interviewDay = interviewDayObj.toString();

                    } catch (JSONException e) {
                    }
                }

                String optionalSubject = jObject.optString("optional_subject", "");
                String college = jObject.optString("college", "");
                String videoUrl = jObject.optString("video_url", "");

                // Set Profile Pic
                if(!TextUtils.isEmpty(profilePicThumbnail))
                    profilePic = profilePicThumbnail;

                // The thumbnail URL wins over the full picture URL; with neither, the default user
                // icon is set directly.
                if(!TextUtils.isEmpty(profilePic)) {
                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions.placeholder(R.drawable.ic_user);

                    Glide.with(this)
                            .load(profilePic)
                            .apply(requestOptions)
                            .into(profileImage);

                } else {
                    profileImage.setImageResource(R.drawable.ic_user);
                }

            } catch (JSONException e) {
            }
        }
    }

    /**
     * Keeps page fragments and titles in two parallel lists filled only through addFragment.
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state;
     * the other page stays at most started.
     */
    public static class ProfilePagerAdapter extends FragmentPagerAdapter {

        public ArrayList<Fragment> fragments = new ArrayList<>();
        public ArrayList<String> pageTitles = new ArrayList<>();

        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Adding both values in one call keeps the two lists the same length, so a position
         * indexes matching entries.
         */
        public void addFragment(Fragment fragment, String pageTitle) {
            fragments.add(fragment);
            pageTitles.add(pageTitle);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position past the title list gives "Unknown" instead of throwing.
            if(pageTitles != null && pageTitles.size() > position)
                return pageTitles.get(position);

            return "Unknown";
        }

        @Override
        public int getCount() {
            // The page count comes from the fragment list alone.
            return (fragments != null) ? fragments.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            // There is no bounds check, so position must be below the count getCount() returns.
            return fragments.get(position);
        }
    }
}

/*
 * Runs the app's main screen: a navigation drawer, a radio-button tab bar whose selection swaps
 * fragments inside one container, and a flexible in-app update check. Drawer items, the header and
 * a few shortcut views either check a tab button or start another activity; tab-bar changes go to
 * a MainTabChangeListener built with this activity. showTab hides the current fragment and adds or
 * shows the requested one, and it records the visit order in tabStack so onBackPressed can step
 * back through earlier tabs. onResume refreshes the drawer header from userPrefs each time the
 * screen returns. The update listener built in the constructor is registered once a flexible
 * update flow starts and is unregistered in onDestroy.
 */
package com.evsario.insight.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.activity.BaseActivity;
import app.ui.activity.MainTabChangeListener;
import app.ui.fragment.CourseListFragment;
import app.ui.fragment.HomeFragment;
import app.ui.fragment.TestSeriesListFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.evsario.insight.R;
import com.evsario.insight.services.SyncIntentService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public View contentView;                 //content view
    public TextView titleView;

    public ImageView profileImage;
    public TextView nameView;
    public TextView emailView;
    public int actionBarSize;

    public RadioGroup tabGroup;
    /**
     * Fragment tags of visited tabs, with the newest last; showTab moves a tag to the end rather
     * than adding it twice, and onBackPressed pops from the end.
     */
    public ArrayList<String> tabStack = new ArrayList<>();
    public int tabIndex;

    public AppUpdateManager appUpdateManager;
    // Create a listener to track request state updates.
    public InstallStateUpdatedListener updateListener;

    /**
     * Static, so other code can ask whether a main screen exists without holding a reference;
     * onCreate sets it and onDestroy clears it.
     */
    public static boolean active = false;

    /**
     * The listener is created once per instance, so the object registered in the update callback
     * is the same one onDestroy unregisters; it reacts only when the download has finished.
     */
    public MainActivity(){
        updateListener = state -> {
            if ( state.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateSnackbar();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        setContentView(R.layout.activity_main);

        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        // resolveAttribute turns the theme attribute into a dimension resource id, and
        // getDimensionPixelSize converts that resource into pixels for this screen's density.
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        actionBarSize = getResources().getDimensionPixelSize(tv.resourceId);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // Header index 0 holds the profile picture, name and email views that onResume fills.
        View headerView = navigationView.getHeaderView(0);
        contentView = findViewById(R.id.clMain);
        titleView = findViewById(R.id.tvTitle);

        profileImage = headerView.findViewById(R.id.ivProfile);
        nameView = headerView.findViewById(R.id.tvName);
        emailView = headerView.findViewById(R.id.tvEmail);

        headerView.setOnClickListener(v -> {
            drawerLayout.closeDrawers();

            Intent i = new Intent(MainActivity.this, MyProfileActivity.class);
            // Request code 101 is what onActivityResult checks to switch tabs based on the profile
            // screen's result; the dashboard menu item and the dashboard view use the same code.
            startActivityForResult(i, 101);
        });

        navigationView.getMenu().findItem(R.id.nav_home).setOnMenuItemClickListener(menuItem -> {
            // Checking the radio button, rather than switching fragments here, sends the change
            // through the tab group's listener, so the drawer and the tab bar select tabs the same
            // way.
            tabGroup.check(R.id.rbHome);
            drawerLayout.closeDrawers();

            return true;
        });

        navigationView.getMenu().findItem(R.id.nav_courses).setOnMenuItemClickListener(menuItem -> {
            tabGroup.check(R.id.rbCourses);
            drawerLayout.closeDrawers();

            return true;
        });

        navigationView.getMenu().findItem(R.id.nav_test_series).setOnMenuItemClickListener(menuItem -> {
            tabGroup.check(R.id.rbTestSeries);
            drawerLayout.closeDrawers();

            return true;
        });

        navigationView.getMenu().findItem(R.id.nav_news).setOnMenuItemClickListener(menuItem -> {
            drawerLayout.closeDrawers();

            startActivity(new Intent(MainActivity.this, NewsActivity.class));

            return true;
        });

        navigationView.getMenu().findItem(R.id.nav_dashboard).setOnMenuItemClickListener(menuItem -> {
            drawerLayout.closeDrawers();

            Intent i = new Intent(MainActivity.this, MyProfileActivity.class);
            startActivityForResult(i, 101);

            return true;
        });

        navigationView.getMenu().findItem(R.id.nav_setting).setOnMenuItemClickListener(menuItem -> {
            drawerLayout.closeDrawers();

            startActivity(new Intent(MainActivity.this, UserInfoActivity.class));

            return true;
        });

        navigationView.getMenu().findItem(R.id.nav_contact_us).setOnMenuItemClickListener(menuItem -> {
            drawerLayout.closeDrawers();

            String contactPhone = "5550100123";

            String uri = "tel:" + contactPhone.trim();
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is involved.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            startActivity(intent);

            return true;
        });

        findViewById(R.id.fabExpand).setOnClickListener(v -> drawerLayout.openDrawer(navigationView));

        findViewById(R.id.viewNews).setOnClickListener(v -> startActivity(new Intent(MainActivity.this, NewsActivity.class)));
        findViewById(R.id.viewDashboard).setOnClickListener(v -> {
            Intent i = new Intent(MainActivity.this, MyProfileActivity.class);
            startActivityForResult(i, 101);

        });

        tabGroup = findViewById(R.id.rgHome);
        tabGroup.setOnCheckedChangeListener(new MainTabChangeListener(this));

        // Starts on the home tab unless the launching intent carries EXTRA_DEFAULT_TAB.
        checkDefaultTab(R.id.rbHome);

        appUpdateManager = AppUpdateManagerFactory.create(this);

        // Request the update info for this package.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // React to the update info once it is available.
        OnSuccessListener<AppUpdateInfo> updateInfoListener = info -> {
            // A download finished in an earlier session is offered for install straight away
            // instead of starting a new flow.
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateSnackbar();
            } else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE || info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    // The flexible type lets the user keep using the app while the download runs;
                    // the listener is registered only after the flow starts, and it then reports
                    // when the download is done.
                    appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, MainActivity.this, 102);
                    appUpdateManager.registerListener(updateListener);
                } catch (IntentSender.SendIntentException e) {
                    // the update flow could not be started
                }
            }
        };
        appUpdateInfoTask.addOnSuccessListener(updateInfoListener);

        // The sync service is started again each time this activity is created.
        startService(new Intent(MainActivity.this, SyncIntentService.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The last name is appended with a separating space only when it is non-empty, e.g. first
        // "<first>" and empty last gives "<first>", not "<first> ".
        String name = userPrefs.getFirstName();
        if(!TextUtils.isEmpty(userPrefs.getLastName()))
            name += " "+userPrefs.getLastName();
        nameView.setText(name);

        emailView.setText(userPrefs.getUserEmail());

        // Missing keys in the stored profile JSON fall back to "" or 0 through optString and
        // optInt; of the values read, only the two picture fields change the views here.
        String profile = userPrefs.getCompleteUserDetails();
        if(!TextUtils.isEmpty(profile)) {
            try {
                JSONObject jObject = new JSONObject(profile);

                String userId = jObject.optString("id", "");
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
                // has() only checks presence; if the value is not a JSON object, getJSONObject
                // throws, the exception is caught and location stays null.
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

                // The thumbnail URL is preferred when present; with neither URL the default user
                // icon is set directly, and with a URL Glide shows that icon as a placeholder
                // until the image loads.
                if(!TextUtils.isEmpty(profilePic)) {
                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions.placeholder(R.drawable.ic_user);

                    Glide.with(MainActivity.this)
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

    @Override
    public void onBackPressed() {
        // With one tab or none recorded there is no earlier tab to return to, so the default back
        // handling takes over.
        if(tabStack == null || tabStack.size() <= 1) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        // The popped tab's fragment is removed, not hidden, so a later showTab for it creates a
        // fresh instance. Example: stack [home, courses] removes the courses fragment, leaves
        // [home] and checks rbHome.
        String title = tabStack.remove(tabStack.size()-1);
        Fragment tabFragment = getSupportFragmentManager().findFragmentByTag(title);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (tabFragment != null) {
            ft.remove(tabFragment);
        }

        // The new top is read after the pop; the loop guard above ensures at least one entry
        // remains.
        title = tabStack.get(tabStack.size()-1);
        ft.commit();

        int checkedId = R.id.rbHome;
        // Any title other than courses and test-series selects the home button.
        switch (title) {
            default:
            case "home":
                checkedId = R.id.rbHome;
                break;

            case "courses":
                checkedId = R.id.rbCourses;
                break;

            case "test-series":
                checkedId = R.id.rbTestSeries;
                break;
        }

        // Only the button selection changes here; the tab group's listener handles that selection
        // change.
        tabGroup.check(checkedId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from the profile screen started with request code 101; a finishing activity
        // ignores them.
        if(requestCode == 101) {
            if(isFinishing())
                return;

            // handle response
            if (data != null && data.hasExtra("")) {
                // The extra's value 501 selects the courses tab and 502 selects the test-series
                // tab; any other value, or -1 when it is absent, leaves the tab unchanged.
                if(data.getIntExtra("", -1) == 501) {
                    tabGroup.check(R.id.rbCourses);

                } else if(data.getIntExtra("", -1) == 502) {
                    tabGroup.check(R.id.rbTestSeries);
                }
            }
        }
    }

    /**
     * Shows the tab whose fragment tag is title. On the first visit it creates the fragment and
     * adds it under that tag; on later visits it shows the existing one. In both cases the
     * fragment on top of tabStack is hidden and title is moved to the end. Example: [home] plus
     * "courses" hides home, adds a CourseListFragment and gives [home, courses]; then "home" hides
     * courses, shows home and gives [courses, home].
     */
    public final void showTab(String title) {
        Fragment tabFragment = getSupportFragmentManager().findFragmentByTag(title);

        if(tabFragment == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            if(tabStack.size() >= 1) {
                Fragment lastFragment = fm.findFragmentByTag(tabStack.get(tabStack.size()-1));

                if(lastFragment != null)
                    ft.hide(lastFragment);
            }

            Fragment fragment = null;
            switch (title) {
                // An unknown title falls through to HomeFragment, which is still tagged with the
                // unknown title.
                default:
                case "home":
                    fragment = new HomeFragment();
                    break;

                case "courses":
                    fragment = new CourseListFragment();
                    break;

                case "test-series":
                    fragment = new TestSeriesListFragment();
                    break;
            }

            ft.add(R.id.container, fragment, title);
            ft.commit();

            // Removing the tag before adding it keeps each tag in the stack at most once.
            tabStack.remove(title);
            tabStack.add(title);

        } else {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            if(tabStack.size() >= 1) {
                Fragment lastFragment = fm.findFragmentByTag(tabStack.get(tabStack.size()-1));

                if(lastFragment != null)
                    ft.hide(lastFragment);
            }

            // Show the existing fragment
            ft.show(tabFragment);
            ft.commit();

            tabStack.remove(title);
            tabStack.add(title);
        }
    }

    /**
     * The intent's EXTRA_DEFAULT_TAB, when present, overrides the given id, and 0 leaves the
     * current selection alone. The extra is then removed so the same intent does not reapply it on
     * a later call.
     */
    public final void checkDefaultTab(int checkedId) {
        if(getIntent() != null && getIntent().hasExtra("EXTRA_DEFAULT_TAB")) {
            checkedId = getIntent().getIntExtra("EXTRA_DEFAULT_TAB", checkedId);
        }

        if(checkedId != 0)
            tabGroup.check(checkedId);

        if(getIntent() != null && getIntent().getExtras() != null)
            getIntent().removeExtra("EXTRA_DEFAULT_TAB");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // appUpdateManager is assigned late in onCreate, so it is checked for null before the
        // listener is unregistered.
        active = false;

        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(updateListener);
        }
    }

    // Displays the snackbar notification and call to action.
    public final void showUpdateSnackbar() {
        // The snackbar is attached to the coordinator layout and uses LENGTH_INDEFINITE, so it
        // stays up until the user acts. RESTART calls completeUpdate, which installs the
        // downloaded update and restarts the app.
        View parent = findViewById(R.id.coordinatorLayout);
        Spanned msg =  Html.fromHtml("<font color=\"#ffffff\"> An update has just been downloaded.</font>");
        String action ="RESTART";
        int snackbarDuration = Snackbar.LENGTH_INDEFINITE;
        final View.OnClickListener listener = view -> {
            // Complete the downloaded update.
            appUpdateManager.completeUpdate();
        };

        final Snackbar snackbar = Snackbar.make(parent, msg, snackbarDuration);
        snackbar.setAction(action, listener);

        int color = getResources().getColor(R.color.colorPrimary);
        snackbar.setActionTextColor(color);
        snackbar.show();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent makes later getIntent calls, including the one in checkDefaultTab, read the
        // new extras; the currently checked button is the fallback, and the null check covers an
        // intent that arrives before the tab group is set up.
        setIntent(intent);

        if(intent != null && intent.hasExtra("EXTRA_DEFAULT_TAB")) {
            if(tabGroup != null)
                checkDefaultTab(tabGroup.getCheckedRadioButtonId());
        }
    }
}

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

import b.m.d.a_2;
import b.m.d.b0;
import b.m.d.r;

import c.c.a.e.i0.o;
import c.c.a.e.i0.p;
import c.c.a.f.a.a.e_2;
import c.c.a.f.a.a.g_2;
import c.c.a.f.a.a.h_2;
import c.c.a.f.a.a.l;
import c.c.a.f.a.a.n;
import c.c.a.f.a.d.c_2;
import c.c.a.f.a.d.d_2;
import c.c.a.f.a.h.k;
import app.ui.activity.BaseActivity;
import app.ui.activity.MainTabChangeListener;
import app.ui.fragment.CourseListFragment;
import app.ui.fragment.HomeFragment;
import app.ui.fragment.TestSeriesListFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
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
    public ArrayList<String> tabStack = new ArrayList<>();
    public int tabIndex;

    public c.c.a.f.a.a.b_2 appUpdateManager;
    // Create a listener to track request state updates.
    public c_2 updateListener;

    /**
     * Static, so every instance shares it; it is set in onCreate and cleared in onDestroy of
     * whichever instance runs last.
     */
    public static boolean active = false;

    public MainActivity(){
        // Built once per instance so that the same listener object registered in the update flow
        // is the one removed in onDestroy.
        updateListener = state -> {
            // 11: the update has been downloaded
            d_2 ds = (d_2) state;
            if ( ds.a == 11) {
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
        // The attribute is resolved through the theme, so the height follows the active theme
        // rather than a fixed value.
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        actionBarSize = getResources().getDimensionPixelSize(tv.resourceId);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        j().a("");

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerView = navigationView.b(0);
        contentView = findViewById(R.id.clMain);
        titleView = (TextView) findViewById(R.id.tvTitle);

        profileImage = (ImageView) headerView.findViewById(R.id.ivProfile);
        nameView = (TextView) headerView.findViewById(R.id.tvName);
        emailView = (TextView) headerView.findViewById(R.id.tvEmail);

        headerView.setOnClickListener(v -> {
            drawerLayout.a(false);

            Intent i = new Intent(MainActivity.this, MyProfileActivity.class);
            // Request code 101 is what onActivityResult listens for to switch tabs afterwards; the
            // drawer's dashboard item and viewDashboard use the same code.
            startActivityForResult(i, 101);
        });

        // Drawer entries only check the matching radio button and leave fragment switching to
        // MainTabChangeListener, so both paths stay in sync. Returning true consumes the click.
        navigationView.getMenu().findItem(R.id.nav_home).setOnMenuItemClickListener(menuItem -> {
            tabGroup.check(R.id.rbHome);
            drawerLayout.a(false);

            return true;
        });

        navigationView.getMenu().findItem(R.id.nav_courses).setOnMenuItemClickListener(menuItem -> {
            tabGroup.check(R.id.rbCourses);
            drawerLayout.a(false);

            return true;
        });

        navigationView.getMenu().findItem(R.id.nav_test_series).setOnMenuItemClickListener(menuItem -> {
            tabGroup.check(R.id.rbTestSeries);
            drawerLayout.a(false);

            return true;
        });

        navigationView.getMenu().findItem(R.id.nav_news).setOnMenuItemClickListener(menuItem -> {
            drawerLayout.a(false);

            startActivity(new Intent(MainActivity.this, NewsActivity.class));

            return true;
        });

        navigationView.getMenu().findItem(R.id.nav_dashboard).setOnMenuItemClickListener(menuItem -> {
            drawerLayout.a(false);

            Intent i = new Intent(MainActivity.this, MyProfileActivity.class);
            startActivityForResult(i, 101);

            return true;
        });

        navigationView.getMenu().findItem(R.id.nav_setting).setOnMenuItemClickListener(menuItem -> {
            drawerLayout.a(false);

            startActivity(new Intent(MainActivity.this, UserInfoActivity.class));

            return true;
        });

        navigationView.getMenu().findItem(R.id.nav_contact_us).setOnMenuItemClickListener(menuItem -> {
            drawerLayout.a(false);

            String contactPhone = "5550100123";

            String uri = "tel:" + contactPhone.trim();
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            startActivity(intent);

            return true;
        });

        findViewById(R.id.fabExpand).setOnClickListener((e) -> drawerLayout.g(navigationView));

        findViewById(R.id.viewNews).setOnClickListener((e) -> startActivity(new Intent(MainActivity.this, NewsActivity.class)));
        findViewById(R.id.viewDashboard).setOnClickListener((e) -> {
            Intent i = new Intent(MainActivity.this, MyProfileActivity.class);
            startActivityForResult(i, 101);

        });

        // Must be assigned before any drawer item or checkDefaultTab uses it; those handlers
        // dereference tabGroup without a null check.
        tabGroup = (RadioGroup) findViewById(R.id.rgHome);
        // The listener is set before checkDefaultTab so that the first check fires it and the
        // initial tab's fragment is shown.
        tabGroup.setOnCheckedChangeListener(new MainTabChangeListener(this));

        checkDefaultTab(R.id.rbHome);

        e_2 updateManager = new e_2(new l(this), this);
        appUpdateManager = updateManager;

        // Request the update info for this package.
        l updateService = updateManager.a;
        String packageName = updateManager.c.getPackageName();
        c.c.a.f.a.h.o appUpdateInfoTask;
        if (updateService.a != null) {
            l.e.a(4, "requestUpdateInfo(%s)", new Object[]{packageName});
            k completionSource = new k<>();
            updateService.a.a(new g_2(updateService, completionSource, packageName, completionSource));
            appUpdateInfoTask = completionSource.a;
        } else {
            appUpdateInfoTask = l.a();
        }

        // React to the update info once it is available.
        c.c.a.f.a.h.b_2<c.c.a.f.a.a.a_2> updateInfoListener = info -> {
            n appUpdateInfo = (n) info;
            // 11: already downloaded; 2: update available; 3: update already in progress
            if (appUpdateInfo.d == 11) {
                showUpdateSnackbar();
            } else if (appUpdateInfo.c == 2 || appUpdateInfo.c == 3) {
                try {
                    // 0: flexible update
                    appUpdateManager.a(info, 0, MainActivity.this, 102);
                    appUpdateManager.a(updateListener);
                } catch (IntentSender.SendIntentException e1) {
                    // the update flow could not be started
                }
            }
        };
        appUpdateInfoTask.a(c.c.a.f.a.h.d_2.a, updateInfoListener);

        // Runs on every onCreate, including recreation after a configuration change.
        startService(new Intent(MainActivity.this, SyncIntentService.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The last name is appended only when non-empty, so no trailing space is added.
        String name = SessionStore.getFirstName();
        if(!TextUtils.isEmpty(SessionStore.getLastName()))
            name += " "+SessionStore.getLastName();
        nameView.setText(name);

        emailView.setText(SessionStore.getEmail());

        // An empty or missing profile skips parsing entirely, so the header image keeps whatever
        // it showed before.
        String profile = SessionStore.getProfile();
        if(!TextUtils.isEmpty(profile)) {
            try {
                JSONObject jObject = new JSONObject(profile);

                jObject.toString();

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
                // A key that is present but holds the wrong JSON type makes the getter throw. That
                // is caught locally and leaves the value null, so the other fields still load.
                if(jObject.has("location")) {
                    try {
                        JSONObject locationObj = jObject.getJSONObject("location");

                        // Object JSON
                        location = locationObj.toString();

                    } catch (JSONException e1) {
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

                    } catch (JSONException e1) {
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

                    } catch (JSONException e1) {
                    }
                }

                String dafUrl = jObject.optString("daf_url", "");

                String interviewDay = null;
                if(jObject.has("interview_day")) {
                    try {
                        JSONObject interviewDayObj = jObject.getJSONObject("interview_day");

                        // Object JSON
                        interviewDay = interviewDayObj.toString();

                    } catch (JSONException e1) {
                    }
                }

                String optionalSubject = jObject.optString("optional_subject", "");
                String college = jObject.optString("college", "");
                String videoUrl = jObject.optString("video_url", "");

                // Set Profile Pic
                if(!TextUtils.isEmpty(profilePicThumbnail))
                    profilePic = profilePicThumbnail;

                if(!TextUtils.isEmpty(profilePic)) {
                    c.b.a.r.e_2 requestOptions = new c.b.a.r.e_2();
                    requestOptions.a(R.drawable.ic_user);

                    c.b.a.c_2.a(MainActivity.this)
                            .a(profilePic)
                            .a(requestOptions)
                            .a(profileImage);

                } else {
                    profileImage.setImageResource(R.drawable.ic_user);
                }

            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With one tab or none recorded, back is not used for tab navigation and falls through to
        // the default handling.
        if(tabStack == null || tabStack.size() <= 1) {
            f.a();
            return;
        }

        // Pops the current tab. The title now at the top decides which button is reselected.
        String title = tabStack.remove(tabStack.size()-1);
        Fragment f1 = g().b(title);

        r fm = g();
        a_2 ft = new a_2(fm);

        if (f1 != null) {
            ft.b(f1);
        }

        title = tabStack.get(tabStack.size()-1);
        ft.b();

        int checkedId = R.id.rbHome;
        // Any title other than courses, including test-series, selects the home button.
        switch (title) {
            default:
            case "home":
                checkedId = R.id.rbHome;
                break;

            case "courses":
                checkedId = R.id.rbCourses;
                break;
        }

        // If this button is already checked, RadioGroup.check does nothing and the tab listener
        // does not run.
        tabGroup.check(checkedId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 101) {
            // A finishing activity skips the tab switch.
            if(isFinishing())
                return;

            // handle response
            if (data != null && data.hasExtra("")) {
                // Result values other than 501 and 502, or a missing extra, leave the current tab
                // unchanged.
                if(data.getIntExtra("", -1) == 501) {
                    tabGroup.check(R.id.rbCourses);

                } else if(data.getIntExtra("", -1) == 502) {
                    tabGroup.check(R.id.rbTestSeries);
                }
            }
        }
    }

    /**
     * Each tab's fragment is created once and kept under its title as tag. Later calls reuse it.
     * tabStack holds each title at most once, with the most recent last. For example, [home,
     * courses] followed by showTab("home") gives [courses, home].
     */
    public final void showTab(String title) {
        Fragment f1 = g().b(title);

        String message = "fragment : "+f1+", title : "+title;

        if(f1 == null) {
            r fm = g();
            a_2 ft = new a_2(fm);

            if(tabStack.size() >= 1) {
                Fragment lf = fm.b(tabStack.get(tabStack.size()-1));

                if(lf != null)
                    ft.a(lf);
            }

            Fragment fragment = null;
            switch (title) {
                // An unknown title still gets a HomeFragment, but it is tagged with that unknown
                // title, so a later lookup by "home" will not find it.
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

            String tag = title;
            // 1: add operation
            ft.a(R.id.container, fragment, tag, 1);
            ft.b();

            tabStack.remove(title);
            tabStack.add(title);

        } else {
            r fm = g();
            a_2 ft = new a_2(fm);

            if(tabStack.size() >= 1) {
                Fragment lf = fm.b(tabStack.get(tabStack.size()-1));

                if(lf != null)
                    ft.a(lf);
            }

            // Show the existing fragment (operation 5)
            r attachedManager = f1.s_2;
            // A fragment held by a different manager cannot join this transaction, so this fails
            // fast instead of committing a broken show.
            if (attachedManager != null && attachedManager != ft.r_2) {
                throw new IllegalStateException("Cannot show Fragment attached to a different FragmentManager. Fragment "
                        + f1.toString() + " is already attached to a FragmentManager.");
            }
            ft.a(new b0.a_2(5, f1));
            ft.b();

            tabStack.remove(title);
            tabStack.add(title);
        }
    }

    /**
     * An EXTRA_DEFAULT_TAB value in the intent overrides the id passed in, and the passed id is
     * its fallback.
     */
    public final void checkDefaultTab(int checkedId) {
        if(getIntent() != null && getIntent().hasExtra("EXTRA_DEFAULT_TAB")) {
            checkedId = getIntent().getIntExtra("EXTRA_DEFAULT_TAB", checkedId);
        }

        // A zero id leaves the selection untouched.
        if(checkedId != 0)
            tabGroup.check(checkedId);

        if(getIntent() != null && getIntent().getExtras() != null)
            getIntent().getExtras().clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        active = false;

        if (appUpdateManager != null) {
            // Unregisters the listener so the update manager stops calling back into a destroyed
            // activity.
            appUpdateManager.b(updateListener);
        }
    }

    // Displays the snackbar notification and call to action.
    public final void showUpdateSnackbar() {
        View parent = findViewById(R.id.coordinatorLayout);
        Spanned msg =  Html.fromHtml("<font color=\"#ffffff\"> An update has just been downloaded.</font>");
        String action ="RESTART";
        int snackbarDuration = -2;
        final View.OnClickListener listener = view -> {
            // Complete the downloaded update.
            e_2 updateManager = (e_2) appUpdateManager;
            l updateService = updateManager.a;
            String packageName = updateManager.c.getPackageName();
            if (updateService.a != null) {
                l.e.a(4, "completeUpdate(%s)", new Object[]{packageName});
                k completionSource = new k<>();
                updateService.a.a(new h_2(updateService, completionSource, completionSource, packageName));
            } else {
                l.a();
            }
        };

        final Snackbar s = Snackbar.a(parent, msg, snackbarDuration);
        TextView actionView = ((SnackbarContentLayout) s.c_4.getChildAt(0)).getActionView();

        if (!TextUtils.isEmpty(action) && listener != null) {
            s.r = true;

            actionView.setVisibility(View.VISIBLE);
            actionView.setText(action);
            actionView.setOnClickListener(new o(s, listener));

        } else {
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(null);
            s.r = false;
        }

        int color = getResources().getColor(R.color.colorPrimary);
        ((SnackbarContentLayout) s.c_4.getChildAt(0)).getActionView().setTextColor(color);
        p.b().a(s.a(), s.n);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that checkDefaultTab reads the new extra rather than the
        // launch one.
        setIntent(intent);

        if(intent != null && intent.hasExtra("EXTRA_DEFAULT_TAB")) {
            if(tabGroup != null)
                checkDefaultTab(tabGroup.getCheckedRadioButtonId());
        }
    }
}

/*
 * Shows one test series, given either as a parcelled CoursePackage or only by its slug, and lets
 * the user enroll in it. onCreate binds the views, calls setupCourse at once when the package
 * object was passed, and always calls loadPackageDetail. loadPackageDetail fills in the price,
 * seat and subscription state, runs setupCourse itself when only a slug was given, and passes the
 * detail on to the Tests tab. Enrolling either calls subscribeFreePackage or creates a payment
 * order and opens Razorpay Checkout. onPaymentSuccess then reports the payment id back to the
 * server. The slug "quiz" switches the screen to a daily-quiz mode, which shows the user's own
 * name, coins and photo instead of a mentor and adds a Leaderboard tab.
 */
package com.evsario.insight.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.AppUtils;
import app.ui.activity.BaseActivity;
import app.ui.activity.TestSeriesPaymentCallback;
import app.ui.activity.TestSeriesSubscriptionCallback;
import app.ui.fragment.ChapterAboutFragment;
import app.ui.fragment.LeaderboardFragment;
import app.ui.fragment.QuizListFragment;
import app.model.Batch;
import app.model.CoursePackage;
import app.model.Faculty;
import app.net.ApiResponseHandler;
import app.network.request.CourseCompletionRequest;
import app.network.request.FacultyRequest;
import app.network.request.FreeSubscriptionRequest;
import app.network.request.PackageMiscDetailRequest;
import app.network.request.PackagePaymentRequest;
import app.network.request.PaymentOrderRequest;
import app.network.request.ProfileRequest;
import app.network.response.BaseResponse;
import app.network.response.CountResponse;
import app.network.response.ParentResponse;
import app.network.response.RefResponse;
import app.network.response.SingleItemResponse;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.evsario.insight.AppController;
import com.evsario.insight.R;
import com.evsario.insight.widget.CustomProgressBarView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays test-series details with tabs.
 */
public class TestSeriesDetailActivity extends BaseActivity
        implements PaymentResultListener {

    /**
     * Intent extra keys read in onCreate. When the parcelled package is present it wins, and the
     * slug is then taken from it; the slug extra is only consulted when no package object came in.
     */
    public static final String EXTRA_COURSE_OBJECT = "EXTRA_COURSE_OBJECT";
    public static final String EXTRA_COURSE_SLUG = "EXTRA_COURSE_SLUG";
    //region UI references
    public ImageView cardImage;
    public View mentorCard;
    public TextView mentorName;
    public ImageView mentorAvatar;
    public TextView progressLabel;
    public ProgressBar packageCompletionBar;
    public View loadingProgressContainer;
    public ProgressBar loadingProgressBar;
    public TextView quizCountLabel;
    public TextView batchInfoLabel;
    public ConstraintLayout notPurchasedLayout;
    public ConstraintLayout purchasedLayout;
    public ConstraintLayout loadingLayout;
    public ProgressBar loadingSpinner;
    public TextView loadingText;
    public ImageView errorImage;
    public ConstraintLayout courseDetailsLayout;
    public TextView priceLabel;
    public TextView actualPriceLabel;
    public TextView discountLabel;
    public TextView enrollLabel;
    public TextView seatsLeftLabel;
    public ProgressBar refreshBar;
    public TextView coinsLabel;
    public TextView userNameLabel;
    public ImageView coinsIcon;
    public TextView admissionClosedLabel;
    //endregion UI references
    /**
     * Used for "Leaderboard", "Test series" and "About" tabs, per test-series.
     */
    public FragmentTabAdapter pagerAdapter;
    /**
     * Two view groups toggled in onCreate: dailyGroup is shown only in "quiz" mode and
     * nonDailyGroup in every other mode.
     */
    public Group nonDailyGroup;
    public Group dailyGroup;
    /**
     * Drives the request in loadPackageDetail and, when equal to "quiz", the daily-quiz mode
     * checked throughout this class.
     */
    public String courseSlug = null;
    /**
     * The package shown in the header and tabs. It is set once, from the intent or from the first
     * detail response. packageDetail is replaced on each detail load and carries subscription and
     * batch data.
     */
    public CoursePackage course = null;
    public CoursePackage packageDetail = null;
    /**
     * Faculty loaded by loadMentor; the mentor cards open a chat only once this is non-null and
     * has a mobile number.
     */
    public Faculty mentor = null;
    /**
     * True while a faculty request is in flight, so repeated loadMentor calls do not stack
     * requests.
     */
    public boolean loading = false;
    public CustomProgressBarView progressView;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public ProgressDialog progressDialog;
    /**
     * Active batch found on the last detail load. When it is null, a paid enroll is refused as
     * admission closed, and a free package is not auto-subscribed outside "quiz" mode.
     */
    public Batch batch;
    /**
     * Second mentor card, avatar and name. Every mentor or profile update writes to both sets of
     * views, and both cards share the same chat behaviour.
     */
    public View mentorCard2;
    public TextView mentorName2;
    public ImageView mentorAvatar2;

    /**
     * Opens Razorpay Checkout for the given order id, prefilled with the stored user's name and
     * email. The result comes back through onPaymentSuccess or onPaymentError, because this
     * activity implements PaymentResultListener. Any exception while building the options or
     * opening checkout is caught here, so no payment screen appears and the caller is not told.
     */
    public static void startPayment(TestSeriesDetailActivity subscriptionActivity, String orderId) {
        final Checkout checkout = new Checkout();
        checkout.setKeyID("YOUR_RAZORPAY_KEY_ID");
        try {
            final JSONObject options = new JSONObject();
            // Joins first and last name with one space only when both are non-empty. For example,
            // "Asha" and "Rao" become "Asha Rao", and an empty first name gives just "Rao".
            String name = subscriptionActivity.userPrefs.getFirstName();
            if (!TextUtils.isEmpty(subscriptionActivity.userPrefs.getLastName())) {
                if (!TextUtils.isEmpty(name)) {
                    name += " ";
                }
                name += subscriptionActivity.userPrefs.getLastName();
            }
            options.put("name", name);
            options.put("description", subscriptionActivity.course.title);
            options.put("image", "https://coaching.example/assets/images/logo.png");
            options.put("order_id", orderId);
            options.put("currency", "INR");
            // Amount in paise: discounted rupees times 100. For example, price 500 with
            // appDiscount 10 gives 500 * 90 / 100 = 450 rupees, so 45000. This uses course.price,
            // as the enroll button does when it creates the order.
            options.put("amount", subscriptionActivity.course.price * (100 - subscriptionActivity.course.appDiscount) / 100f * 100f);
            final JSONObject preFill = new JSONObject();
            preFill.put("email", subscriptionActivity.userPrefs.getUserEmail());
            preFill.put("name", name);
            options.put("prefill", preFill);
            checkout.open(subscriptionActivity, options);
        } catch (final Exception e) {
            final String message = e.getMessage();
        }
    }

    /**
     * Builds the header, toolbar, mentor and tabs from course, so course must be non-null. It runs
     * once: from onCreate when the package came in the intent, otherwise from the first successful
     * detail response.
     */
    public final void setupCourse() {
        courseDetailsLayout.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        //region Actionbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(course.title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //endregion Actionbar
        loadMentor();
        if (!TextUtils.isEmpty(course.image)) {
            final RequestOptions requestOptions = new RequestOptions();
            Glide.with(this)
                    .load(course.image)
                    .apply(requestOptions)
                    .into(cardImage);
        } else {
            // Clears any previous image so the card shows no stale picture when the package has
            // none.
            cardImage.setImageResource(0);
        }
        quizCountLabel.setText(course.quizCount + "");
        // In "quiz" mode the header shows the current user's name, coins and photo from stored
        // preferences.
        if ("quiz".equals(courseSlug)) {
            showUserProfile();
        }
        //region PagerAdapter
        viewPager.setOffscreenPageLimit(2);
        // Tab order is About, Tests, then Leaderboard. loadPackageDetail relies on the Tests
        // fragment sitting at index 1, and setCurrentItem(1) opens it, so keep the order when
        // adding tabs. An offscreen limit of 2 keeps all three pages alive.
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        final Fragment aboutFragment = new ChapterAboutFragment();
        final Bundle aboutArguments = new Bundle();
        aboutArguments.putParcelable("EXTRA_COURSE", course);
        aboutFragment.setArguments(aboutArguments);
        // Fragments and titles are parallel lists, so each add to one needs the matching add to
        // the other at the same index.
        pagerAdapter.fragments.add(aboutFragment);
        pagerAdapter.titles.add(getString(R.string.label_about));
        final Fragment testsFragment = new QuizListFragment();
        final Bundle testsArguments = new Bundle();
        testsArguments.putParcelable("EXTRA_COURSE", course);
        testsFragment.setArguments(testsArguments);
        pagerAdapter.fragments.add(testsFragment);
        pagerAdapter.titles.add(getString(R.string.label_tests));
        // The Leaderboard tab exists only in "quiz" mode. Scrollable tabs make room for the third
        // title.
        if ("quiz".equals(courseSlug)) {
            pagerAdapter.fragments.add(new LeaderboardFragment());
            pagerAdapter.titles.add(getString(R.string.label_leaderboard));
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        viewPager.setAdapter(pagerAdapter);
        // Opens on the Tests tab without animating the switch.
        viewPager.setCurrentItem(1, false);
        //endregion PagerAdapter
    }

    /**
     * Fetches the package's faculty by course.faculty and fills both mentor name labels and
     * avatars. Failures only clear the loading flag, so the mentor views keep whatever they showed
     * before and the mentor stays null.
     */
    public final void loadMentor() {
        if ("quiz".equals(courseSlug)) {
            // Mentor may not be found for this case.
            return;
        }
        // Skips the call while a request is pending. loadPackageDetail calls this again when the
        // user is subscribed and mentor is still null.
        if (loading) {
            return;
        }
        loading = true;
        final FacultyRequest request = new FacultyRequest(course.faculty);
        apiClient.execute(this, request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse response) {
                loading = false;
            }

            @Override
            public void onResponse(String json) {
                final BaseResponse response = AppUtils.parseResponse("GetFacultyParams", json);
                if (response.status == 0) {
                    // Returns before touching views once the activity is finishing. This path also
                    // skips the flag reset below.
                    if (TestSeriesDetailActivity.this.isFinishing()) {
                        return;
                    }
                    final SingleItemResponse facultyResponse = (SingleItemResponse) response;
                    mentor = facultyResponse.item;
                    // Full name is first name plus last name when the last name is present.
                    // Otherwise it is the first name alone.
                    String name = mentor.firstName;
                    if (!TextUtils.isEmpty(mentor.lastName)) {
                        name = name + " " + facultyResponse.item.lastName;
                    }
                    mentorName.setText(name);
                    mentorName2.setText(name);
                    // Uses the thumbnail when available, falls back to the full profile picture,
                    // and leaves the avatars untouched if neither exists.
                    String thumbnail = facultyResponse.item.profilePicThumbnail;
                    if (TextUtils.isEmpty(thumbnail)) {
                        thumbnail = facultyResponse.item.profilePic;
                    }
                    if (!TextUtils.isEmpty(thumbnail)) {
                        final RequestOptions requestOptions = new RequestOptions();
                        Glide.with(TestSeriesDetailActivity.this)
                                .load(thumbnail)
                                .apply(requestOptions)
                                .into(mentorAvatar);
                        Glide.with(TestSeriesDetailActivity.this)
                                .load(thumbnail)
                                .apply(requestOptions)
                                .into(mentorAvatar2);
                    }
                }
                loading = false;
            }
        }, false);
    }

    /**
     * Fetches the user's completion count for this package and shows it in the completion bar and
     * label. Tapping the container, wired in onCreate, calls this again, so the spinner is shown
     * each time and hidden on both failure and response.
     */
    public final void loadCompletion() {
        loadingProgressContainer.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        final CourseCompletionRequest request = new CourseCompletionRequest(course.packageId);
        apiClient.execute(this, request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse response) {
                if (TestSeriesDetailActivity.this.isFinishing()) {
                    return;
                }
                loadingProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onResponse(String json) {
                if (TestSeriesDetailActivity.this.isFinishing()) {
                    return;
                }
                loadingProgressBar.setVisibility(View.INVISIBLE);
                final BaseResponse response = AppUtils.parseResponse("GetPackageCompletionParams",
                        json);
                if (response.status == 0) {
                    final CountResponse completionResponse = (CountResponse) response;
                    // The count is used directly as the bar's progress, and it fills the
                    // message_package_completion string.
                    packageCompletionBar.setProgress(completionResponse.count);
                    progressLabel.setText(getString(R.string.message_package_completion,
                            completionResponse.count));
                }
            }
        }, false);
    }

    /**
     * Loads package detail by slug and drives most of the screen from it: price labels, admission
     * state, purchased or not-purchased panels, mentor and completion loads, free auto-subscribe
     * and the Tests tab's data. It is called from onCreate, from error retries and after a
     * successful free subscription.
     */
    public final void loadPackageDetail() {
        // With no package yet, the whole screen waits behind progressView. Otherwise only the
        // subscription area shows its loading state.
        if (course == null) {
            progressView.showLoading("Loading details...");
        }
        final PackageMiscDetailRequest request = new PackageMiscDetailRequest(courseSlug);
        // Hides both subscription panels and shows the inline loading row. showLoadError turns
        // that row into a tappable retry by showing errorImage.
        purchasedLayout.setVisibility(View.GONE);
        notPurchasedLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        errorImage.setVisibility(View.INVISIBLE);
        loadingSpinner.setVisibility(View.VISIBLE);
        loadingText.setText(R.string.message_loading_subscription_details);
        apiClient.execute(this, request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse response) {
                // Any failed request, non-zero status or missing parent goes through
                // showLoadError, which keeps the loading row up with the error text.
                showLoadError(TestSeriesDetailActivity.this);
            }

            @Override
            public void onResponse(String json) {
                final BaseResponse response = AppUtils.parseResponse("GetPackageDetailParams", json);
                if (response.status == 0) {
                    if (isFinishing()) {
                        return;
                    }
                    final ParentResponse parentResponse = (ParentResponse) response;
                    if (parentResponse.parent == null) {
                        showLoadError(TestSeriesDetailActivity.this);
                        return;
                    }
                    progressView.hide();
                    // First load from a slug: adopt the returned package as course and build the
                    // header and tabs now that it exists.
                    if (course == null) {
                        course = parentResponse.parent;
                        setupCourse();
                    }
                    packageDetail = parentResponse.parent;
                    // The user counts as subscribed only when subscriptionInfo exists and
                    // isSubscribed is positive.
                    final boolean subscribed =
                            packageDetail.subscriptionInfo != null
                                    && packageDetail.subscriptionInfo.isSubscribed > 0;
                    batch = packageDetail.findActiveBatch();
                    // A non-zero course.price marks a paid package. The displayed price is the
                    // active batch's price when a batch exists, else course.price. A missing batch
                    // shows the admission-closed label.
                    if (course.price != 0) {
                        int price = course.price;
                        if (batch != null) {
                            price = batch.price;
                            // At least one active batch exists, hide the label.
                            admissionClosedLabel.setVisibility(View.GONE);
                        } else {
                            // Show the label.
                            admissionClosedLabel.setVisibility(View.VISIBLE);
                        }
                        // Without an app discount only the plain price shows, for example "₹ 500",
                        // and the strike-through and percent labels are hidden.
                        if (course.appDiscount == 0) {
                            actualPriceLabel.setVisibility(View.GONE);
                            discountLabel.setVisibility(View.GONE);

                            priceLabel.setText("₹ " + price);
                            enrollLabel.setText(getString(R.string.message_enroll_price,
                                    "" + price));
                        } else {
                            actualPriceLabel.setText("₹ " + price);
                            actualPriceLabel.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                            discountLabel.setText(course.appDiscount + "% OFF");
                            // The discount applies to the chosen price. For example, 500 with 10%
                            // off gives 450.0 and shows "₹ 450". 499 with 10% off gives 449.1,
                            // which fails the whole-number check and goes through the "00"
                            // pattern, a format with no fraction digits.
                            final float discountPrice = price * (100 - course.appDiscount) / 100f;
                            final DecimalFormat format = new DecimalFormat("00");
                            String discountLabel = "";
                            // A whole result is printed as a plain int, which drops the trailing
                            // ".0".
                            if ((int) discountPrice - discountPrice == 0) {
                                discountLabel += (int) discountPrice;
                            } else {
                                discountLabel += format.format(discountPrice);
                            }
                            priceLabel.setText("₹ " + discountLabel);
                            enrollLabel.setText(getString(R.string.message_enroll_price,
                                    discountLabel));
                        }
                    } else {
                        // A free package shows "₹ 0" and the free enroll text. Admission counts as
                        // closed only outside "quiz" mode and with no active batch.
                        actualPriceLabel.setVisibility(View.GONE);
                        discountLabel.setVisibility(View.GONE);
                        enrollLabel.setText(R.string.message_enroll_free);
                        priceLabel.setText("₹ 0");
                        if (!"quiz".equals(courseSlug) && batch == null) {
                            admissionClosedLabel.setVisibility(View.VISIBLE);
                        } else {
                            admissionClosedLabel.setVisibility(View.GONE);
                        }
                    }
                    // Hides all three areas first, then shows exactly one of the two panels below.
                    loadingLayout.setVisibility(View.GONE);
                    purchasedLayout.setVisibility(View.GONE);
                    notPurchasedLayout.setVisibility(View.GONE);
                    // Subscribed users see their batch name, with HTML markup rendered, plus the
                    // mentor (if not yet loaded) and their completion progress.
                    if (subscribed) {
                        purchasedLayout.setVisibility(View.VISIBLE);
                        batchInfoLabel.setText(HtmlCompat
                                .fromHtml(getString(R.string.message_batch_info,
                                        packageDetail.subscriptionInfo.batchName),
                                        HtmlCompat.FROM_HTML_MODE_COMPACT));
                        if (mentor == null) {
                            loadMentor();
                        }
                        loadCompletion();
                    } else {
                        notPurchasedLayout.setVisibility(View.VISIBLE);
                        // Seats left shows "-" for free packages. Otherwise it shows
                        // subscribersCount minus subscriberCount from the detail, for example 100
                        // - 37 = 63.
                        seatsLeftLabel.setText(course.price == 0
                                ? "-"
                                : "" + (packageDetail.subscribersCount - packageDetail.subscriberCount));
                        // A free package that is open, either in "quiz" mode or with an active
                        // batch, is subscribed to right away without a tap. On success that
                        // subscription reloads this detail, which then takes the subscribed
                        // branch.
                        if (course.price == 0
                                && ("quiz".equals(courseSlug) || batch != null)) {
                            subscribeFreePackage();
                        }
                    }
                    // Passes the fresh detail to the Tests tab at index 1. This step only runs
                    // once setupCourse has created the adapter with at least two fragments.
                    if (pagerAdapter != null
                            && pagerAdapter.fragments != null && pagerAdapter.fragments.size() >= 2) {
                        final Fragment fragment = pagerAdapter.fragments.get(1);
                        if (fragment instanceof QuizListFragment) {
                            final QuizListFragment quizListFragment = (QuizListFragment) fragment;
                            quizListFragment.sourceCourse = packageDetail;
                            // Quiz countdowns are enabled only for subscribed users, using the
                            // same test as the subscribed flag above.
                            quizListFragment.countdownEnabled = packageDetail != null
                                    && packageDetail.subscriptionInfo != null
                                    && packageDetail.subscriptionInfo.isSubscribed > 0;
                            quizListFragment.batch = packageDetail.findActiveBatch();
                            // If the fragment's view is not attached yet, it only receives the new
                            // fields here.
                            if (quizListFragment.isViewAttached()) {
                                if (quizListFragment.adapter != null) {
                                    quizListFragment.adapter.notifyDataSetChanged();
                                }
                                quizListFragment.showQuizzes();
                            }
                        }
                    }
                } else {
                    showLoadError(TestSeriesDetailActivity.this);
                }
            }
        }, false);
    }

    /**
     * Refreshes the user profile from the server, triggered by tapping the coins label or icon.
     * Success saves the session and redraws the header from stored preferences; failure redraws
     * from what was already stored.
     */
    public final void loadProfile() {
        // The visible refresh bar doubles as the in-progress flag, so taps during a refresh are
        // ignored. showUserProfile hides it again.
        if (refreshBar.getVisibility() == View.VISIBLE) {
            // Already loading profile
            return;
        }
        refreshBar.setVisibility(View.VISIBLE);
        // Clears the coins text while refreshing. Both callbacks refill it through
        // showUserProfile, provided the stored user JSON parses.
        coinsLabel.setText("");
        final ProfileRequest request = new ProfileRequest();
        // The request is issued with the application context rather than this activity.
        apiClient.execute(AppController.appContext, request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(final BaseResponse response) {
                if (TestSeriesDetailActivity.this.isFinishing()) {
                    return;
                }
                // The stored coins show again in the label that was cleared for the refresh
                showUserProfile();
                refreshBar.setVisibility(View.GONE);
                coinsLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(String json) {
                final BaseResponse response = AppUtils.parseResponse("GetProfileParams", json);
                if (response.status == 0) {
                    final RefResponse refResponse = (RefResponse) response;
                    // The session is saved before the finishing check, so a new profile is stored
                    // even if the screen is closing. refreshProfile itself returns early once the
                    // activity is finishing.
                    refResponse.ref.saveSession();
                    refreshProfile(TestSeriesDetailActivity.this);
                }
                if (TestSeriesDetailActivity.this.isFinishing()) {
                    return;
                }
                // On a non-zero status the header is redrawn from the old stored data, since
                // refreshProfile was not called.
                if (response.status != 0) showUserProfile();
                refreshBar.setVisibility(View.GONE);
                coinsLabel.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Resolves the package or slug and finishes with a toast when neither is present. It then
        // binds views, wires listeners and, when the package is already known, builds the course
        // UI before starting the detail load.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_series_detail);
        if (getIntent() != null && getIntent().hasExtra(EXTRA_COURSE_OBJECT)) {
            course = getIntent().getParcelableExtra(EXTRA_COURSE_OBJECT);
        }
        if (course == null) {
            if (getIntent() != null && getIntent().hasExtra(EXTRA_COURSE_SLUG)) {
                courseSlug = getIntent().getStringExtra(EXTRA_COURSE_SLUG);
            }
            // A null or empty slug extra means there is nothing to load, so the activity closes
            // before any view binding.
            if (TextUtils.isEmpty(courseSlug)) {
                AppUtils.showToast(this, "Test-series details not found");
                finish();
                return;
            }
        } else {
            courseSlug = course.slug;
        }
        //region UI reference binding
        courseDetailsLayout = findViewById(R.id.clCourseDetails);
        notPurchasedLayout = findViewById(R.id.clCourseNotPurchased);
        purchasedLayout = findViewById(R.id.clCoursePurchased);
        loadingLayout = findViewById(R.id.clLoadingDetails);
        cardImage = findViewById(R.id.cardImage);
        progressView = findViewById(R.id.pbView);
        loadingSpinner = findViewById(R.id.pbViewLoadingDetails);
        loadingText = findViewById(R.id.tvLoadingDetail);
        errorImage = findViewById(R.id.ivErrorDetail);
        mentorCard2 = findViewById(R.id.viewMentor2);
        mentorName2 = findViewById(R.id.tvMentorName2);
        mentorAvatar2 = findViewById(R.id.ivProfile2);
        priceLabel = findViewById(R.id.tvPriceLabel);
        actualPriceLabel = findViewById(R.id.tvActualPriceLabel);
        discountLabel = findViewById(R.id.tvDiscountLabel);
        enrollLabel = findViewById(R.id.tvEnroll);
        seatsLeftLabel = findViewById(R.id.tvSeatLeft);
        quizCountLabel = findViewById(R.id.tvQuizCount);
        admissionClosedLabel = findViewById(R.id.tvAdmissionClosed);
        mentorCard = findViewById(R.id.viewMentor);
        mentorName = findViewById(R.id.tvMentorName);
        mentorAvatar = findViewById(R.id.ivProfile);
        progressLabel = findViewById(R.id.tvProgress);
        batchInfoLabel = findViewById(R.id.tvBatchInfo);
        loadingProgressContainer = findViewById(R.id.llLoadingProgress);
        loadingProgressBar = findViewById(R.id.pbViewProgress);
        packageCompletionBar = findViewById(R.id.pbPackageCompletion);
        userNameLabel = findViewById(R.id.tvUserName);
        coinsLabel = findViewById(R.id.tvCoins);
        coinsIcon = findViewById(R.id.ivCoins);
        refreshBar = findViewById(R.id.pbRefresh);
        final TextView rankLabel = findViewById(R.id.tvRank);
        //endregion UI reference binding
        refreshBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        progressLabel.setText(R.string.label_loading);
        loadingProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        loadingSpinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        // Tapping the completion area retries the completion request.
        loadingProgressContainer.setOnClickListener(v -> loadCompletion());
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        // Links the tabs to the pager. The tabs stay empty until setupCourse sets the adapter.
        tabLayout.setupWithViewPager(viewPager);
        //region Enroll
        findViewById(R.id.btnEnroll).setOnClickListener(v -> {
            // Free packages subscribe directly. Paid ones need an active batch, then request a
            // payment order for the discounted amount in paise. For example, 500 at 10% off
            // becomes 45000. TestSeriesPaymentCallback handles the order response.
            if (course.price == 0) {
                subscribeFreePackage();
            } else {
                if (batch == null) {
                    AppUtils.showToast(this, getString(R.string.message_admission_closed));
                    return;
                }
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.label_loading));
                progressDialog.setCancelable(true);
                if (progressDialog != null) {
                    progressDialog.show();
                }
                final float amount = course.price * (100 - course.appDiscount) / 100f;
                final PaymentOrderRequest request =
                        new PaymentOrderRequest(amount * 100f);
                apiClient.execute(this, request, new TestSeriesPaymentCallback(this), false);
            }
        });
        //endregion Enroll
        loadingLayout.setOnClickListener(v -> {
            // The loading row acts as a retry button only while it shows the error image, that is,
            // after showLoadError.
            if (errorImage.getVisibility() == View.VISIBLE) {
                loadPackageDetail();
            }
        });
        // Opens a chat with the mentor's mobile number, or shows a toast when no mentor or number
        // has loaded yet.
        mentorCard.setOnClickListener(v -> {
            if (mentor == null
                    || TextUtils.isEmpty(mentor.mobile)) {
                AppUtils.showToast(TestSeriesDetailActivity.this, "Mentor detail not found");
                return;
            }
            AppUtils.openChat(TestSeriesDetailActivity.this, mentor.mobile, null);
        });
        mentorCard2.setOnClickListener(v -> {
            if (mentor == null
                    || TextUtils.isEmpty(mentor.mobile)) {
                AppUtils.showToast(TestSeriesDetailActivity.this, "Mentor detail not found");
                return;
            }
            AppUtils.openChat(TestSeriesDetailActivity.this, mentor.mobile, null);
        });
        dailyGroup = findViewById(R.id.groupDaily);
        nonDailyGroup = findViewById(R.id.groupNonDaily);
        if ("quiz".equals(courseSlug)) {
            dailyGroup.setVisibility(View.VISIBLE);
            nonDailyGroup.setVisibility(View.GONE);
        } else {
            dailyGroup.setVisibility(View.GONE);
            nonDailyGroup.setVisibility(View.VISIBLE);
        }

        coinsLabel.setOnClickListener(v -> loadProfile());
        coinsIcon.setOnClickListener(v -> loadProfile());
        // In "quiz" mode the avatar views and name show the user, so tapping them opens the user's
        // own profile.
        if ("quiz".equals(courseSlug)) {
            mentorAvatar.setOnClickListener(v -> startActivity(new Intent(this,
                    MyProfileActivity.class)));
            mentorAvatar2.setOnClickListener(v -> startActivity(new Intent(this,
                    MyProfileActivity.class)));
            userNameLabel.setOnClickListener(v -> startActivity(new Intent(this,
                    MyProfileActivity.class)));
        }
        // Without a package object, setupCourse waits for the first detail response.
        if (course != null) {
            setupCourse();
        }
        loadPackageDetail();
    }

    @Override
    public void onPointerCaptureChanged(final boolean hasCapture) {

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPaymentSuccess(String razorPayPaymentID) {
        // Called by Checkout after a successful payment. It shows a cancelable dialog and
        // registers the payment id against this package; TestSeriesSubscriptionCallback handles
        // the reply.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.label_loading));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }
        final PackagePaymentRequest request = new PackagePaymentRequest(razorPayPaymentID,
                course.packageId);
        apiClient.execute(this, request,
                new TestSeriesSubscriptionCallback(this), false);
    }

    @Override
    public void onPaymentError(final int code, final String response) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the user header on every return to the screen in "quiz" mode, so changes made
        // elsewhere, such as on the profile screen, show up.
        if ("quiz".equals(courseSlug)) {
            showUserProfile();
        }
    }

    /**
     * Redraws the user header from stored preferences. It shows the name, the coins from
     * total_earned_game_credit (for example "120 coins") and the profile photo in both avatar
     * views. It also hides the refresh bar, which ends a loadProfile cycle. If the stored JSON is
     * empty or fails to parse, the name is still set but the coins and avatars are left as they
     * were.
     */
    public final void showUserProfile() {
        if (isFinishing()) {
            return;
        }
        refreshBar.setVisibility(View.GONE);
        coinsLabel.setVisibility(View.VISIBLE);
        // Name is first name, plus a space and the last name when the last name is non-empty.
        String name = userPrefs.getFirstName();
        if (!TextUtils.isEmpty(userPrefs.getLastName())) {
            name = name + " " + userPrefs.getLastName();
        }
        userNameLabel.setText(name);
        final String userJson = userPrefs.getCompleteUserDetails();
        try {
            if (!TextUtils.isEmpty(userJson)) {
                final JSONObject json = new JSONObject(userJson);
                final String jsonText = json.toString();
                final String id = json.optString("id", "");
                final String referralCode = json.optString("referral_code", "");
                final String facultyReferralCode = json.optString("faculty_referral_code", "");
                final String userName = json.optString("user_name", "");
                final String firstName = json.optString("first_name", "");
                final String lastName = json.optString("last_name", "");
                final String email = json.optString("email", "");
                final String sex = json.optString("sex", "");
                final String city = json.optString("city", "");
                final String state = json.optString("state", "");
                final String country = json.optString("country", "");
                if (json.has("location")) {
                    try {
                        final JSONObject location = json.getJSONObject("location");
                        location.toString();
                    } catch (JSONException ignore) {
                    }
                }
                final String idProof = json.optString("id_proof", "");
                final String address = json.optString("address", "");
                final int kycVerified = json.optInt("kyc_verified", 0);
                String profilePic = json.optString("profile_pic", "");
                final String profilePicThumbnail = json.optString("profile_pic_thumbnail", "");
                if (json.has("birth_day")) {
                    try {
                        final JSONObject birthDay = json.getJSONObject("birth_day");
                        birthDay.toString();
                    } catch (JSONException ignore) {
                    }
                }
                final String mobile = json.optString("mobile", "");
                final int emailVerified = json.optInt("email_verified", 0);
                final int numberVerified = json.optInt("number_verified", 0);
                final String otp = json.optString("otp", "");
                final String otpTime = json.optString("otp_time", "");
                final int admin = json.optInt("admin", 0);
                final int moderator = json.optInt("moderator", 0);
                final int faculty = json.optInt("faculty", 0);
                final String facultyDesc = json.optString("faculty_desc", "");
                final String created = json.optString("created", "");
                final int promoIncorrectRetry = json.optInt("promo_incorrect_retry", 0);
                final int rollNumber = json.optInt("roll_number", 0);
                final String parentReferralCode = json.optString("parent_referral_code", "");
                final int referralRedeemed = json.optInt("referral_redeemed", 0);
                final int currentReferralValue = json.optInt("current_referral_value", 0);
                final String facultyCouponCode = json.optString("faculty_coupon_code", "");
                final int questionBankTotalAttempt =
                        json.optInt("question_bank_total_attempt", 0);
                final int questionBankUsedAttempt =
                        json.optInt("question_bank_used_attempt", 0);
                final int totalEarnedGameCredit =
                        json.optInt("total_earned_game_credit", 0);
                final int usedGameCredit = json.optInt("used_game_credit", 0);
                if (json.has("mybooks")) {
                    try {
                        final JSONArray myBooks = json.getJSONArray("mybooks");
                        myBooks.toString();
                    } catch (JSONException ignore) {
                    }
                }
                final String dafUrl = json.optString("daf_url", "");
                if (json.has("interview_day")) {
                    try {
                        final JSONObject interviewDay = json.getJSONObject("interview_day");
                        interviewDay.toString();
                    } catch (JSONException ignore) {
                    }
                }
                final String optSubject = json.optString("optional_subject", "");
                final String college = json.optString("college", "");
                final String videoUrl = json.optString("video_url", "");
                // A missing total_earned_game_credit key shows "0 coins", because optInt defaults
                // to 0.
                coinsLabel.setText(totalEarnedGameCredit + " coins");
                // Prefer the thumbnail when one is available
                if (!TextUtils.isEmpty(profilePicThumbnail)) {
                    profilePic = profilePicThumbnail;
                }
                // A thumbnail is loaded when present, else the full picture. Otherwise the default
                // face icon is set directly, and it is also the placeholder while loading.
                if (!TextUtils.isEmpty(profilePic)) {
                    final RequestOptions requestOptions = new RequestOptions();
                    requestOptions.placeholder(R.drawable.ic_face_white_18dp);
                    Glide.with(this)
                            .load(profilePic)
                            .apply(requestOptions)
                            .into(mentorAvatar);
                } else {
                    mentorAvatar.setImageResource(R.drawable.ic_face_white_18dp);
                }
                if (!TextUtils.isEmpty(profilePic)) {
                    final RequestOptions requestOptions = new RequestOptions();
                    requestOptions.placeholder(R.drawable.ic_face_white_18dp);
                    Glide.with(this)
                            .load(profilePic)
                            .apply(requestOptions)
                            .into(mentorAvatar2);
                } else {
                    mentorAvatar2.setImageResource(R.drawable.ic_face_white_18dp);
                }
            }
        } catch (final JSONException ignore) {
        }
    }

    /**
     * Subscribes the user to this free package by packageId behind a cancelable dialog. Success
     * clears packageDetail and reloads the detail, which then shows the purchased panel. Failure
     * or a non-zero status shows a "Subscription Failed" toast.
     */
    public final void subscribeFreePackage() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.label_subscribing));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }
        final FreeSubscriptionRequest request = new FreeSubscriptionRequest(course.packageId);
        apiClient.execute(this, request, new ApiResponseHandler.ResponseCallback() {

            @Override
            public void onFailure(BaseResponse response) {
                if (isFinishing()) {
                    return;
                }
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {

                }
                AppUtils.showToast(TestSeriesDetailActivity.this, "Subscription Failed");
            }

            @Override
            public void onResponse(String json) {
                final Activity activity = TestSeriesDetailActivity.this;
                if (activity == null
                        || activity.isFinishing()) {
                    return;
                }
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (final Exception e) {

                }
                // The dialog is dismissed before parsing, so it closes whatever the outcome.
                final BaseResponse response = AppUtils.parseResponse("SubscribeFreePackageParams", json);
                if (response.status == 0) {
                    AppUtils.showToast(TestSeriesDetailActivity.this, "Subscription Successful");
                    packageDetail = null;
                    loadPackageDetail();
                } else {
                    AppUtils.showToast(TestSeriesDetailActivity.this, "Subscription Failed");
                }
            }
        });
    }

    /**
     * Puts the inline loading row into its error state: spinner hidden, error image and error text
     * shown. This also turns the row into a retry button. When no package has loaded yet, the
     * full-screen progress view shows an error whose action calls loadPackageDetail.
     */
    public static void showLoadError(final TestSeriesDetailActivity activity) {
        if (!activity.isFinishing()) {
            activity.loadingLayout.setVisibility(View.VISIBLE);
            activity.loadingSpinner.setVisibility(View.INVISIBLE);
            activity.errorImage.setVisibility(View.VISIBLE);
            activity.loadingText.setText(R.string.message_loading_subscription_details_error);
            if (activity.course == null) {
                activity.progressView.showError("Loading failed, Try again",
                        v -> activity.loadPackageDetail());
            }
        }
    }

    /**
     * Redraws the header from the session just saved by loadProfile.
     */
    public static void refreshProfile(final TestSeriesDetailActivity activity) {
        activity.showUserProfile();
    }

    /**
     * Pager adapter backed by the public parallel lists fragments and titles, which setupCourse
     * fills before calling setAdapter. The count comes from fragments alone.
     */
    public static class FragmentTabAdapter extends FragmentPagerAdapter {
        public ArrayList<Fragment> fragments;
        public ArrayList<String> titles;

        public FragmentTabAdapter(FragmentManager fm) {
            // Only the visible page is moved to the resumed state; the other pages stay started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragments = new ArrayList<>();
            this.titles = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return fragments != null
                    ? fragments.size()
                    : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Falls back to "Unknown" when titles has fewer entries than fragments.
            return titles != null && titles.size() > position
                    ? titles.get(position)
                    : "Unknown";
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}

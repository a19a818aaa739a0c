/*
 * Shows one course package (header, mentor, price or progress, and an about tab and a classes tab)
 * and runs enrolment and payment. onCreate takes the course from a parcelable extra, or failing
 * that from a slug extra. It draws the course at once when it has the object, and in every case
 * requests package details by slug. That response fills in a missing course, sets activeBatch and
 * the price labels, and picks the subscribed or not-subscribed layout. Subscribed users also get
 * mentor and completion loads, and the classes tab receives the package and flag. Enrolling
 * creates a payment order, and a successful checkout comes back through onPaymentSuccess.
 */
package com.evsario.insight.activities;

import android.app.ProgressDialog;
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
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.util.AppUtils;
import app.ui.activity.BaseActivity;
import app.ui.activity.ChapterListPaymentCallback;
import app.ui.activity.ChapterListSubscriptionCallback;
import app.ui.fragment.ChapterAboutFragment;
import app.ui.fragment.ChapterListFragment;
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
import app.network.response.BaseResponse;
import app.network.response.CountResponse;
import app.network.response.ParentResponse;
import app.network.response.SingleItemResponse;

import com.google.android.material.tabs.TabLayout;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.evsario.insight.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class ChapterListActivity extends BaseActivity implements PaymentResultListener {
    public View mentorView;
    public TextView mentorName;
    public ImageView mentorPhoto;
    public ViewPager viewPager;
    /**
     * Set from the intent, or from the first successful details response when only a slug arrived;
     * the header, tabs and order amount are drawn from it.
     */
    public CoursePackage course = null;
    /**
     * Holds the latest details response, including subscriptionInfo and batch data; unlike course
     * it is replaced on every successful reload.
     */
    public CoursePackage packageDetail = null;
    public ProgressBar progressBar, packageCompletionBar;
    public TabLayout tabLayout;
    public ChapterPagerAdapter pagerAdapter;
    public TextView progressLabel;
    public TextView batchInfoLabel;
    public boolean facultyLoading = false;
    public View loadingProgressLayout;
    public ImageView courseImage;
    public TextView chapterCountLabel;
    /**
     * What loadPackageDetails sends, taken from course.slug or the slug extra; onCreate closes the
     * screen when it ends up empty.
     */
    public String courseSlug = null;
    public ProgressDialog progressDialog;
    public View mentorView2;
    /**
     * Null until a faculty response arrives; both mentor views check it before opening a chat, and
     * a details response for a subscribed user reloads the faculty while it is still null.
     */
    public Faculty mentor = null;
    public TextView priceLabel;
    public TextView actualPriceLabel;
    public TextView discountLabel;
    public TextView enrollLabel;
    public TextView seatsLeftLabel;
    public TextView admissionClosedLabel;
    public ImageView mentorPhoto2;
    public TextView mentorName2;
    public ConstraintLayout coursePurchasedLayout, coursePurchasedLayoutNotPurchased;
    public ConstraintLayout loadingDetailsLayout;
    public ProgressBar loadingDetailsBar;
    public TextView loadingDetailLabel;
    public ImageView errorDetailIcon;
    public View courseDetailsLayout;
    /**
     * Recomputed by packageDetail.findActiveBatch() on each details response; null shows the
     * admission-closed label and stops paid enrolment before an order is created.
     */
    public Batch activeBatch;

    /**
     * Opens the payment checkout for a server-created order id, prefilled with the user's name and
     * email, titled with the course, and charged the discounted course price. Exceptions while
     * building the options or opening are caught here and not rethrown.
     */
    public static void openCheckout(ChapterListActivity listActivity, String orderId) {
        final Checkout co = new Checkout();
        co.setKeyID("YOUR_RAZORPAY_KEY_ID");
        try {
            JSONObject options = new JSONObject();
            // Joins first and last name with a space only when both are non-empty: first "a" and
            // last "b" give "a b"; an empty first name gives just "b".
            String name = listActivity.userPrefs.getFirstName();
            if (!TextUtils.isEmpty(listActivity.userPrefs.getLastName())) {
                if (!TextUtils.isEmpty(name)) {
                    name = name + " ";
                }
                name = name + listActivity.userPrefs.getLastName();
            }
            options.put("name", name);
            options.put("description", listActivity.course.title);
            options.put("image", "https://app.example/assets/images/logo.png");
            options.put("order_id", orderId);
            options.put("currency", "INR");
            // The discount is a percentage and the result is scaled by 100; the 100f divisor keeps
            // the math in floating point. Price 1000 with appDiscount 20 gives 1000*80/100 = 800,
            // sent as 80000.
            float amount = listActivity.course.price;
            amount = amount * (100 - listActivity.course.appDiscount) / 100f;
            options.put("amount", amount * 100);
            JSONObject preFill = new JSONObject();
            preFill.put("email", listActivity.userPrefs.getUserEmail());
            preFill.put("name", name);
            options.put("prefill", preFill);
            co.open(listActivity, options);
        } catch (Exception e) {
            e.getMessage();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_list);

        //getting the course object from intent
        if (getIntent() != null) {
            if (getIntent().hasExtra("EXTRA_COURSE_OBJECT")) {
                course = getIntent().getParcelableExtra("EXTRA_COURSE_OBJECT");
            }
        }
        // The slug extra is used only when no course object arrived; with neither, the screen
        // toasts and finishes before any view is bound, so nothing below runs.
        if (course == null) {
            if (getIntent() != null) {
                if (getIntent().hasExtra("EXTRA_COURSE_SLUG")) {
                    courseSlug = getIntent().getStringExtra("EXTRA_COURSE_SLUG");
                }
            }
            //course object is null so checking the course slug
            if (TextUtils.isEmpty(courseSlug)) {
                AppUtils.showToast(this, "Course details not found");
                finish();
                return;
            }
        } else {
            // With a course object its slug drives the details request, so both entry paths end
            // with courseSlug set.
            courseSlug = course.slug;
        }

        courseDetailsLayout = findViewById(R.id.clCourseDetails);
        coursePurchasedLayoutNotPurchased = findViewById(R.id.clCourseNotPurchased);
        coursePurchasedLayout = findViewById(R.id.clCoursePurchased);
        loadingDetailsLayout = findViewById(R.id.clLoadingDetails);
        courseImage = findViewById(R.id.cardImage);
        loadingDetailsBar = findViewById(R.id.pbViewLoadingDetails);
        loadingDetailLabel = findViewById(R.id.tvLoadingDetail);
        errorDetailIcon = findViewById(R.id.ivErrorDetail);

        mentorView2 = findViewById(R.id.viewMentor2);
        mentorName2 = findViewById(R.id.tvMentorName2);
        mentorPhoto2 = findViewById(R.id.ivProfile2);
        priceLabel = findViewById(R.id.tvPriceLabel);
        actualPriceLabel = findViewById(R.id.tvActualPriceLabel);
        discountLabel = findViewById(R.id.tvDiscountLabel);
        enrollLabel = findViewById(R.id.tvEnroll);
        seatsLeftLabel = findViewById(R.id.tvSeatLeft);
        chapterCountLabel = findViewById(R.id.tvChapterCount);
        admissionClosedLabel = findViewById(R.id.tvAdmissionClosed);

        mentorView = findViewById(R.id.viewMentor);
        mentorName = findViewById(R.id.tvMentorName);
        mentorPhoto = findViewById(R.id.ivProfile);
        progressLabel = findViewById(R.id.tvProgress);
        batchInfoLabel = findViewById(R.id.tvBatchInfo);
        loadingProgressLayout = findViewById(R.id.llLoadingProgress);
        progressBar = findViewById(R.id.pbViewProgress);
        packageCompletionBar = findViewById(R.id.pbPackageCompletion);

        progressLabel.setText(R.string.label_loading);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        loadingDetailsBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        // Tapping the progress strip requests the completion figure again, so it also retries
        // after a failed load.
        loadingProgressLayout.setOnClickListener(v -> {
            loadPackageCompletion();
        });

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        // The tabs follow the pager's adapter, so their titles come from
        // ChapterPagerAdapter.getPageTitle once populateCourse sets one.
        tabLayout.setupWithViewPager(viewPager);

        findViewById(R.id.btnEnroll).setOnClickListener(v -> {
            // A free course subscribes without a payment.
            if (course.price == 0) {
                apiClient.execute(ChapterListActivity.this, new FreeSubscriptionRequest(course.packageId),
                        new ChapterListSubscriptionCallback(ChapterListActivity.this), false);
                return;
            }
            // Paid enrolment needs an open batch; without one the user sees the admission-closed
            // message and no order request is made.
            if (activeBatch == null) {
                AppUtils.showToast(ChapterListActivity.this,
                        getString(R.string.message_admission_closed));
                return;
            }
            // The dialog goes in a field, replacing any earlier one, and nothing in this class
            // dismisses it.
            progressDialog = new ProgressDialog(ChapterListActivity.this);
            progressDialog.setMessage(getString(R.string.label_loading));
            progressDialog.setCancelable(true);
            if (progressDialog != null) {
                progressDialog.show();
            }
            // Same arithmetic as openCheckout: price with appDiscount applied, times 100. Price
            // 499 with no discount gives 499 * 100 / 100 = 499, sent as 49900.
            float amount = course.price;
            amount = amount * (100 - course.appDiscount) / 100f;
            amount *= 100;
            PaymentOrderRequest request =
                    new PaymentOrderRequest(amount);
            apiClient.execute(ChapterListActivity.this, request,
                    new ChapterListPaymentCallback(ChapterListActivity.this), false);
        });

        // The details area doubles as a retry button, but only while the error icon is visible, so
        // taps during a load do nothing.
        loadingDetailsLayout.setOnClickListener(v -> {
            if (errorDetailIcon.getVisibility() == View.VISIBLE) {
                loadPackageDetails();
            }
        });

        // Chat opens with the mentor's mobile; a toast shows instead while the faculty response
        // hasn't arrived or carries no number.
        mentorView.setOnClickListener(v -> {
            if (mentor == null ||
                    TextUtils.isEmpty(mentor.mobile)) {
                AppUtils.showToast(ChapterListActivity.this,
                        "Mentor detail not found");
                return;
            }
            AppUtils.openChat(ChapterListActivity.this,
                    mentor.mobile, null);
        });

        // Same behaviour as the first mentor view, for the copy shown in the other layout.
        mentorView2.setOnClickListener(v -> {
            if (mentor == null ||
                    TextUtils.isEmpty(mentor.mobile)) {
                AppUtils.showToast(ChapterListActivity.this,
                        "Mentor detail not found");
                return;
            }
            AppUtils.openChat(ChapterListActivity.this,
                    mentor.mobile, null);
        });

        // When only a slug arrived, drawing waits for the details response, which calls
        // populateCourse itself.
        if (course != null) {
            populateCourse();
        }
        // Runs on every creation, even with a course object, because the batch, price labels and
        // subscription layouts are set from this response.
        loadPackageDetails();
    }

    /**
     * Two parallel lists filled by populateCourse: fragments[i] is page i and titles[i] its tab
     * label. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed
     * state.
     */
    public static class ChapterPagerAdapter extends FragmentPagerAdapter {
        public ArrayList<Fragment> fragments = new ArrayList<>();
        public ArrayList<String> titles = new ArrayList<>();

        public ChapterPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments != null ? fragments.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position with no title falls back to "Unknown" instead of throwing, e.g. position
            // 2 when only two titles exist.
            if (titles != null && titles.size() > position) {
                return titles.get(position);
            }
            return "Unknown";
        }

        @Override
        public Fragment getItem(int position) {
            // No bounds check; the pager asks only for positions below getCount.
            return fragments.get(position);
        }
    }

    /**
     * Draws what depends on course alone: toolbar, mentor load, image, section count and the two
     * tabs. It runs at most once per screen, from onCreate when the course came with the intent or
     * from the first details response otherwise, so the toolbar and adapter are set up a single
     * time.
     */
    public final void populateCourse() {
        courseDetailsLayout.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(course.title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Started here so the mentor name appears for any course, not only subscribed ones.
        loadFaculty();

        //loading image
        if (!TextUtils.isEmpty(course.image)) {
            RequestOptions imageRequestOptions = new RequestOptions();
            Glide.with(ChapterListActivity.this)
                    .load(course.image)
                    .apply(imageRequestOptions)
                    .into(courseImage);
        } else {
            // Resource id 0 leaves the view with no drawable, so a course without an image shows
            // an empty card.
            courseImage.setImageResource(0);
        }

        // Appending to "" makes the int text; passing the bare int would be taken as a string
        // resource id.
        chapterCountLabel.setText(course.sectionCount + "");

        // A limit of 2 keeps both pages in memory, as there are only two.
        viewPager.setOffscreenPageLimit(2);
        //now loading tabs
        pagerAdapter = new ChapterPagerAdapter(getSupportFragmentManager());
        String aboutLabel = getString(R.string.label_about);
        pagerAdapter.fragments.add(ChapterAboutFragment.newInstance(course));
        pagerAdapter.titles.add(aboutLabel);
        String chapterLabel = getString(R.string.label_classes);
        pagerAdapter.fragments.add(ChapterListFragment.newInstance(course));
        pagerAdapter.titles.add(chapterLabel);
        viewPager.setAdapter(pagerAdapter);
        // Opens on the classes tab at index 1 without animation; the about tab sits one swipe to
        // the left.
        viewPager.setCurrentItem(1, false);
    }

    /**
     * facultyLoading keeps a second faculty request from starting while one is running. The flag
     * is cleared on error and at the end of onResponse.
     */
    public final void loadFaculty() {
        if (facultyLoading) {
            return;
        }
        facultyLoading = true;

        // course.faculty picks the mentor, so course must already be set when this runs.
        FacultyRequest request = new FacultyRequest(course.faculty);
        apiClient.execute(this, request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse response) {
                facultyLoading = false;
            }

            @Override
            public void onResponse(String responseString) {
                BaseResponse response = AppUtils.parseResponse("GetFacultyParams", responseString);
                // Only status 0 fills the mentor; any other status just clears the flag, leaving
                // mentor null so a later details response for a subscribed user can try again.
                if (response.status == 0) {
                    // Views are not touched once the activity is finishing.
                    if (isFinishing()) {
                        return;
                    }
                    SingleItemResponse itemResponse = (SingleItemResponse) response;
                    mentor = itemResponse.item;
                    String mentorNameString =
                            itemResponse.item.firstName;
                    if (!TextUtils.isEmpty(itemResponse.item.lastName)) {
                        mentorNameString = mentorNameString + " " + itemResponse.item.lastName;
                    }
                    // The same name, and below the same photo, go to both mentor views, one in
                    // each layout.
                    mentorName.setText(mentorNameString);
                    mentorName2.setText(mentorNameString);

                    //loading url image
                    String photoUrl = itemResponse.item.profilePicThumbnail;
                    // Prefers the thumbnail and falls back to the full picture; with neither, both
                    // photo views keep what they had.
                    if (TextUtils.isEmpty(photoUrl)) {
                        photoUrl = itemResponse.item.profilePic;
                    }

                    if (!TextUtils.isEmpty(photoUrl)) {
                        RequestOptions imageRequestOptions = new RequestOptions();

                        Glide.with(ChapterListActivity.this)
                                .load(photoUrl)
                                .apply(imageRequestOptions)
                                .into(mentorPhoto);

                        Glide.with(ChapterListActivity.this)
                                .load(photoUrl)
                                .apply(imageRequestOptions)
                                .into(mentorPhoto2);

                    }
                }
                facultyLoading = false;
            }
        }, false);
    }

    /**
     * Fetches the package completion count and puts it on the bar and label, e.g. count 40 sets
     * progress 40 and formats 40 into the completion message. The spinner hides on success and
     * failure alike; on failure or a non-zero status the label keeps its previous text.
     */
    public final void loadPackageCompletion() {
        loadingProgressLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        CourseCompletionRequest request = new CourseCompletionRequest(course.packageId);
        apiClient.execute(this, request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse response) {
                if (isFinishing()) {
                    return;
                }
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onResponse(String responseString) {
                if (isFinishing()) {
                    return;
                }
                progressBar.setVisibility(View.INVISIBLE);
                BaseResponse response = AppUtils.parseResponse("GetPackageCompletionParams", responseString);
                if (response.status == 0) {
                    CountResponse countResponse = (CountResponse) response;
                    packageCompletionBar.setProgress(countResponse.count);
                    progressLabel.setText(getString(R.string.message_package_completion,
                            countResponse.count));
                }
            }
        }, false);
    }

    /**
     * Resets the details area to its loading state, then requests details by slug. On success it
     * works in a fixed order: missing course and populateCourse first, then activeBatch and
     * prices, then layouts, then the classes tab. A failure, non-zero status or null parent goes
     * to showDetailsError instead.
     */
    public final void loadPackageDetails() {
        PackageMiscDetailRequest request =
                new PackageMiscDetailRequest(courseSlug);
        loadingDetailsLayout.setVisibility(View.VISIBLE);
        errorDetailIcon.setVisibility(View.INVISIBLE);
        loadingDetailsBar.setVisibility(View.VISIBLE);
        loadingDetailLabel.setText(R.string.message_loading_subscription_details);

        apiClient.execute(this, request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse response) {
                showDetailsError(ChapterListActivity.this);
            }

            @Override
            public void onResponse(String responseString) {
                BaseResponse response = AppUtils.parseResponse("GetPackageDetailParams", responseString);
                if (response.status == 0) {
                    if (isFinishing()) {
                        return;
                    }
                    ParentResponse parentResponse = (ParentResponse) response;
                    if (parentResponse.parent != null) {
                        // Only a response that finds course null sets it and builds the tabs;
                        // later responses leave course alone and refresh packageDetail.
                        if (course == null) {
                            course = parentResponse.parent;
                            populateCourse();
                        }
                        packageDetail = parentResponse.parent;
                        // A positive isSubscribed counts as subscribed; a null subscriptionInfo
                        // counts as not subscribed.
                        boolean isSubscribed = packageDetail.subscriptionInfo != null &&
                                packageDetail.subscriptionInfo.isSubscribed > 0;

                        activeBatch = packageDetail.findActiveBatch();
                        int price;
                        // The open batch's price wins over the course price; with no open batch
                        // the course price is shown next to the admission-closed label.
                        if (activeBatch != null) {
                            price = activeBatch.price;
                            admissionClosedLabel.setVisibility(View.GONE);
                        } else {
                            admissionClosedLabel.setVisibility(View.VISIBLE);
                            price = course.price;
                        }
                        // With no discount the plain price appears once; otherwise the
                        // struck-through original, an "N% OFF" label and the discounted price all
                        // appear.
                        if (course.appDiscount == 0) {
                            actualPriceLabel.setVisibility(View.GONE);
                            discountLabel.setVisibility(View.GONE);
                            priceLabel.setText("₹ " + price);
                            // "" + price turns the int into text for the format argument.
                            enrollLabel.setText(getString(R.string.message_enroll_price, "" + price));
                        } else {
                            actualPriceLabel.setText("₹ " + price);
                            actualPriceLabel.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

                            discountLabel.setText(course.appDiscount + "% OFF");

                            // Price 1000 at 20% gives 800.0, which has no fraction and shows as
                            // "800". Price 999 at 10% gives 899.1, which goes through the "00"
                            // pattern; that pattern keeps no decimals, so it shows as "899".
                            float discountedPrice = price * (100 - course.appDiscount) / 100f;
                            String priceLabel;
                            DecimalFormat df = new DecimalFormat("00");
                            if (discountedPrice - ((int) discountedPrice) == 0) {
                                priceLabel = "" + (int) discountedPrice;
                            } else {
                                priceLabel = df.format(discountedPrice);
                            }
                            // The outer field is named explicitly because the local String
                            // priceLabel shadows it.
                            ChapterListActivity.this.priceLabel.setText("₹ " + priceLabel);
                            enrollLabel.setText(getString(R.string.message_enroll_price, priceLabel));
                        }

                        // All three states are hidden first so exactly one of the subscribed and
                        // not-subscribed layouts ends up visible.
                        loadingDetailsLayout.setVisibility(View.GONE);
                        coursePurchasedLayout.setVisibility(View.GONE);
                        coursePurchasedLayoutNotPurchased.setVisibility(View.GONE);

                        if (isSubscribed) {
                            coursePurchasedLayout.setVisibility(View.VISIBLE);
                            // The batch message is formatted with batchName and rendered as HTML
                            // in compact mode.
                            batchInfoLabel.setText(HtmlCompat.fromHtml(getString(R.string.message_batch_info,
                                    packageDetail.subscriptionInfo.batchName), HtmlCompat.FROM_HTML_MODE_COMPACT));
                            // A subscribed user gets a faculty load only while mentor is still
                            // null, plus a fresh completion load each time details arrive.
                            if (mentor == null) {
                                loadFaculty();
                            }
                            loadPackageCompletion();
                        } else {
                            coursePurchasedLayoutNotPurchased.setVisibility(View.VISIBLE);
                            // The difference of the two server counters: subscribersCount 50 and
                            // subscriberCount 30 show "20".
                            seatsLeftLabel.setText(
                                    "" + (packageDetail.subscribersCount - packageDetail.subscriberCount));
                        }

                        //setting subscription info to chapter list fragment
                        if (pagerAdapter != null) {
                            // The classes fragment sits at index 1, as added in populateCourse; it
                            // receives the package and the same subscription flag on every
                            // successful load.
                            if (pagerAdapter.fragments != null && pagerAdapter.fragments.size() >= 2) {
                                Fragment fragment = pagerAdapter.fragments.get(1);
                                if (fragment instanceof ChapterListFragment) {
                                    ChapterListFragment chapterListFragment = (ChapterListFragment) fragment;
                                    chapterListFragment.setSelectedCourse(
                                            packageDetail,
                                            (packageDetail != null && packageDetail.subscriptionInfo != null && packageDetail.subscriptionInfo.isSubscribed > 0)
                                    );
                                }
                            }
                        }
                    } else {
                        showDetailsError(ChapterListActivity.this);
                    }
                } else {
                    showDetailsError(ChapterListActivity.this);
                }
            }
        }, false);
    }

    /**
     * Puts the details area in error mode: spinner hidden, error icon and error text shown. The
     * visible icon is what arms the retry tap set in onCreate. It does nothing once the activity
     * is finishing.
     */
    public static void showDetailsError(final ChapterListActivity listActivity) {
        if (listActivity.isFinishing()) {
            return;
        }
        listActivity.loadingDetailsLayout.setVisibility(View.VISIBLE);
        listActivity.loadingDetailsBar.setVisibility(View.INVISIBLE);
        listActivity.errorDetailIcon.setVisibility(View.VISIBLE);
        listActivity.loadingDetailLabel.setText(
                R.string.message_loading_subscription_details_error);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Receives the checkout's payment id and sends it with course.packageId in a
     * PackagePaymentRequest. The reply goes to ChapterListSubscriptionCallback, the same callback
     * the free-enrol path uses.
     */
    @Override
    public void onPaymentSuccess(String s) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.label_loading));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }
        PackagePaymentRequest request =
                new PackagePaymentRequest(s, course.packageId);
        apiClient.execute(ChapterListActivity.this, request,
                new ChapterListSubscriptionCallback(ChapterListActivity.this), false);
    }

    @Override
    public void onPaymentError(int i, String s) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}

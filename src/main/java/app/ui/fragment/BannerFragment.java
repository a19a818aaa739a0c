/*
 * Fetches a list of banners once per fragment instance and shows them in a horizontal ViewPager2
 * that steps forward on its own every four seconds until it reaches the last page. onViewCreated
 * wires the pager, its page callback and the adapter, then calls loadBanners. loadBanners shows a
 * progress view while the list is empty, checks the network and sends the request through the
 * client set up in BaseFragment. A successful response appends the items, clears bannerUrl and
 * redraws the adapter. Page-selected events and the posted runnable feed each other: each
 * selection schedules one step, and each step selects the next page. Tapping a banner opens its
 * link.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.util.AppUtils;

import app.model.Banner;
import app.net.ApiResponseHandler;
import app.network.request.BannerListRequest;
import app.network.response.ItemListResponse;
import app.network.response.BaseResponse;

import com.evsario.insight.R;
import com.evsario.insight.widget.CustomProgressBarView;

import java.util.ArrayList;

public class BannerFragment extends BaseFragment {

    public ViewPager2 bannerPager;
    public ArrayList<Banner> banners = new ArrayList<>();
    public CustomProgressBarView progressView;
    public BannerAdapter bannerAdapter;
    /**
     * Set to null after a successful load, so later calls to loadBanners return at once. It is
     * reset in onCreate, so a recreated fragment fetches again.
     */
    public String bannerUrl = "https://api.coaching.example/apis/v1/list/banner?type=mobile";
    /**
     * Once true, onPageSelected returns at once and the runnable stops advancing. It is set only
     * when the last page is selected, and nothing in this class sets it back to false.
     */
    public boolean autoScrollStopped = false;
    public ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            if (autoScrollStopped) return;

            try {
                // Dropping any pending step before posting a new one keeps a single step queued
                // from this path, so a manual swipe restarts the four-second wait instead of
                // adding a second timer.
                autoScrollHandler.removeCallbacks(autoScrollRunnable);
            } catch (Exception ignored) {}
            // With three banners, selecting page 0 or 1 posts a step after 4000 ms, while page 2
            // (size minus one) ends the cycle.
            if (bannerPager.getCurrentItem() < (banners.size() - 1)) {
                autoScrollHandler.postDelayed(autoScrollRunnable, 4000L);
            } else {
                try {
                    // The unregister is posted to the pager's queue, so it runs after this
                    // callback returns rather than while the pager is dispatching to its
                    // callbacks.
                    bannerPager.post(() -> bannerPager.unregisterOnPageChangeCallback(pageChangeListener));
                    autoScrollStopped = true;
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
    };

    /**
     * The no-argument constructor binds the handler to the looper of the thread that creates the
     * fragment, so every step runs on that thread.
     */
    public Handler autoScrollHandler = new Handler();
    public Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // A posted step can fire after the view is gone; this check keeps it from touching a
            // detached pager.
            if (!isViewAttached()) return;

            // Advances only while the pager is idle, so a drag in progress is not
            // interrupted.
            if (!autoScrollStopped && bannerPager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE
                    && bannerPager.getCurrentItem() < (banners.size() - 1)) {
                int nextItem = bannerPager.getCurrentItem() + 1;
                bannerPager.setCurrentItem(nextItem, true);
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bannerPager = view.findViewById(R.id.viewPagerBanner);
        // Keeps two pages built on each side of the current one, so neighbouring banner images are
        // already bound before they scroll in.
        bannerPager.setOffscreenPageLimit(2);
        progressView = view.findViewById(R.id.pbView);

        bannerAdapter = new BannerAdapter();
        // Registers the page change callback with the pager
        bannerPager.registerOnPageChangeCallback(pageChangeListener);
        bannerPager.setAdapter(bannerAdapter);


        loadBanners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            bannerPager.unregisterOnPageChangeCallback(pageChangeListener);
            // A null token removes every pending step and message, so none fires against the
            // destroyed view; the surrounding try swallows any exception from either call.
            autoScrollHandler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {
        }

    }

    public View.OnClickListener retryClickListener = view -> loadBanners();

    public final void loadBanners() {
        if (TextUtils.isEmpty(bannerUrl)) return;

        // The progress view covers the pager only while nothing has been loaded yet; a retry after
        // a failure also lands here, because the list is still empty.
        if (banners.size() == 0) {
            bannerPager.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            progressView.showLoading("Loading...");
        }

        // Without a network the error view offers retryClickListener, which calls this method
        // again, and no request is sent.
        if (!AppUtils.isNetworkAvailable(getContext())) {
            progressView.showError("No Internet, Please try again", retryClickListener);
            return;
        }

        BannerListRequest request = new BannerListRequest(bannerUrl);

        apiClient.execute(getActivity(), request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse error) {
                try {
                    // The error replaces the progress view only while that view is showing, so a
                    // failure does not cover banners already on screen.
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.showError("Oops, something went wrong please try again", retryClickListener);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onResponse(String result) {
                // A status of 0 is treated as success; any other status takes the error branch
                // below.
                BaseResponse response = AppUtils.parseResponse("GetBannerParams", result);

                if (response.status == 0) {
                    // Returns without touching any view when isAdded() is false.
                    if (!BannerFragment.this.isAdded()) return;

                    progressView.setVisibility(View.GONE);
                    bannerPager.setVisibility(View.VISIBLE);

                    // The cast relies on the parser returning an ItemListResponse for this key.
                    ItemListResponse bannerListResponse = (ItemListResponse) response;
                    // Items are appended, not replaced, and clearing bannerUrl next stops later
                    // calls from adding the same list again.
                    banners.addAll(bannerListResponse.items);

                    bannerUrl = null;

                    bannerAdapter.notifyDataSetChanged();
                } else {
                    try {
                        if (progressView.getVisibility() == View.VISIBLE) {
                            progressView.showError("Oops, something went wrong please try again", retryClickListener);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_horizontal_list_banner, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bannerUrl = "https://api.coaching.example/apis/v1/list/banner?type=mobile";
    }

    public class BannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return banners.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BannerAdapter.BannerViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_banner_list_item_horizontal, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BannerViewHolder viewHolder = (BannerViewHolder) holder;

            final Banner banner = banners.get(position);

            // Clearing first cancels any Glide load left on a recycled holder, so an earlier
            // banner's image does not show here; when featuredImage is empty the view stays
            // cleared.
            Glide.with(BannerFragment.this.getContext()).clear(viewHolder.cardImage);
            if (!TextUtils.isEmpty(banner.featuredImage)) {
                RequestOptions options = new RequestOptions();
                Glide.with(BannerFragment.this.getContext())
                        .load(banner.featuredImage)
                        .apply(options)
                        .into(viewHolder.cardImage);
            }

            viewHolder.cardView.setOnClickListener(v -> {
                Activity activity = BannerFragment.this.getActivity();

                final String url = banner.link;

                // An empty link, or a tap after the fragment has lost its activity, does nothing.
                if (TextUtils.isEmpty(url) || activity == null) return;

                // The link is first tried as a view intent limited to one package. When an
                // activity there resolves the URI it is started explicitly; otherwise
                // AppUtils.openUrl handles the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage("com.evsario.insight");
                PackageManager packageManager = activity.getPackageManager();
                ComponentName componentName = intent.resolveActivity(packageManager);

                if (intent.resolveActivity(packageManager) != null) {
                    intent.setComponent(componentName);
                    activity.startActivity(intent);
                } else {
                    AppUtils.openUrl(activity, url);
                }
            });
        }

        public class BannerViewHolder extends RecyclerView.ViewHolder {
            public final View cardView;
            public final ImageView cardImage;

            public BannerViewHolder(View itemView) {
                super(itemView);

                cardView = itemView.findViewById(R.id.cvMainCard);
                cardImage = itemView.findViewById(R.id.cardImage);
            }
        }
    }

}

/*
 * Shows test-series packages in a paged list whose last row is a footer reporting the paging
 * state. loadPackages fetches the page at packagesUrl, appends its packages and replaces
 * packagesUrl with the response's next-page address. The footer then either offers "More
 * Test-Series", which loads the next page, or hides once no next page remains. The progress view
 * and its error are used only while no package has loaded, so later pages report request progress
 * and failures through the footer. Tapping a package opens its detail screen with that package.
 */
package app.ui.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.util.AppUtils;

import app.model.CoursePackage;
import app.net.ApiResponseHandler;
import app.network.request.PaidCoursePackageRequest;
import app.network.response.BaseResponse;
import app.network.response.ParentWithListResponse;

import com.evsario.insight.R;
import com.evsario.insight.activities.TestSeriesDetailActivity;
import com.evsario.insight.widget.CustomProgressBarView;

import java.util.ArrayList;

public class TestSeriesListFragment extends BaseFragment {
    /**
     * Every package loaded so far, in page order. Positions 0 to size-1 are package rows, and
     * position size is the footer.
     */
    public ArrayList<CoursePackage> packages = new ArrayList<>();
    public RecyclerView recyclerView;
    public TestSeriesListFragment.TestSeriesAdapter adapter;
    public CustomProgressBarView progressView;
    /**
     * Address of the next page to fetch, replaced by the response's nextPageUrl after every page. Once
     * it is empty, loadPackages returns without doing anything.
     */
    public String packagesUrl = "https://api.coaching.example/apis/v1/mobile-list/package";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_test_series, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.rvPackages);
        progressView = view.findViewById(R.id.pbView);
        adapter = new TestSeriesAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Hides the footer until loadPackages switches it to LOADING. If packagesUrl is empty, the
        // footer stays hidden.
        adapter.setLoadState(LoadState.NO_DATA_AVAILABLE);
        loadPackages();
    }

    public final void loadPackages() {
        if (TextUtils.isEmpty(packagesUrl)) return;
        // The footer shows its spinner for every fetch, including the first.
        adapter.setLoadState(LoadState.LOADING);
        // Only the first page uses the progress view. Later pages keep the list visible and rely
        // on the footer.
        if (packages.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            progressView.showLoading("Loading...");
        }
        // Without a network the request is not sent and the footer remains in LOADING. The retry
        // listener calls this method again.
        if (!AppUtils.isNetworkAvailable(getContext())) {
            progressView.showError("No Internet, Please try again", retryClickListener);
            return;
        }
        PaidCoursePackageRequest request = new PaidCoursePackageRequest(packagesUrl);
        apiClient.execute(getActivity(), request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse response) {
                try {
                    // Returning the footer to READY_FOR_LOAD lets the user retry from it. The
                    // progress error appears only while the progress view is still showing, which
                    // is before any page has loaded.
                    adapter.setLoadState(LoadState.READY_FOR_LOAD);
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.showError("Oops, something went wrong please try again", retryClickListener);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onResponse(String json) {
                // Status 0 means success. Any other status is handled like a failure.
                BaseResponse response = AppUtils.parseResponse("GetPackageParams", json);
                if (response.status == 0) {
                    // A response arriving after the fragment is detached is dropped, and
                    // packagesUrl keeps its old value.
                    if (!isAdded()) return;
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    ParentWithListResponse listResponse = (ParentWithListResponse) response;
                    // Packages are appended, never replaced, so the list grows page by page. For
                    // example, a first page of 10 puts the footer at position 10, and a second
                    // page of 10 moves it to 20.
                    packages.addAll(listResponse.children);
                    packagesUrl = listResponse.parent.nextPageUrl;
                    // A full redraw covers both the new rows and the footer's new position.
                    adapter.notifyDataSetChanged();
                    // An empty nextPageUrl hides the footer and ends paging. Otherwise the footer
                    // offers "More Test-Series".
                    adapter.setLoadState(TextUtils.isEmpty(packagesUrl) ? LoadState.NO_DATA_AVAILABLE : LoadState.READY_FOR_LOAD);
                } else {
                    try {
                        // A non-zero status leaves packagesUrl unchanged, so the footer's retry
                        // fetches the same page again.
                        adapter.setLoadState(LoadState.READY_FOR_LOAD);
                        if (progressView.getVisibility() == View.VISIBLE) {
                            progressView.showError("Oops, something went wrong please try again", retryClickListener);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    public View.OnClickListener retryClickListener = v -> loadPackages();

    /**
     * Adapter over the fragment's packages plus one trailing footer row. View type 0 is a package
     * and view type 1 is the footer.
     */
    public class TestSeriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Read only when the footer binds. Change it through setLoadState so the footer redraws.
         */
        public LoadState loadState = LoadState.LOADING;

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PackageViewHolder) {
                PackageViewHolder itemHolder = (PackageViewHolder) holder;
                CoursePackage pack = packages.get(position);
                // Clearing first keeps a recycled row from showing an earlier package's image, or
                // from having an earlier load finish into it. A package without an image leaves
                // the view cleared.
                Glide.with(getContext()).clear(itemHolder.imageView);
                if (!TextUtils.isEmpty(pack.image)) {
                    RequestOptions options = new RequestOptions();
                    Glide.with(getContext()).load(pack.image).apply(options).into(itemHolder.imageView);
                }
                itemHolder.titleView.setText(pack.title);
                itemHolder.chapterCountView.setText(pack.quizCount + " Tests");
                itemHolder.root.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), TestSeriesDetailActivity.class);
                    intent.putExtra("EXTRA_COURSE_OBJECT", pack);
                    startActivity(intent);
                });
            } else {
                LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
                // Each state sets visibility, text and click listener together, so a recycled
                // footer does not keep another state's listener.
                switch (loadState) {
                    case LOADING:
                        viewHolder.root.setVisibility(View.VISIBLE);
                        viewHolder.loadingIndicator.setVisibility(View.VISIBLE);
                        viewHolder.statusText.setText("Loading...");
                        viewHolder.statusText.setOnClickListener(null);
                        break;
                    // This hides the footer's content, but the row still takes the last position.
                    case NO_DATA_AVAILABLE:
                        viewHolder.root.setVisibility(View.GONE);
                        viewHolder.loadingIndicator.setVisibility(View.GONE);
                        viewHolder.statusText.setText("");
                        viewHolder.statusText.setOnClickListener(null);
                        break;
                    case READY_FOR_LOAD:
                        viewHolder.root.setVisibility(View.VISIBLE);
                        viewHolder.loadingIndicator.setVisibility(View.GONE);
                        viewHolder.statusText.setText("More Test-Series");
                        // Tapping requests the next page. loadPackages moves the footer to
                        // LOADING, which removes this listener on the next bind.
                        viewHolder.statusText.setOnClickListener(v -> loadPackages());
                        break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Any position past the last package is the footer. With 3 packages, positions 0 to 2
            // are type 0 and position 3 is type 1.
            return position < packages.size() ? 0 : 1;
        }

        public void setLoadState(LoadState loadState) {
            this.loadState = loadState;
            // The footer always sits at index packages.size(), so only that row is redrawn.
            notifyItemChanged(packages.size());
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new PackageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_course_list_item, parent, false));
            } else {
                return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_more, parent, false));
            }
        }


        @Override
        public int getItemCount() {
            // The extra item is the footer, so an empty list still has one row.
            return packages.size() + 1;
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public final View root;
            public final ProgressBar loadingIndicator;
            public final TextView statusText;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                root = itemView.findViewById(R.id.root);
                loadingIndicator = itemView.findViewById(R.id.pbLoading);
                statusText = itemView.findViewById(R.id.tvLoadingStatus);
                loadingIndicator.getIndeterminateDrawable().setColorFilter(AppUtils.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            }
        }

        public class PackageViewHolder extends RecyclerView.ViewHolder {
            public final View root;
            public final ImageView imageView;
            public final TextView titleView, chapterCountView, enrollView;

            public PackageViewHolder(View itemView) {
                super(itemView);
                root = itemView.findViewById(R.id.root);
                imageView = itemView.findViewById(R.id.cardImage);
                titleView = itemView.findViewById(R.id.tvCourseTitle);
                chapterCountView = itemView.findViewById(R.id.tvChapterCount);
                enrollView = itemView.findViewById(R.id.tvEnroll);
                enrollView.setVisibility(View.VISIBLE);
                // Every package row shows the enroll label with the start text.
                enrollView.setText(R.string.label_start);
            }
        }
    }

    /**
     * LOADING shows a spinner, READY_FOR_LOAD shows a tappable "More Test-Series" prompt, and
     * NO_DATA_AVAILABLE hides the footer.
     */
    public enum LoadState {
        LOADING, READY_FOR_LOAD, NO_DATA_AVAILABLE
    }
}

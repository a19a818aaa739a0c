/*
 * Shows paid course packages in a vertical list that is fetched one page at a time from the server
 * and grows by appending later pages. loadCourses requests the current url. Its callback either
 * appends the page, moves url to the next page link and sets the footer state, or resets the
 * footer so the user can retry. The adapter shares the courses list and url with the fragment and
 * always keeps one footer row after the courses, drawn according to LoadState. A full-screen
 * progressView stands in for the list only while no course has been loaded yet.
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

import app.model.CoursePackage;
import app.net.ApiResponseHandler;
import app.network.request.PaidCoursePackageRequest;
import app.network.response.BaseResponse;
import app.network.response.ParentWithListResponse;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import app.util.AppUtils;

import com.evsario.insight.R;
import com.evsario.insight.activities.ChapterListActivity;
import com.evsario.insight.widget.CustomProgressBarView;

import java.util.ArrayList;

public class CourseListFragment extends BaseFragment {
    public RecyclerView recyclerView;
    public CourseAdapter adapter;
    public CustomProgressBarView progressView;

    /**
     * Grows page by page and is never cleared here, so each later page is appended after earlier
     * ones and loaded courses keep their positions.
     */
    public ArrayList<CoursePackage> courses = new ArrayList<>();
    /**
     * Address of the next page to fetch. After each successful page it becomes the server's
     * nextPageUrl, and an empty or null value ends paging because loadCourses then returns at
     * once.
     */
    public String url = "https://api.coursehub.example/apis/v1/package?type=PAID-COURSE";
    /**
     * Shared by every error screen, so a retry tap repeats loadCourses with the current url.
     */
    public View.OnClickListener retryListener = v -> loadCourses();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_courses, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.rvPackages);
        progressView = view.findViewById(R.id.pbView);

        adapter = new CourseAdapter();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Gives the footer its hidden state first; loadCourses switches it to LOADING straight
        // away unless url is empty.
        adapter.setLoadState(LoadState.NO_DATA_AVAILABLE);
        loadCourses();
    }

    /**
     * Needs onViewCreated to have run, since it uses adapter, recyclerView and progressView. Each
     * call fetches one page, and the footer's More Course tap and retryListener call it again for
     * the next page or the same page.
     */
    public final void loadCourses() {
        if (TextUtils.isEmpty(url)) return;

        adapter.setLoadState(LoadState.LOADING);

        // Only the first page hides the list behind the full-screen loader; later pages show
        // progress in the footer row alone.
        if (courses.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);

            progressView.showLoading("Loading...");
        }

        // Returns before any request and leaves the footer in LOADING. The message is seen only
        // while progressView is visible, that is, while the list is still empty.
        if (!AppUtils.isNetworkAvailable(getContext())) {
            progressView.showError("No Internet, Please try again", retryListener);
            return;
        }

        PaidCoursePackageRequest request = new PaidCoursePackageRequest(url);
        apiClient.execute(getActivity(), request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse baseResponse) {
                // Resetting the footer to READY_FOR_LOAD lets its More Course tap retry the same
                // url, which was not advanced. The full-screen error appears only when no page has
                // loaded yet.
                try {
                    adapter.setLoadState(LoadState.READY_FOR_LOAD);
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.showError("Oops, something went wrong please try again", retryListener);
                    }
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onResponse(String json) {
                BaseResponse response = AppUtils.parseResponse("GetPackageParams", json);
                // Any non-zero status is handled like onFailure, with url left unchanged.
                if (response.status != 0) {
                    try {
                        adapter.setLoadState(LoadState.READY_FOR_LOAD);
                        if (progressView.getVisibility() == View.VISIBLE) {
                            progressView.showError("Oops, something went wrong please try again", retryListener);
                        }
                    } catch (Exception ignored) {

                    }

                    return;
                }

                // A status-0 result that reaches a fragment no longer added changes nothing, not
                // even the footer.
                if (!isAdded()) return;
                progressView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                // The cast relies on a status-0 result being a ParentWithListResponse.
                ParentWithListResponse listResponse = (ParentWithListResponse) response;
                courses.addAll(listResponse.children);
                // Example: a first page of 10 courses with a non-empty next link gives 11 rows,
                // and the footer at position 10 shows More Course. A last page with an empty link
                // sets NO_DATA_AVAILABLE, which hides the footer and makes later loadCourses calls
                // return at once.
                url = listResponse.parent.nextPageUrl;

                adapter.notifyDataSetChanged();

                adapter.setLoadState(TextUtils.isEmpty(url) ? LoadState.NO_DATA_AVAILABLE : LoadState.READY_FOR_LOAD);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * In the footer, LOADING shows a spinner, READY_FOR_LOAD offers a tap to fetch the next page,
     * and NO_DATA_AVAILABLE hides the footer view.
     */
    public enum LoadState {
        LOADING, READY_FOR_LOAD, NO_DATA_AVAILABLE
    }

    public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public LoadState loadState = LoadState.LOADING;

        @Override
        public int getItemCount() {
            // The extra row is the footer at index courses.size(). It exists even in
            // NO_DATA_AVAILABLE, where only its view is hidden, so an empty list still has one
            // row.
            return courses.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a course card and type 1 is the footer at the last position.
            if (position < courses.size()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof CourseViewHolder) {
                CourseViewHolder holder = (CourseViewHolder) viewHolder;
                final CoursePackage course = courses.get(position);

                // Clearing first drops any image or pending load left from the course this
                // recycled holder showed before, so a course with no image shows an empty card
                // image.
                Glide.with(CourseListFragment.this.getContext()).clear(holder.cardImage);
                if (!TextUtils.isEmpty(course.image)) {
                    RequestOptions options = new RequestOptions();
                    Glide.with(CourseListFragment.this.getContext()).load(course.image).apply(options).into(holder.cardImage);
                }
                holder.titleText.setText(course.title);
                // For example, a sectionCount of 12 shows 12 Chapters.
                holder.chapterCountText.setText(course.sectionCount + " Chapters");
                // The listener captures this bind's course, and each rebind replaces it.
                holder.rootView.setOnClickListener(v -> {

                    Intent intent = new Intent(CourseListFragment.this.getActivity(), ChapterListActivity.class);
                    intent.putExtra("EXTRA_COURSE_OBJECT", course);
                    CourseListFragment.this.startActivity(intent);
                });
            } else {
                MoreViewHolder holder = (MoreViewHolder) viewHolder;
                switch (loadState) {
                    case READY_FOR_LOAD:
                        holder.rootView.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.statusText.setText("More Course");
                        holder.statusText.setOnClickListener(v -> loadCourses());
                        break;
                    case LOADING:
                        holder.rootView.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.statusText.setText("Loading...");
                        holder.statusText.setOnClickListener(null);
                        break;
                    case NO_DATA_AVAILABLE:
                        // The footer row still exists, but its view is GONE, so it takes no
                        // visible space.
                        holder.rootView.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.statusText.setText("");
                        holder.statusText.setOnClickListener(null);
                        break;
                }

            }
        }

        /**
         * The footer's position always equals courses.size(), which is the index passed to notifyItemChanged().
         */
        public void setLoadState(LoadState loadState) {
            this.loadState = loadState;
            // Rebinding just the footer is enough because the row count never changes with the
            // state; course rows are refreshed by notifyDataSetChanged in onResponse.
            notifyItemChanged(courses.size());
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Non-zero types get the footer holder, which matches getItemViewType() returning only 0 or 1.
            if (viewType != 0) {
                return new MoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_more, parent, false));
            }
            return new CourseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_course_list_item, parent, false));
        }

        /**
         * Views are looked up once per holder and reused across binds.
         */
        public class CourseViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final ImageView cardImage;
            public final TextView titleText;
            public final TextView chapterCountText;
            public final TextView enrollText;

            public CourseViewHolder(@NonNull View itemView) {
                super(itemView);

                rootView = itemView.findViewById(R.id.root);
                cardImage = itemView.findViewById(R.id.cardImage);
                titleText = itemView.findViewById(R.id.tvCourseTitle);
                chapterCountText = itemView.findViewById(R.id.tvChapterCount);
                enrollText = itemView.findViewById(R.id.tvEnroll);
                // The enroll label is set once here because binding never touches it, so every
                // course card shows the same start label.
                enrollText.setVisibility(View.VISIBLE);
                enrollText.setText(R.string.label_start);
            }
        }

        public class MoreViewHolder extends RecyclerView.ViewHolder {
            public final ProgressBar progressBar;
            public final TextView statusText;
            public final View rootView;

            public MoreViewHolder(@NonNull View itemView) {
                super(itemView);

                rootView = itemView.findViewById(R.id.root);
                progressBar = itemView.findViewById(R.id.pbLoading);
                statusText = itemView.findViewById(R.id.tvLoadingStatus);

                // Tints the footer spinner with the app's primary colour once, when the holder is
                // created.
                progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColor(CourseListFragment.this.getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            }
        }
    }
}

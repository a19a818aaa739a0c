/*
 * Shows one horizontal strip of paid course packages, chosen by a course type given in the
 * arguments, and fetches it one page at a time from the server. onCreate picks the request address
 * from the type, and onViewCreated sets up the strip and starts loadCourses. The request callback
 * appends each page, moves url to the next page link and updates the footer. The adapter shares
 * the courses list and url with the fragment and adds a footer row after the cards unless paging
 * has finished. Until the first page arrives, a full-screen progressView takes the strip's place.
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

public class HorizontalCourseListFragment extends BaseFragment {
    public RecyclerView recyclerView;
    public HorizontalCourseAdapter adapter;
    public CustomProgressBarView progressView;

    /**
     * A value of -1 means no type was given; HomeFragment passes 1 and 2.
     */
    public int courseType = -1;
    public ArrayList<CoursePackage> courses = new ArrayList<>();
    /**
     * Default address, used when the type is -1 or anything other than 1 or 2. It is replaced by
     * each page's next link, and an empty or null value stops paging.
     */
    public String url = "https://api.coursehub.example/apis/v1/package?type=PAID-COURSE";
    /**
     * Used by each error screen to repeat loadCourses with the unchanged url.
     */
    public View.OnClickListener retryListener = v -> loadCourses();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_horizontal_list_courses, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.rvPackages);
        progressView = view.findViewById(R.id.pbView);

        adapter = new HorizontalCourseAdapter();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Starting in NO_DATA_AVAILABLE leaves the footer out of the row count until loadCourses
        // sets LOADING.
        adapter.setLoadState(HorizontalLoadState.NO_DATA_AVAILABLE);
        loadCourses();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before onViewCreated, so url is settled before the first loadCourses call.
        if (getArguments() != null && getArguments().containsKey("EXTRA_COURSE_TYPE")) {
            courseType = getArguments().getInt("EXTRA_COURSE_TYPE", -1);
        }

        // Example: type 1 adds the New tag and type 2 the Popular tag; any other value, such as 3,
        // keeps the default address.
        if (courseType != -1) {
            if (courseType == 1) {
                url = "https://api.coursehub.example/apis/v1/package?type=PAID-COURSE&tag=New";
            } else if (courseType == 2) {
                url = "https://api.coursehub.example/apis/v1/package?type=PAID-COURSE&tag=Popular";
            } else {
                return;
            }
        }
    }


    /**
     * Must only run after onViewCreated, since it uses the adapter and views set there. Each call
     * requests the page at url, and the footer's More Course tap calls it again for the next page.
     */
    public final void loadCourses() {
        if (TextUtils.isEmpty(url)) return;

        adapter.setLoadState(HorizontalLoadState.LOADING);

        // Only the first page hides the strip behind the full-screen loader; later pages rely on
        // the footer spinner.
        if (courses.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);

            progressView.showLoading("Loading...");
        }

        // No request is sent, and the footer stays in LOADING. The error is visible only while
        // progressView is, that is, before any page has loaded.
        if (!AppUtils.isNetworkAvailable(getContext())) {
            progressView.showError("No Internet, Please try again", retryListener);
            return;
        }

        PaidCoursePackageRequest request = new PaidCoursePackageRequest(url);
        apiClient.execute(getActivity(), request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse baseResponse) {
                // Putting the footer back to READY_FOR_LOAD lets a More Course tap retry the same
                // url, which stays unchanged.
                try {
                    adapter.setLoadState(HorizontalLoadState.READY_FOR_LOAD);
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.showError("Oops, something went wrong please try again", retryListener);
                    }
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onResponse(String json) {
                // The response is read from json here, and only status 0 is treated as a page
                // of results.
                BaseResponse response = AppUtils.parseResponse("GetPackageParams", json);
                // Any non-zero status is treated like onFailure.
                if (response.status != 0) {
                    try {
                        adapter.setLoadState(HorizontalLoadState.READY_FOR_LOAD);
                        if (progressView.getVisibility() == View.VISIBLE) {
                            progressView.showError("Oops, something went wrong please try again", retryListener);
                        }
                    } catch (Exception ignored) {

                    }

                    return;
                }

                // When isAdded() is false nothing is appended and the footer stays in LOADING.
                if (!isAdded()) return;
                progressView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                // The cast assumes a status-0 result is a ParentWithListResponse.
                ParentWithListResponse listResponse = (ParentWithListResponse) response;
                courses.addAll(listResponse.children);
                // Example: 8 courses and a non-empty next link give 9 rows, with the footer
                // offering More Course. An empty link sets NO_DATA_AVAILABLE, the count drops to
                // the 8 cards, and loadCourses returns at once from then on.
                url = listResponse.parent.nextPageUrl;

                adapter.notifyDataSetChanged();

                adapter.setLoadState(TextUtils.isEmpty(url) ? HorizontalLoadState.NO_DATA_AVAILABLE : HorizontalLoadState.READY_FOR_LOAD);
            }
        });
    }

    public enum HorizontalLoadState {
        LOADING, READY_FOR_LOAD, NO_DATA_AVAILABLE
    }

    public class HorizontalCourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public HorizontalLoadState loadState = HorizontalLoadState.LOADING;

        @Override
        public int getItemCount() {
            // The footer row is left out once paging is done, so the strip ends at the last card.
            // In the initial NO_DATA_AVAILABLE state, an empty list has no rows at all.
            return courses.size() + (loadState == HorizontalLoadState.NO_DATA_AVAILABLE ? 0 : 1);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a course card and type 1 is the footer, which can only be at index
            // courses.size().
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

                // Clearing first removes an image or pending load left by the course this recycled
                // holder showed before, so a course with no image leaves the card empty.
                Glide.with(HorizontalCourseListFragment.this.getContext()).clear(holder.cardImage);
                if (!TextUtils.isEmpty(course.image)) {
                    RequestOptions options = new RequestOptions();
                    Glide.with(HorizontalCourseListFragment.this.getContext()).load(course.image).apply(options).into(holder.cardImage);
                }
                // The card listener captures this bind's course and is replaced on every rebind.
                holder.cardView.setOnClickListener(v -> {

                    Intent intent = new Intent(HorizontalCourseListFragment.this.getActivity(), ChapterListActivity.class);
                    intent.putExtra("EXTRA_COURSE_OBJECT", course);
                    HorizontalCourseListFragment.this.startActivity(intent);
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
                        // Only visibility and the click listener are reset here; the spinner and
                        // text keep what they last showed.
                        holder.rootView.setVisibility(View.GONE);
                        holder.statusText.setOnClickListener(null);
                        break;
                }

            }
        }

        public void setLoadState(HorizontalLoadState loadState) {
            this.loadState = loadState;
            // A full refresh is needed because the state change can add or remove the footer row,
            // which changes the item count.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Any non-zero type yields the footer holder, which matches getItemViewType() returning only 0 or 1.
            if (viewType != 0) {
                return new MoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_more_horizontal, parent, false));
            }
            return new CourseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_course_list_item_horizontal, parent, false));
        }

        /**
         * Cards show only the image; no title or chapter count is bound in this strip.
         */
        public class CourseViewHolder extends RecyclerView.ViewHolder {
            public final View cardView;
            public final ImageView cardImage;

            public CourseViewHolder(@NonNull View itemView) {
                super(itemView);


                cardView = itemView.findViewById(R.id.cvMainCard);
                cardImage = itemView.findViewById(R.id.cardImage);
            }
        }

        public class MoreViewHolder extends RecyclerView.ViewHolder {
            public final ProgressBar progressBar;
            public final TextView statusText;
            public final View rootView;

            public MoreViewHolder(@NonNull View itemView) {
                super(itemView);

                progressBar = itemView.findViewById(R.id.pbLoading);
                statusText = itemView.findViewById(R.id.tvLoadingStatus);
                rootView = itemView.findViewById(R.id.root);

                // Tints the footer spinner with the primary colour once, when the holder is
                // created.
                progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColor(HorizontalCourseListFragment.this.getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            }
        }
    }
}

/*
 * Shows the user's subscribed test-series packages in a vertical list that grows one page at a
 * time. loadCourses fetches the page at courseUrl, appends its items to the shared courses list
 * and replaces courseUrl with the next page's URL, so an empty URL ends paging. CourseAdapter
 * draws one row per course plus one trailing footer row whose look follows a LoadState. In the
 * READY_FOR_LOAD state, tapping the footer calls loadCourses again. The full-screen progress view
 * covers the list only while the first page loads or fails, and onViewCreated must have set up the
 * views and adapter before any load runs.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Context;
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

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.CoursePackage;
import app.net.ApiResponseHandler;
import app.network.request.SubscribedTestSeriesRequest;
import app.network.response.BaseResponse;
import app.network.response.ParentWithChildrenAltResponse;
import app.util.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evsario.insight.R;
import com.evsario.insight.activities.TestSeriesDetailActivity;
import com.evsario.insight.widget.CustomProgressBarView;

import java.util.ArrayList;

/**
 * The fragment design to show the list of test series packages subscribed by the user.
 * More packages are loaded page by page when the user asks for them.
 */
public class MyTestSeriesFragment extends BaseFragment {
    /**
     * Every fetched page is appended here and the adapter reads it directly, so positions 0 to
     * size-1 are courses and position size is the footer.
     */
    private final ArrayList<CoursePackage> courses = new ArrayList<>();

    private RecyclerView recyclerView;
    private View emptyButton;
    private CustomProgressBarView progressView;

    private CourseAdapter adapter;

    @ColorInt
    private int primaryColor;

    @ColorInt
    private int accentColor;

    /**
     * URL of the next page to fetch. It starts at the first page and each successful response
     * overwrites it; once it is empty, loadCourses returns at once and nothing more is fetched.
     */
    private String courseUrl = "https://api.learning.example/apis/v1/subscribed/test-series";

    /**
     * Attached to the error state of the full-screen progress view, so a retry reloads the same
     * page because courseUrl has not advanced.
     */
    private final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadCourses();
        }
    };

    public MyTestSeriesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_test_series, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both colours are resolved once here and reused at bind time to colour the enroll label,
        // so binding does no colour lookups.
        primaryColor = AppUtils.getColor(getActivity(), R.color.colorPrimary);
        accentColor = AppUtils.getColor(getActivity(), R.color.colorAccent);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.rvPackages);
        emptyButton = view.findViewById(R.id.btnEmptyList);
        TextView emptyText = view.findViewById(R.id.tvEmptyList);
        emptyText.setText(HtmlCompat.fromHtml(getString(R.string.message_no_course_subscribed), HtmlCompat.FROM_HTML_MODE_COMPACT));
        progressView = view.findViewById(R.id.pbView);

        adapter = new CourseAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The footer starts blank; loadCourses right below switches it to LOADING unless courseUrl
        // is already empty.
        adapter.setLoadState(MyTestSeriesFragment.LoadState.NO_DATA_AVAILABLE);

        // Returns RESULT_OK with an extra to the hosting activity and closes it. When the fragment
        // is detached, the tap does nothing.
        emptyButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                Intent intent = new Intent();
                intent.putExtra("", 502);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });

        loadCourses();
    }

    //step -----------    Load Courses  ---------
    private void loadCourses() {
        // An empty URL means the last page was already loaded, so a stray footer tap or retry is
        // ignored.
        if (TextUtils.isEmpty(courseUrl)) {
            return;
        }

        adapter.setLoadState(MyTestSeriesFragment.LoadState.LOADING);
        // Only the first page hides the list behind the full-screen progress view. Later pages
        // show their progress only in the footer row.
        if (courses.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            progressView.showLoading("Loading...");
        }

        Context context = getContext();
        // With no network, no request is sent and the error with retry is shown on the progress
        // view. The footer keeps the LOADING state set above.
        if (!AppUtils.isNetworkAvailable(context)) {
            progressView.showError("No Internet, Please try again", retryListener);
            return;
        }

        SubscribedTestSeriesRequest testSeriesRequest = new SubscribedTestSeriesRequest(courseUrl);
        apiClient.execute(getActivity(), testSeriesRequest, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse response) {
                // A failure puts the footer back to READY_FOR_LOAD so "More Course" can be tapped
                // again. The full-screen error appears only if the progress view is still visible,
                // which means no page has loaded yet.
                try {
                    adapter.setLoadState(MyTestSeriesFragment.LoadState.READY_FOR_LOAD);
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.showError("Oops, something went wrong please try again", retryListener);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onResponse(String json) {
                // Status 0 marks success. The cast below relies on parseResponse returning a
                // ParentWithChildrenAltResponse for this key.
                BaseResponse response = AppUtils.parseResponse("GetSubscribedTestSeriesParams", json);
                if (response.status == 0) {
                    // The reply can arrive after the fragment is detached; its views and resources
                    // must not be touched then.
                    if (!isAdded()) {
                        return;
                    }
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    ParentWithChildrenAltResponse testSeriesResponse = (ParentWithChildrenAltResponse) response;
                    // Example: a first page of 10 courses with a next URL gives 11 rows, with a
                    // "More Course" footer at position 10. A second page of 5 with an empty next
                    // URL gives 16 rows, with a blank footer at position 15.
                    courses.addAll(testSeriesResponse.children);
                    // URL of the next page; empty when nothing more can be loaded
                    courseUrl = testSeriesResponse.parent.nextPageUrl;
                    // The whole list is refreshed before setLoadState, so that setLoadState's
                    // notifyItemChanged targets the new footer position and not an old one.
                    adapter.notifyDataSetChanged();

                    if (TextUtils.isEmpty(courseUrl)) {
                        adapter.setLoadState(MyTestSeriesFragment.LoadState.NO_DATA_AVAILABLE);
                    } else {
                        adapter.setLoadState(MyTestSeriesFragment.LoadState.READY_FOR_LOAD);
                    }
                    // The empty-list prompt shows only after a successful load that left no
                    // courses at all.
                    emptyButton.setVisibility(courses.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    // A reply with a non-zero status is treated exactly like a transport failure.
                    try {
                        adapter.setLoadState(MyTestSeriesFragment.LoadState.READY_FOR_LOAD);
                        if (progressView.getVisibility() == View.VISIBLE) {
                            progressView.showError("Oops, something went wrong please try again", retryListener);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Footer states: LOADING shows the spinner, READY_FOR_LOAD shows tappable "More Course" text,
     * and NO_DATA_AVAILABLE shows a blank, inert footer.
     */
    private enum LoadState {
        LOADING, READY_FOR_LOAD, NO_DATA_AVAILABLE
    }

    //step -----------    Course adapter   ---------
    private class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Read only when the footer is bound; it changes through setLoadState so the footer is
         * rebound.
         */
        private LoadState loadState;

        public CourseAdapter() {
            loadState = MyTestSeriesFragment.LoadState.LOADING;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // getItemViewType returns 0 for course rows and 1 for the footer, so every non-zero
            // type inflates the footer layout.
            switch (viewType) {
                case 0:
                    return new CourseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_course_list_item, parent, false));
                default:
                    return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_more, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof CourseViewHolder) {
                CourseViewHolder holder = (CourseViewHolder) viewHolder;

                final CoursePackage course = courses.get(position);

                // Clearing first stops a recycled row from keeping the previous course's image or
                // receiving its late load; rows without an image stay empty.
                Glide.with(getContext()).clear(holder.cardImage);
                if (!TextUtils.isEmpty(course.image)) {
                    RequestOptions options = new RequestOptions();
                    Glide.with(getContext())
                            .load(course.image)
                            .apply(options)
                            .into(holder.cardImage);
                }
                holder.titleView.setText(course.title);
                holder.chapterCountView.setText(course.quizCount + " Tests");

                // A course counts as enrolled only when subscriptionInfo exists and isSubscribed
                // is positive, so a missing subscriptionInfo shows the plain enroll label in
                // primary colour.
                boolean isSubscribed = course.subscriptionInfo != null && course.subscriptionInfo.isSubscribed > 0;
                holder.enrollView.setText(isSubscribed ? R.string.label_enrolled : R.string.label_enroll);
                holder.enrollView.setTextColor(isSubscribed ? accentColor : primaryColor);

                // The final local course ties each click to the course bound at this moment, which
                // is passed whole to the detail screen.
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), TestSeriesDetailActivity.class);
                        intent.putExtra("EXTRA_COURSE_OBJECT", course);
                        startActivity(intent);
                    }
                });
            } else {
                LoadingViewHolder holder = (LoadingViewHolder) viewHolder;

                // Only the footer reaches this branch, and its look depends entirely on the
                // current loadState.
                switch (loadState) {
                    case LOADING:
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.statusText.setText("Loading...");
                        holder.statusText.setOnClickListener(null);
                        break;
                    case READY_FOR_LOAD:
                        holder.progressBar.setVisibility(View.GONE);
                        holder.statusText.setText("More Course");
                        // Each tap starts loading the next page. loadCourses sets LOADING first,
                        // which removes this listener when the footer is rebound.
                        holder.statusText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadCourses();
                            }
                        });
                        break;
                    case NO_DATA_AVAILABLE:
                        holder.progressBar.setVisibility(View.GONE);
                        holder.statusText.setText("");
                        holder.statusText.setOnClickListener(null);
                        break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Any position at or beyond courses.size() is treated as the footer; with no courses,
            // position 0 is the footer.
            return position < courses.size() ? 0 : 1;
        }

        /**
         * Only the footer is rebound, at index courses.size(), so the course rows keep their bound
         * views.
         */
        public void setLoadState(LoadState loadState) {
            this.loadState = loadState;
            notifyItemChanged(courses.size());
        }

        // one extra footer row shows the load-more state
        @Override
        public int getItemCount() {
            // With an empty courses list this returns 1, so the footer alone is shown.
            return courses.size() + 1;
        }

        //step -----------    ViewHolder   ---------
        private class CourseViewHolder extends RecyclerView.ViewHolder {
            private final View rootView;
            private final TextView titleView, chapterCountView, enrollView;
            private final ImageView cardImage;

            CourseViewHolder(View view) {
                super(view);
                rootView = view.findViewById(R.id.root);
                titleView = view.findViewById(R.id.tvCourseTitle);
                chapterCountView = view.findViewById(R.id.tvChapterCount);
                enrollView = view.findViewById(R.id.tvEnroll);
                cardImage = view.findViewById(R.id.cardImage);
                // The enroll label is shown in every row of this list. Binding sets its
                // text and colour.
                enrollView.setVisibility(View.VISIBLE);
            }
        }

        //step -----------    ViewHolder   ---------
        private class LoadingViewHolder extends RecyclerView.ViewHolder {

            private final ProgressBar progressBar;
            private final TextView statusText;

            public LoadingViewHolder(@NonNull View view) {
                super(view);
                progressBar = view.findViewById(R.id.pbLoading);
                statusText = view.findViewById(R.id.tvLoadingStatus);
                // The spinner is tinted with the primary colour through MULTIPLY blending on its
                // indeterminate drawable.
                progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            }
        }
    }
}

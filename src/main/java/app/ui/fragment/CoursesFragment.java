/*
 * Shows the user's subscribed course packages as a paged vertical list, fetching one page at a
 * time and appending it to the shared courses list. onViewCreated wires the RecyclerView and
 * adapter, then calls loadCourses. loadCourses sends a SubscribedCourseRequest for the current
 * coursesUrl; a successful response appends the children and replaces coursesUrl with the next
 * page URL, and an empty URL ends paging. The adapter draws one row per course plus a footer row
 * whose look follows the LoadState, and tapping that footer or the retry link calls loadCourses
 * again. Tapping a course opens ChapterListActivity with the course as an extra.
 */
package app.ui.fragment;

import android.app.Activity;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.model.CoursePackage;
import app.net.ApiResponseHandler;
import app.network.request.SubscribedCourseRequest;
import app.network.response.BaseResponse;
import app.network.response.ParentWithChildrenResponse;

import androidx.core.text.HtmlCompat;
import app.util.AppUtils;
import shared.view.ViewHelper;

import com.evsario.insight.R;
import com.evsario.insight.activities.ChapterListActivity;
import com.evsario.insight.widget.CustomProgressBarView;

import java.util.ArrayList;

public class CoursesFragment extends BaseFragment {
    /**
     * Footer states: LOADING shows a spinner, READY_FOR_LOAD offers a tap that fetches the next
     * page, and NO_DATA_AVAILABLE shows an empty footer with no action.
     */
    public enum LoadState {
        LOADING,
        READY_FOR_LOAD,
        NO_DATA_AVAILABLE
    }
    public CourseAdapter adapter;
    /**
     * Grows across pages and is never cleared here; its size is also the adapter position of the
     * footer row.
     */
    public ArrayList<CoursePackage> courses = new ArrayList<>();
    public CustomProgressBarView progressView;
    public RecyclerView recyclerView;
    public View emptyButton;
    /**
     * Both colors are resolved in onCreate, which runs before the view is created, so they are
     * ready when rows bind the enroll label.
     */
    public int primaryColor;
    public int accentColor;
    /**
     * Holds the URL of the next page to fetch; each successful load replaces it with the
     * response's next-page URL, and once it is empty loadCourses returns at once.
     */
    public String coursesUrl = "https://api.coaching.example/apis/v1/subscribed/course";
    /**
     * Used by the error messages in loadCourses, so a retry repeats the request for the current
     * coursesUrl.
     */
    public View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadCourses();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_courses, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.rvPackages);
        emptyButton = view.findViewById(R.id.btnEmptyList);
        TextView emptyText = view.findViewById(R.id.tvEmptyList);
        emptyText.setText(HtmlCompat.fromHtml(getString(R.string.message_no_course_subscribed), HtmlCompat.FROM_HTML_MODE_COMPACT));
        progressView = view.findViewById(R.id.pbView);
        adapter = new CourseAdapter();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // If coursesUrl is empty, loadCourses returns before setting LOADING, so the footer stays
        // blank.
        adapter.setState(LoadState.NO_DATA_AVAILABLE);
        // This finishes the host with RESULT_OK and an extra set to 501. It acts only while getActivity() is
        // non-null.
        emptyButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                Intent intent = new Intent();
                intent.putExtra("", 501);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });

        loadCourses();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        primaryColor = AppUtils.getColor(getActivity(), R.color.colorPrimary);
        accentColor = AppUtils.getColor(getActivity(), R.color.colorAccent);
    }

    /**
     * The full-screen progress view replaces the list only while no course is shown yet; later
     * pages show progress in the footer row instead. For example, with 10 courses listed the list
     * stays visible and the footer at position 10 switches to LOADING.
     */
    public final void loadCourses() {
        if (TextUtils.isEmpty(coursesUrl)) return;
        adapter.setState(LoadState.LOADING);
        if (courses.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            progressView.showLoading("Loading...");
        }

        // With no network the request is not sent; the progress view shows an error whose retry
        // link calls this method again.
        if (!AppUtils.isNetworkAvailable(getContext())) {
            progressView.showError("No Internet, Please try again", retryListener);
            return;
        }

        final SubscribedCourseRequest request = new SubscribedCourseRequest(coursesUrl);
        apiClient.execute(getActivity(), request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onResponse(String json) {
                // The JSON is parsed with the subscribed-package key, and any status other than 0
                // is handled as an error.
                final BaseResponse response = AppUtils.parseResponse("GetSubscribedPackageParams", json);

                // On error the footer offers another attempt, and the full-screen error appears
                // only while the progress view is still visible, which is before any page has
                // loaded. Exceptions thrown while updating the views are caught and ignored.
                // courses and coursesUrl stay unchanged, so a retry asks for the same page.
                if (response.status != 0) {
                    try {
                        adapter.setState(LoadState.READY_FOR_LOAD);
                        if (progressView.getVisibility() == View.VISIBLE) {
                            progressView.showError("Oops, something went wrong please try again", retryListener);
                        }
                    } catch (Exception e) {

                    }
                    return;
                }

                // When isAdded() returns false, the page is dropped before any view or field is touched.
                if (!isAdded()) {
                    return;
                }

                progressView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                // New courses are appended after earlier pages. The cast relies on the parser
                // returning a ParentWithChildrenResponse for this key.
                courses.addAll(((ParentWithChildrenResponse) response).children);
                coursesUrl = ((ParentWithChildrenResponse) response).parent.nextPageUrl;
                adapter.notifyDataSetChanged();
                // An empty next-page URL marks the last page: the footer goes blank and further
                // loadCourses calls do nothing. Otherwise the footer offers the next page.
                if (TextUtils.isEmpty(coursesUrl)) {
                    adapter.setState(LoadState.NO_DATA_AVAILABLE);
                } else {
                    adapter.setState(LoadState.READY_FOR_LOAD);
                }
                // The empty-list button shows only when the loads so far have produced no course
                // at all.
                emptyButton.setVisibility(courses.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(BaseResponse response) {
                // Handled like a non-zero status: the footer offers a retry, and the progress view
                // shows an error only before any page has loaded.
                try {
                    adapter.setState(LoadState.READY_FOR_LOAD);
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.showError("Oops, something went wrong please try again", retryListener);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Positions 0 to courses.size() - 1 are course rows (view type 0), and the last position is
     * the footer (view type 1).
     */
    public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public LoadState state;

        public CourseAdapter() {
            state = LoadState.LOADING;
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 courses, positions 0, 1 and 2 give type 0 and position 3 gives type 1.
            if (position < courses.size()) return 0;
            return 1;
        }

        // one extra row at the end for the loading / "more" footer
        @Override
        public int getItemCount() {
            return courses.size() + 1;
        }

        /**
         * Redraws only the footer row, whose position equals courses.size(). Call it after courses
         * changes, so the index points at the current footer.
         */
        public void setState(LoadState state) {
            this.state = state;
            notifyItemChanged(courses.size());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != 0) {
                return new LoadingViewHolder(ViewHelper.inflate(parent, R.layout.layout_list_item_more, parent, false));
            }
            return new CourseViewHolder(ViewHelper.inflate(parent, R.layout.layout_course_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            if (viewHolder instanceof CourseViewHolder) {
                final CourseViewHolder holder = (CourseViewHolder) viewHolder;
                final CoursePackage course = courses.get(index);
                // Clearing first cancels any load still aimed at this recycled ImageView. A course
                // without an image then keeps none of the picture from the row that used the
                // holder before.
                Glide.with(CoursesFragment.this.getContext()).clear(holder.cardImage);
                if (!TextUtils.isEmpty(course.image)) {
                    RequestOptions options = new RequestOptions();
                    Glide.with(CoursesFragment.this.getContext()).load(course.image).apply(options).into(holder.cardImage);
                }

                holder.titleText.setText(course.title);
                ViewHelper.appendAndSetText(new StringBuilder(), course.sectionCount, " Chapters", holder.chapterCountText);
                // A course counts as subscribed only when subscriptionInfo exists and its
                // isSubscribed value is above 0. A null subscriptionInfo gives the enroll label in
                // the primary color.
                final boolean subscribed = course.subscriptionInfo != null && course.subscriptionInfo.isSubscribed > 0;
                holder.enrollText.setText(subscribed ? R.string.label_enrolled : R.string.label_enroll);
                holder.enrollText.setTextColor(subscribed ? accentColor : primaryColor);
                // The listener is set on every bind, so a recycled row opens the course it now
                // shows.
                holder.rootView.setOnClickListener(view -> {
                    final Intent intent = new Intent(CoursesFragment.this.getActivity(), ChapterListActivity.class);
                    intent.putExtra("EXTRA_COURSE_OBJECT", course);
                    CoursesFragment.this.startActivity(intent);
                });
            }
            else {
                final LoadingViewHolder holder = (LoadingViewHolder) viewHolder;
                // Each branch sets the spinner, the text and the click listener, so a recycled
                // footer keeps nothing from an earlier state.
                switch(state) {
                    case LOADING:
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.statusText.setText("Loading...");
                        holder.statusText.setOnClickListener(null);
                        break;

                    case NO_DATA_AVAILABLE:
                        holder.progressBar.setVisibility(View.GONE);
                        holder.statusText.setText("");
                        holder.statusText.setOnClickListener(null);
                        break;

                    case READY_FOR_LOAD:
                        holder.progressBar.setVisibility(View.GONE);
                        holder.statusText.setText("More Course");
                        holder.statusText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadCourses();
                            }
                        });
                        break;
                }
            }
        }

        public class CourseViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final ImageView cardImage;
            public final TextView titleText;
            public final TextView chapterCountText;
            public final TextView enrollText;

            public CourseViewHolder(View itemView) {
                super(itemView);
                rootView = itemView.findViewById(R.id.root);
                cardImage = itemView.findViewById(R.id.cardImage);
                titleText = itemView.findViewById(R.id.tvCourseTitle);
                chapterCountText = itemView.findViewById(R.id.tvChapterCount);
                enrollText = itemView.findViewById(R.id.tvEnroll);
                // The label is shown when the holder is built, and binding sets only its text and
                // color.
                enrollText.setVisibility(View.VISIBLE);
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public final ProgressBar progressBar;
            public final TextView statusText;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.pbLoading);
                statusText = itemView.findViewById(R.id.tvLoadingStatus);
                // Tints the indeterminate spinner by multiplying it with the primary color,
                // resolved through the fragment's activity.
                progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColor(CoursesFragment.this.getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            }
        }
    }
}

/*
 * Lists a course package's sections, each of which expands into its chapters, and shows a
 * countdown on chapters that have not started yet. onViewCreated builds the section list and calls
 * loadSections, which fetches by the package id from the arguments. It then replaces the shared
 * sections list in place, redraws and starts scheduleCountdownUpdate. That method refreshes the
 * expanded section's chapter rows and reposts itself at most a minute later while the fragment is
 * resumed, has sections and countdownActive is true. setSelectedCourse supplies the active batch
 * and the subscription flag. These decide whether rows are enabled and whether a tap opens
 * ChapterDetailsActivity or shows the admission-closed toast. Expanding a section by tap collapses
 * the one expanded before it.
 */
package app.ui.fragment;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import app.model.Batch;
import app.model.Chapter;
import app.model.CoursePackage;
import app.model.Topic;
import app.net.ApiResponseHandler;
import app.network.request.CourseSectionRequest;
import app.network.response.SectionItemListResponse;
import app.network.response.BaseResponse;

import com.evsario.insight.R;
import com.evsario.insight.activities.ChapterDetailsActivity;
import com.evsario.insight.widget.CustomProgressBarView;
import com.evsario.insight.widget.ExpandableLinearLayout;

import java.util.ArrayList;
import java.util.Calendar;

public class ChapterListFragment extends BaseFragment {

    public RecyclerView sectionList;

    public CoursePackage course;
    public CoursePackage selectedCourse;
    public Batch enrollment;
    public CustomProgressBarView progressView;
    /**
     * Set from the subscribed flag in setSelectedCourse. When true it enables every chapter row
     * and keeps the countdown loop running; when false the loop stops after its next refresh.
     */
    public boolean countdownActive;
    /**
     * Added to each chapter's start time before a countdown is shown; nothing in this class
     * assigns it, so it stays 0 unless set from outside.
     */
    public long unlockOffsetMillis;
    public SectionAdapter sectionAdapter;
    /**
     * The same list object is handed to SectionAdapter in onViewCreated, so loadSections changes
     * it in place rather than replacing the reference.
     */
    public ArrayList<Topic> sections = new ArrayList<>();
    /**
     * Set to true in onPause and to false in onResume; onResume also restarts the timer.
     */
    public boolean paused = false;
    /**
     * Read once in onCreate and used for the title and icon tint of an expanded section.
     */
    public int accentColor;

    public static ChapterListFragment newInstance(CoursePackage course) {
        ChapterListFragment fragment = new ChapterListFragment();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_COURSE", course);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes the loaded package details: its active batch enables the chapters, and a subscribed
     * package turns the countdowns on. The list is redrawn only when the view exists.
     */
    public void setSelectedCourse(CoursePackage selectedCourse, boolean subscribed) {
        this.selectedCourse = selectedCourse;
        countdownActive = subscribed;
        // With no course or no active batch, enrollment is null: chapter taps then show the
        // admission-closed toast, and no countdown text is shown.
        enrollment = selectedCourse != null ? selectedCourse.findActiveBatch() : null;
        if (isViewAttached()) {
            sectionAdapter.notifyDataSetChanged();
            // Restarts the countdown loop, since countdownActive has just been set and decides
            // whether the loop keeps posting.
            scheduleCountdownUpdate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A step already posted still runs; it refreshes the open chapter list, then stops at the
        // paused check instead of posting again.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;
        scheduleCountdownUpdate();
    }

    public final void scheduleCountdownUpdate() {
        if (!isViewAttached()) return;

        // UPDATE ANY OPEN SUB CHAPTER COUNTDOWN
        if (sectionAdapter != null && sections.size() > sectionAdapter.expandedPosition
                && sectionAdapter.sectionRecyclerView != null) {
            // The size check above keeps expandedPosition, which starts at 0, inside the list;
            // with an empty list, 0 > 0 fails. The holder lookup returns null when that row is not
            // laid out, and the instanceof check rejects null, so an off-screen section is
            // skipped.
            RecyclerView.ViewHolder sectionViewHolder = sectionAdapter.sectionRecyclerView.findViewHolderForAdapterPosition(sectionAdapter.expandedPosition);
            if (sectionViewHolder instanceof SectionAdapter.SectionViewHolder) {
                final SectionAdapter.SectionViewHolder sectionHolder = (SectionAdapter.SectionViewHolder) sectionViewHolder;
                if (sectionHolder.chapterAdapter != null) {
                    sectionHolder.chapterAdapter.notifyDataSetChanged();
                }
            }
        }

        if (paused || sections == null || sections.isEmpty() || !countdownActive) return;

        // The delay starts at one minute and shrinks to the nearest future chapter start. Example:
        // now 10:00:00 and a chapter starting at 10:00:20 give 20000 ms, so the countdown is
        // redrawn as that chapter opens. Start times already past are skipped, and the scan uses
        // startTime alone, without unlockOffsetMillis.
        long minimumTimeLeft = 60 * 1000L;
        long now = Calendar.getInstance().getTimeInMillis();

        for (Topic section : sections) {
            if (section.questions != null) {
                for (Chapter chapter : section.questions) {
                    long timeMillis = AppUtils.parseTimeMillis(chapter.startTime);
                    if (now < timeMillis) {
                        long timeLeftMillis = timeMillis - now;
                        if (minimumTimeLeft > timeLeftMillis) {
                            minimumTimeLeft = timeLeftMillis;
                        }
                    }
                }
            }
        }

        if (minimumTimeLeft < Long.MAX_VALUE && !paused && sections != null && !sections.isEmpty() && countdownActive) {
            // Each pass posts one follow-up on the looper of the calling thread, and the follow-up
            // checks that the view is still attached before running again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        scheduleCountdownUpdate();
                    }
                }
            }, minimumTimeLeft);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        sectionList = view.findViewById(R.id.rvChapters);
        progressView = view.findViewById(R.id.pbView);

        sectionAdapter = new SectionAdapter(sectionList, sections);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        sectionList.setLayoutManager(layoutManager);
        sectionList.setNestedScrollingEnabled(false);
        sectionList.setAdapter(sectionAdapter);

        loadSections();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        course = getArguments().getParcelable("EXTRA_COURSE");

        accentColor = AppUtils.getColor(getContext(), R.color.colorAccent);
    }

    public View.OnClickListener retryClickListener = view -> loadSections();

    public final void loadSections() {
        // Every call, including a retry, hides the list and shows the loading state first.
        sectionList.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressView.showLoading("Loading...");

        // Without a network the error offers retryClickListener, and no request is sent.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            progressView.showError("No Internet, Please try again", retryClickListener);
            return;
        }

        // course comes from the arguments read in onCreate, so this must run after onCreate.
        CourseSectionRequest request = new CourseSectionRequest(course.packageId);

        apiClient.execute(getActivity(), request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse error) {
                try {
                    progressView.showError("Oops, something went wrong please try again", retryClickListener);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onResponse(String result) {
                BaseResponse response = AppUtils.parseResponse("GetSectionParams", result);

                if (response.status == 0) {
                    // Returns without touching any view when isAdded() is false.
                    if (!ChapterListFragment.this.isAdded()) return;

                    progressView.setVisibility(View.GONE);
                    sectionList.setVisibility(View.VISIBLE);

                    SectionItemListResponse listResponse = (SectionItemListResponse) response;
                    // Clearing and refilling keeps the same list the adapter holds, so
                    // notifyDataSetChanged sees the new sections.
                    sections.clear();
                    sections.addAll(listResponse.sectionItems);

                    sectionAdapter.notifyDataSetChanged();
                    // Starts the countdown loop now that sections exist; unless setSelectedCourse
                    // has set countdownActive, it returns after one refresh.
                    scheduleCountdownUpdate();
                } else {
                    try {
                        progressView.showError("Oops, something went wrong please try again", retryClickListener);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chapter_list, container, false);
    }

    public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder> {
        /**
         * Each SectionViewHolder gives its ChapterAdapter its own list, which onBindViewHolder
         * refills from the bound section.
         */
        public ArrayList<Chapter> chapters;

        public ChapterAdapter(ArrayList<Chapter> chapters) {
            this.chapters = chapters;
        }

        @Override
        public int getItemCount() {
            return chapters.size();
        }

        @Override
        public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChapterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chapter_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ChapterViewHolder holder, int position) {
            final Chapter chapter = chapters.get(position);

            holder.chapterName.setText(chapter.title);
            holder.lessonCount.setText(chapter.lessonCount + " lessons");

            holder.root.setOnClickListener(view -> {
                // With no active batch the tap only shows the admission-closed toast.
                if (enrollment == null) {
                    AppUtils.showToast(ChapterListFragment.this.getActivity(),
                            ChapterListFragment.this.getString(R.string.message_admission_closed));
                    return;
                }

                Intent intent = new Intent(ChapterListFragment.this.getActivity(), ChapterDetailsActivity.class);
                // ChapterDetailsActivity receives the course from the arguments and this row's
                // chapter as extras.
                intent.putExtra("EXTRA_COURSE_OBJECT", course);
                intent.putExtra("EXTRA_SECTION_OBJECT", chapter);

                ChapterListFragment.this.startActivity(intent);
            });

            // A row starts enabled when the chapter's status is 1 or the package is subscribed; a
            // pending start time can then disable it again.
            boolean enabled = chapter.status == 1 || countdownActive;
            // Hidden first, since a recycled holder may still show an earlier chapter's countdown.
            holder.countdownText.setVisibility(View.GONE);

            if (enabled) {
                long now = Calendar.getInstance().getTimeInMillis();
                long timeMillis = AppUtils.parseTimeMillis(chapter.startTime);
                long timeLeftMillis = timeMillis + unlockOffsetMillis - now;

                // Example: a start of 10:05:00, offset 0, now 10:00:00 and an enrollment set give
                // 300000 ms left, so the countdown shows that duration and the row is disabled.
                // Without an enrollment, no countdown is shown and the row keeps its state.
                if (now < (timeMillis + unlockOffsetMillis) && enrollment != null) {
                    holder.countdownText.setVisibility(View.VISIBLE);
                    holder.countdownText.setText(AppUtils.formatDuration(timeLeftMillis));
                    enabled = false;
                } else {
                    holder.countdownText.setVisibility(View.GONE);
                }
            }

            // A disabled root does not deliver the click set above, and the text colour and arrow
            // icon show the same state.
            holder.root.setEnabled(enabled);
            holder.chapterName.setEnabled(enabled);
            holder.chapterName.setTextColor(enabled ? Color.BLACK : Color.GRAY);
            holder.lessonCount.setEnabled(enabled);
            holder.arrowIcon.setImageResource(enabled ? R.drawable.ic_play_arrow_accent_24dp : R.drawable.ic_play_arrow_gray_24dp);
        }

        public class ChapterViewHolder extends RecyclerView.ViewHolder {
            public final View root;
            public final TextView chapterName, lessonCount, countdownText;
            public final ImageView arrowIcon;

            public ChapterViewHolder(View itemView) {
                super(itemView);

                root = itemView.findViewById(R.id.root);
                chapterName = itemView.findViewById(R.id.tvChapterName);
                lessonCount = itemView.findViewById(R.id.tvLessonCount);
                arrowIcon = itemView.findViewById(R.id.ivArrow);

                countdownText = itemView.findViewById(R.id.tvStartCountDown);
                countdownText.setVisibility(View.GONE);
            }
        }
    }

    public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionViewHolder> {
        public RecyclerView sectionRecyclerView;
        public ArrayList<Topic> sections;
        /**
         * Index of the section last expanded by a tap, starting at 0. scheduleCountdownUpdate uses
         * it to find the chapter list to refresh, and the header click uses it to collapse the
         * previous section.
         */
        public int expandedPosition;

        public SectionAdapter(RecyclerView container, ArrayList<Topic> sections) {
            this.sectionRecyclerView = container;
            this.sections = sections;
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }

        @Override
        public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_section_subject_item, parent, false));
        }

        @Override
        public void onBindViewHolder(SectionViewHolder holder, int position) {
            Topic section = sections.get(position);

            holder.sectionTitle.setText(section.name);

            // Binding restores the look from section.completed, so recycled holders match the
            // model.
            if (section.completed) {
                // Expanded sections get the accent colour and an icon turned 180 degrees;
                // collapsed ones get black and no rotation.
                holder.expandableList.setVisibility(View.VISIBLE);
                holder.expandableList.setExpanded(true);

                holder.sectionTitle.setTextColor(accentColor);
                holder.sectionIcon.setImageTintList(ColorStateList.valueOf(accentColor));
                holder.sectionIcon.setRotation(180);
            } else {
                holder.expandableList.setVisibility(View.GONE);
                holder.expandableList.setExpanded(false);

                holder.sectionTitle.setTextColor(Color.BLACK);
                holder.sectionIcon.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                holder.sectionIcon.setRotation(0);
            }

            holder.expandableList.setExpanded(section.completed);

            // With four sections, rows 0 to 2 show a divider and row 3 does not.
            holder.divider.setVisibility(position != (sections.size() - 1) ? View.VISIBLE : View.GONE);

            // Refills the holder's own list instead of sharing section.questions, so the clear
            // never empties the model.
            holder.chapterAdapter.chapters.clear();
            holder.chapterAdapter.chapters.addAll(section.questions);
            holder.chapterAdapter.notifyDataSetChanged();
        }

        public class SectionViewHolder extends RecyclerView.ViewHolder {
            public final ImageView sectionIcon;
            public final TextView sectionTitle;
            public final ChapterAdapter chapterAdapter;
            public final View headerRow, divider;
            public final ExpandableLinearLayout expandableList;

            public SectionViewHolder(View itemView) {
                super(itemView);

                sectionIcon = itemView.findViewById(R.id.ivImage);
                sectionTitle = itemView.findViewById(R.id.tvSubject);
                headerRow = itemView.findViewById(R.id.rlSubject);

                divider = itemView.findViewById(R.id.viewDivider);

                RecyclerView chapterList = itemView.findViewById(R.id.recyclerViewChapterList);
                // Each section row owns a nested chapter list with nested scrolling turned off, so
                // scrolling is left to the outer list.
                chapterList.setLayoutManager(new LinearLayoutManager(ChapterListFragment.this.getActivity()));
                chapterList.setHasFixedSize(true);
                chapterList.setNestedScrollingEnabled(false);

                chapterAdapter = new ChapterAdapter(new ArrayList<>());
                chapterList.setAdapter(chapterAdapter);

                expandableList = itemView.findViewById(R.id.expandableLinearLayout);

                // Toggles on the layout's current flag and writes the result to sections.get(getAdapterPosition()),
                // so a later bind keeps it.
                headerRow.setOnClickListener(view -> {
                    // The layout's own expanded flag, not the model, decides which way the tap
                    // goes.
                    if (expandableList.expanded) {
                        expandableList.setExpanded(false);
                        expandableList.applyExpandedState();

                        sections.get(getAdapterPosition()).completed = false;

                        sectionTitle.setTextColor(Color.BLACK);
                        sectionIcon.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                        sectionIcon.setRotation(0);
                    } else {
                        expandableList.setExpanded(true);

                        sections.get(getAdapterPosition()).completed = true;
                        expandableList.applyExpandedState();

                        sectionTitle.setTextColor(accentColor);
                        sectionIcon.setImageTintList(ColorStateList.valueOf(accentColor));
                        sectionIcon.setRotation(180);

                        // Only the previously expanded section loses its expanded flag
                        if (expandedPosition != getAdapterPosition()) {
                            sections.get(expandedPosition).completed = false;
                        }

                        // The previous section's view is collapsed only when its holder is on
                        // screen; an off-screen one picks up its cleared completed flag when it is
                        // bound again.
                        if (expandedPosition != getAdapterPosition() &&
                                sectionRecyclerView.findViewHolderForAdapterPosition(expandedPosition) != null) {

                            View itemViewLast = sectionRecyclerView.findViewHolderForAdapterPosition(expandedPosition).itemView;
                            ((ExpandableLinearLayout) itemViewLast.findViewById(R.id.expandableLinearLayout)).setExpanded(false);
                            ((ExpandableLinearLayout) itemViewLast.findViewById(R.id.expandableLinearLayout)).applyExpandedState();

                            // The icon and title reset run inside a try block, so a failure there
                            // still lets expandedPosition be updated below.
                            try {
                                ImageView ivImage = itemViewLast.findViewById(R.id.ivImage);
                                if (ivImage != null) {
                                    ivImage.setImageTintList(ColorStateList.valueOf(Color.BLACK));
                                    ivImage.setRotation(0);
                                }

                                TextView tvSubject = itemViewLast.findViewById(R.id.tvSubject);
                                tvSubject.setTextColor(Color.BLACK);
                            } catch (Exception ignored) {}
                        }

                        // Recording the tapped row makes it the one the next expand collapses and
                        // the one the countdown refresh targets.
                        expandedPosition = getAdapterPosition();
                    }
                });
            }
        }
    }
}

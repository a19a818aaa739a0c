/*
 * Shows a course's quizzes as a list, with a countdown on quizzes that have not started yet. After
 * the view is created, loadQuizzes fetches the quizzes for the course's package id into
 * allQuizzes. showQuizzes then filters them by batch, sorts them and refills quizzes, which is the
 * same list QuizAdapter holds. scheduleCountdown redraws the rows whenever a quiz's start time
 * passes or a minute elapses, but only while the fragment is resumed. Rows are enabled only for
 * demo quizzes or when countdownEnabled is set, and then only once the quiz has started or when no
 * batch is selected.
 */
package app.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import app.model.Batch;
import app.model.CoursePackage;
import app.model.Quiz;
import app.net.ApiResponseHandler;
import app.network.request.QuizListRequest;
import app.network.response.BaseResponse;
import app.network.response.KeyListResponse;

import com.evsario.insight.R;
import com.evsario.insight.activities.QuizDetailsActivity;
import com.evsario.insight.activities.SubjectiveQuizDetailsActivity;
import com.evsario.insight.widget.CustomProgressBarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class QuizListFragment extends BaseFragment {
    /**
     * Rows on screen. This same instance is passed to QuizAdapter, so it must be cleared and
     * refilled in place, never replaced.
     */
    public ArrayList<Quiz> quizzes = new ArrayList<>();
    public RecyclerView recyclerView;
    public QuizAdapter adapter;
    public CustomProgressBarView progressView;
    public CoursePackage course;
    /**
     * showQuizzes does nothing while this is null. Its slug decides whether the list is sorted.
     */
    public CoursePackage sourceCourse;
    /**
     * When set, only quizzes assigned to this batch are shown, and their title, index and start
     * time come from that assignment. When null, every quiz is shown and tapping a row shows a
     * message instead of opening the quiz.
     */
    public Batch batch;
    /**
     * Every quiz from the last successful response, before batch filtering.
     */
    public ArrayList<Quiz> allQuizzes = new ArrayList<>();
    public int accentColor;
    public int secondaryTextColor;
    public int subjectiveColor;
    /**
     * Set between onPause and onResume. A pending tick that fires while it is set redraws once,
     * and then scheduleCountdown returns without posting another.
     */
    public boolean paused = false;
    /**
     * Gates the countdown refresh and, in onBindViewHolder, the start-time check for non-demo
     * quizzes. When false, non-demo rows stay disabled.
     */
    public boolean countdownEnabled;

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Restarts the tick chain that pausing ended, using the current time.
        scheduleCountdown();
    }

    /**
     * Posts itself again after the shorter of one minute or the time until the next quiz starts.
     * For example, if a quiz starts in 25 s, the next check runs after 25000 ms; if every quiz has
     * started, it runs after 60000 ms. Each time it runs, the rows are redrawn.
     */
    public final void scheduleCountdown() {
        // Each early return ends the tick chain until onResume or showQuizzes starts it again.
        if (!isViewAttached()) return;
        if (paused || quizzes == null || quizzes.isEmpty() || !countdownEnabled)
            return;
        long now = Calendar.getInstance().getTimeInMillis();
        // Check again at least once a minute, or as soon as the next quiz starts.
        long timeToStart = 60 * 1000;
        for (Quiz quiz : quizzes) {
            long startTime = AppUtils.parseTimeMillis(quiz.startTime);
            // Quizzes that have already started are skipped, so they never shorten the delay.
            if (now >= startTime) continue;
            timeToStart = Math.min(timeToStart, startTime - now);
        }
        if (timeToStart < Long.MAX_VALUE && !paused && quizzes != null && !quizzes.isEmpty() && countdownEnabled) {
            // Handler() uses the calling thread's looper, so the adapter is touched on that
            // thread. The callback re-checks the view because the view may be gone by the time it
            // fires.
            new Handler().postDelayed(() -> {
                if (isViewAttached()) {
                    adapter.notifyDataSetChanged();
                    scheduleCountdown();
                }
            }, timeToStart);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding the course under EXTRA_COURSE. Its packageId is what
        // loadQuizzes requests.
        course = getArguments().getParcelable("EXTRA_COURSE");
        // Colors are resolved once here and reused by every row bind.
        accentColor = AppUtils.getColor(getContext(), R.color.colorAccent);
        secondaryTextColor = AppUtils.getColor(getContext(), R.color.secondary_text);
        subjectiveColor = AppUtils.getColor(getContext(), R.color.colorSubjective);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quiz_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.rvQuiz);
        progressView = view.findViewById(R.id.pbView);
        adapter = new QuizAdapter(quizzes);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        // The fetch starts only once the views exist, since loadQuizzes toggles recyclerView and
        // progressView.
        loadQuizzes();
    }

    public final void showQuizzes() {
        if (!isViewAttached())
            return;
        // With no sourceCourse or an empty result, this returns before hiding the loader, so the
        // loading view stays on screen.
        if (sourceCourse == null || allQuizzes.isEmpty()) return;
        ArrayList<Quiz> list = new ArrayList<>();
        if (batch != null) {
            for (Quiz quiz : allQuizzes) {
                for (Quiz.QuizBatch quizBatch : quiz.batches) {
                    // A quiz is kept if any of its batches has a non-empty name equal to the
                    // selected batch's name. The break keeps only the first match, so a quiz
                    // appears at most once.
                    if (!TextUtils.isEmpty(quizBatch.batchName) && quizBatch.batchName.equals(batch.name)) {
                        // These writes change the Quiz objects inside allQuizzes as well, so
                        // afterwards they carry the batch's sequence, title and start time.
                        quiz.index = quizBatch.sequence;
                        quiz.title = quizBatch.title;
                        quiz.startTime = quizBatch.quizStartTime;
                        list.add(quiz);
                        break;
                    }
                }
            }
        } else {
            list.addAll(allQuizzes);
        }
        // Rows are sorted by index ascending unless the slug is "quiz" in any case, where response
        // order is kept. For example, indices 3, 1, 2 become 1, 2, 3.
        if (!"quiz".equalsIgnoreCase(sourceCourse.slug)) {
            Collections.sort(list, (left, right) -> left.index - right.index);
        }
        // Refills the list the adapter already holds.
        quizzes.clear();
        quizzes.addAll(list);
        progressView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        scheduleCountdown();
    }

    public final void loadQuizzes() {
        // The list stays hidden behind the loader until showQuizzes reveals it.
        recyclerView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressView.showLoading("Loading...");
        // Without a network the request is not sent. The error's retry listener calls this method
        // again.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            progressView.showError("No Internet, Please try again", retryClickListener);
            return;
        }
        QuizListRequest request = new QuizListRequest(course.packageId);
        apiClient.execute(getActivity(), request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse response) {
                try {
                    progressView.showError("Oops, something went wrong please try again", retryClickListener);
                } catch (Exception e) {
                }
            }

            @Override
            public void onResponse(String json) {
                // Status 0 is the only success case. Any other status shows the retry error.
                BaseResponse response = AppUtils.parseResponse("GetQuizParams", json);
                if (response.status == 0) {
                    // The response can arrive after the fragment is detached, and then the result
                    // is dropped.
                    if (!isAdded()) return;
                    allQuizzes.clear();
                    // The success response is cast to KeyListResponse, and its keys replace the
                    // previous quizzes.
                    allQuizzes.addAll(((KeyListResponse) response).keys);
                    adapter.notifyDataSetChanged();
                    showQuizzes();
                } else {
                    try {
                        progressView.showError("Oops, something went wrong please try again", retryClickListener);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Shared by every error view here. Each retry repeats the whole load, including the network
     * check.
     */
    public View.OnClickListener retryClickListener = v -> loadQuizzes();

    /**
     * Binds quiz rows from the fragment's quizzes list, using the fragment's batch, colors and
     * countdown flag.
     */
    public class QuizAdapter extends RecyclerView.Adapter {
        public ArrayList<Quiz> quizzes;

        public QuizAdapter(ArrayList<Quiz> quizzes) {
            this.quizzes = quizzes;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            QuizViewHolder itemHolder = (QuizViewHolder) holder;
            Quiz quiz = quizzes.get(position);
            itemHolder.titleView.setText(quiz.title);
            itemHolder.questionCountView.setText(quiz.questionCount + " questions");
            // The listener is set on every bind. Because root is disabled below for quizzes not
            // yet open, taps on those rows do not reach it.
            itemHolder.root.setOnClickListener(v -> {
                if (batch == null) {
                    AppUtils.showToast(getActivity(), getString(R.string.message_admission_closed));
                } else {
                    Intent intent;
                    // Quizzes whose mcq is "SUBJECTIVE", in any case, open the subjective details
                    // screen, and all others open the standard one. Both screens receive the
                    // course and the quiz.
                    if ("SUBJECTIVE".equalsIgnoreCase(quiz.mcq))
                        intent = new Intent(getActivity(), SubjectiveQuizDetailsActivity.class);
                    else
                        intent = new Intent(getActivity(), QuizDetailsActivity.class);
                    intent.putExtra("EXTRA_COURSE_OBJECT", course);
                    intent.putExtra("EXTRA_QUIZ_OBJECT", quiz);
                    startActivity(intent);
                }
            });
            // Rows start disabled, and only the start-time branch below can enable them.
            boolean enableView = false;

            // Demo quizzes (demo == 1) go through the start-time check even when countdownEnabled
            // is false. Other quizzes skip it and stay disabled.
            if (quiz.demo == 1 || countdownEnabled) {
                long now = Calendar.getInstance().getTimeInMillis();
                long startTime = AppUtils.parseTimeMillis(quiz.startTime);
                // Example: a quiz starting in 90 s with a batch set shows formatDuration(90000)
                // and stays disabled. Once its start time passes, or with no batch, the countdown
                // hides and the row is enabled.
                if (now < startTime && batch != null) {
                    itemHolder.countdownView.setVisibility(View.VISIBLE);
                    itemHolder.countdownView.setText(AppUtils.formatDuration(startTime - now));
                } else {
                    itemHolder.countdownView.setVisibility(View.GONE);
                    enableView = true;
                }
            }
            // The enabled state, colors and card background are set on each bind, so a recycled
            // row does not keep them from an earlier quiz.
            itemHolder.root.setEnabled(enableView);
            itemHolder.titleView.setEnabled(enableView);
            itemHolder.titleView.setTextColor(enableView ? Color.BLACK : Color.GRAY);
            itemHolder.questionCountView.setEnabled(enableView);
            itemHolder.takeTestCard.setEnabled(enableView);
            itemHolder.takeTestCard.setCardBackgroundColor(enableView ? accentColor : secondaryTextColor);
            // Subjective quizzes get the subjective card color and all others white, whatever the
            // enabled state.
            itemHolder.cardView.setCardBackgroundColor("SUBJECTIVE".equalsIgnoreCase(quiz.mcq) ? subjectiveColor : Color.WHITE);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new QuizViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_quiz_list_item, parent, false));
        }


        @Override
        public int getItemCount() {
            return quizzes.size();
        }

        public class QuizViewHolder extends RecyclerView.ViewHolder {
            public final View root;
            public final CardView cardView;
            public final TextView titleView, questionCountView;
            public final CardView takeTestCard;
            public final TextView countdownView;

            public QuizViewHolder(View itemView) {
                super(itemView);
                root = itemView.findViewById(R.id.root);
                cardView = itemView.findViewById(R.id.cvMainCard);
                titleView = itemView.findViewById(R.id.tvQuizTitle);
                questionCountView = itemView.findViewById(R.id.tvQuestionCount);
                takeTestCard = itemView.findViewById(R.id.cvTakeTest);
                countdownView = itemView.findViewById(R.id.tvStartCountDown);
                // The countdown starts hidden, and onBindViewHolder shows it only for quizzes not
                // yet started.
                countdownView.setVisibility(View.GONE);
            }
        }
    }
}

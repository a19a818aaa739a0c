/*
 * Shows the daily quiz leaderboard as a paged vertical list and numbers each entry by its place in
 * the accumulated list. onViewCreated sets up the RecyclerView and adapter and calls
 * loadLeaderboard. loadLeaderboard sends a DailyQuizLeadersRequest for leaderboardUrl, appends the
 * returned items and stores the next page URL, stopping once that URL is empty. The adapter draws
 * one row per entry and a footer row driven by LoadState; the footer's tappable label and the
 * retry listener both call loadLeaderboard again.
 */
package app.ui.fragment;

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

import app.model.LeaderboardEntry;
import app.net.ApiResponseHandler;
import app.network.request.DailyQuizLeadersRequest;
import app.network.response.BaseResponse;
import app.network.response.ItemWithListResponse;

import app.util.AppUtils;
import shared.view.ViewHelper;

import com.evsario.insight.R;
import com.evsario.insight.widget.CustomProgressBarView;

import java.util.ArrayList;

public class LeaderboardFragment extends BaseFragment {
    /**
     * Controls the footer: a spinner while loading, a tappable label for the next page, or a blank
     * row once no page is left.
     */
    public enum LoadState {
        LOADING,
        READY_FOR_LOAD,
        NO_DATA_AVAILABLE
    }
    public RecyclerView leaderboardView;
    public LeaderboardAdapter adapter;
    public CustomProgressBarView progressView;
    /**
     * Entries from all loaded pages in order. A row's rank is its index plus one, and the list
     * size is the footer's position.
     */
    public ArrayList<LeaderboardEntry> items = new ArrayList<>();
    /**
     * Replaced after every successful page by the header's next-page URL; once it is empty, no
     * further request is made.
     */
    public String leaderboardUrl = "https://api.coaching.example/apis/v1/daily-quiz/leaders";
    public View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadLeaderboard();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leaderboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        leaderboardView = view.findViewById(R.id.rvLeaderboard);
        progressView = view.findViewById(R.id.pbView);
        adapter = new LeaderboardAdapter();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        leaderboardView.setLayoutManager(layoutManager);
        leaderboardView.setAdapter(adapter);
        // If leaderboardUrl is empty, loadLeaderboard returns before setting LOADING, leaving this
        // blank footer.
        adapter.setState(LoadState.NO_DATA_AVAILABLE);
        loadLeaderboard();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The full-screen progress view covers the list only while items is empty; later pages report
     * progress in the footer. With 20 entries shown, the list stays visible and the footer at
     * position 20 shows the spinner.
     */
    public final void loadLeaderboard() {
        if (TextUtils.isEmpty(leaderboardUrl)) return;
        adapter.setState(LoadState.LOADING);
        if (items.size() == 0) {
            leaderboardView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            progressView.showLoading("Loading...");
        }

        // Without a network no request is made, and the progress view offers a retry that calls
        // this method again.
        if (!AppUtils.isNetworkAvailable(getContext())) {
            progressView.showError("No Internet, Please try again", retryListener);
            return;
        }

        final DailyQuizLeadersRequest request = new DailyQuizLeadersRequest(leaderboardUrl);
        apiClient.execute(getActivity(), request, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onResponse(String json) {
                // Parsed with the leaderboard key. A non-zero status is treated as an error and
                // leaves items and leaderboardUrl unchanged, so a retry asks for the same page.
                final BaseResponse response = AppUtils.parseResponse("GetLeaderBoardParams", json);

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
                leaderboardView.setVisibility(View.VISIBLE);

                // The cast relies on the parser returning an ItemWithListResponse for this key;
                // new entries go after those of earlier pages.
                items.addAll(((ItemWithListResponse) response).items);
                leaderboardUrl = ((ItemWithListResponse) response).header.nextPageUrl;
                // Every row is redrawn because the previous last entry now needs its divider back.
                adapter.notifyDataSetChanged();
                // With no next page the footer goes blank; otherwise it offers another page.
                if (TextUtils.isEmpty(leaderboardUrl)) {
                    adapter.setState(LoadState.NO_DATA_AVAILABLE);
                } else {
                    adapter.setState(LoadState.READY_FOR_LOAD);
                }
            }

            @Override
            public void onFailure(BaseResponse response) {
                // On a failed call the footer offers a retry, and the full-screen error appears
                // only while nothing has loaded. Exceptions from these view updates are caught and
                // ignored.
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

    public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public LoadState state;

        public LeaderboardAdapter() {
            state = LoadState.LOADING;
        }

        @Override
        public int getItemViewType(int position) {
            // With 5 entries, positions 0 to 4 are entry rows and position 5 is the footer.
            if (position < items.size()) return 0;
            return 1;
        }

        // one extra row at the end for the loading / "more" footer
        @Override
        public int getItemCount() {
            return items.size() + 1;
        }

        /**
         * Redraws only the footer, which sits at position items.size().
         */
        public void setState(LoadState state) {
            this.state = state;
            notifyItemChanged(items.size());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != 0) {
                return new LoadingViewHolder(ViewHelper.inflate(parent, R.layout.layout_list_item_more, parent, false));
            }
            return new LeaderItemViewHolder(ViewHelper.inflate(parent, R.layout.layout_leader_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            if (viewHolder instanceof LeaderItemViewHolder) {
                final LeaderItemViewHolder holder = (LeaderItemViewHolder) viewHolder;
                final LeaderboardEntry leaderItem = items.get(index);
                // Only the last entry has no divider; with 5 entries, index 4 hides it.
                holder.divider.setVisibility(index != items.size() - 1 ? View.VISIBLE : View.GONE);
                // Rank is one-based, so index 0 shows 1.
                holder.indexText.setText(index + 1 + "");
                // When imageUrl is null or empty, fallbackImageUrl is used; if both are empty the
                // cleared view stays blank.
                String imageUrl = leaderItem.imageUrl;
                if (TextUtils.isEmpty(imageUrl)) {
                    imageUrl = leaderItem.fallbackImageUrl;
                }
                // Clearing cancels any pending load for this recycled ImageView before a new one
                // starts.
                Glide.with(LeaderboardFragment.this.getContext()).clear(holder.avatarImage);
                if (!TextUtils.isEmpty(imageUrl)) {
                    RequestOptions options = new RequestOptions();
                    Glide.with(LeaderboardFragment.this.getContext()).load(imageUrl).apply(options).into(holder.avatarImage);
                }
                // A space goes between the names only when both are non-empty; with an empty last
                // name the first name is shown as it is.
                String name = leaderItem.firstName;
                if (!TextUtils.isEmpty(leaderItem.lastName)) {
                    if (!TextUtils.isEmpty(name)) {
                        name += " ";
                    }

                    name += leaderItem.lastName;
                }
                holder.nameText.setText(name);
                // The game credit count is formatted into the message_game_credit_count string
                // resource.
                holder.creditText.setText(LeaderboardFragment.this.getResources().getString(R.string.message_game_credit_count, leaderItem.gameCredits));
            }
            else {
                final LoadingViewHolder holder = (LoadingViewHolder) viewHolder;
                // Every branch resets the spinner, text and listener, so a recycled footer shows
                // only the current state.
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
                        holder.statusText.setText("More Leaderboard Data");
                        holder.statusText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadLeaderboard();
                            }
                        });
                        break;
                }
            }
        }

        public class LeaderItemViewHolder extends RecyclerView.ViewHolder {
            public final TextView indexText;
            public final ImageView avatarImage;
            public final TextView nameText;
            public final TextView creditText;
            public final View divider;

            public LeaderItemViewHolder(View itemView) {
                super(itemView);
                indexText = itemView.findViewById(R.id.tvIndex);
                avatarImage = itemView.findViewById(R.id.ivDp);
                nameText = itemView.findViewById(R.id.tvName);
                creditText = itemView.findViewById(R.id.tvGameCreditCount);
                divider = itemView.findViewById(R.id.viewDivider);
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public final ProgressBar progressBar;
            public final TextView statusText;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.pbLoading);
                statusText = itemView.findViewById(R.id.tvLoadingStatus);
                // Multiplies the indeterminate spinner with the primary color, resolved through
                // the fragment's activity.
                progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColor(LeaderboardFragment.this.getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            }
        }
    }
}

/*
 * Shows a paged list of news articles for one category, each row opening the article's detail
 * screen. loadNews fetches the page at newsUrl, appends its items to the shared newsItems list and
 * swaps newsUrl for the next page's URL, with an empty URL meaning the end. NewsAdapter draws one
 * row per article plus a trailing footer driven by a LoadState. In READY_FOR_LOAD, tapping the
 * footer calls loadNews again. The full-screen progress view covers the list only during the first
 * load or its failure, and views and adapter must be set up in onViewCreated before any load.
 */
package app.ui.fragment;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.NewsArticle;
import app.net.ApiResponseHandler;
import app.network.request.NewsListRequest;
import app.network.response.BaseResponse;
import app.network.response.HeaderWithListResponse;
import app.util.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evsario.insight.R;
import com.evsario.insight.activities.NewsDetailsActivity;
import com.evsario.insight.widget.CustomProgressBarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Present the list of news. It has loadState so that it can load the next page of news
 * when the user asks for more.
 */
public class NewsListFragment extends BaseFragment {
    /**
     * Appended page by page; positions 0 to size-1 in the adapter are articles and position size
     * is the footer.
     */
    private final ArrayList<NewsArticle> newsItems = new ArrayList<NewsArticle>();
    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    private CustomProgressBarView progressView;
    /**
     * URL of the next page; the default asks for the "news" category. Each successful response
     * overwrites it, and an empty value stops further loads.
     */
    private String newsUrl = "https://api.learning.example/apis/v1/list/news?category=news";

    /**
     * Retries the same page from the full-screen error, since newsUrl only advances on success.
     */
    private final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadNews();
        }
    };

    public NewsListFragment() {

    }


    /**
     * A non-empty category replaces the category query value in the starting URL, while a null or
     * empty one keeps the default category. The value is stored in a field, not in fragment
     * arguments.
     */
    public static NewsListFragment newInstance(String category) {
        NewsListFragment fragment = new NewsListFragment();
        if (!TextUtils.isEmpty(category)) {
            fragment.newsUrl = "https://api.learning.example/apis/v1/list/news?category=" + category;
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news_list, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.rvNews);
        progressView = view.findViewById(R.id.pbView);

        adapter = new NewsAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Footer starts blank; loadNews immediately moves it to LOADING unless newsUrl is empty.
        adapter.setLoadState(NewsListFragment.LoadState.NO_DATA_AVAILABLE);
        loadNews();
    }

    //step -----------    Load news   ---------
    private void loadNews() {
        // Empty URL means the last page is already in, so repeated taps or retries do nothing.
        if (TextUtils.isEmpty(newsUrl)) {
            return;
        }
        adapter.setLoadState(NewsListFragment.LoadState.LOADING);
        // Only the first page hides the list behind the full-screen progress view; later pages
        // show progress in the footer only.
        if (newsItems.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            progressView.showLoading("Loading...");
        }

        Context context = getContext();
        // Offline, no request is sent and the error with retry goes to the progress view, leaving
        // the footer in LOADING.
        if (!AppUtils.isNetworkAvailable(context)) {
            progressView.showError("No Internet, Please try again", retryListener);
            return;
        }

        NewsListRequest newsRequest = new NewsListRequest(newsUrl);
        apiClient.execute(getActivity(), newsRequest, new ApiResponseHandler.ResponseCallback() {
            @Override
            public void onFailure(BaseResponse response) {
                // Failure re-enables "More News" in the footer. The full-screen error appears only
                // when the progress view is still visible, that is before any page has loaded.
                try {
                    adapter.setLoadState(NewsListFragment.LoadState.READY_FOR_LOAD);
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.showError("Oops, something went wrong please try again", retryListener);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onResponse(String json) {
                // Status 0 is success; the cast below expects parseResponse to yield a
                // HeaderWithListResponse for this key.
                BaseResponse response = AppUtils.parseResponse("GetNewsParams", json);
                if (response.status == 0) {
                    // A reply arriving after detachment must not touch views.
                    if (!isAdded()) {
                        return;
                    }
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    HeaderWithListResponse newsResponse = (HeaderWithListResponse) response;
                    newsItems.addAll(newsResponse.items);
                    // URL of the next page; empty when nothing more can be loaded
                    newsUrl = newsResponse.header.nextPageUrl;
                    // The list is refreshed before setLoadState so its notifyItemChanged hits the
                    // new footer index.
                    adapter.notifyDataSetChanged();
                    if (TextUtils.isEmpty(newsUrl)) {
                        adapter.setLoadState(NewsListFragment.LoadState.NO_DATA_AVAILABLE);
                    } else {
                        adapter.setLoadState(NewsListFragment.LoadState.READY_FOR_LOAD);
                    }
                } else {
                    // A non-zero status is handled exactly like a failed request.
                    try {
                        adapter.setLoadState(NewsListFragment.LoadState.READY_FOR_LOAD);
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
     * Footer states: spinner while loading, tappable "More News" when another page exists, blank
     * when none remains.
     */
    private enum LoadState {
        LOADING, READY_FOR_LOAD, NO_DATA_AVAILABLE
    }

    //step -----------    news Adapter   ---------
    private class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private NewsListFragment.LoadState loadState;

        public NewsAdapter() {
            loadState = NewsListFragment.LoadState.LOADING;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 0 is an article row; any other type, which getItemViewType gives as 1, is the
            // footer.
            switch (viewType) {
                case 0:
                    return new NewsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_news_list_item, parent, false));
                default:
                    return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_more, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof NewsViewHolder) {
                NewsViewHolder holder = (NewsViewHolder) viewHolder;

                final NewsArticle article = newsItems.get(position);

                // The last article hides its divider so no line sits just above the footer.
                holder.dividerView.setVisibility(position == newsItems.size() - 1 ? View.GONE : View.VISIBLE);

                // Clearing first prevents a recycled row from showing the previous article's image
                // or a late result of its load.
                Glide.with(getContext()).clear(holder.cardImage);
                if (!TextUtils.isEmpty(article.featuredImage)) {
                    RequestOptions options = new RequestOptions();

                    Glide.with(getContext())
                            .load(article.featuredImage)
                            .apply(options)
                            .into(holder.cardImage);
                }
                holder.titleView.setText(article.title);

                // newsTimestamp is read as epoch milliseconds in the device's default time zone,
                // and the month name is always in English. For example, a timestamp on 5 March
                // with categories Economy and Polity gives "5 March . Economy . Polity".
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(article.newsTimestamp);
                StringBuilder dateBuilder = new StringBuilder(calendar.get(Calendar.DATE) + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH));
                // The full categories list wins. primaryCategory is used only when that list is
                // empty, and the date then stands alone if both are empty. categories must be
                // non-null here.
                if (!article.categories.isEmpty()) {
                    for (String category : article.categories) {
                        dateBuilder.append(" . ")
                                .append(category);
                    }
                } else if (!TextUtils.isEmpty(article.primaryCategory)) {
                    dateBuilder.append(" . ")
                            .append(article.primaryCategory);
                }

                holder.dateView.setText(dateBuilder.toString());

                // The final local article ties the click to this row's article, passed whole to
                // the detail screen.
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), NewsDetailsActivity.class);
                        intent.putExtra("EXTRA_NEWS_OBJECT", article);
                        startActivity(intent);
                    }
                });
            } else {
                LoadingViewHolder holder = (LoadingViewHolder) viewHolder;

                switch (loadState) {
                    case LOADING:
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.statusText.setText("Loading...");
                        holder.statusText.setOnClickListener(null);
                        break;
                    case READY_FOR_LOAD:
                        holder.progressBar.setVisibility(View.GONE);
                        holder.statusText.setText("More News");
                        // The tap loads the next page; loadNews switches the footer to LOADING,
                        // whose rebind removes this listener.
                        holder.statusText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadNews();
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
            // Positions at or past newsItems.size() are the footer, so with no articles position 0
            // is the footer.
            return position < newsItems.size() ? 0 : 1;
        }

        /**
         * Rebinding only the footer at index newsItems.size() leaves the article rows untouched.
         */
        public void setLoadState(NewsListFragment.LoadState loadState) {
            this.loadState = loadState;
            notifyItemChanged(newsItems.size());
        }

        // one extra footer row shows the load-more state
        @Override
        public int getItemCount() {
            return newsItems.size() + 1;
        }

        //step -----------    ViewHolder   ---------
        private class NewsViewHolder extends RecyclerView.ViewHolder {
            private final View rootView;
            private final TextView titleView, dateView;
            private final ImageView cardImage;
            private final View dividerView;

            NewsViewHolder(View view) {
                super(view);
                rootView = view.findViewById(R.id.root);
                cardImage = view.findViewById(R.id.cardImage);
                dateView = view.findViewById(R.id.tvDate);
                titleView = view.findViewById(R.id.tvNewsTitle);
                dividerView = view.findViewById(R.id.viewDivider);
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
                // The footer spinner gets the primary colour through MULTIPLY on its indeterminate
                // drawable.
                progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            }
        }
    }
}

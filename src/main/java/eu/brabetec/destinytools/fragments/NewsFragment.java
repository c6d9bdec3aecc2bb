/*
 * Shows a swipe-refreshable list of news items fetched from the "news" endpoint in the device
 * language. load runs once when the view is created and again on every swipe refresh. Each
 * response rebuilds the whole list and a new NewsAdapter, then hides both the first-load spinner
 * and the refresh indicator. Downloader's static onDestroy runs when the fragment is destroyed.
 */
package eu.brabetec.destinytools.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.adapter.NewsAdapter;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.objects.News;
import eu.brabetec.destinytools.views.CircularProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Context context;
    private List<News> news = new ArrayList<>();

    private ListView lvNews;
    private CircularProgress cpLoading;

    private SwipeRefreshLayout srRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        context = getActivity();

        lvNews = (ListView) view.findViewById(R.id.lvList);
        cpLoading = (CircularProgress) view.findViewById(R.id.cpLoading);
        srRefresh = (SwipeRefreshLayout) view.findViewById(R.id.srRefresh);
        srRefresh.setOnRefreshListener(this);
        // The refresh indicator cycles through these three colours while it spins.
        srRefresh.setColorSchemeColors(context.getResources().getColor(R.color.green), context.getResources().getColor(R.color.blue), context.getResources().getColor(R.color.red));

        lvNews.setDividerHeight(0);

        load();

        return view;
    }

    public void load() {
        Locale locale = Locale.getDefault();
        List<NameValuePair> post = new ArrayList<>();
        // Only the language part of the default locale is sent, for example "de" for a German
        // locale in any region.
        post.add(new BasicNameValuePair("lang", locale.getLanguage()));
        Downloader.download(context, "news", post, new Downloader.DownloadListener() {
            @Override
            public void completed(JSONObject json) throws JSONException {
                JSONArray jNews = json.getJSONArray("news");

                // The list is emptied before refilling, so a refresh replaces the items instead of
                // adding duplicates.
                news.clear();
                for(int i = 0; i < jNews.length(); i++) {
                    JSONObject jNewsItem = jNews.getJSONObject(i);
                    News newsItem = new News();
                    newsItem.setTitle(jNewsItem.getString("title"));
                    // The timestamp is read as an int, so it must fit the int range.
                    newsItem.setTimestamp(jNewsItem.getInt("timestamp"));
                    newsItem.setContent(jNewsItem.getString("content"));
                    newsItem.setCover(jNewsItem.getString("cover"));
                    news.add(newsItem);
                }

                NewsAdapter adapter = new NewsAdapter(context, R.layout.item_news, news);
                lvNews.setAdapter(adapter);

                // Both indicators turn off only once a response has been parsed. On the first load
                // that hides cpLoading, and on later loads it ends the swipe animation.
                cpLoading.setVisibility(View.GONE);
                srRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Downloader.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Swipe refresh reuses the same request and rebuild path as the first load.
        load();
    }

}

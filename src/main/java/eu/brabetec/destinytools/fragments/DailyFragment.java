/*
 * Shows the daily bounties, mission and crucible entry. onCreateView binds the views and calls
 * load, which sends the device language to the downloader under the "daily" key and fills the
 * views in its completion callback. A pull-to-refresh gesture reaches onRefresh and runs the same
 * load again, so every refresh rebuilds the bounty list and overwrites the mission and crucible
 * texts. The content layout is shown, the spinner hidden and the refresh indicator stopped only
 * after a response has been applied.
 */
package eu.brabetec.destinytools.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.views.CircularProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the refresh listener, so a swipe on srRefresh calls onRefresh.
 */
public class DailyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Activity captured in onCreateView; the download callback uses it for inflation and resource
     * lookups, so load must not run before onCreateView.
     */
    private Context context;

    /**
     * Receives one inflated item_bounty row per bounty and is emptied at the start of every
     * applied response.
     */
    private LinearLayout llBounties;

    private TextView tvMissionTitle;
    private TextView tvMissionLevel;
    private TextView tvMissionDescription;

    private TextView tvCrucibleTitle;
    private TextView tvCrucibleDescription;

    private SwipeRefreshLayout srRefresh;
    private RelativeLayout rlContent;
    private CircularProgress cpLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_daily, container, false);

        context = getActivity();

        llBounties = (LinearLayout) view.findViewById(R.id.llBounties);

        tvMissionTitle = (TextView) view.findViewById(R.id.tvMissionTitle);
        tvMissionLevel = (TextView) view.findViewById(R.id.tvMissionLevel);
        tvMissionDescription = (TextView) view.findViewById(R.id.tvMissionDescription);

        tvCrucibleTitle = (TextView) view.findViewById(R.id.tvCrucibleTitle);
        tvCrucibleDescription = (TextView) view.findViewById(R.id.tvCrucibleDescription);

        srRefresh = (SwipeRefreshLayout) view.findViewById(R.id.srRefresh);
        rlContent = (RelativeLayout) view.findViewById(R.id.rlContent);
        cpLoading = (CircularProgress) view.findViewById(R.id.cpLoading);

        // These three colors cycle in the refresh indicator while a reload runs.
        srRefresh.setColorSchemeColors(context.getResources().getColor(R.color.green), context.getResources().getColor(R.color.blue), context.getResources().getColor(R.color.red));
        srRefresh.setOnRefreshListener(this);

        // The first fetch starts as soon as the views exist; later fetches come only from
        // onRefresh.
        load();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Let the downloader know about this
        Downloader.onDestroy();
    }

    /**
     * Sends a single POST parameter "lc" holding the default locale's language code (for example
     * "de" on a German device). All view updates happen in the listener, and a missing key throws
     * JSONException out of it, so the statements after that point do not run for that response.
     */
    public void load() {
        List<NameValuePair> post = new ArrayList<NameValuePair>();
        post.add(new BasicNameValuePair("lc", Locale.getDefault().getLanguage()));

        Downloader.download(context, "daily", post, new Downloader.DownloadListener() {
            @Override
            public void completed(JSONObject json) throws JSONException {
                // Add all bounties
                final JSONArray jBounties = json.getJSONArray("bounties");
                // Clearing first stops rows from an earlier load from piling up when the user
                // refreshes.
                llBounties.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for(int i = 0; i < jBounties.length(); i++) {
                    // Inflated with no parent because addView below attaches it; with a null root
                    // the inflater does not apply the row root's XML layout params.
                    View bountyView = inflater.inflate(R.layout.item_bounty, null, false);
                    JSONObject jBounty = jBounties.getJSONObject(i);

                    TextView tvBountyName = (TextView) bountyView.findViewById(R.id.tvBountyName);
                    TextView tvBountyDescription = (TextView) bountyView.findViewById(R.id.tvBountyDescription);
                    ImageView ivBounty = (ImageView) bountyView.findViewById(R.id.ivBounty);
                    ImageView ivReputation = (ImageView) bountyView.findViewById(R.id.ivReputation);
                    TextView tvReputation = (TextView) bountyView.findViewById(R.id.tvReputation);
                    TextView tvExperience = (TextView) bountyView.findViewById(R.id.tvExperience);

                    // Bounty names and descriptions arrive as HTML and are rendered through
                    // Html.fromHtml.
                    tvBountyName.setText(Html.fromHtml(jBounty.getString("itemName")));
                    tvBountyDescription.setText(Html.fromHtml(jBounty.getString("itemDescription")));

                    // The icon drawable is looked up by name, "bounty_" plus the icon field, so
                    // icon "x" resolves to drawable bounty_x. getIdentifier returns 0 when no such
                    // drawable exists, and then the image keeps its layout default.
                    int resid = context.getResources().getIdentifier("bounty_" + jBounty.getString("icon"), "drawable", context.getPackageName());
                    if(resid > 0)
                        ivBounty.setImageDrawable(context.getResources().getDrawable(resid));

                    // Reputation and experience are shown as gains, so "250" is displayed as
                    // "+250".
                    tvReputation.setText("+" + jBounty.getString("reputation"));

                    // Each of three fixed reputation_type codes selects its own reputation icon.
                    // Any other code leaves ivReputation as it was inflated.
                    if(jBounty.getString("reputation_type").equals("2873479814"))
                        ivReputation.setImageDrawable(context.getResources().getDrawable(R.drawable.crucible_reputation));

                    if(jBounty.getString("reputation_type").equals("3639789914"))
                        ivReputation.setImageDrawable(context.getResources().getDrawable(R.drawable.eris_reputation));

                    if(jBounty.getString("reputation_type").equals("1719582120"))
                        ivReputation.setImageDrawable(context.getResources().getDrawable(R.drawable.petra_reputation));

                    tvExperience.setText("+" + jBounty.getString("experience"));

                    llBounties.addView(bountyView);
                }

                // Add Daily Mission
                JSONObject jMission = json.getJSONObject("mission");
                tvMissionTitle.setText(Html.fromHtml(jMission.getString("title")));
                tvMissionLevel.setText(Html.fromHtml(jMission.getString("level")));
                tvMissionDescription.setText(Html.fromHtml(jMission.getString("description")));

                // Add Daily Crucible
                JSONObject jCrucible = json.getJSONObject("crucible");
                tvCrucibleTitle.setText(Html.fromHtml(jCrucible.getString("title")));
                tvCrucibleDescription.setText(Html.fromHtml(jCrucible.getString("description")));

                // The content is revealed only after every section has been filled. Stopping the
                // refresh indicator here is what ends a swipe-started reload.
                rlContent.setVisibility(View.VISIBLE);
                cpLoading.setVisibility(View.GONE);
                srRefresh.setRefreshing(false);
            }
        });

    }

    /**
     * Swipe-to-refresh repeats load with the current locale.
     */
    @Override
    public void onRefresh() {
        load();
    }
}

/*
 * Renders one grimoire card from a Grimoire object that must be handed in through setGrimoire
 * before the view is created. The card shows an image, title, points, category path, an optional
 * intro and one block per stat. The image is requested through the downloader with the card's crop
 * box as query parameters and a one-week cache time. Each stat in the card's JSON array becomes an
 * inflated row with its current value, a progress bar capped at the last rank's value and one text
 * line per rank, colored once that rank is reached.
 */
package eu.brabetec.destinytools.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.objects.Grimoire;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrimoireCardFragment extends Fragment {

    /**
     * Numeric identifier for this screen; nothing in this class reads it.
     */
    public static final int ID = 16;

    private Context context;

    /**
     * Every displayed field is read from this object in onCreateView, so it has to be set first.
     */
    private Grimoire grimoire;
    /**
     * Only stored and returned through setGrimoires and getGrimoires; the view code never reads
     * it.
     */
    private List<Grimoire> grimoires;

    private ImageView ivGrimoire;
    private TextView tvGrimoireName;
    private TextView tvGrimoireIntro;
    private TextView tvGrimoireCategory;
    private TextView tvPoints, tvGrimoireDescription;
    private LinearLayout llStats;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grimoire_card, container, false);
        context = getActivity();

        ivGrimoire = (ImageView) view.findViewById(R.id.ivGrimoire);
        tvGrimoireName = (TextView) view.findViewById(R.id.tvGrimoireName);
        tvGrimoireIntro = (TextView) view.findViewById(R.id.tvGrimoireIntro);
        tvGrimoireCategory = (TextView) view.findViewById(R.id.tvGrimoireCategory);
        tvPoints = (TextView) view.findViewById(R.id.tvPoints);
        tvGrimoireDescription = (TextView) view.findViewById(R.id.tvGrimoireDescription);
        llStats = (LinearLayout) view.findViewById(R.id.llStats);

        // The image address carries the source image, height, width and x/y offset as query
        // parameters. The last argument is the cache time in seconds: 60*60*24*7 = 604800.
        Downloader.downloadImage(context, "http://img.example/image.php?url=" + grimoire.getImage() + "&height=" + grimoire.getHeight() + "&width=" + grimoire.getWidth() + "&x=" + grimoire.getX() + "&y=" + grimoire.getY(), ivGrimoire, 60 * 60 * 24 * 7); // Cache for 1 week

        tvGrimoireName.setText(Html.fromHtml(grimoire.getTitle()));
        // The format string receives earned and total points in that order, for example 3 and 5.
        tvPoints.setText(String.format(context.getResources().getString(R.string.grimoire_pointsof), grimoire.getEarned(), grimoire.getPoints()));
        tvGrimoireDescription.setText(Html.fromHtml(grimoire.getDescription()));
        // Theme and page are joined with an HTML raquo entity, which fromHtml turns into a »
        // separator.
        tvGrimoireCategory.setText(Html.fromHtml(grimoire.getTheme() + " &raquo; " + grimoire.getPage()));

        // The intro view is made visible only when there is text; otherwise it keeps the
        // visibility the layout gives it.
        if(grimoire.getIntro().length() > 0) {
            tvGrimoireIntro.setText(Html.fromHtml(grimoire.getIntro()));
            tvGrimoireIntro.setVisibility(View.VISIBLE);
        }

        if(grimoire.getjStats().length() > 0) {
            Log.i("custom", grimoire.getjStats().toString());
            try {
                // A JSONException anywhere in this loop ends the stat list at that point, and the
                // rows already added stay on screen.
                for (int i = 0; i < grimoire.getjStats().length(); i++) {
                    JSONObject jStat = grimoire.getjStats().getJSONObject(i);
                    View vStat = inflater.inflate(R.layout.item_stats, null, false);

                    TextView tvName = (TextView) vStat.findViewById(R.id.tvName);
                    tvName.setText(Html.fromHtml(jStat.getString("name")));

                    TextView tvCurrent = (TextView) vStat.findViewById(R.id.tvCurrent);
                    tvCurrent.setText(String.format(context.getResources().getString(R.string.grimoire_curvalue), jStat.getInt("value")));

                    LinearLayout llRanks = (LinearLayout) vStat.findViewById(R.id.llRanks);

                    JSONArray jRanks = jStat.getJSONArray("ranks");
                    NumberProgressBar npProgress = (NumberProgressBar) vStat.findViewById(R.id.npProgress);
                    // The last rank is taken as the highest, so its value becomes the bar maximum;
                    // ranks are expected in ascending order.
                    npProgress.setMax(jRanks.getJSONObject(jRanks.length() - 1).getInt("value"));

                    // Don't let the progress be above 100%.
                    if (jStat.getInt("value") > jRanks.getJSONObject(jRanks.length() - 1).getInt("value"))
                        npProgress.setProgress(jRanks.getJSONObject(jRanks.length() - 1).getInt("value"));
                    else
                        npProgress.setProgress(jStat.getInt("value"));

                    // Rank labels are numbered from 1, so the second rank with value 50 passes 2
                    // and 50 to the format string.
                    for (int r = 0; r < jRanks.length(); r++) {
                        JSONObject jRank = jRanks.getJSONObject(r);

                        TextView tvRank = new TextView(context);
                        tvRank.setText(String.format(context.getResources().getString(R.string.grimoire_rank), r+1, jRank.getInt("value")));

                        if (jStat.getInt("value") >= jRank.getInt("value")) // Change color to let the users see that
                            tvRank.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark)); // they already have it

                        llRanks.addView(tvRank);
                    }

                    llStats.addView(vStat);
                }
            } catch (JSONException e) {}
        }

        return view;
    }

    /**
     * Must be called before the fragment's view is created.
     */
    public void setGrimoire(Grimoire grimoire) {
        this.grimoire = grimoire;
    }

    public void setGrimoires(List<Grimoire> grimoires) {
        this.grimoires = grimoires;
    }

    public List<Grimoire> getGrimoires() {
        return grimoires;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Let the downloader know about this
        Downloader.onDestroy();
    }
}

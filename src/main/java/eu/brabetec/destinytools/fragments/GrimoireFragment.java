/*
 * Shows the user's grimoire cards in a list that three spinners narrow down: a completion filter,
 * a theme, and a page within that theme. Cards come from a list handed in through setGrimoires.
 * When that list is empty, they come from a "grimoire" download that fills it instead. Choosing a
 * theme rebuilds the page spinner through adaptPage. Every spinner change rebuilds the list
 * through adaptList, which always starts again from the full grimoires list. Tapping a row passes
 * the tapped card and the full list to MainActivity.
 */
package eu.brabetec.destinytools.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.adapter.GrimoireAdapter;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;
import eu.brabetec.destinytools.objects.Grimoire;
import eu.brabetec.destinytools.views.CircularProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrimoireFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Identifier of this screen, of the same kind as GrimoireCardFragment.ID, which onItemClick
     * passes to MainActivity.setFragment.
     */
    public static final int ID = 7;
    private ListView lvGrimoire;
    private Context context;
    private GrimoireAdapter adapter;
    /**
     * Full, unfiltered card list. It outlives the view, and if it is non-empty when onCreateView
     * runs, the download is skipped.
     */
    private List<Grimoire> grimoires = new ArrayList<Grimoire>();
    private CircularProgress cpLoading;
    private Spinner spFilter;
    private User user;
    private Spinner spTheme;
    /**
     * Theme and page choices as spanned text. Each keeps the "all" entry at position 0, and
     * adaptList reads that position as no filter.
     */
    private List<Spanned> themes = new ArrayList<Spanned>();
    private List<Spanned> pages = new ArrayList<Spanned>();
    private Spinner spPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_grimoire, container, false);

        context = getActivity();
        user = new User(context);

        lvGrimoire = (ListView) view.findViewById(R.id.lvGrimoire);
        cpLoading = (CircularProgress) view.findViewById(R.id.cpLoading);

        spFilter = (Spinner) view.findViewById(R.id.spFilter);
        spTheme = (Spinner) view.findViewById(R.id.spTheme);
        spPage = (Spinner) view.findViewById(R.id.spPage);
        lvGrimoire.setOnItemClickListener(this);

        // Cards already present, from setGrimoires or an earlier download in this instance, are
        // shown without another request.
        if (grimoires.size() > 0) {
            // The adapter gets its own copy, so it does not share the list object with grimoires.
            adapter = new GrimoireAdapter(context, R.layout.item_grimoire, new ArrayList<Grimoire>(grimoires));
            lvGrimoire.setAdapter(adapter);

            // Position 0 of the theme spinner is the "all" entry. adaptPage and adaptList read
            // position 0 as "no theme filter", so it must stay first. A view made again starts the
            // list anew.
            themes.clear();
            themes.add(Html.fromHtml(context.getResources().getString(R.string.grimoire_all)));
            for (Grimoire g: grimoires)
                if (!themes.contains(Html.fromHtml(g.getTheme())))
                    themes.add(Html.fromHtml(g.getTheme()));

            spTheme.setAdapter(new ArrayAdapter<Spanned>(context, android.R.layout.simple_spinner_dropdown_item, themes));

            cpLoading.setVisibility(View.GONE);
            view.findViewById(R.id.cvFilter).setVisibility(View.VISIBLE);
        } else {
            // The request carries the user id and the device language code, for example "de" on a
            // German device.
            List<NameValuePair> post = new ArrayList<NameValuePair>();
            post.add(new BasicNameValuePair("userid", String.valueOf(user.getId())));
            post.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
            Downloader.download(context, "grimoire", post, new Downloader.DownloadListener() {
                @Override
                public void completed(JSONObject json) throws JSONException {
                    // Every key is read with a getter that throws JSONException when it is
                    // missing; only "stats" is optional and is checked with has first.
                    JSONArray jCards = json.getJSONArray("cards");
                    for (int i = 0; i < jCards.length(); i++) {
                        JSONObject jCard = jCards.getJSONObject(i);
                        Grimoire grimoire = new Grimoire();
                        grimoire.setTitle(jCard.getString("name"));
                        grimoire.setImage(jCard.getString("image"));
                        grimoire.setEarned(jCard.getInt("earned"));
                        grimoire.setPoints(jCard.getInt("points"));
                        grimoire.setOwned(jCard.getBoolean("owned"));
                        grimoire.setDescription(jCard.getString("description"));
                        grimoire.setHowTo(jCard.getString("howTo"));
                        grimoire.setX(jCard.getInt("x"));
                        grimoire.setY(jCard.getInt("y"));
                        grimoire.setWidth(jCard.getInt("width"));
                        grimoire.setHeight(jCard.getInt("height"));
                        grimoire.setTheme(jCard.getString("theme"));
                        grimoire.setPage(jCard.getString("page"));
                        grimoire.setIntro(jCard.getString("intro"));
                        if (jCard.has("stats"))
                            grimoire.setjStats(jCard.getJSONArray("stats"));
                        // Cards are appended to grimoires, which keeps them for later view
                        // rebuilds and for adaptList.
                        grimoires.add(grimoire);
                    }

                    adapter = new GrimoireAdapter(context, R.layout.item_grimoire, new ArrayList<Grimoire>(grimoires));
                    lvGrimoire.setAdapter(adapter);

                    // "all" goes first, then each theme in first-seen order, with duplicates
                    // skipped by contains.
                    themes.add(Html.fromHtml(context.getResources().getString(R.string.grimoire_all)));
                    for (Grimoire g : grimoires)
                        if (!themes.contains(Html.fromHtml(g.getTheme())))
                            themes.add(Html.fromHtml(g.getTheme()));

                    spTheme.setAdapter(new ArrayAdapter<Spanned>(context, android.R.layout.simple_spinner_dropdown_item, themes));

                    // The filter card stays hidden until the list and the theme spinner have been
                    // filled.
                    cpLoading.setVisibility(View.GONE);
                    view.findViewById(R.id.cvFilter).setVisibility(View.VISIBLE);
                }
            });
        }

        // Filter and page changes only refilter the list; a theme change also rebuilds the page
        // choices first.
        spFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                adaptList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // adaptPage must run first so the page spinner holds the new theme's pages before
                // adaptList reads its position.
                adaptPage();
                adaptList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spPage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                adaptList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return view;
    }

    /**
     * position indexes the adapter's filtered list, not grimoires, so the card is taken from
     * adapter.getList(); the full list is passed along as well.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((MainActivity)context).setFragment(GrimoireCardFragment.ID, adapter.getList().get(position), grimoires);
    }

    /**
     * Rebuilds the page choices from the selected theme. Theme position 0 gives only "all". Any
     * other theme gives "all" followed by each distinct page of cards in that theme, in first-seen
     * order. For example, two cards on page A and one on page B give "all", A, B.
     */
    public void adaptPage() {
        // Selection goes back to 0 first so a page index from the previous theme is not carried
        // over.
        spPage.setSelection(0);

        if (spTheme.getSelectedItemPosition() == 0) {
            pages = new ArrayList<Spanned>();
            pages.add(Html.fromHtml(context.getResources().getString(R.string.grimoire_all)));
            spPage.setAdapter(new ArrayAdapter<Spanned>(context, android.R.layout.simple_spinner_dropdown_item, pages));
        }else {
            Spanned spanned = (Spanned) spTheme.getSelectedItem();
            pages = new ArrayList<Spanned>();
            pages.add(Html.fromHtml(context.getResources().getString(R.string.grimoire_all)));
            for (Grimoire g : grimoires)
                if (Html.fromHtml(g.getTheme()).equals(spanned))
                    if (!pages.contains(Html.fromHtml(g.getPage())))
                        pages.add(Html.fromHtml(g.getPage()));
            spPage.setAdapter(new ArrayAdapter<Spanned>(context, android.R.layout.simple_spinner_dropdown_item, pages));
        }
    }

    /**
     * Starts from a copy of all cards, removes those that fail each active filter, then shows the
     * rest through a new adapter.
     */
    public void adaptList() {
        List<Grimoire> filteredGrimoire = new ArrayList<Grimoire>(grimoires);

        for (Grimoire g: grimoires) {
            // Filter position 0 keeps every card, and position 1 removes every owned card.
            // Position 2 or above removes only owned cards whose earned value has reached points.
            // So an owned card with earned 5 of points 10 stays at position 2 but not at position
            // 1. Cards not owned always pass this filter.
            if (spFilter.getSelectedItemPosition() > 0 && g.isOwned())
                if (g.getEarned() >= g.getPoints())
                    filteredGrimoire.remove(g);
            if (spFilter.getSelectedItemPosition() == 1 && g.isOwned())
                filteredGrimoire.remove(g);
        }

        if (spTheme.getSelectedItemPosition()>0) {
            Spanned spanned = (Spanned) spTheme.getSelectedItem();
            for (Grimoire g: grimoires) {
                if (!Html.fromHtml(g.getTheme()).equals(spanned)) {
                    filteredGrimoire.remove(g);
                }
            }

            // The page filter is nested in the theme check, so a page selection is ignored while
            // theme position 0 is chosen.
            if (spPage.getSelectedItemPosition()>0) {
                Spanned pageSpanned = (Spanned) spPage.getSelectedItem();
                for (Grimoire g: grimoires)
                    if (!Html.fromHtml(g.getPage()).equals(pageSpanned))
                        filteredGrimoire.remove(g);
            }
        }

        // This adapter wraps filteredGrimoire directly, which onItemClick relies on to map row
        // positions to cards.
        adapter = new GrimoireAdapter(context, R.layout.item_grimoire, filteredGrimoire);
        lvGrimoire.setAdapter(adapter);
    }

    /**
     * Stores the given list itself, not a copy. A non-empty list set before the view is made
     * replaces the download.
     */
    public void setGrimoires(List<Grimoire> grimoires) {
        this.grimoires = grimoires;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Downloader.onDestroy();
    }
}

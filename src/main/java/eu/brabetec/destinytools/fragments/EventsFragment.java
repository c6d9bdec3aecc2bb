/*
 * Shows one tab per planet, and each tab hosts an EventFragment page that downloads that planet's
 * events and keeps them ordered by remaining time. The outer fragment reads the tab titles from a
 * string array, builds one MaterialTab per adapter page and keeps tabs and pager in step in both
 * directions. Each page stores its planet index, sends the matching planet key to the downloader,
 * and after the first response re-sorts and redraws its list every five seconds until its view is
 * destroyed.
 */
package eu.brabetec.destinytools.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.adapter.EventAdapter;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.objects.Event;
import eu.brabetec.destinytools.views.CircularProgress;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every tab it creates, but only selection has an effect.
 */
public class EventsFragment extends Fragment implements MaterialTabListener {

    /**
     * Numeric identifier for this screen; nothing in this class reads it.
     */
    public final static int ID = 4;

   /**
    * Tab titles from R.array.planets. Their count also sets the number of pages, so the array must
    * be loaded before the adapter is queried.
    */
   private String[] planets;

    private Context context;

    private MaterialTabHost tabHost;

    private ViewPager mPager;

    private PagerAdapter mPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);

        context = getActivity();
        planets = context.getResources().getStringArray(R.array.planets);

        // init view pager
        tabHost = (MaterialTabHost) view.findViewById(R.id.materialTabHost);

        ((MainActivity) context).hideShadow();

        mPager = (ViewPager) view.findViewById(R.id.pager);
        // Keeps three pages on each side of the current one alive. With four pages or fewer, none
        // is destroyed while switching, so their refresh loops and downloaded lists survive.
        mPager.setOffscreenPageLimit(3);
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Handles the swipe-to-tab direction of the sync; the tab-to-pager direction is in
        // onTabSelected.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // when user do a swipe the selected tab change
                tabHost.setSelectedNavigationItem(position);

            }
        });

        // insert all tabs from pagerAdapter data
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            // Tab i takes its title from planets[i], so tab positions line up with pager positions
            // and with each page's planet index.
            tabHost.addTab(
                    tabHost.newTab()
                            .setText(planets[i])
                            .setTabListener(this)
            );

        }

        return view;
    }

    @Override
    public void onTabSelected(MaterialTab materialTab) {
        // Tab positions equal page positions because both come from the same loop over getCount.
        mPager.setCurrentItem(materialTab.getPosition());
    }

    @Override
    public void onTabReselected(MaterialTab materialTab) {

    }

    @Override
    public void onTabUnselected(MaterialTab materialTab) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Let the downloader know about this
        Downloader.onDestroy();
    }

    /**
     * FragmentStatePagerAdapter may destroy page fragments and later recreate them from saved
     * state, which is why EventFragment saves its planet index.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new page for each position. setPlanet must run before the page's
            // onCreateView, which reads planet to choose the cover and the request key.
            EventFragment eventFragment = new EventFragment();
            eventFragment.setPlanet(position);

            return eventFragment;
        }

        @Override
        public int getCount() {
            return planets.length;
        }
    }

    /**
     * Static nested class, so the framework can re-instantiate it through its no-argument
     * constructor when restoring state.
     */
    public static class EventFragment extends Fragment {

        /**
         * Request keys indexed by planet. They are separate from the outer tab titles, so indices
         * 0 to 3 must match R.array.planets and R.array.planet_covers; any other index throws when
         * the request is built.
         */
        private String[] planets = {"earth", "moon", "venus", "mars"};
        private EventAdapter adapter;
        /**
         * Filled by the download callback and then sorted in place by sortEvents. The adapter is
         * built from this list and is told to redraw after each re-sort.
         */
        private List<Event> events = new ArrayList<Event>();
        private Context context;
        private TypedArray planet_covers;
        private ImageView ivCover;
        private ListView lvEvents;
        private CircularProgress cpLoading;
        private int planet;
        /**
         * Bound to the looper of the thread that creates the fragment, so runnables posted here
         * run on that thread.
         */
        private Handler handler = new Handler();

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_event_item, container, false);

            context = getActivity();
            // After recreation the index set by the adapter is gone, so it is read back from the
            // bundle written in onSaveInstanceState.
            if (savedInstanceState != null)
                planet = savedInstanceState.getInt("planet");
            ivCover = (ImageView) view.findViewById(R.id.ivCover);
            lvEvents = (ListView) view.findViewById(R.id.lvEvents);
            cpLoading = (CircularProgress) view.findViewById(R.id.cpLoading);

            // The cover is chosen by planet index from a typed array, with 0 as the fallback
            // resource id. The array is recycled straight after that single lookup.
            planet_covers = context.getResources().obtainTypedArray(R.array.planet_covers);
            ivCover.setImageDrawable(context.getResources().getDrawable(planet_covers.getResourceId(planet, 0)));
            planet_covers.recycle();

            List<NameValuePair> post = new ArrayList<NameValuePair>();
            post.add(new BasicNameValuePair("planet", planets[planet]));

            // Only the planet key is sent, and each page makes its own request.
            Downloader.download(context, "events", post, new Downloader.DownloadListener() {
                @Override
                public void completed(JSONObject json) throws JSONException {
                    final JSONArray jEvents = json.getJSONArray("events");

                    for(int i = 0; i < jEvents.length(); i++) {
                        JSONObject jEvent = jEvents.getJSONObject(i);
                        Event event = new Event();

                        event.setPlace(jEvent.getInt("place"));
                        event.setStart(jEvent.getInt("start"));
                        // The interval arrives as a string under "int" and is parsed as a double,
                        // so a non-numeric value throws NumberFormatException rather than
                        // JSONException.
                        event.setInterval(Double.parseDouble(jEvent.getString("int")));
                        event.setType(jEvent.getString("types"));

                        events.add(event);
                    }

                    // Sorting before the adapter is built makes the first draw already list the
                    // soonest event first.
                    sortEvents();
                    adapter = new EventAdapter(context, R.layout.item_event, events);
                    lvEvents.setAdapter(adapter);
                    cpLoading.setVisibility(View.GONE);

                    // update events every 5 seconds
                    // The runnable reposts itself, so sorting and redrawing repeat every 5000 ms
                    // after the first delay, until the view is destroyed.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sortEvents();
                            adapter.notifyDataSetChanged();

                            handler.postDelayed(this, 5000);
                        }
                    }, 5000);
                }
            });

            return view;
        }

        public int getPlanet() {
            return planet;
        }

        public void setPlanet(int planet) {
            this.planet = planet;
        }

        /**
         * Saves the planet index, so a page that FragmentStatePagerAdapter restores loads the same
         * planet.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("planet", planet);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Passing null removes every pending callback on this handler. That stops the
            // self-reposting refresh runnable, which would otherwise keep sorting and notifying a
            // list whose view is gone.
            handler.removeCallbacksAndMessages(null);
        }

        /**
         * Orders events by ascending Event.getRemaining, so remaining values 300, 40 and 120
         * become 40, 120, 300. Equal values compare as 0, and because Collections.sort is stable,
         * their previous order is kept.
         */
        public void sortEvents() {
            Collections.sort(events, new Comparator<Event>() {
                @Override
                public int compare(Event lhs, Event rhs) {
                    return (Event.getRemaining(lhs) > Event.getRemaining(rhs)) ? 1 : (Event.getRemaining(lhs) < Event.getRemaining(rhs)) ? -1 : 0;
                }
            });
        }

    }

}

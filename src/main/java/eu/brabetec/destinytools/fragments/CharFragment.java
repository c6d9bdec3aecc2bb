/*
 * Shows one game character's data as swipeable tabs. The outer fragment fills a tab strip from the
 * char_tabs string array and builds a ViewPager whose adapter creates one CharTabFragment per
 * entry. The strip and the pager keep each other's selection in step through onPageSelected and
 * onTabSelected. The membership type, account id and character id must be set through the three
 * setters before the pager asks for pages, because getItem copies them into each new tab through
 * setParams. Each tab picks its layout by position, posts the ids and a tab name to the "char"
 * request of Downloader, and fills its views in the completed callback: item icons that open
 * ItemManager on the gear tab, and counters with derived percentages on the other two. Tabs save
 * their position and ids in their instance state, so a restored tab can rebuild without the outer
 * fragment.
 */
package eu.brabetec.destinytools.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.ItemManager;
import eu.brabetec.destinytools.manager.M;
import eu.brabetec.destinytools.manager.User;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host fragment for the tabs. It implements MaterialTabListener so the strip reports tab clicks
 * back here. It hands its ids to child tabs only when a page is created. Those ids live only in
 * fields and this class writes them to no Bundle, so when the system recreates this fragment they
 * are 0 until the setters run again.
 */
public class CharFragment extends Fragment implements MaterialTabListener {
    public static final int ID = 17;
    private MaterialTabHost tabHost;
    private Context context;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Set from outside through setCharID and setBungieID and read only in getItem. Both are 0
     * until set, and 0 is what a page created earlier would receive.
     */
    private long charID, bungieid;
    /**
     * Set through setMembershiptype; it follows the same rule as the ids above and defaults to 0.
     */
    private int membershiptype;
    /**
     * Tab titles. The array's length is also the adapter's page count, so title i and page i
     * always refer to the same tab.
     */
    private String[] tabs;
    private User user;

    /**
     * Builds the strip and the pager together. The adapter must be attached before the loop below,
     * because the loop asks it for getCount to decide how many tabs to add.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tabs, container, false);
        // Kept for the cast below and for User. The host activity must be a MainActivity, or
        // hideShadow's cast throws ClassCastException.
        context = getActivity();
        user = new User(context);
        tabs = context.getResources().getStringArray(R.array.char_tabs);
        // fragment_tabs must contain both materialTabHost and pager, because neither lookup is
        // checked for null before use.
        tabHost = (MaterialTabHost) view.findViewById(R.id.materialTabHost);
        ((MainActivity) context).hideShadow();
        // init view pager
        mPager = (ViewPager) view.findViewById(R.id.pager);
        // Keeps up to three pages on each side of the current one alive. Tabs within that range
        // are not destroyed and rebuilt on a swipe, so their downloads are not started again each
        // time.
        mPager.setOffscreenPageLimit(3);
        // The child fragment manager ties the tab fragments to this fragment's lifecycle, so they
        // are saved and restored together with it rather than with the activity.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Swipes drive the strip here, and clicks drive the pager in onTabSelected. Together the
        // two listeners keep both widgets on the same index.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // when user do a swipe the selected tab change
                tabHost.setSelectedNavigationItem(position);

            }
        });

        // insert all tabs from pagerAdapter data
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            // Each tab gets this fragment as its listener, so a click lands in onTabSelected with
            // that tab's position. tabs[i] cannot run past the array, because getCount returns
            // tabs.length.
            tabHost.addTab(
                    tabHost.newTab()
                            .setText(tabs[i])
                            .setTabListener(this)

            );

        }


        return view;

    }

    /**
     * A tab's position equals its page index, because tabs were added in adapter order starting at
     * 0. Clicking the third tab therefore moves the pager to page 2.
     */
    public void onTabSelected(MaterialTab materialTab) {
        // when the tab is clicked the pager swipe content to the tab position
        mPager.setCurrentItem(materialTab.getPosition());

    }

    /**
     * No action is needed: the pager is already showing this tab's page.
     */
    public void onTabReselected(MaterialTab materialTab) {

    }

    /**
     * No action is needed here, because the newly selected tab's onTabSelected moves the pager.
     */
    public void onTabUnselected(MaterialTab materialTab) {

    }

    // a PagerAdapter is exactly like a adapter for a listview
    // here we have method to return the fragment and the total count of fragments for the tabs
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * FragmentStatePagerAdapter may drop pages that leave the offscreen range and call getItem
         * again when they return. A tab's whole build, including its network request, can
         * therefore run more than once per session.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position and ids live in plain fields, so they have to be set here before the pager
            // adds the fragment, because onCreateView reads them. A tab that the system restores
            // takes them from its saved state.
            CharTabFragment fragment = new CharTabFragment();
            // Position chooses the layout that onCreateView builds: 0 for gear, 1 for pve and 2
            // for crucible, per the TAB_ constants. A page index above 2 would produce an empty
            // View.
            fragment.setPosition(position);
            // The arguments go in the order membershiptype, bungieid, charID, which is the same
            // order onCreateView uses when it restores them.
            fragment.setParams(membershiptype, bungieid, charID);
            return fragment;

        }

        @Override
        public int getCount() {
            // tabs is assigned in onCreateView before the adapter is constructed, so in this flow
            // getCount never reads a null array.
            return tabs.length;
        }

    }

    /**
     * Static, public and given an empty constructor, because the framework recreates fragments by
     * reflection after a configuration change or process death. Everything it needs must therefore
     * come from setters or from its saved state, not from constructor arguments.
     */
    public static class CharTabFragment extends Fragment {
        /**
         * Page positions as the pager uses them: gear is 0, pve is 1 and crucible is 2. The
         * char_tabs titles must follow the same order, or tabs get the wrong labels.
         */
        public static final int TAB_CRUCIBLE = 2;
        public static final int TAB_PVE = 1;
        public static final int TAB_GEAR = 0;
        /**
         * Defaults to 0, so a tab that never gets setPosition shows the gear layout.
         */
        private int position;
        /**
         * The hosting activity. It is captured in onCreateView and read later by the download
         * callbacks and the click listeners.
         */
        private Context context;
        /**
         * Filled by setParams, either from getItem or from saved state. Every request this tab
         * posts sends them as decimal strings.
         */
        private long charID, bungieid;
        private int membershiptype;

        public CharTabFragment() {
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Assigned before any branch runs, because each branch passes it to Downloader and to
            // the image loads.
            context = getActivity();
            // Restored values overwrite whatever setPosition and setParams set, so a recreated tab
            // keeps its original character and layout. Bundle.getInt and getLong return 0 for a
            // missing key.
            if (savedInstanceState != null) {
                position = savedInstanceState.getInt("position");
                setParams(savedInstanceState.getInt("membershiptype"), savedInstanceState.getLong("bungieid"), savedInstanceState.getLong("charID"));
            }
            // Fallback for a position outside 0 to 2. It is a bare view, and no request is made
            // for it.
            View view = new View(context);
            // Each valid branch inflates its own layout and starts its own request. Creating a
            // tab's view therefore always triggers a network load for that tab.
            switch (position) {
                case TAB_CRUCIBLE:
                    view = getCrucible(inflater, container);
                    break;
                case TAB_GEAR:
                    view = getGear(inflater, container);
                    break;
                case TAB_PVE:
                    view = getPVE(inflater, container);

            }

            return view;

        }

        /**
         * Must be called before the fragment creates its view. onCreateView reads position once
         * and does not consult it again.
         */
        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * The framework calls this before a tab may be destroyed. The four keys written here are
         * exactly the ones onCreateView reads, so renaming a key on only one side would restore
         * zeros.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("position", position);
            outState.putInt("membershiptype", membershiptype);
            outState.putLong("bungieid", bungieid);
            outState.putLong("charID", charID);
        }


        /**
         * Inflates the gear layout and posts a gear request. When the JSON arrives it loads nine
         * item icons and makes eight of them open the item details. The returned view starts
         * without icons, which appear only after completed runs.
         */
        private View getGear(final LayoutInflater inflater, @Nullable final ViewGroup container) {
            View view = inflater.inflate(R.layout.fragment_char_gear, container, false);
            // Final so the anonymous callback below can still reach them after this method has
            // returned.
            final ImageView ivSubclass, ivHelmet, ivGauntlets, ivLeg, ivChest, ivClass, ivPrimary, ivSpecial, ivHeavy;
            ivSubclass = (ImageView) view.findViewById(R.id.ivSubclass);
            ivPrimary = (ImageView) view.findViewById(R.id.ivPrimary);
            ivSpecial = (ImageView) view.findViewById(R.id.ivSpecial);
            ivHeavy = (ImageView) view.findViewById(R.id.ivHeavy);
            ivHelmet = (ImageView) view.findViewById(R.id.ivHelmet);
            ivGauntlets= (ImageView) view.findViewById(R.id.ivGauntlets);
            ivChest = (ImageView) view.findViewById(R.id.ivChest);
            ivLeg= (ImageView) view.findViewById(R.id.ivLeg);
            ivClass = (ImageView) view.findViewById(R.id.ivClass);

            // Builds the request form. The ids go as strings, followed by the device language and
            // the tab name.
            final List<NameValuePair> post = new ArrayList<>();
            post.add(new BasicNameValuePair("charID", String.valueOf(charID)));
            post.add(new BasicNameValuePair("membershiptype", String.valueOf(membershiptype)));
            post.add(new BasicNameValuePair("bungieid", String.valueOf(bungieid)));
            // Locale.getDefault().getLanguage() yields a code such as "en" or "de". This tab sends
            // it under the key lang, while the pve and crucible tabs send it under lc.
            post.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
            post.add(new BasicNameValuePair("tab", "gear"));
            // The "char" name and the form go to Downloader, and the JSON reply arrives in
            // completed below. That method may throw JSONException, because it declares it; what
            // happens to the exception then is up to Downloader.
            Downloader.download(
                    context,
                    "char",
                    post,
                    new Downloader.DownloadListener() {
                        @Override
                        public void completed(JSONObject json) throws JSONException {
                            // All fourteen slot objects are read first. getJSONObject throws
                            // JSONException on a missing or non-object key, so one absent slot
                            // ends the callback before any icon is requested or any click listener
                            // is set.
                            final JSONObject jSubclass, jHelmet, jGauntlets, jLeg, jChest, jClass, jPrimary, jHeavy, jSpecial,
                                    jShip, jVehicle, jGhost, jEmblem, jShader;
                            jSubclass = json.getJSONObject("subclass");
                            jHelmet = json.getJSONObject("helmet");
                            jGauntlets = json.getJSONObject("gauntlets");
                            jChest= json.getJSONObject("chest");
                            jLeg = json.getJSONObject("leg");
                            jClass= json.getJSONObject("class");
                            jPrimary= json.getJSONObject("primary");
                            jSpecial = json.getJSONObject("special");
                            jHeavy = json.getJSONObject("heavy");
                            jShip = json.getJSONObject("ship");
                            jVehicle= json.getJSONObject("vehicle");
                            jGhost = json.getJSONObject("ghost");
                            jEmblem = json.getJSONObject("emblem");
                            jShader = json.getJSONObject("shader");
                            // Each icon value is a path appended to the bungie.net root URL, and
                            // the image is loaded straight into its ImageView. The subclass icon
                            // is the only one of the nine that gets no click listener below.
                            Downloader.downloadImage(context, "https://www.bungie.net/" + jSubclass.getString("icon"), ivSubclass, 3600);
                            Downloader.downloadImage(context, "https://www.bungie.net/" + jHelmet.getString("icon"), ivHelmet, 3600);
                            Downloader.downloadImage(context, "https://www.bungie.net/" + jGauntlets.getString("icon"), ivGauntlets, 3600);
                            Downloader.downloadImage(context, "https://www.bungie.net/" + jChest.getString("icon"), ivChest, 3600);
                            Downloader.downloadImage(context, "https://www.bungie.net/" + jLeg.getString("icon"), ivLeg, 3600);
                            Downloader.downloadImage(context, "https://www.bungie.net/" + jClass.getString("icon"), ivClass, 3600);
                            Downloader.downloadImage(context, "https://www.bungie.net/" + jPrimary.getString("icon"), ivPrimary, 3600);
                            Downloader.downloadImage(context, "https://www.bungie.net/" + jSpecial.getString("icon"), ivSpecial, 3600);
                            Downloader.downloadImage(context, "https://www.bungie.net/" + jHeavy.getString("icon"), ivHeavy, 3600);

                            Log.i("heavy", jHeavy.toString());
                            // The listener reads originalItem only when the icon is clicked. A
                            // slot without it still shows its icon, and a click then logs the
                            // JSONException instead of crashing.
                            ivHelmet.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The cast assumes that the host is a MainActivity, as in
                                        // the outer onCreateView. The item is shown in that
                                        // activity's main frame.
                                        ItemManager.showItem(
                                                context,
                                                jHelmet.getJSONObject("originalItem"),
                                                ((MainActivity) context).getMainFrame()
                                        );
                                    } catch (JSONException e) {
                                        Log.e("json Error", e.getMessage());
                                    }
                                }
                            });
                            // Same pattern as the helmet listener. This one and each listener
                            // below differ only in the slot object they capture.
                            ivGauntlets.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        ItemManager.showItem(
                                                context,
                                                jGauntlets.getJSONObject("originalItem"),
                                                ((MainActivity) context).getMainFrame()
                                        );
                                    } catch (JSONException e) {
                                        Log.e("json Error", e.getMessage());
                                    }
                                }
                            });
                            ivChest.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        ItemManager.showItem(
                                                context,
                                                jChest.getJSONObject("originalItem"),
                                                ((MainActivity) context).getMainFrame()
                                        );
                                    } catch (JSONException e) {
                                        Log.e("json Error", e.getMessage());
                                    }
                                }
                            });
                            ivLeg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        ItemManager.showItem(
                                                context,
                                                jLeg.getJSONObject("originalItem"),
                                                ((MainActivity) context).getMainFrame()
                                        );
                                    } catch (JSONException e) {
                                        Log.e("json Error", e.getMessage());
                                    }
                                }
                            });
                            ivClass.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        ItemManager.showItem(
                                                context,
                                                jClass.getJSONObject("originalItem"),
                                                ((MainActivity) context).getMainFrame()
                                        );
                                    } catch (JSONException e) {
                                        Log.e("json Error", e.getMessage());
                                    }
                                }
                            });
                            ivPrimary.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        ItemManager.showItem(
                                                context,
                                                jPrimary.getJSONObject("originalItem"),
                                                ((MainActivity) context).getMainFrame()
                                        );
                                    } catch (JSONException e) {
                                        Log.e("json Error", e.getMessage());
                                    }
                                }
                            });
                            ivSpecial.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        ItemManager.showItem(
                                                context,
                                                jSpecial.getJSONObject("originalItem"),
                                                ((MainActivity) context).getMainFrame()
                                                );
                                    } catch (JSONException e) {
                                        Log.e("json Error", e.getMessage());
                                    }
                                }
                            });
                            // The heavy weapon slot is the last of the eight clickable icons.
                            ivHeavy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        ItemManager.showItem(
                                                context,
                                                jHeavy.getJSONObject("originalItem"),
                                                ((MainActivity) context).getMainFrame()
                                                );
                                    } catch (JSONException e) {
                                        Log.e("json Error", e.getMessage());
                                    }
                                }
                            });

                        }
                    }
            );

            // Returned as inflated. If the reply never comes or fails to parse, the icons stay as
            // the layout defines them and have no click listeners.
            return view;
        }


        /**
         * Inflates the pve layout and fills its counters from the pvpStats object of a pve
         * request. Like the gear tab, it returns the view before the values appear.
         */
        private View getPVE(LayoutInflater inflater, @Nullable final ViewGroup container) {
            View view = inflater.inflate(R.layout.fragment_char_pve, container, false);
            // Final so the callback can call setText on them. Every view the callback writes must
            // exist in fragment_char_pve, because there is no null check before setText.
            final TextView tvMatches, tvKills, tvDeaths, tvAssists, tvKDRatio, tvTimePlayed,  tvPrecisionKills, tvPrecision,
                    tvSuperKills, tvMelleKills, tvGrenadeKills, tvAutoRifleKills, tvScoutRifleKills, tvHandCannonKills,
                    tvPulseRifleKills, tvShotgunKills, tvSniperKills, tvFusionRifleKills, tvMachineGunKills, tvRocketLauncherKills,
                    tvLongestKillSpree, tvLongestLife, tvAverageLife, tvAverageScoreKill, tvAverageScoreLife, tvBestSingleGameKills,
                    tvBestSingleGameScore, tvResurrectionsPerformed, tvResurrectionsReceived, tvSuicides,
                    tvDominationKills, tvDefensiveKills, tvOffensiveKills,tvOrbsDropped, tvOrbsGathered, tvPublicEventsCompleted,
                    tvPublicEventsJoined;
            tvMatches = (TextView) view.findViewById(R.id.tvMatches);
            tvKills = (TextView) view.findViewById(R.id.tvKills);
            tvDeaths = (TextView) view.findViewById(R.id.tvDeaths);
            tvAssists = (TextView) view.findViewById(R.id.tvAssists);
            tvKDRatio = (TextView) view.findViewById(R.id.tvKDRatio);
            // The layout id tvTime holds the seconds played.
            tvTimePlayed = (TextView) view.findViewById(R.id.tvTime);
            tvPrecisionKills = (TextView) view.findViewById(R.id.tvPrecisionKills);
            tvPrecision = (TextView) view.findViewById(R.id.tvPrecision);
            tvSuperKills= (TextView) view.findViewById(R.id.tvSuperKills);
            tvMelleKills = (TextView) view.findViewById(R.id.tvMelleKills);
            tvGrenadeKills = (TextView) view.findViewById(R.id.tvGrenadeKills);
            tvAutoRifleKills = (TextView) view.findViewById(R.id.tvAutoRifleKills);
            tvScoutRifleKills = (TextView) view.findViewById(R.id.tvScoutKills);
            tvHandCannonKills = (TextView) view.findViewById(R.id.tvHandCannonKills);
            tvPulseRifleKills = (TextView) view.findViewById(R.id.tvPulseRifleKills);
            tvShotgunKills = (TextView) view.findViewById(R.id.tvShotgunKills);
            tvSniperKills = (TextView) view.findViewById(R.id.tvSniperKills);
            tvFusionRifleKills = (TextView) view.findViewById(R.id.tvFusionRifleKills);
            tvMachineGunKills = (TextView) view.findViewById(R.id.tvMachineGunKills);
            tvRocketLauncherKills = (TextView) view.findViewById(R.id.tvRocketLauncherKills);
            tvLongestKillSpree = (TextView) view.findViewById(R.id.tvLongestKillSpree);
            tvLongestLife= (TextView) view.findViewById(R.id.tvLongestLife);
            tvAverageLife = (TextView) view.findViewById(R.id.tvAverageLifespan);
            tvAverageScoreKill = (TextView) view.findViewById(R.id.tvAverageScoreKill);
            tvAverageScoreLife= (TextView) view.findViewById(R.id.tvAverageScoreLife);
            tvBestSingleGameKills = (TextView) view.findViewById(R.id.tvBestSingleGameKills);
            tvBestSingleGameScore = (TextView) view.findViewById(R.id.tvBestSingleGameScore);
            tvResurrectionsPerformed = (TextView) view.findViewById(R.id.tvResurrectionsPerformed);
            tvResurrectionsReceived= (TextView) view.findViewById(R.id.tvResurrectionsReceived);
            tvSuicides = (TextView) view.findViewById(R.id.tvSuicides);
            tvDominationKills = (TextView) view.findViewById(R.id.tvDominationKills);
            tvDefensiveKills = (TextView) view.findViewById(R.id.tvDefensiveKills);
            tvOffensiveKills = (TextView) view.findViewById(R.id.tvOffensiveKills);
            tvOrbsDropped = (TextView) view.findViewById(R.id.tvOrbsDropped);
            tvOrbsGathered = (TextView) view.findViewById(R.id.tvOrbsGathered);
            tvPublicEventsCompleted = (TextView) view.findViewById(R.id.tvPublicEventsCompleted);
            tvPublicEventsJoined = (TextView) view.findViewById(R.id.tvPublicEventsJoined);

            final List<NameValuePair> post = new ArrayList<>();
            post.add(new BasicNameValuePair("charID", String.valueOf(charID)));
            post.add(new BasicNameValuePair("membershiptype", String.valueOf(membershiptype)));
            post.add(new BasicNameValuePair("bungieid", String.valueOf(bungieid)));
            post.add(new BasicNameValuePair("lc", Locale.getDefault().getLanguage()));
            // The tab value pve selects this variant of the char request. The reply is still read
            // from the pvpStats key below.
            post.add(new BasicNameValuePair("tab", "pve"));
            Downloader.download(
                    context,
                    "char",
                    post,
                    new Downloader.DownloadListener() {
                        @Override
                        public void completed(JSONObject json) throws JSONException {
                            JSONObject jStats;
                            // Every value below is read from this one object. getInt throws on a
                            // missing key, so one missing stat leaves every view after it
                            // unfilled.
                            jStats = json.getJSONObject("pvpStats");

                            tvMatches.setText(String.valueOf(jStats.getInt("activitiesEntered")));
                            tvKills.setText(String.valueOf(jStats.getInt("kills")));
                            tvDeaths.setText(String.valueOf(jStats.getInt("deaths")));
                            tvAssists.setText(String.valueOf(jStats.getInt("assists")));
                            // The only stat read as a double, because it is a ratio, such as 1.37,
                            // rather than a count. It goes through M.round with 2 places before
                            // display.
                            tvKDRatio.setText(String.valueOf(M.round(jStats.getDouble("killsDeathsRatio"), 2)));
                            // Time stays in raw seconds followed by " Sek.". For example, 7200 is
                            // shown as "7200 Sek." and is never converted to hours.
                            tvTimePlayed.setText(String.valueOf(jStats.getInt("secondsPlayed")) + " Sek.");
                            tvPrecisionKills.setText(String.valueOf(jStats.getInt("precisionKills")));
                            // Precision is precision kills as a percentage of all kills, computed
                            // before rounding. For example, 150 of 600 kills gives 25.0 going into
                            // M.round with 2. The 100.0 keeps the division in double, so it is
                            // never truncated by integer division. With zero kills the view keeps
                            // the layout's "-".
                            if (jStats.getInt("kills") > 0)
                                tvPrecision.setText(String.valueOf(M.round(jStats.getInt("precisionKills") * 100.0 / jStats.getInt("kills"), 2)) + "%");
                            tvSuperKills.setText(String.valueOf(jStats.getInt("weaponKillsSuper")));
                            tvMelleKills.setText(String.valueOf(jStats.getInt("weaponKillsMelee")));
                            tvGrenadeKills.setText(String.valueOf(jStats.getInt("weaponKillsGrenade")));
                            tvAutoRifleKills.setText(String.valueOf(jStats.getInt("weaponKillsAutoRifle")));
                            tvScoutRifleKills.setText(String.valueOf(jStats.getInt("weaponKillsScoutRifle")));
                            tvHandCannonKills.setText(String.valueOf(jStats.getInt("weaponKillsHandCannon")));
                            tvPulseRifleKills.setText(String.valueOf(jStats.getInt("weaponKillsPulseRifle")));
                            tvShotgunKills.setText(String.valueOf(jStats.getInt("weaponKillsShotgun")));
                            tvSniperKills.setText(String.valueOf(jStats.getInt("weaponKillsSniper")));
                            tvFusionRifleKills.setText(String.valueOf(jStats.getInt("weaponKillsFusionRifle")));
                            tvMachineGunKills.setText(String.valueOf(jStats.getInt("weaponKillsMachinegun")));
                            tvRocketLauncherKills.setText(String.valueOf(jStats.getInt("weaponKillsRocketLauncher")));
                            tvLongestKillSpree.setText(String.valueOf(jStats.getInt("longestKillSpree")));
                            // Uses the same raw-seconds format as the play time, for example "95
                            // Sek.".
                            tvLongestLife.setText(String.valueOf(jStats.getInt("longestSingleLife")) + " Sek.");
                            tvAverageLife.setText(String.valueOf(jStats.getInt("averageLifespan")) + " Sek.");
                            tvResurrectionsPerformed.setText(String.valueOf(jStats.getInt("resurrectionsPerformed")));
                            tvResurrectionsReceived.setText(String.valueOf(jStats.getInt("resurrectionsReceived")));
                            tvSuicides.setText(String.valueOf(jStats.getInt("suicides")));
                            tvOrbsDropped.setText(String.valueOf(jStats.getInt("orbsDropped")));
                            tvOrbsGathered.setText(String.valueOf(jStats.getInt("orbsGathered")));
                            tvPublicEventsCompleted.setText(String.valueOf(jStats.getInt("publicEventsCompleted")));
                            // The last stat filled on this tab. Views in the pve layout that
                            // receive no value here keep their layout defaults.
                            tvPublicEventsJoined.setText(String.valueOf(jStats.getInt("publicEventsJoined")));
                        }
                    }
            );

            return view;
        }

        /**
         * Inflates the pvp layout. Once the pvp request completes, it fills all 41 counters, two
         * of them only when their divisor is positive. These include wins, score, and the zone and
         * relic stats that the pve tab does not show.
         */
        private View getCrucible(LayoutInflater inflater, @Nullable final ViewGroup container) {
            View view = inflater.inflate(R.layout.fragment_char_pvp, container, false);

            // Final so the callback can write them. Each id must exist in fragment_char_pvp,
            // because setText is called without null checks.
            final TextView tvMatches, tvKills, tvDeaths, tvAssists, tvKDRatio, tvTimePlayed, tvWins, tvWinRatio, tvPrecisionKills, tvPrecision,
                    tvSuperKills, tvMelleKills, tvGrenadeKills, tvAutoRifleKills, tvScoutRifleKills, tvHandCannonKills,
                    tvPulseRifleKills, tvShotgunKills, tvSniperKills, tvFusionRifleKills, tvMachineGunKills, tvRocketLauncherKills,
                    tvLongestKillSpree, tvLongestLife, tvAverageLife, tvScore, tvAverageScoreKill, tvAverageScoreLife, tvBestSingleGameKills,
                    tvBestSingleGameScore, tvResurrectionsPerformed, tvResurrectionsReceived, tvSuicides,
                    tvDominationKills, tvDefensiveKills, tvOffensiveKills,tvOrbsDropped, tvOrbsGathered, tvZonesCaptured,
                    tvZonesNeutralized, tvRelicsCaptured;
            tvMatches = (TextView) view.findViewById(R.id.tvMatches);
            tvKills = (TextView) view.findViewById(R.id.tvKills);
            tvDeaths = (TextView) view.findViewById(R.id.tvDeaths);
            tvAssists = (TextView) view.findViewById(R.id.tvAssists);
            tvKDRatio = (TextView) view.findViewById(R.id.tvKDRatio);
            tvTimePlayed = (TextView) view.findViewById(R.id.tvTime);
            tvWins = (TextView) view.findViewById(R.id.tvWins);
            // The layout id is tvWinsRatio and the field is tvWinRatio. The win percentage
            // computed in the callback is written here.
            tvWinRatio = (TextView) view.findViewById(R.id.tvWinsRatio);
            tvPrecisionKills = (TextView) view.findViewById(R.id.tvPrecisionKills);
            tvPrecision = (TextView) view.findViewById(R.id.tvPrecision);
            tvSuperKills= (TextView) view.findViewById(R.id.tvSuperKills);
            tvMelleKills = (TextView) view.findViewById(R.id.tvMelleKills);
            tvGrenadeKills = (TextView) view.findViewById(R.id.tvGrenadeKills);
            tvAutoRifleKills = (TextView) view.findViewById(R.id.tvAutoRifleKills);
            tvScoutRifleKills = (TextView) view.findViewById(R.id.tvScoutKills);
            tvHandCannonKills = (TextView) view.findViewById(R.id.tvHandCannonKills);
            tvPulseRifleKills = (TextView) view.findViewById(R.id.tvPulseRifleKills);
            tvShotgunKills = (TextView) view.findViewById(R.id.tvShotgunKills);
            tvSniperKills = (TextView) view.findViewById(R.id.tvSniperKills);
            tvFusionRifleKills = (TextView) view.findViewById(R.id.tvFusionRifleKills);
            tvMachineGunKills = (TextView) view.findViewById(R.id.tvMachineGunKills);
            tvRocketLauncherKills = (TextView) view.findViewById(R.id.tvRocketLauncherKills);
            tvLongestKillSpree = (TextView) view.findViewById(R.id.tvLongestKillSpree);
            tvLongestLife= (TextView) view.findViewById(R.id.tvLongestLife);
            tvAverageLife = (TextView) view.findViewById(R.id.tvAverageLifespan);
            tvScore = (TextView) view.findViewById(R.id.tvScore);
            tvAverageScoreKill = (TextView) view.findViewById(R.id.tvAverageScoreKill);
            tvAverageScoreLife= (TextView) view.findViewById(R.id.tvAverageScoreLife);
            tvBestSingleGameKills = (TextView) view.findViewById(R.id.tvBestSingleGameKills);
            tvBestSingleGameScore = (TextView) view.findViewById(R.id.tvBestSingleGameScore);
            tvResurrectionsPerformed = (TextView) view.findViewById(R.id.tvResurrectionsPerformed);
            tvResurrectionsReceived= (TextView) view.findViewById(R.id.tvResurrectionsReceived);
            tvSuicides = (TextView) view.findViewById(R.id.tvSuicides);
            tvDominationKills = (TextView) view.findViewById(R.id.tvDominationKills);
            tvDefensiveKills = (TextView) view.findViewById(R.id.tvDefensiveKills);
            tvOffensiveKills = (TextView) view.findViewById(R.id.tvOffensiveKills);
            tvOrbsDropped = (TextView) view.findViewById(R.id.tvOrbsDropped);
            tvOrbsGathered = (TextView) view.findViewById(R.id.tvOrbsGathered);
            tvZonesCaptured = (TextView) view.findViewById(R.id.tvZonesCaptured);
            tvZonesNeutralized = (TextView) view.findViewById(R.id.tvZonesNeutralized);
            tvRelicsCaptured = (TextView) view.findViewById(R.id.tvRelicsCaptured);

            final List<NameValuePair> post = new ArrayList<>();
            post.add(new BasicNameValuePair("charID", String.valueOf(charID)));
            post.add(new BasicNameValuePair("membershiptype", String.valueOf(membershiptype)));
            post.add(new BasicNameValuePair("bungieid", String.valueOf(bungieid)));
            post.add(new BasicNameValuePair("lc", Locale.getDefault().getLanguage()));
            // The tab value is pvp. As on the pve tab, the reply's stats are under pvpStats, and
            // the language goes under lc.
            post.add(new BasicNameValuePair("tab", "pvp"));
            Downloader.download(
                    context,
                    "char",
                    post,
                    new Downloader.DownloadListener() {
                        @Override
                        public void completed(JSONObject json) throws JSONException {
                            JSONObject jStats;
                            // Parsing works as on the pve tab: the first missing key throws, and
                            // every fill after it is skipped.
                            jStats = json.getJSONObject("pvpStats");

                            tvMatches.setText(String.valueOf(jStats.getInt("activitiesEntered")));
                            tvKills.setText(String.valueOf(jStats.getInt("kills")));
                            tvDeaths.setText(String.valueOf(jStats.getInt("deaths")));
                            tvAssists.setText(String.valueOf(jStats.getInt("assists")));
                            // Read as a double and passed through M.round with 2, the same as on
                            // the pve tab.
                            tvKDRatio.setText(String.valueOf(M.round(jStats.getDouble("killsDeathsRatio"), 2)));
                            tvTimePlayed.setText(String.valueOf(jStats.getInt("secondsPlayed")) + " Sek.");
                            // activitiesWon is also the numerator of the win percentage just
                            // below.
                            tvWins.setText(String.valueOf(jStats.getInt("activitiesWon")));
                            // Wins as a percentage of matches, rounded to one place: 37 wins in
                            // 120 matches gives 30.8. Scaling before M.round keeps float noise
                            // such as 53.900000000000006 off the screen. With zero matches the
                            // view keeps the layout's "-".
                            if (jStats.getInt("activitiesEntered") > 0)
                                tvWinRatio.setText(String.valueOf(M.round(jStats.getInt("activitiesWon") * 100.0 / jStats.getInt("activitiesEntered"), 1)) + "%");
                            tvPrecisionKills.setText(String.valueOf(jStats.getInt("precisionKills")));
                            // Same percentage as on the pve tab, precisionKills * 100.0 / kills;
                            // 150 of 600 is 25.0 before rounding, and zero kills keeps the "-".
                            if (jStats.getInt("kills") > 0)
                                tvPrecision.setText(String.valueOf(M.round(jStats.getInt("precisionKills") * 100.0 / jStats.getInt("kills"), 2)) + "%");
                            tvSuperKills.setText(String.valueOf(jStats.getInt("weaponKillsSuper")));
                            tvMelleKills.setText(String.valueOf(jStats.getInt("weaponKillsMelee")));
                            tvGrenadeKills.setText(String.valueOf(jStats.getInt("weaponKillsGrenade")));
                            tvAutoRifleKills.setText(String.valueOf(jStats.getInt("weaponKillsAutoRifle")));
                            tvScoutRifleKills.setText(String.valueOf(jStats.getInt("weaponKillsScoutRifle")));
                            tvHandCannonKills.setText(String.valueOf(jStats.getInt("weaponKillsHandCannon")));
                            tvPulseRifleKills.setText(String.valueOf(jStats.getInt("weaponKillsPulseRifle")));
                            tvShotgunKills.setText(String.valueOf(jStats.getInt("weaponKillsShotgun")));
                            tvSniperKills.setText(String.valueOf(jStats.getInt("weaponKillsSniper")));
                            tvFusionRifleKills.setText(String.valueOf(jStats.getInt("weaponKillsFusionRifle")));
                            tvMachineGunKills.setText(String.valueOf(jStats.getInt("weaponKillsMachinegun")));
                            tvRocketLauncherKills.setText(String.valueOf(jStats.getInt("weaponKillsRocketLauncher")));
                            tvLongestKillSpree.setText(String.valueOf(jStats.getInt("longestKillSpree")));
                            tvLongestLife.setText(String.valueOf(jStats.getInt("longestSingleLife")) + " Sek.");
                            tvAverageLife.setText(String.valueOf(jStats.getInt("averageLifespan")) + " Sek.");
                            tvScore.setText(String.valueOf(jStats.getInt("score")));
                            // Both averages are read with getInt. org.json's getInt truncates a
                            // fractional number, so 12.8 is shown as 12.
                            tvAverageScoreKill.setText(String.valueOf(jStats.getInt("averageScorePerKill")));
                            tvAverageScoreLife.setText(String.valueOf(jStats.getInt("averageScorePerLife")));
                            tvBestSingleGameKills.setText(String.valueOf(jStats.getInt("bestSingleGameKills")));
                            tvBestSingleGameScore.setText(String.valueOf(jStats.getInt("bestSingleGameScore")));
                            tvResurrectionsPerformed.setText(String.valueOf(jStats.getInt("resurrectionsPerformed")));
                            tvResurrectionsReceived.setText(String.valueOf(jStats.getInt("resurrectionsReceived")));
                            tvSuicides.setText(String.valueOf(jStats.getInt("suicides")));
                            // Domination, defensive and offensive kills are filled only on this
                            // tab.
                            tvDominationKills.setText(String.valueOf(jStats.getInt("dominationKills")));
                            tvDefensiveKills.setText(String.valueOf(jStats.getInt("defensiveKills")));
                            tvOffensiveKills.setText(String.valueOf(jStats.getInt("offensiveKills")));
                            tvOrbsDropped.setText(String.valueOf(jStats.getInt("orbsDropped")));
                            tvOrbsGathered.setText(String.valueOf(jStats.getInt("orbsGathered")));
                            tvZonesCaptured.setText(String.valueOf(jStats.getInt("zonesCaptured")));
                            tvZonesNeutralized.setText(String.valueOf(jStats.getInt("zonesNeutralized")));
                            // The last counter filled. If the callback gets this far, all 41 views
                            // have been written, apart from the two guarded percentages.
                            tvRelicsCaptured.setText(String.valueOf(jStats.getInt("relicsCaptured")));
                        }
                    }
            );

            // Returned as inflated, before or regardless of the reply. Its counters keep their
            // layout defaults until completed fills them.
            return view;
        }

        /**
         * Copies the three ids that every request of this tab uses. It must be called before the
         * fragment creates its view, because each branch of onCreateView builds its form from
         * these fields. onCreateView also calls it to apply saved values.
         */
        public void setParams(int membershiptype, long bungieid, long charID) {
            this.membershiptype = membershiptype;
            this.bungieid = bungieid;
            this.charID = charID;

        }
    }

    /**
     * Must run before the pager creates its first page. getItem copies the current value into each
     * new tab, so a later change reaches only tabs created after it.
     */
    public void setCharID(long charID) {
        this.charID = charID;
    }
    /**
     * Same timing rule as setCharID. The value is sent as bungieid in every tab's request.
     */
    public void setBungieID(long bungieid) {
        this.bungieid = bungieid;
    }
    /**
     * Same timing rule as the other setters. Tabs receive it through setParams as membershiptype.
     */
    public void setMembershiptype(int membershiptype) {
        this.membershiptype = membershiptype;
    }


}

/*
 * Shows a per-character raid checklist: it posts the user id and device language to the
 * "checklist" endpoint and builds one tab and one pager page for each entry of the returned
 * "characters" array. Each page is a CharlistFragment that fills in the character's class, level,
 * race, gender, emblem and completion markers, plus 42 checkboxes. Checkbox states are stored
 * through User, keyed by the checkbox's resource entry name and the character's "id". When the
 * server's "reset" value for a character is higher than the one stored, every stored checkbox is
 * cleared first. Tabs and pager stay in step through two listeners, one in each direction.
 */
package eu.brabetec.destinytools.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecklistFragment extends Fragment implements MaterialTabListener {

    public static final int ID = 5;
    private Context context;
    private User user;
    /**
     * Starts as an empty array so it is never null before the download completes; the callback
     * replaces it with the response's "characters" array.
     */
    private JSONArray jCharacters = new JSONArray();

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private MaterialTabHost tabHost;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tabs, container, false);

        //Inits
        context = getActivity();
        user = new User(context);
        tabHost = (MaterialTabHost) view.findViewById(R.id.materialTabHost);
        ((MainActivity) context).hideShadow();
        mPager = (ViewPager) view.findViewById(R.id.pager);
        // Pages up to three positions away from the current one stay created, so their views and
        // checkbox listeners are kept while the user swipes.
        mPager.setOffscreenPageLimit(3);

        // Pager-to-tab direction of the sync: swiping a page highlights the tab at the same
        // position. onTabSelected covers the other direction.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabHost.setSelectedNavigationItem(position);
            }
        });

        // The dialog stays up until the download callback dismisses it, so the empty pager is not
        // shown as a usable screen.
        final ProgressDialog dialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading));

        List<NameValuePair> post = new ArrayList<>();
        post.add(new BasicNameValuePair("userid", String.valueOf(user.getId())));
        post.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

        // Adapter and tabs can only be built once the character list has arrived, so all pager and
        // tab setup happens inside this callback.
        Downloader.download(context, "checklist", post, new Downloader.DownloadListener() {
            @Override
            public void completed(JSONObject json) throws JSONException {
                dialog.dismiss();
                jCharacters = json.getJSONArray("characters");
                // The child fragment manager is used because the pages are nested inside this
                // fragment.
                mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), jCharacters);
                mPager.setAdapter(mPagerAdapter);

                // Tabs are added in the same order as the array the adapter reads, so tab i and
                // page i refer to the same character; each tab is titled with that character's
                // "class".
                for (int i = 0; i < jCharacters.length(); i++) {
                    String title = jCharacters.getJSONObject(i).getString("class");
                    tabHost.addTab(
                            tabHost.newTab()
                                    .setText(title)
                                    .setTabListener(ChecklistFragment.this)
                    );
                }
                // Called once, after all tabs have been added.
                tabHost.notifyDataSetChanged();
            }
        });

        return view;
    }

    @Override
    public void onTabSelected(MaterialTab materialTab) {
        // Tab-to-pager direction of the sync: a tapped tab's position becomes the current page.
        mPager.setCurrentItem(materialTab.getPosition());
    }

    @Override
    public void onTabReselected(MaterialTab materialTab) {
    }

    @Override
    public void onTabUnselected(MaterialTab materialTab) {
    }

    /**
     * Builds one CharlistFragment per character, where the position is the index into the array it
     * was given.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        private JSONArray jCharacters;

        public ScreenSlidePagerAdapter(FragmentManager fm, JSONArray jCharacters) {
            super(fm);
            this.jCharacters = jCharacters;
        }

        @Override
        public Fragment getItem(int position) {
            CharlistFragment fragment = new CharlistFragment();
            try {
                // The character object reaches the page through a setter, not arguments. A page
                // the system recreates later gets it back from its saved state instead.
                fragment.setjCharacter(jCharacters.getJSONObject(position));
            } catch (Exception e) {
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // An empty array gives zero pages, matching the zero tabs added.
            return jCharacters.length();
        }
    }

    public static class CharlistFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

        private JSONObject jCharacter;
        private Context context;
        private User user;
        /**
         * Fixed layout of slots: 0-6 Crota normal, 7-13 Crota hard, 14-25 VoG normal, 26-37 VoG
         * hard, 38-41 one PoE chest each. Within each raid, checkpoints come before chests. The
         * size must match the number of assignments below, or the loops will hit a null entry.
         */
        private CheckBox[] cbCheckpoints = new CheckBox[42];

        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_checklist, container, false);

            //Inits
            context = getActivity();
            user = new User(context);

            ImageView ivEmblem = (ImageView) view.findViewById(R.id.ivEmblem);

            TextView tvClassName = (TextView) view.findViewById(R.id.tvClassName);
            TextView tvLevel = (TextView) view.findViewById(R.id.tvLevel);
            TextView tvRaceGender = (TextView) view.findViewById(R.id.tvRaceGender);

            ImageView ivNightfall = (ImageView) view.findViewById(R.id.ivDoneNightfall);
            ImageView ivHeroic24 = (ImageView) view.findViewById(R.id.ivDoneHeroic24);
            ImageView ivHeroic28 = (ImageView) view.findViewById(R.id.ivDoneHeroic28);
            ImageView ivHeroic30 = (ImageView) view.findViewById(R.id.ivDoneHeroic30);
            ImageView ivVog26 = (ImageView) view.findViewById(R.id.ivDoneVaultOfGlass26);
            ImageView ivVog30 = (ImageView) view.findViewById(R.id.ivDoneVaultOfGlass30);
            ImageView ivCrota30 = (ImageView) view.findViewById(R.id.ivDoneCrotasEnd30);
            ImageView ivCrota33 = (ImageView) view.findViewById(R.id.ivDoneCrotasEnd33);
            ImageView ivPoE28 = (ImageView) view.findViewById(R.id.ivDonePoE28);
            ImageView ivPoE32 = (ImageView) view.findViewById(R.id.ivDonePoE32);
            ImageView ivPoE34 = (ImageView) view.findViewById(R.id.ivDonePoE34);
            ImageView ivPoE35 = (ImageView) view.findViewById(R.id.ivDonePoE35);

            cbCheckpoints[0] = (CheckBox) view.findViewById(R.id.cbCrotaNormalFirstCheckpoint);
            cbCheckpoints[1] = (CheckBox) view.findViewById(R.id.cbCrotaNormalSecondCheckpoint);
            cbCheckpoints[2] = (CheckBox) view.findViewById(R.id.cbCrotaNormalThirdCheckpoint);
            cbCheckpoints[3] = (CheckBox) view.findViewById(R.id.cbCrotaNormalFourthCheckpoint);
            cbCheckpoints[4] = (CheckBox) view.findViewById(R.id.cbCrotaNormalFifthCheckpoint);
            cbCheckpoints[5] = (CheckBox) view.findViewById(R.id.cbCrotaNormalFirstChest);
            cbCheckpoints[6] = (CheckBox) view.findViewById(R.id.cbCrotaNormalSecondChest);

            cbCheckpoints[7] = (CheckBox) view.findViewById(R.id.cbCrotaHardFirstCheckpoint);
            cbCheckpoints[8] = (CheckBox) view.findViewById(R.id.cbCrotaHardSecondCheckpoint);
            cbCheckpoints[9] = (CheckBox) view.findViewById(R.id.cbCrotaHardThirdCheckpoint);
            cbCheckpoints[10] = (CheckBox) view.findViewById(R.id.cbCrotaHardFourthCheckpoint);
            cbCheckpoints[11] = (CheckBox) view.findViewById(R.id.cbCrotaHardFifthCheckpoint);
            cbCheckpoints[12] = (CheckBox) view.findViewById(R.id.cbCrotaHardFirstChest);
            cbCheckpoints[13] = (CheckBox) view.findViewById(R.id.cbCrotaHardSecondChest);

            cbCheckpoints[14] = (CheckBox) view.findViewById(R.id.cbVoGNormalFirstCheckpoint);
            cbCheckpoints[15] = (CheckBox) view.findViewById(R.id.cbVoGNormalSecondCheckpoint);
            cbCheckpoints[16] = (CheckBox) view.findViewById(R.id.cbVoGNormalThirdCheckpoint);
            cbCheckpoints[17] = (CheckBox) view.findViewById(R.id.cbVoGNormalFourthCheckpoint);
            cbCheckpoints[18] = (CheckBox) view.findViewById(R.id.cbVoGNormalFifthCheckpoint);
            cbCheckpoints[19] = (CheckBox) view.findViewById(R.id.cbVoGNormalSixthCheckpoint);
            cbCheckpoints[20] = (CheckBox) view.findViewById(R.id.cbVoGNormalSeventhCheckpoint);
            cbCheckpoints[21] = (CheckBox) view.findViewById(R.id.cbVogNormalFirstChest);
            cbCheckpoints[22] = (CheckBox) view.findViewById(R.id.cbVogNormalSecondChest);
            cbCheckpoints[23] = (CheckBox) view.findViewById(R.id.cbVogNormalThirdChest);
            cbCheckpoints[24] = (CheckBox) view.findViewById(R.id.cbVogNormalFourthChest);
            cbCheckpoints[25] = (CheckBox) view.findViewById(R.id.cbVogNormalFifthChest);

            cbCheckpoints[26] = (CheckBox) view.findViewById(R.id.cbVoGHardFirstCheckpoint);
            cbCheckpoints[27] = (CheckBox) view.findViewById(R.id.cbVoGHardSecondCheckpoint);
            cbCheckpoints[28] = (CheckBox) view.findViewById(R.id.cbVoGHardThirdCheckpoint);
            cbCheckpoints[29] = (CheckBox) view.findViewById(R.id.cbVoGHardFourthCheckpoint);
            cbCheckpoints[30] = (CheckBox) view.findViewById(R.id.cbVoGHardFifthCheckpoint);
            cbCheckpoints[31] = (CheckBox) view.findViewById(R.id.cbVoGHardSixthCheckpoint);
            cbCheckpoints[32] = (CheckBox) view.findViewById(R.id.cbVoGHardSeventhCheckpoint);
            cbCheckpoints[33] = (CheckBox) view.findViewById(R.id.cbVogHardFirstChest);
            cbCheckpoints[34] = (CheckBox) view.findViewById(R.id.cbVogHardSecondChest);
            cbCheckpoints[35] = (CheckBox) view.findViewById(R.id.cbVogHardThirdChest);
            cbCheckpoints[36] = (CheckBox) view.findViewById(R.id.cbVogHardFourthChest);
            cbCheckpoints[37] = (CheckBox) view.findViewById(R.id.cbVogHardFifthChest);

            cbCheckpoints[38] = (CheckBox) view.findViewById(R.id.cbPoE28FirstChest);

            cbCheckpoints[39] = (CheckBox) view.findViewById(R.id.cbPoE32FirstChest);

            cbCheckpoints[40] = (CheckBox) view.findViewById(R.id.cbPoE34FirstChest);

            cbCheckpoints[41] = (CheckBox) view.findViewById(R.id.cbPoE35FirstChest);



            try {
                // A page that the system restores takes its character from its saved state.
                if (savedInstanceState != null)
                    jCharacter = new JSONObject(savedInstanceState.getString("character"));
                // Clearing must happen before the stored states are read back below, so a newer
                // reset shows every box unchecked. Example: a server value of 5 against a stored 4
                // clears all 42 entries and then stores 5; a second visit compares 5 with 5 and
                // keeps them.
                if (jCharacter.getInt("reset") > user.getChecklistReset(jCharacter.getString("id"))) {
                    for (CheckBox cb : cbCheckpoints) {
                        // getResourceName returns "package:type/entry". Keeping only the text
                        // after the last "/" gives keys such as "cbCrotaNormalFirstCheckpoint",
                        // which stay the same across builds, unlike numeric ids.
                        String name = cb.getResources().getResourceName(cb.getId());
                        name = name.substring(name.lastIndexOf("/") + 1);
                        user.setCheckpoint(false, name, jCharacter.getString("id"));
                    }
                    user.setChecklistReset(jCharacter.getInt("reset"), jCharacter.getString("id"));
                }
                // setChecked runs before the listener is attached, so loading the stored state
                // does not trigger onCheckedChanged and write the same values back.
                for (CheckBox cb : cbCheckpoints) {
                    String name = cb.getResources().getResourceName(cb.getId());
                    name = name.substring(name.lastIndexOf("/") + 1);
                    cb.setChecked(user.isCheckpoint(name, jCharacter.getString("id")));
                    cb.setOnCheckedChangeListener(this);
                }

                Downloader.downloadImage(context, jCharacter.getString("emblemPath"), ivEmblem, 1440);

                tvClassName.setText(jCharacter.getString("class"));
                tvLevel.setText("Level " + jCharacter.getInt("level"));
                tvRaceGender.setText(jCharacter.getString("race") + " (" + jCharacter.getString("gender") + ")");

                // Markers are only ever made visible here, never hidden. A false flag leaves the
                // marker as the layout inflated it.
                if (jCharacter.getBoolean("nightfall")) ivNightfall.setVisibility(View.VISIBLE);
                if (jCharacter.getBoolean("heroic24")) ivHeroic24.setVisibility(View.VISIBLE);
                // A higher heroic tier also marks the lower ones. For example, heroic30 alone
                // shows the 24, 28 and 30 markers.
                if (jCharacter.getBoolean("heroic28")) {
                    ivHeroic24.setVisibility(View.VISIBLE);
                    ivHeroic28.setVisibility(View.VISIBLE);
                }
                if (jCharacter.getBoolean("heroic30")) {
                    ivHeroic24.setVisibility(View.VISIBLE);
                    ivHeroic28.setVisibility(View.VISIBLE);
                    ivHeroic30.setVisibility(View.VISIBLE);
                }
                if (jCharacter.getBoolean("vognormal")) ivVog26.setVisibility(View.VISIBLE);
                if (jCharacter.getBoolean("voghard")) ivVog30.setVisibility(View.VISIBLE);
                if (jCharacter.getBoolean("cenormal")) ivCrota30.setVisibility(View.VISIBLE);
                if (jCharacter.getBoolean("cehard")) ivCrota33.setVisibility(View.VISIBLE);
                if (jCharacter.getBoolean("poe28")) ivPoE28.setVisibility(View.VISIBLE);
                if (jCharacter.getBoolean("poe32")) ivPoE32.setVisibility(View.VISIBLE);
                if (jCharacter.getBoolean("poe34")) ivPoE34.setVisibility(View.VISIBLE);
                if (jCharacter.getBoolean("poe35")) ivPoE35.setVisibility(View.VISIBLE);

            } catch (Exception e) {
            }

            return view;
        }

        /**
         * Must be called before the view is created. Otherwise jCharacter is still null when
         * onCreateView reads it, unless a saved state supplies it.
         */
        public void setjCharacter(JSONObject jCharacter) {
            this.jCharacter = jCharacter;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stores the character as JSON text so a recreated page can rebuild it in onCreateView
            // without the adapter.
            outState.putString("character", String.valueOf(jCharacter));
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CheckBox cb = (CheckBox) buttonView;
            // Derives the same entry-name key as onCreateView, so a toggle overwrites exactly the
            // value that is read back on the next load.
            String name = cb.getResources().getResourceName(cb.getId());
            name = name.substring(name.lastIndexOf("/") + 1);
            try {
                user.setCheckpoint(isChecked, name, jCharacter.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Downloader.onDestroy();
    }

}

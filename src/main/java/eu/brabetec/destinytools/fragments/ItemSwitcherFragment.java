/*
 * Shows the signed-in user's items in three swipeable tabs and lets the user move or equip an item
 * on a character or in the vault. The outer fragment downloads the "inventory" JSON once and fills
 * shared lists. It then builds a pager adapter whose three ItemSwitchFragment pages each get one
 * item list plus the character list. A search field and two spinners in a toolbar that can be
 * shown or hidden pass a type filter, a character filter and a name query to every created page.
 * Each page rebuilds its visible list from its unfiltered list. Tapping an item leads through an
 * optional amount dialog and a character dialog to moveItem, which posts a "transferItem" request
 * and updates local item state only when the response carries ErrorCode 1.
 */
package eu.brabetec.destinytools.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.adapter.ItemSwitcherAdapter;
import eu.brabetec.destinytools.manager.Display;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.ItemManager;
import eu.brabetec.destinytools.manager.User;
import eu.brabetec.destinytools.views.CircularProgress;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outer host fragment. It implements MaterialTabListener so tabs and pager stay in step both ways:
 * onTabSelected moves the pager, and the pager's page listener selects the tab.
 */
public class ItemSwitcherFragment extends Fragment implements MaterialTabListener {

    /**
     * Passed to MainActivity.setFragment to open this screen; onOptionsItemSelected also uses it
     * to reopen the screen as a refresh.
     */
    public static final int ID = 6;
    private Context context;
    private User user;
    private EditText etSearch;
    private MaterialTabHost tabHost;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private MenuItem itemRefresh;
    private MenuItem itemSearch;
    /**
     * rlSearch, llFilter and llFilterChars are detached from rlExtendedToolbar at creation and are
     * then added or removed together. Whether rlSearch is currently attached is the only record of
     * whether the search bar is open.
     */
    private RelativeLayout rlSearch, rlExtendedToolbar;
    private LinearLayout llFilter, llFilterChars;
    private Spinner spFilter, spFilterChars;

    /**
     * These lists are replaced with new instances in the download callback, not cleared. Pages
     * receive references to them in getItem, and the pager adapter is attached only after they are
     * filled.
     */
    private List<JSONObject> weapons = new ArrayList<>();
    private List<JSONObject> armor = new ArrayList<>();
    private List<JSONObject> rarities = new ArrayList<>();
    private List<JSONObject> characters = new ArrayList<>();
    /**
     * Holds the sorted distinct itemTypeName values with the "all" label inserted at index 0, so
     * spinner position p maps directly to types.get(p). Position 0 means no type filter.
     */
    private List<String> types = new ArrayList<>();

    /**
     * Builds the layout and tabs, then either asks for a login or starts the inventory download.
     * The search and spinner listeners registered afterwards reach the pages through
     * mPagerAdapter, which is assigned only inside the download callback.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_itemswitcher, container, false);
        context = getActivity();
        user = new User(context);
        tabHost = (MaterialTabHost) view.findViewById(R.id.materialTabHost);
        ((MainActivity) context).hideShadow();
        mPager = (ViewPager) view.findViewById(R.id.pager);
        rlExtendedToolbar = (RelativeLayout) view.findViewById(R.id.rlExtendedToolbar);
        rlSearch = (RelativeLayout) view.findViewById(R.id.rlSearch);
        llFilter = (LinearLayout) view.findViewById(R.id.llFilter);
        llFilterChars = (LinearLayout) view.findViewById(R.id.llFilterChars);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        spFilter = (Spinner) view.findViewById(R.id.spFilter);
        spFilterChars = (Spinner) view.findViewById(R.id.spFilterChars);

        // Detaching the three search and filter views makes the extended toolbar start collapsed;
        // the search menu item re-adds them.
        rlExtendedToolbar.removeView(rlSearch);
        rlExtendedToolbar.removeView(llFilter);
        rlExtendedToolbar.removeView(llFilterChars);
        // With exactly three pages, a limit of 3 lets the pager create all pages and keep them
        // alive, so each created page stays reachable through getFragments for search and filter
        // updates.
        mPager.setOffscreenPageLimit(3);
        // Page swipes select the matching tab; onTabSelected handles the opposite direction.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabHost.setSelectedNavigationItem(position);
            }
        });
        // Only the first three titles are used, so the resource array must hold at least three
        // entries or the loop throws ArrayIndexOutOfBoundsException.
        String[] titles = context.getResources().getStringArray(R.array.itemswitcher_tabs);
        for (int i = 0; i < 3; i++) {
            tabHost.addTab(tabHost.newTab().setText(titles[i]).setTabListener(this));
        }

        // With no login method stored, nothing is downloaded. The dialog sends the user to
        // LoginFragment on the positive button and to HomeFragment on the negative button.
        if (user.getLoginMethod() == User.LOGIN_NONE) {
            new MaterialDialog.Builder(context)
                    .content(context.getResources().getString(R.string.login_required))
                    .positiveText(context.getResources().getString(R.string.login_moreinformation))
                    .negativeText(context.getResources().getString(R.string.cancel))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            ((MainActivity) context).setFragment(LoginFragment.ID);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            ((MainActivity) context).setFragment(HomeFragment.ID);
                        }
                    }).show();

        } else {
            // The progress dialog blocks the screen until the download callback dismisses it as
            // its first step.
            final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading));
            // The request carries the stored credentials, the login method as a number under
            // "platform", the membership id, the device language code and the local user id.
            List<NameValuePair> post = new ArrayList<>();
            post.add(new BasicNameValuePair("email", user.getLoginEMail()));
            post.add(new BasicNameValuePair("password", user.getLoginPassword()));
            post.add(new BasicNameValuePair("platform", String.valueOf(user.getLoginMethod())));
            post.add(new BasicNameValuePair("membershipid", user.getMembershipID()));
            post.add(new BasicNameValuePair("lc", Locale.getDefault().getLanguage()));
            post.add(new BasicNameValuePair("userid", String.valueOf(user.getId())));
            // org.json's getJSONArray and getString throw JSONException when a key is missing, so
            // a response without any of the four arrays ends the callback early. In that case the
            // pager adapter is never set.
            Downloader.download(context, "inventory", post, new Downloader.DownloadListener() {
                @Override
                public void completed(JSONObject json) throws JSONException {
                    progressDialog.dismiss();
                    // Collects distinct itemTypeName values from the weapons, armor and rarities
                    // arrays for the type spinner; characters add nothing here.
                    HashSet<String> hashTypes = new HashSet<>();
                    JSONArray jWeapons = json.getJSONArray("weapons");
                    weapons = new ArrayList<>();
                    for (int i = 0; i < jWeapons.length(); i++) {
                        weapons.add(jWeapons.getJSONObject(i));
                        hashTypes.add(jWeapons.getJSONObject(i).getString("itemTypeName"));
                    }
                    JSONArray jArmor = json.getJSONArray("armor");
                    armor = new ArrayList<>();
                    for (int i = 0; i < jArmor.length(); i++) {
                        armor.add(jArmor.getJSONObject(i));
                        hashTypes.add(jArmor.getJSONObject(i).getString("itemTypeName"));
                    }
                    JSONArray jRarities = json.getJSONArray("rarities");
                    rarities = new ArrayList<>();
                    for (int i = 0; i < jRarities.length(); i++) {
                        rarities.add(jRarities.getJSONObject(i));
                        hashTypes.add(jRarities.getJSONObject(i).getString("itemTypeName"));
                    }
                    JSONArray jCharacters = json.getJSONArray("characters");
                    characters = new ArrayList<>();
                    for (int i = 0; i < jCharacters.length(); i++) {
                        characters.add(jCharacters.getJSONObject(i));
                    }
                    // Created only after the lists are filled, so getItem hands populated lists to
                    // each page.
                    mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
                    mPager.setAdapter(mPagerAdapter);

                    // Example: types "Pulse" and "Auto" become ["Auto", "Pulse"] after sorting,
                    // then [<all label>, "Auto", "Pulse"]. Spinner position 2 therefore reads
                    // "Pulse".
                    types = new ArrayList<>(hashTypes);
                    Collections.sort(types);
                    types.add(0, context.getResources().getString(R.string.itemswitcher_typeall));
                    // The spinner gets its own copy, so later adapter changes leave types intact
                    // as the lookup list.
                    ArrayAdapter<String> typesAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, new ArrayList<>(types));
                    typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spFilter.setAdapter(typesAdapter);

                    // Spinner layout: index 0 is "all", indexes 1..n are characters in the order
                    // of the characters list, and index n+1 is the vault. The selection listener
                    // decodes positions with exactly this layout.
                    ArrayList<String> chars = new ArrayList<>();
                    chars.add(0, context.getResources().getString(R.string.itemswitcher_typeall));
                    for (JSONObject c : characters)
                        chars.add(c.getString("class") + ", Level " + c.getInt("level") + ", " + c.getString("race") + " (" + c.getString("gender") + ")");
                    chars.add(context.getResources().getString(R.string.itemswitcher_vault));
                    ArrayAdapter<String> charsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, chars);
                    charsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spFilterChars.setAdapter(charsAdapter);
                }
            });
        }

        // Every edit to the search text re-runs search on each page the adapter has created, with
        // the whole current text.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                for (Fragment f : ((ScreenSlidePagerAdapter) mPagerAdapter).getFragments())
                    ((ItemSwitchFragment) f).search(s.toString());
            }
        });

        // One listener serves both spinners. It always recomputes both filters from the current
        // selections, whichever spinner fired.
        AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String type = "";
                // Position 0 leaves type as "", which getFilteredList treats as no type
                // restriction.
                if (spFilter.getSelectedItemPosition() > 0)
                    type = types.get(spFilter.getSelectedItemPosition());
                String character = "";
                if (spFilterChars.getSelectedItemPosition() > 0) {
                    // Example: with 3 characters, positions 1 to 3 map to characters.get(0..2) and
                    // position 4 is the vault. The vault maps to location "0", the same tag the
                    // character dialog gives the vault row.
                    if (spFilterChars.getSelectedItemPosition() == characters.size() + 1)
                        character = "0";
                    else {
                        try {
                            character = characters.get(spFilterChars.getSelectedItemPosition() - 1).getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Filters are set on every page first and search runs second, because search
                // rebuilds each list from getFilteredList using the filters just stored.
                for (Fragment f : ((ScreenSlidePagerAdapter) mPagerAdapter).getFragments())
                    ((ItemSwitchFragment) f).setFilter(type, character);
                for (Fragment f : ((ScreenSlidePagerAdapter) mPagerAdapter).getFragments())
                    ((ItemSwitchFragment) f).search(etSearch.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spFilter.setOnItemSelectedListener(selectedListener);
        spFilterChars.setOnItemSelectedListener(selectedListener);

        // Without this call the fragment's refresh and search menu items would not be added.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu items are created in code with ids 0 (refresh) and 1 (search);
        // onOptionsItemSelected tells them apart by comparing with itemRefresh's id.
        itemRefresh = menu.add(0, 0, 0, R.string.itemswitcher_refresh);
        itemRefresh.setIcon(R.drawable.ic_refresh_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        itemSearch = menu.add(0, 1, 0, R.string.itemswitcher_searchitem);
        itemSearch.setIcon(R.drawable.ic_search_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reopens this fragment through MainActivity, which runs onCreateView again and
        // downloads anew. Any other item is treated as the search toggle.
        if (item.getItemId() == itemRefresh.getItemId()) {
            ((MainActivity) context).setFragment(ID);
        } else {
            // A non-null lookup means the search bar is attached: it is collapsed and the keyboard
            // hidden. Otherwise the views are re-added in the same order, the field takes focus
            // and the keyboard is requested.
            if (rlExtendedToolbar.findViewById(rlSearch.getId()) != null) {
                rlExtendedToolbar.removeView(rlSearch);
                rlExtendedToolbar.removeView(llFilter);
                rlExtendedToolbar.removeView(llFilterChars);
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            } else {
                rlExtendedToolbar.addView(rlSearch);
                rlExtendedToolbar.addView(llFilter);
                rlExtendedToolbar.addView(llFilterChars);
                etSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves the pager when a tab is tapped, complementing the page-change listener.
     */
    public void onTabSelected(MaterialTab materialTab) {
        mPager.setCurrentItem(materialTab.getPosition());
    }

    public void onTabReselected(MaterialTab materialTab) {
    }

    public void onTabUnselected(MaterialTab materialTab) {
    }

    /**
     * Serves exactly three pages and records each page it creates, so the outer fragment can push
     * filters and search text to them.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * An entry stays null until getItem has run for that position, and it is overwritten
         * whenever the pager recreates that page.
         */
        Fragment[] fragments = new Fragment[3];

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Every page shares the outer characters list reference. Positions 0, 1 and 2 receive
            // weapons, armor and rarities respectively.
            ItemSwitchFragment fragment = new ItemSwitchFragment();
            fragment.setCharacters(characters);
            switch (position) {
                case 0:
                    fragment.setObjects(weapons);
                    break;
                case 1:
                    fragment.setObjects(armor);
                    break;
                case 2:
                    fragment.setObjects(rarities);
                    break;
            }
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the switch cases in getItem and the length of the fragments array.
            return 3;
        }

        public Fragment[] getFragments() {
            return fragments;
        }
    }

    /**
     * One list page. originalObjects is the unfiltered source list and objects is the visible list
     * held by the adapter. A click starts a move, and a long click opens the item details.
     */
    public static class ItemSwitchFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        private ItemSwitcherAdapter adapter;
        private Context context;
        /**
         * objects is the same list instance handed to ItemSwitcherAdapter, so search edits it in
         * place instead of replacing it; the adapter then only needs notifyDataSetChanged.
         */
        private List<JSONObject> objects, originalObjects, characters;
        private ListView lvItems;
        private CircularProgress cpLoading;
        private View view;
        private User user;
        /**
         * selectedId is the target picked in the character dialog, a character id or "0" for the
         * vault, and moveItem reads it. search keeps the last query so it can be re-applied after
         * a move.
         */
        private String filter = "", filterChar = "", search = "", selectedId;

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.fragment_list, container, false);
            context = getActivity();
            user = new User(context);
            SwipeRefreshLayout srRefresh = (SwipeRefreshLayout) view.findViewById(R.id.srRefresh);
            // The shared list layout includes a pull-to-refresh wrapper, which this page switches
            // off.
            srRefresh.setEnabled(false);
            lvItems = (ListView) view.findViewById(R.id.lvList);
            int padding = (int) Display.pxFromDp(context, 10);
            lvItems.setPadding(padding, padding, padding, padding);
            lvItems.setDividerHeight((int) Display.pxFromDp(context, 5));
            lvItems.setClipToPadding(false);
            lvItems.setOnItemClickListener(this);
            lvItems.setOnItemLongClickListener(this);
            cpLoading = (CircularProgress) view.findViewById(R.id.cpLoading);
            // setObjects and setCharacters must run before this view is created (getItem calls
            // both); otherwise the adapter receives null lists.
            adapter = new ItemSwitcherAdapter(context, R.layout.item_switcher, objects, characters);
            lvItems.setAdapter(adapter);
            cpLoading.setVisibility(View.GONE);
            return view;
        }

        /**
         * The outer list is kept as the original and a shallow copy becomes the visible list. Both
         * hold the same JSONObject instances, so a change to one item shows in both lists.
         */
        public void setObjects(List<JSONObject> objects) {
            originalObjects = objects;
            this.objects = new ArrayList<>(originalObjects);
        }

        public void setCharacters(List<JSONObject> characters) {
            this.characters = characters;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            JSONObject jItem = objects.get(position);
            try {
                ItemManager.showItem(context, jItem, ((MainActivity) context).getMainFrame());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                JSONObject jItem = objects.get(position);
                if (jItem.getInt("stackSize") == 1)
                    chooseCharacter(jItem, position, 1);
                else
                    chooseAmount(jItem, position);
            } catch (JSONException e) {
                Log.e("custom", e.getMessage());
            }
        }

        /**
         * The seek bar runs from 0 to stackSize-1 and the shown amount is progress+1. Example:
         * stackSize 20 gives max 19, and progress 19 shows "20". On OK, the amount passed on is
         * parsed from tvAmount's text, which onProgressChanged sets.
         */
        private void chooseAmount(final JSONObject jItem, final int position) throws JSONException {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_amount, null, false);
            SeekBar sbAmount = (SeekBar) view.findViewById(R.id.sbAmount);
            sbAmount.setMax(jItem.getInt("stackSize") - 1);
            final TextView tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            sbAmount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    tvAmount.setText(String.valueOf(progress + 1));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            new MaterialDialog.Builder(context)
                    .customView(view, false)
                    .title(context.getResources().getString(R.string.itemswitcher_amount))
                    .positiveText(context.getResources().getString(R.string.ok))
                    .negativeText(context.getResources().getString(R.string.cancel))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            try {
                                chooseCharacter(jItem, position, Integer.valueOf(tvAmount.getText().toString()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).show();
        }

        /**
         * Builds one row per character plus a vault row and highlights the item's current holder.
         * The dialog offers Equip, Transfer and Cancel with autoDismiss off, so a refused Equip
         * leaves the dialog open for another choice.
         */
        private void chooseCharacter(final JSONObject jItem, final int position, final int amount) throws JSONException {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LinearLayout llChars = new LinearLayout(context);
            llChars.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < characters.size(); i++) {
                final JSONObject jCharacter = characters.get(i);
                View vChar = inflater.inflate(R.layout.item_character, null, false);
                ImageView ivEmblem = (ImageView) vChar.findViewById(R.id.ivEmblem);
                ImageView ivBackground = (ImageView) vChar.findViewById(R.id.ivBackground);
                TextView tvName = (TextView) vChar.findViewById(R.id.tvName);
                TextView tvClan = (TextView) vChar.findViewById(R.id.tvClanName);
                TextView tvLevel = (TextView) vChar.findViewById(R.id.tvLevel);
                TextView tvGrimoire = (TextView) vChar.findViewById(R.id.tvGrimoire);
                Downloader.downloadImage(context, jCharacter.getString("emblemPath"), ivEmblem, 3600 * 24);
                Downloader.downloadImage(context, jCharacter.getString("backgroundPath"), ivBackground, 3600 * 24);
                tvName.setText(jCharacter.getString("class"));
                tvClan.setText(jCharacter.getString("race") + " (" + jCharacter.getString("gender") + ")");
                tvLevel.setText(String.valueOf(jCharacter.getInt("level")));
                tvGrimoire.setText(String.valueOf(jCharacter.getInt("grimoireScore")));
                // Characters flagged isPrestigeLevel get a light yellow level text and a visible
                // prestige marker.
                if (jCharacter.getBoolean("isPrestigeLevel")) {
                    tvLevel.setTextColor(context.getResources().getColor(R.color.light_yellow));
                    vChar.findViewById(R.id.ivPrestige).setVisibility(View.VISIBLE);
                }
                int padding = (int) Display.pxFromDp(context, 3);
                vChar.setPadding(padding, padding, padding, padding);
                // The row whose id equals the item's location is highlighted and preselected, so
                // confirming without tapping targets the current holder.
                if (jCharacter.getString("id").equals(jItem.getString("location"))) {
                    vChar.setBackgroundColor(Color.parseColor("#f4ce3a"));
                    selectedId = jCharacter.getString("id");
                }

                // Tapping a row clears every row's background to transparent, highlights the
                // tapped row and reads the new selection from that row's tag.
                vChar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < llChars.getChildCount(); i++)
                            llChars.getChildAt(i).setBackgroundColor(Color.parseColor("#00000000"));
                        v.setBackgroundColor(Color.parseColor("#fce58d"));
                        selectedId = (String) v.getTag();
                    }
                });

                int listPadding = (int) Display.pxFromDp(context, 5);
                llChars.setPadding(listPadding, listPadding, listPadding, listPadding);
                // The tag carries the character id that the click listener copies into selectedId.
                vChar.setTag(jCharacter.getString("id"));
                llChars.addView(vChar);
            }
            // The vault row is built in code and tagged "0", the location value items carry when
            // they sit in the vault.
            RelativeLayout rlVault = new RelativeLayout(context);
            rlVault.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Display.pxFromDp(context, 60)));
            rlVault.setTag("0");
            ImageView ivBg = new ImageView(context);
            ivBg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            ivBg.setBackgroundResource(R.drawable.vault_bg);
            ivBg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            rlVault.addView(ivBg);
            TextView tvVault = new TextView(context);
            tvVault.setText(context.getResources().getString(R.string.itemswitcher_vault));
            tvVault.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            tvVault.setTextColor(Color.parseColor("#d7c77e"));
            tvVault.setGravity(Gravity.CENTER_VERTICAL);
            tvVault.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tvVault.setPadding((int) Display.pxFromDp(context, 20), 0, 0, 0);
            rlVault.addView(tvVault);
            int padding = (int) Display.pxFromDp(context, 3);
            rlVault.setPadding(padding, padding, padding, padding);
            // Items already in the vault start with the vault row highlighted and selected.
            if ("0".equals(jItem.getString("location"))) {
                rlVault.setBackgroundColor(Color.parseColor("#f4ce3a"));
                selectedId = (String) rlVault.getTag();
            }
            rlVault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < llChars.getChildCount(); i++)
                        llChars.getChildAt(i).setBackgroundColor(Color.parseColor("#00000000"));
                    v.setBackgroundColor(Color.parseColor("#fce58d"));
                    selectedId = (String) v.getTag();
                }
            });
            llChars.addView(rlVault);

            // Positive is Equip, negative is Transfer and neutral is Cancel. Each branch dismisses
            // the dialog itself because autoDismiss is off.
            new MaterialDialog.Builder(context)
                    .title(context.getResources().getString(R.string.itemswitcher_choosecharacter))
                    .customView(llChars, false)
                    .positiveText(context.getResources().getString(R.string.itemswitcher_equip))
                    .neutralText(context.getResources().getString(R.string.cancel))
                    .negativeText(context.getResources().getString(R.string.itemswitcher_transfer))
                    .autoDismiss(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            try {
                                // Equip needs a character target, and the item must either have
                                // canEquip set or a cannotEquipReason other than 1. Example:
                                // canEquip false with reason 1 shows the not-equipable toast. An
                                // equipable item aimed at the vault shows the vault toast, and the
                                // dialog stays open in both cases.
                                if (!selectedId.equals("0") && (jItem.getBoolean("canEquip") || jItem.getInt("cannotEquipReason") != 1)) {
                                    dialog.dismiss();
                                    super.onPositive(dialog);
                                    moveItem(jItem, position, true, amount);
                                } else if (!jItem.getBoolean("canEquip") && jItem.getInt("cannotEquipReason") == 1) {
                                    Toast.makeText(context, context.getResources().getString(R.string.itemswitcher_notequipable), Toast.LENGTH_LONG).show();
                                } else if (selectedId.equals("0")) {
                                    Toast.makeText(context, context.getResources().getString(R.string.itemswitcher_equipvault), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            // Transfer moves the item without equipping, to whichever target is
                            // selected, including the vault.
                            super.onNegative(dialog);
                            dialog.dismiss();
                            moveItem(jItem, position, false, amount);
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                            super.onNeutral(dialog);
                            dialog.dismiss();
                        }
                    }).show();
        }


        /**
         * If the item is equipped (status 1), a replacement is chosen first: the first unequipped
         * item in originalObjects with the same bucketTypeHash and location. Its instanceId is
         * sent as equipFirstId. If there is none, a toast ends the move before any request is
         * made.
         */
        private void moveItem(final JSONObject jItem, final int position, final boolean equip, int amount) {
            final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading));
            try {
                boolean doable = false;
                int replace = -1;
                List<NameValuePair> post = new ArrayList<>();
                if (jItem.getInt("status") == 1) {
                    boolean exoticEquiped = false;
                    // exoticEquiped becomes true only when the moved item's tierType is not 6 and
                    // another equipped item at the same location has tierType 6. In that case the
                    // replacement search skips tierType 6 items.
                    if (jItem.getInt("tierType") != 6)
                        for (JSONObject j : originalObjects)
                            if (j.getInt("status") == 1 && j.getInt("tierType") == 6)
                                if (jItem.getString("location").equals(j.getString("location")))
                                    exoticEquiped = true;
                    int pos = -1;
                    String instance = "";
                    for (int i = 0; i < originalObjects.size(); i++) {
                        JSONObject j = originalObjects.get(i);
                        if (j.getInt("status") == 0)
                            if (j.getString("bucketTypeHash").equals(jItem.getString("bucketTypeHash")))
                                if (j.getString("location").equals(jItem.getString("location")))
                                    if (!exoticEquiped || j.getInt("tierType") != 6) {
                                        instance = j.getString("instanceId");
                                        pos = i;
                                        // Setting i to the list size ends the loop, so the first
                                        // matching candidate wins.
                                        i = originalObjects.size();
                                    }
                    }
                    if (pos >= 0) {
                        doable = true;
                        replace = pos;
                        post.add(new BasicNameValuePair("equipFirstId", instance));
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.itemswitcher_notunequipable), Toast.LENGTH_LONG).show();
                        // This failure path dismisses the progress dialog itself, because no
                        // download callback will run to do it.
                        progressDialog.dismiss();
                    }
                } else
                    doable = true;
                if (doable) {
                    // Copied into a final local so the callback can use it; -1 means no
                    // replacement was needed.
                    final int pos = replace;
                    post.add(new BasicNameValuePair("userid", String.valueOf(user.getId())));
                    post.add(new BasicNameValuePair("instanceId", jItem.getString("instanceId")));
                    post.add(new BasicNameValuePair("lc", Locale.getDefault().getLanguage()));
                    post.add(new BasicNameValuePair("itemHash", jItem.getString("itemHash")));
                    // fromchar is the item's current location, character is the chosen target and
                    // stackSize is the amount. The equip field is added only for an Equip request.
                    post.add(new BasicNameValuePair("fromchar", jItem.getString("location")));
                    post.add(new BasicNameValuePair("character", selectedId));
                    post.add(new BasicNameValuePair("stackSize", String.valueOf(amount)));
                    post.add(new BasicNameValuePair("platform", String.valueOf(user.getLoginMethod())));
                    post.add(new BasicNameValuePair("email", user.getLoginEMail()));
                    post.add(new BasicNameValuePair("password", user.getLoginPassword()));
                    if (equip)
                        post.add(new BasicNameValuePair("equip", String.valueOf(true)));

                    Downloader.download(context, "transferItem", post, new Downloader.DownloadListener() {
                        @Override
                        public void completed(JSONObject json) throws JSONException {
                            progressDialog.dismiss();
                            // Only a "response" object with ErrorCode 1 counts as success;
                            // anything else falls through to the error messages below.
                            if (json.has("response") && json.getJSONObject("response").getInt("ErrorCode") == 1) {
                                Toast.makeText(context, context.getResources().getString(R.string.itemswitcher_transfercompleted), Toast.LENGTH_LONG).show();
                                // The item that replaces a moved equipped one is marked equipped
                                // only once the server has done it.
                                if (pos >= 0) {
                                    // Marks the replacement as equipped and the moved item,
                                    // matched by instanceId, as unequipped in the unfiltered list.
                                    // It then re-runs the last search so the visible list is
                                    // rebuilt from that state.
                                    JSONObject jReplaceItem = originalObjects.get(pos);
                                    jReplaceItem.put("status", 1);
                                    originalObjects.set(pos, jReplaceItem);
                                    for (int i = 0; i < originalObjects.size(); i++) {
                                        JSONObject j = originalObjects.get(i);
                                        if (j.getString("instanceId").equals(jItem.getString("instanceId"))) {
                                            j.put("status", 0);
                                            originalObjects.set(i, j);
                                        }
                                    }
                                    search(search);
                                }
                                // jItem is the same instance held in originalObjects, so its new
                                // location also affects later character filtering.
                                jItem.put("location", selectedId);
                                // When equipping, any other equipped item in the same bucket at
                                // the target location is unequipped locally before jItem is marked
                                // equipped, leaving one equipped item per bucket and character in
                                // this list.
                                if (equip) {
                                    for (int i = 0; i < objects.size(); i++) {
                                        JSONObject j = objects.get(i);
                                        if (jItem.getString("location").equals(j.getString("location")))
                                            if (jItem.getString("bucketTypeHash").equals(j.getString("bucketTypeHash")))
                                                if (j.getInt("status") == 1) {
                                                    j.put("status", 0);
                                                    objects.set(i, j);
                                                }
                                    }
                                    jItem.put("status", 1);
                                }
                                // Writes the item back at the tapped index and refreshes the
                                // adapter.
                                objects.set(position, jItem);
                                adapter.notifyDataSetChanged();
                            } else {
                                // The raw response is logged. errorCode 2, 3 and 4 map to the
                                // vault-full, slots-full and exotic-failed strings; otherwise the
                                // server's Message is shown if present, else a generic error.
                                Log.e("custom", json.toString());
                                if (json.has("errorCode")) {
                                    if (json.getInt("errorCode") == 2) {
                                        Toast.makeText(context, context.getResources().getString(R.string.itemswitcher_vaultfull), Toast.LENGTH_LONG).show();
                                    } else if (json.getInt("errorCode") == 3) {
                                        Toast.makeText(context, context.getResources().getString(R.string.itemswitcher_slotsfull), Toast.LENGTH_LONG).show();
                                    } else if (json.getInt("errorCode") == 4) {
                                        Toast.makeText(context, context.getResources().getString(R.string.itemswitcher_exoticfailed), Toast.LENGTH_LONG).show();
                                    }
                                } else if (json.has("response") && json.getJSONObject("response").has("Message")) {
                                    Toast.makeText(context, json.getJSONObject("response").getString("Message"), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(context, context.getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                Log.e("custom", e.getMessage());
            }
        }

        /**
         * Rebuilds objects in place from the filtered list, keeping entries whose itemName
         * contains the query, ignoring case. Example: filtered [Alpha, Beta, Gamma] with query
         * "et" removes index 0 (removes=1), keeps Beta and removes index 2-1=1, leaving [Beta]. An
         * empty query keeps everything because indexOf("") is 0.
         */
        public synchronized void search(String name) {
            search = name;
            objects.clear();
            List<JSONObject> filteredList = getFilteredList();
            for (JSONObject j : filteredList)
                objects.add(j);
            int removes = 0;
            for (int i = 0; i < filteredList.size(); i++) {
                try {
                    // Removals shift later entries left, so the index into objects is i minus the
                    // removals so far.
                    if (filteredList.get(i).getString("itemName").toLowerCase().indexOf(name.toLowerCase()) < 0) {
                        objects.remove(i - removes);
                        removes++;
                    }
                } catch (JSONException e) {
                    Log.e("custom", e.getMessage());
                }
            }
            adapter.notifyDataSetChanged();
        }

        /**
         * Returns the original items whose itemTypeName equals filter and whose location equals
         * filterChar. An empty string skips that test. Items missing either key are logged and
         * left out.
         */
        private List<JSONObject> getFilteredList() {
            List<JSONObject> filteredObjects = new ArrayList<>();
            for (JSONObject j : originalObjects)
                try {
                    if (filter.length() == 0 || j.getString("itemTypeName").equals(filter))
                        if (filterChar.length() == 0 || j.getString("location").equals(filterChar))
                            filteredObjects.add(j);
                } catch (JSONException e) {
                    Log.e("custom", e.getMessage());
                }
            return filteredObjects;
        }

        /**
         * Only stores the values. Callers must run search afterwards for the visible list to
         * change.
         */
        public void setFilter(String filter, String character) {
            this.filter = filter;
            this.filterChar = character;
        }

        /**
         * Both this page and the outer fragment call the static Downloader.onDestroy when they are
         * destroyed.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            Downloader.onDestroy();
        }

    }

    /**
     * Destroying the host fragment also calls Downloader.onDestroy, the same call each page makes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Downloader.onDestroy();
    }
}

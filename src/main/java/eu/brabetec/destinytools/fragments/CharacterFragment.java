/*
 * Looks up a player name on a chosen console platform through the "checkBungieAccount" download
 * and lists one card per returned character, opening a detail fragment when a card is tapped.
 * onCreateView binds the views, sets the platform spinner from the saved user and runs a first
 * search for the saved gamer tag. After that, edits to the search text and spinner changes each
 * call searchPlayer again. The search menu item shows or hides the search bar and platform picker.
 * The fields name, platform and vChars carry state between these callbacks so that repeated events
 * do not start duplicate searches and old cards get removed.
 */
package eu.brabetec.destinytools.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;
import eu.brabetec.destinytools.views.CircularProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharacterFragment extends Fragment implements View.OnClickListener {

    public static final int ID = 21;

    private Context context;
    private User user;

    private EditText etSearch;
    private ViewGroup rlExtendedToolbar;
    private RelativeLayout rlSearch;
    private LinearLayout llPlatform;
    private MenuItem itemSearch;

    private LinearLayout llCharacters;
    private TextView tvName;
    private CircularProgress cpLoading;
    private Spinner spPlatform;
    /**
     * Spinner position used by the last search. The item listener compares against it because a
     * Spinner can report a selection that did not change, and that report would otherwise start a
     * second search for the same platform.
     */
    private int platform;

    private CardView cvChars;
    private TextView tvNoCharsFound;

    /**
     * Card views added by the last search that found an account, kept so the next searchPlayer can
     * take them out of llCharacters.
     */
    private View[] vChars;
    /**
     * Name passed to the last searchPlayer call. The text watcher compares against it so that
     * filling etSearch with this name does not start the same search again.
     */
    private String name;

    /**
     * Begins with no cards and position 0, because no view exists yet and the first search has
     * nothing to remove.
     */
    public CharacterFragment() {
        this.vChars = new View[0];
        this.platform = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_character, container, false);
        context = getActivity();
        user = new User(context);

        ((MainActivity) context).hideShadow();

        rlExtendedToolbar = (ViewGroup) view.findViewById(R.id.rlExtendedToolbar);
        rlSearch = (RelativeLayout) view.findViewById(R.id.rlSearch);
        llPlatform = (LinearLayout) view.findViewById(R.id.llPlatform);
        etSearch = (EditText) view.findViewById(R.id.etSearch);

        llCharacters = (LinearLayout) view.findViewById(R.id.llCharacters);
        cpLoading = (CircularProgress) view.findViewById(R.id.cpLoading);
        cvChars = (CardView) view.findViewById(R.id.cvChars);
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvNoCharsFound = (TextView) view.findViewById(R.id.tvNoCharsFound);

        spPlatform = (Spinner) view.findViewById(R.id.spPlatforms);

        // Detaches the search bar and platform picker so they start hidden. onOptionsItemSelected
        // uses whether rlSearch is attached as its show/hide state.
        rlExtendedToolbar.removeView(llPlatform);
        rlExtendedToolbar.removeView(rlSearch);

        setHasOptionsMenu(true);

        // Maps the saved platform to a spinner position: PS3 to 0, PS4 to 1, Xbox 360 to 2 and
        // Xbox One to 3. Any other value leaves the spinner's default selection in place.
        switch (user.getPlatform()) {
            case User.PLATFORM_PS3:
                spPlatform.setSelection(0);
                break;
            case User.PLATFORM_PS4:
                spPlatform.setSelection(1);
                break;
            case User.PLATFORM_XBOX360:
                spPlatform.setSelection(2);
                break;
            case User.PLATFORM_XBOXONE:
                spPlatform.setSelection(3);
                break;
        }
        // Recorded before the listener is attached, so the spinner's first callback for this same
        // position is ignored.
        platform = spPlatform.getSelectedItemPosition();

        // platforms 1 and 2 (spinner positions 0 and 1) use membership type 2, the others type 1
        int membershiptype = User.LOGIN_XBOX;
        if (user.getPlatform() == User.PLATFORM_PS3 || user.getPlatform() == User.PLATFORM_PS4) {
            membershiptype = User.LOGIN_PSN;
        }
        searchPlayer(user.getGamerTag(), membershiptype);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches on every text change except when the text equals the last searched
                // name. For example, opening the search bar fills in that name, and no request
                // follows.
                if (!s.toString().equals(name)) {
                    int membershiptype = User.LOGIN_XBOX;
                    // Positions 0 and 1 are PS3 and PS4 in the switch mapping above, so they
                    // search as PSN accounts.
                    if (spPlatform.getSelectedItemPosition() < 2) {
                        membershiptype = User.LOGIN_PSN;
                    }
                    searchPlayer(s.toString(), membershiptype);
                }
            }
        });

        spPlatform.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != platform) {
                    platform = position;
                    int membershiptype = User.LOGIN_XBOX;
                    if (position < 2) {
                        membershiptype = User.LOGIN_PSN;
                    }
                    searchPlayer(etSearch.getText().toString(), membershiptype);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is compared by its id in onOptionsItemSelected.
        itemSearch = menu.add(0, 0, 0, R.string.char_search);
        itemSearch.setIcon(R.drawable.ic_search_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == itemSearch.getItemId()) {
            // When rlSearch is attached, removes both bars and hides the keyboard. Otherwise it
            // re-adds them, fills in the last searched name, focuses the field and shows the
            // keyboard.
            if (rlExtendedToolbar.findViewById(rlSearch.getId()) != null) {
                rlExtendedToolbar.removeView(llPlatform);
                rlExtendedToolbar.removeView(rlSearch);

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            } else {
                rlExtendedToolbar.addView(llPlatform);
                rlExtendedToolbar.addView(rlSearch);

                // This fires the text watcher, but the text equals name, so no search starts.
                etSearch.setText(name);
                etSearch.requestFocus();

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard so it does not stay open after the fragment's view is gone.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        super.onDestroyView();
    }

    /**
     * Stores the name, shows the progress indicator, hides the earlier results and removes the old
     * cards. It then posts membershiptype, name and lang, and builds the new cards in the download
     * callback.
     */
    public void searchPlayer(final String name, final int membershiptype) {
        this.name = name;
        Downloader.onDestroy();
        cpLoading.setVisibility(View.VISIBLE);

        cvChars.setVisibility(View.GONE);
        tvNoCharsFound.setVisibility(View.GONE);
        for (int i = 0; i < vChars.length; i++) {
            llCharacters.removeView(vChars[i]);
        }

        List<NameValuePair> post = new ArrayList<NameValuePair>();
        post.add(new BasicNameValuePair("membershiptype", String.valueOf(membershiptype)));
        post.add(new BasicNameValuePair("name", name));
        // Sends the device language code, for example "en".
        post.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

        Downloader.download(context, "checkBungieAccount", post, new Downloader.DownloadListener() {

            @Override
            public void completed(JSONObject json) throws JSONException {
                // The progress indicator is hidden whether or not an account was found.
                cpLoading.setVisibility(View.GONE);
                // bungieid arrives as a string and is parsed as a long. A value above 0 means an
                // account exists. Zero or less shows the no-characters text, and a non-numeric
                // value throws NumberFormatException.
                if (Long.valueOf(json.getString("bungieid")) > 0) {
                    tvName.setText(name);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);

                    JSONArray jCharacters = json.getJSONArray("characters");
                    // Replaced with an array sized to this result, so the next search removes
                    // exactly these cards.
                    vChars = new View[jCharacters.length()];

                    for (int i = 0; i < jCharacters.length(); i++) {
                        JSONObject jCharacter = jCharacters.getJSONObject(i);

                        // Inflated without a parent and added to llCharacters at the end of this
                        // loop iteration.
                        View vChar = inflater.inflate(R.layout.item_character, null, false);
                        vChars[i] = vChar;

                        ImageView ivEmblem = (ImageView) vChar.findViewById(R.id.ivEmblem);
                        ImageView ivBackground = (ImageView) vChar.findViewById(R.id.ivBackground);
                        TextView tvName = (TextView) vChar.findViewById(R.id.tvName);
                        TextView tvClan = (TextView) vChar.findViewById(R.id.tvClanName);
                        TextView tvLevel = (TextView) vChar.findViewById(R.id.tvLevel);
                        TextView tvGrimoire = (TextView) vChar.findViewById(R.id.tvGrimoire);

                        Downloader.downloadImage(context, jCharacter.getString("emblemPath"), ivEmblem, 86400);
                        Downloader.downloadImage(context, jCharacter.getString("backgroundPath"), ivBackground, 86400);

                        tvName.setText(jCharacter.getString("class"));
                        // Race and gender share one line, for example "Human (Male)".
                        tvClan.setText(jCharacter.getString("race") + " (" + jCharacter.getString("gender") + ")");
                        tvLevel.setText(String.valueOf(jCharacter.getInt("level")));
                        tvGrimoire.setText(String.valueOf(jCharacter.getInt("grimoireScore")));

                        // Prestige characters get a highlighted level and a visible prestige icon.
                        // Each card is freshly inflated, so there is no earlier state to reset.
                        if (jCharacter.getBoolean("isPrestigeLevel")) {
                            tvLevel.setTextColor(context.getResources().getColor(R.color.light_yellow));
                            vChar.findViewById(R.id.ivPrestige).setVisibility(View.VISIBLE);
                        }

                        // tag format: membershiptype;bungieid;characterid
                        vChars[i].setTag(membershiptype + ";" + json.getString("bungieid") + ";" +
                                Long.valueOf(jCharacter.getString("id")));
                        // Every card shares this fragment's onClick, which reads the card's tag.
                        vChars[i].setOnClickListener(CharacterFragment.this);
                        llCharacters.addView(vChar);
                    }
                    cvChars.setVisibility(View.VISIBLE);
                } else {
                    tvNoCharsFound.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Splits the tag into its three parts. For example, "2;123;456" opens CharFragment with
        // membership type 2, account id 123 and character id 456.
        String[] tag = ((String) v.getTag()).split(";");
        ((MainActivity)context).setFragment(CharFragment.ID,
                Integer.valueOf(tag[0]), Long.valueOf(tag[1]), Long.valueOf(tag[2]));
    }


}

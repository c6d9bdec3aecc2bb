/*
 * Builds a form for creating a group for one activity type and sends it to the server as the
 * "addGroup" request. setActivity must be called before onCreateView, because the activity index
 * selects the title, the activity list, the level list and the type key sent to the server.
 * onCreateView fills every spinner and then calls evaluate, which only attaches the create
 * button's listener; the form is read when that button is clicked. On a successful reply the host
 * MainActivity switches to the group finder screen.
 */
package eu.brabetec.destinytools.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create and customize a group
 */
public class AddGroupFragment extends Fragment {
    /**
     * Number passed to MainActivity.setFragment, as the other fragments' ID constants are.
     */
    public static final int ID = 15;

    /**
     * Different activities a group can be about
     */
    public static final int RAID = 0, NIGHTFALL = 1, HEROIC = 2, STORY = 3, STRIKES = 4, CRUCIBLE = 5, ARENA = 6, TRIALS = 7;

    /**
     * The activity is set via setActivity, all other variables are initialised in onCreateView
     */
    private int activity;
    /**
     * Server-side type keys indexed by activity; the entry for the current activity is sent as
     * "type".
     */
    private String[] type_keys;
    private User user;
    private Context context;
    private View view;
    private Locale[] locales;
    /**
     * Deduplicated display names of the available locales; the language spinner shows this exact
     * array, so the spinner's selected position indexes it when the form is posted.
     */
    private String[] langs;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        user = new User(context);

        type_keys = context.getResources().getStringArray(R.array.group_types_key);

        view = inflater.inflate(R.layout.fragment_group_add, container, false);

        // An account ID of 0 reveals the in-game name field, and the create button then requires
        // that field to be filled.
        if (user.getBungieID() == 0) {
            view.findViewById(R.id.llIngameName).setVisibility(View.VISIBLE);
        }

        String[] titles = context.getResources().getStringArray(R.array.group_add_titles);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText(titles[activity]);

        // group_activites holds one array resource id per activity; the entry at the activity
        // index names the string array for the activity spinner. The TypedArray is recycled once
        // that id is read.
        TypedArray activities = getResources().obtainTypedArray(R.array.group_activites);
        Spinner spActivity = (Spinner) view.findViewById(R.id.spActivity);
        spActivity.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, context.getResources().getStringArray(activities.getResourceId(activity, 0))));
        activities.recycle();

        Spinner spHour = (Spinner) view.findViewById(R.id.spHour), spMinute = (Spinner) view.findViewById(R.id.spMinute);
        String[] hours = new String[24], minutes = new String[60];
        // Labels are zero-padded so that each position equals its value, e.g. position 7 shows
        // "07"; the post sends positions, which therefore are the real hour and minute.
        for (int i = 0; i < 24; i++) {
            if (i >= 10) {
                hours[i] = String.valueOf(i);
            } else {
                hours[i] = "0" + i;
            }
        }
        for (int i = 0; i < 60; i++) {
            if (i >= 10) {
                minutes[i] = String.valueOf(i);
            } else {
                minutes[i] = "0" + i;
            }
        }
        spHour.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, hours));
        spMinute.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, minutes));


        Calendar cal = Calendar.getInstance();
        int min = cal.get(Calendar.MINUTE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // The default start is the next half hour: 14:10 selects 14:30, 14:30 stays 14:30, 14:45
        // selects 15:00, and 23:50 wraps to 00:00 because hour 24 is reset to 0.
        if (min > 30) {
            hour++;
            min = 0;
            if (hour >= 24) {
                hour = 0;
            }
        } else {
            min = 30;
        }
        spHour.setSelection(hour);
        spMinute.setSelection(min);

        TypedArray allLevels = getResources().obtainTypedArray(R.array.group_add_levels);
        Spinner spLevels = (Spinner) view.findViewById(R.id.spLevel);
        int[] levels = context.getResources().getIntArray(allLevels.getResourceId(activity, 0));
        allLevels.recycle();
        // Spinner items are boxed Integers so the click handler can read the selected level back
        // with an int cast.
        Integer[] rLevels = new Integer[levels.length];
        for (int i = 0; i < rLevels.length; i++) {
            rLevels[i] = levels[i];
        }
        spLevels.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, rLevels));

        Spinner spAmount = (Spinner) view.findViewById(R.id.spAmount);
        int res_amounts = R.array.group_add_amount_3;
        // Raid and crucible use the group_add_amount_6 list; every other activity keeps
        // group_add_amount_3.
        switch (activity) {
            case RAID:
                res_amounts = R.array.group_add_amount_6;
                break;
            case CRUCIBLE:
                res_amounts = R.array.group_add_amount_6;
        }
        int[] amounts = context.getResources().getIntArray(res_amounts);
        Integer[] rAmounts = new Integer[amounts.length];
        for (int i = 0; i < rAmounts.length; i++) {
            rAmounts[i] = amounts[i];
        }
        spAmount.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, rAmounts));

        Spinner spClose = (Spinner) view.findViewById(R.id.spClose);
        spClose.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, context.getResources().getStringArray(R.array.group_add_closeafters)));
        // Position 1 is the default close time; its seconds come from the parallel
        // group_add_closeafters_seconds array, which must keep the same order and length.
        spClose.setSelection(1);

        locales = Locale.getAvailableLocales();
        Locale loc = Locale.getDefault();
        langs = new String[locales.length];
        for (int i = 0; i < locales.length; i++) {
            langs[i] = locales[i].getDisplayLanguage();
        }
        // Several locales share a display language, so the names are deduplicated. The HashSet
        // gives no fixed order, which is why the default language is searched for in the new
        // array.
        Set<String> uniqLanguages = new HashSet<>(Arrays.asList(langs));
        langs = uniqLanguages.toArray(new String[uniqLanguages.size()]);
        int select = 0;
        for (int i = 0; i < langs.length; i++) {
            // If the default language name is not found, position 0 stays selected.
            if (loc.getDisplayLanguage().equals(langs[i])) {
                select = i;
            }
        }
        Spinner spLanguage = (Spinner)view.findViewById(R.id.spLanguage);
        spLanguage.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, langs));
        spLanguage.setSelection(select);

        evaluate();

        return view;
    }

    /**
     * Set the activity the group is about
     * @param activity id of the activity
     * @see #activity
     */
    public void setActivity(int activity) {
        this.activity = activity;
    }

    /**
     * Collect all data and create the group on the server
     */
    private void evaluate() {
        final Spinner spActivity = (Spinner) view.findViewById(R.id.spActivity), spHour = (Spinner) view.findViewById(R.id.spHour), spMinute = (Spinner) view.findViewById(R.id.spMinute), spClose = (Spinner) view.findViewById(R.id.spClose), spAmount = (Spinner) view.findViewById(R.id.spAmount), spLevel = (Spinner) view.findViewById(R.id.spLevel), spLanguage = (Spinner) view.findViewById(R.id.spLanguage);
        final CheckBox cbHeadset = (CheckBox) view.findViewById(R.id.cbHeadset);
        final EditText etComment = (EditText) view.findViewById(R.id.etComment), etIngameName = (EditText) view.findViewById(R.id.etIngameName);
        Button bCreate = (Button) view.findViewById(R.id.bAdd);
        bCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creation goes ahead unless the account ID is 0 and the in-game name is empty; in
                // that case the click does nothing.
                if (!(user.getBungieID() == 0 && etIngameName.getText().toString().length() <= 0)) {
                    final ProgressDialog dialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.group_adding));

                    List<NameValuePair> post = new ArrayList<>();
                    post.add(new BasicNameValuePair("activity", String.valueOf(spActivity.getSelectedItemPosition())));
                    post.add(new BasicNameValuePair("platform", user.getPlatformName()));
                    // Example: hour 20 and minute 30 selected gives "20-30".
                    post.add(new BasicNameValuePair("start", spHour.getSelectedItemPosition() + "-" + spMinute.getSelectedItemPosition()));

                    // The close spinner's position indexes the seconds array, so the labels and
                    // the seconds must stay aligned.
                    int closeAfter = context.getResources().getIntArray(R.array.group_add_closeafters_seconds)[spClose.getSelectedItemPosition()];
                    post.add(new BasicNameValuePair("close", String.valueOf(closeAfter)));
                    post.add(new BasicNameValuePair("amount", String.valueOf(spAmount.getSelectedItem())));
                    post.add(new BasicNameValuePair("level", String.valueOf((int) spLevel.getSelectedItem())));
                    // The display name is sent, not a language code.
                    post.add(new BasicNameValuePair("language", langs[spLanguage.getSelectedItemPosition()]));
                    post.add(new BasicNameValuePair("headset", String.valueOf(cbHeadset.isChecked())));
                    post.add(new BasicNameValuePair("ingamename", etIngameName.getText().toString()));
                    post.add(new BasicNameValuePair("comment", etComment.getText().toString()));
                    post.add(new BasicNameValuePair("user", String.valueOf(user.getId())));
                    post.add(new BasicNameValuePair("type", type_keys[activity]));

                    Downloader.download(context, "addGroup", post, new Downloader.DownloadListener() {
                        @Override
                        public void completed(JSONObject json) throws JSONException {
                            // Every reply that reaches this listener dismisses the progress
                            // dialog; a false succeeded only closes it, with no message.
                            dialog.dismiss();
                            if (json.getBoolean("succeeded")) {
                                Toast.makeText(context, context.getResources().getString(R.string.group_add_succeeded), Toast.LENGTH_LONG).show();

                                ((MainActivity) context).setFragment(GroupFinderFragment.ID);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Downloader.onDestroy is called on the class itself, so it acts on Downloader's shared
        // state rather than on a per-fragment instance.
        Downloader.onDestroy();
    }
}

/*
 * Settings screen with three notification toggles, a login shortcut, a language picker and a
 * dialog that links or unlinks a gamer account. The notification rows flip their checkbox and
 * write the new state through User. The language row stores "en" or "de" as the locale. The
 * change-data row runs a chain of requests through Downloader, each one started from the previous
 * one's callback: checkBungieAccount looks up the entered gamertag and platform, a character list
 * asks for confirmation, and changeData saves the choice. On success it updates User, the
 * activity's gamertag and platform views and the navigation. A neutral button instead posts
 * disconBungie and resets the stored Bungie id.
 */
package eu.brabetec.destinytools.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Screen identifier, of the same kind as LoginFragment.ID, which is passed to
     * MainActivity.setFragment from this class.
     */
    public static final int ID = 10;

    private User user;
    private Context context;

    private RelativeLayout rlNotificationWeekly;
    private CheckBox cbNotificationWeekly;

    private RelativeLayout rlNotificationXur;
    private CheckBox cbNotificationXur;

    private RelativeLayout rlNotificationNews;
    private CheckBox cbNotificationNews;

    private RelativeLayout rlLogin;
    private RelativeLayout rlLanguage;

    private RelativeLayout rlChangeData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        context = getActivity();
        user = new User(context);

        rlNotificationWeekly = (RelativeLayout) view.findViewById(R.id.rlNotificationWeekly);
        cbNotificationWeekly = (CheckBox) view.findViewById(R.id.cbNotificationWeekly);

        rlNotificationXur = (RelativeLayout) view.findViewById(R.id.rlNotificationXur);
        cbNotificationXur = (CheckBox) view.findViewById(R.id.cbNotificationXur);

        rlNotificationNews = (RelativeLayout) view.findViewById(R.id.rlNotificationNews);
        cbNotificationNews = (CheckBox) view.findViewById(R.id.cbNotificationNews);

        rlChangeData = (RelativeLayout) view.findViewById(R.id.rlChangeData);

        rlLogin = (RelativeLayout) view.findViewById(R.id.rlLogin);
        rlLanguage = (RelativeLayout) view.findViewById(R.id.rlLanguage);

        // The checkboxes only mirror stored state when the view is created.
        cbNotificationWeekly.setChecked(user.isNotificationEnabled(User.NOTIFICATION_WEEKLY));
        cbNotificationXur.setChecked(user.isNotificationEnabled(User.NOTIFICATION_XUR));
        cbNotificationNews.setChecked(user.isNotificationEnabled(User.NOTIFICATION_NEWS));

        rlNotificationWeekly.setOnClickListener(this);
        rlNotificationXur.setOnClickListener(this);
        rlNotificationNews.setOnClickListener(this);
        rlChangeData.setOnClickListener(this);

        rlLogin.setOnClickListener(this);
        rlLanguage.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {

        // The branches are separate ifs rather than else-ifs, so the clicked view's id is compared
        // against every row.
        if(v.getId() == rlNotificationWeekly.getId()){

            // The checkbox is flipped first and its new state is then stored, so the box and User
            // agree. For example, an unchecked box becomes checked and
            // setNotificationEnabled(NOTIFICATION_WEEKLY, true) follows.
            cbNotificationWeekly.setChecked(!cbNotificationWeekly.isChecked());
            user.setNotificationEnabled(User.NOTIFICATION_WEEKLY, cbNotificationWeekly.isChecked());

        }if(v.getId() == rlNotificationXur.getId()){

            cbNotificationXur.setChecked(!cbNotificationXur.isChecked());
            user.setNotificationEnabled(User.NOTIFICATION_XUR, cbNotificationXur.isChecked());

        }if(v.getId() == rlNotificationNews.getId()){

            cbNotificationNews.setChecked(!cbNotificationNews.isChecked());
            user.setNotificationEnabled(User.NOTIFICATION_NEWS, cbNotificationNews.isChecked());

        }if(v.getId() == rlLogin.getId()){

            ((MainActivity) context).setFragment(LoginFragment.ID);

        }if(v.getId() == rlLanguage.getId()){

            // Preselects the current language: a stored code of "de" gives index 1 and any other
            // code gives index 0. This matches the mapping in onSelection below, which assumes
            // settings_languages lists English first and German second.
            int selectedLanguage = 0;
            if(user.getLc().equals("de")){
                selectedLanguage = 1;
            }
            new MaterialDialog.Builder(context)
                    .title(context.getResources().getString(R.string.settings_language_title))
                    .items(R.array.settings_languages)
                    .itemsCallbackSingleChoice(selectedLanguage, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            // Index 0 stores "en" and index 1 stores "de". Any other index leaves
                            // the locale untouched but still shows the restart toast. Returning
                            // true accepts the selection.
                            if(i == 0){
                                user.setLocale("en");
                            }else if(i == 1){
                                user.setLocale("de");
                            }
                            Toast.makeText(context, context.getResources().getString(R.string.settings_language_restart), Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }).positiveText(context.getResources().getString(R.string.save)).show();

        }if(v.getId() == rlChangeData.getId()){

            // The dialog is built but not shown yet, so its spinner and gamertag field can be
            // prefilled from User before the show call at the end of this branch.
            MaterialDialog changeDataDialog = new MaterialDialog.Builder(context)
                    .title(context.getResources().getString(R.string.settings_changedata_title))
                    .customView(R.layout.dialog_changedata, false)
                    .positiveText(context.getResources().getString(R.string.settings_changedata_connect))
                    .neutralText(context.getResources().getString(R.string.settings_changedata_disconnect))
                    .negativeText(context.getResources().getString(R.string.cancel))
                    .positiveColorRes(R.color.primary_normal)
                    .neutralColorRes(R.color.primary_normal)
                    .negativeColorRes(R.color.primary_normal)
                    .itemColor(context.getResources().getColor(R.color.primary_normal))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(final MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // The progress dialog appears before the input is checked. An empty
                            // gamertag dismisses it again in the else branch without sending any
                            // request.
                            final ProgressDialog pDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.searching));

                            EditText etGamerTag = (EditText) dialog.getCustomView().findViewById(R.id.etGamertag);
                            final Spinner spPlatform = (Spinner) dialog.getCustomView().findViewById(R.id.spPlatforms);
                            if(etGamerTag.getText().toString().length() > 0){
                                List<NameValuePair> post = new ArrayList<>();

                                final String platform;

                                // membershiptype: 2 = PlayStation, 1 = Xbox
                                switch (spPlatform.getSelectedItemPosition()){
                                    // Spinner positions 0 to 3 map to ps3, ps4, xbox360 and
                                    // xboxone. The platform string is captured for the later
                                    // changeData request. The default case leaves platform empty
                                    // and adds no membershiptype parameter.
                                    case 0:
                                        platform = "ps3";
                                        post.add(new BasicNameValuePair("membershiptype", String.valueOf(User.LOGIN_PSN)));
                                        break;
                                    case 1:
                                        platform = "ps4";
                                        post.add(new BasicNameValuePair("membershiptype", String.valueOf(User.LOGIN_PSN)));
                                        break;
                                    case 2:
                                        platform = "xbox360";
                                        post.add(new BasicNameValuePair("membershiptype", String.valueOf(User.LOGIN_XBOX)));
                                        break;
                                    case 3:
                                        platform = "xboxone";
                                        post.add(new BasicNameValuePair("membershiptype", String.valueOf(User.LOGIN_XBOX)));
                                        break;
                                    default: platform = "";
                                }

                                post.add(new BasicNameValuePair("name", etGamerTag.getText().toString()));
                                // The language comes from the device's default locale, not from
                                // the locale stored in User.
                                post.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

                                Downloader.download(context, "checkBungieAccount", post, new Downloader.DownloadListener() {
                                    @Override
                                    public void completed(JSONObject json) throws JSONException {

                                        // The "bungieid" string is parsed as a long. A value above
                                        // zero counts as a found account; zero or less takes the
                                        // not-found branch.
                                        if(Long.valueOf(json.getString("bungieid")) > 0) {

                                            LinearLayout llChars = new LinearLayout(context);
                                            llChars.setOrientation(LinearLayout.VERTICAL);
                                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            // Parsed again and held in a final local so the nested
                                            // confirmation callback can send it to changeData.
                                            final long bungieid = Long.valueOf(json.getString("bungieid"));
                                            final String gamertag = json.getString("gamertag");
                                            JSONArray jCharacters = json.getJSONArray("characters");
                                            // Each entry in "characters" is inflated into its own
                                            // item_character row and stacked in the vertical
                                            // llChars layout, which becomes the confirmation
                                            // dialog's content.
                                            for (int i = 0; i < jCharacters.length(); i++) {
                                                JSONObject jCharacter = jCharacters.getJSONObject(i);

                                                View vChar = inflater.inflate(R.layout.item_character, null, false);

                                                ImageView ivEmblem = (ImageView) vChar.findViewById(R.id.ivEmblem);
                                                ImageView ivBackground = (ImageView) vChar.findViewById(R.id.ivBackground);
                                                TextView tvName = (TextView) vChar.findViewById(R.id.tvName);
                                                TextView tvClan = (TextView) vChar.findViewById(R.id.tvClanName);
                                                TextView tvLevel = (TextView) vChar.findViewById(R.id.tvLevel);
                                                TextView tvGrimoire = (TextView) vChar.findViewById(R.id.tvGrimoire);

                                                Downloader.downloadImage(context, jCharacter.getString("emblemPath"), ivEmblem, 86400);
                                                Downloader.downloadImage(context, jCharacter.getString("backgroundPath"), ivBackground, 86400);

                                                tvName.setText(jCharacter.getString("class"));
                                                tvClan.setText(jCharacter.getString("race") + " (" + jCharacter.getString("gender") + ")");
                                                tvLevel.setText(String.valueOf(jCharacter.getInt("level")));
                                                tvGrimoire.setText(String.valueOf(jCharacter.getInt("grimoireScore")));

                                                // Prestige characters get a yellow level text and a
                                                // visible ivPrestige marker; other rows keep the
                                                // layout's defaults.
                                                if(jCharacter.getBoolean("isPrestigeLevel")){
                                                    tvLevel.setTextColor(context.getResources().getColor(R.color.light_yellow));
                                                    vChar.findViewById(R.id.ivPrestige).setVisibility(View.VISIBLE);
                                                }

                                                llChars.addView(vChar);

                                            }

                                            // The search progress dialog is dismissed only after
                                            // every character row has been built.
                                            pDialog.dismiss();

                                            // cancelable(false) means only the buttons can close
                                            // this dialog. No onNegative is overridden, so cancel
                                            // just closes it without a request.
                                            new MaterialDialog.Builder(context)
                                                    .title(json.getString("gamertag"))
                                                    .customView(llChars, false)
                                                    .cancelable(false)
                                                    .positiveText(context.getResources().getString(R.string.setup_thatsme))
                                                    .itemColor(context.getResources().getColor(R.color.primary_normal))
                                                    .negativeText(context.getResources().getString(R.string.cancel))
                                                    .positiveColorRes(R.color.primary_normal)
                                                    .negativeColorRes(R.color.primary_normal)
                                                    .callback(new MaterialDialog.ButtonCallback() {
                                                        @Override
                                                        public void onPositive(MaterialDialog dialog) {
                                                            super.onPositive(dialog);
                                                            // This pDialog is a new local that shadows the
                                                            // search dialog's pDialog, which was already
                                                            // dismissed.
                                                            final ProgressDialog pDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.saving));

                                                            List<NameValuePair> post = new ArrayList<>();
                                                            post.add(new BasicNameValuePair("gamertag", gamertag));
                                                            post.add(new BasicNameValuePair("platform", platform));
                                                            post.add(new BasicNameValuePair("bungieid", String.valueOf(bungieid)));
                                                            // changeData receives the confirmed gamertag, the
                                                            // platform string from the switch, the Bungie id and
                                                            // the app's user id.
                                                            post.add(new BasicNameValuePair("user", String.valueOf(user.getId())));

                                                            Downloader.download(context, "changeData", post, new Downloader.DownloadListener() {
                                                                @Override
                                                                public void completed(JSONObject json) throws JSONException {
                                                                    pDialog.dismiss();
                                                                    if(json.getBoolean("succeeded")){
                                                                        // The stored platform is the spinner position plus
                                                                        // one, so it is 1-based; for example, ps4 at
                                                                        // position 1 is stored as 2. Reads elsewhere
                                                                        // subtract one to index R.array.platforms and to set
                                                                        // the spinner.
                                                                        user.setPlatform(spPlatform.getSelectedItemPosition() + 1);
                                                                        user.setGamerTag(gamertag);
                                                                        user.setBungieID(bungieid);
                                                                        Toast.makeText(context, context.getResources().getString(R.string.settings_changedata_succeeded), Toast.LENGTH_LONG).show();
                                                                        ((TextView) ((Activity) context).findViewById(R.id.tvGamertag)).setText(user.getGamerTag());
                                                                        ((TextView) ((Activity) context).findViewById(R.id.tvPlatform)).setText(context.getResources().getStringArray(R.array.platforms)[user.getPlatform()-1]);
                                                                        ((MainActivity) context).updateNavigation();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }).show();

                                        }else{
                                            // Not found: after the toast, the progress dialog is
                                            // dismissed and the change-data dialog passed to
                                            // onPositive is shown again, so the user can correct
                                            // the entry.
                                            Toast.makeText(context, context.getResources().getString(R.string.setup_playernotfound), Toast.LENGTH_LONG).show();

                                            pDialog.dismiss();
                                            dialog.show();
                                        }

                                    }
                                });
                            }else{
                                // Empty gamertag: only the progress dialog shown above is closed,
                                // and no request is made.
                                pDialog.dismiss();
                            }
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                            super.onNeutral(dialog);
                            // Disconnect posts only the user id to disconBungie.
                            final ProgressDialog pDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.settings_changedata_disconnecting));
                            List<NameValuePair> post = new ArrayList<>();
                            post.add(new BasicNameValuePair("user", String.valueOf(user.getId())));
                            Downloader.download(context, "disconBungie", post, new Downloader.DownloadListener() {
                                @Override
                                public void completed(JSONObject json) throws JSONException {
                                    pDialog.dismiss();
                                    if(json.getBoolean("succeeded")){
                                        // On success the Bungie id is reset to 0 and the gamertag
                                        // is replaced with the one the server returns. The stored
                                        // platform and the tvPlatform view are left as they are.
                                        user.setBungieID(0L);
                                        user.setGamerTag(json.getString("gamertag"));
                                        ((TextView) ((Activity) context).findViewById(R.id.tvGamertag)).setText(user.getGamerTag());
                                        ((MainActivity) context).updateNavigation();
                                    }
                                }
                            });
                        }
                    }).build();

            Spinner spPlatforms = (Spinner) changeDataDialog.getCustomView().findViewById(R.id.spPlatforms);
            // Converts the 1-based stored platform to a spinner position; for example, a stored 3
            // selects position 2, xbox360.
            spPlatforms.setSelection(user.getPlatform()-1);

            EditText etGamertag = (EditText) changeDataDialog.getCustomView().findViewById(R.id.etGamertag);
            // The gamertag field starts with the stored gamertag, so a confirm without edits looks
            // up the same account again.
            etGamertag.setText(user.getGamerTag());

            changeDataDialog.show();

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Every progress dialog in this class is a local inside its callback, so teardown only
        // calls Downloader's static onDestroy after the superclass.
        Downloader.onDestroy();
    }

}

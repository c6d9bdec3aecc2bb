/*
 * Runs a three-page first-time setup wizard in a ViewPager. The first page is an intro, the second
 * lets the player pick a platform and enter a gamertag, and the third starts InitActivity and
 * finishes this activity. The activity builds the pager and adapter, and each page is a
 * SetupFragment that is told its page index and the pager. On the second page, a gamertag lookup
 * through Downloader lists the found characters for confirmation. Confirming, or skipping the
 * lookup, checks Google Play Services, gets a GCM registration ID if User holds none, then posts a
 * register request; on success it stores the returned profile in User and moves to the last page.
 */
package eu.brabetec.destinytools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.Network;
import eu.brabetec.destinytools.manager.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupActivity extends ActionBarActivity {

    /**
     * Created in onCreate and used here only to apply the stored language through setLanguage.
     */
    private User user;
    private ViewPager mPager;
    private ScreenSlidePagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        user = new User(this);
        user.setLanguage(this);

        mPager = (ViewPager) findViewById(R.id.pager);
        // With three pages and a limit of two on each side, all three fragments stay created while
        // swiping, so the platform and gamertag entered on the second page keep their values.
        mPager.setOffscreenPageLimit(2);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a fresh SetupFragment for each page and hands it the position and the activity's
     * pager before the fragment creates its view.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // page and pager are set through these setters. A SetupFragment that the system
            // restores takes its page from its saved state and the pager from the activity.
            SetupFragment fragment = new SetupFragment();
            fragment.setPage(position);
            fragment.setPager(mPager);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay in step with the page values 0, 1 and 2 that SetupFragment.onCreateView
            // handles; any other page would show only an empty View.
            return 3;
        }
    }

    /**
     * One fragment class serves all three wizard pages and branches on page in onCreateView, so
     * the page must be set before the view is created.
     */
    public static class SetupFragment extends Fragment {

        private ViewPager mPager;
        private EditText etGamerTag;
        private Spinner spPlatform;

        /**
         * Assigned from getActivity() in onCreateView, so every listener and network callback
         * below runs against the hosting activity.
         */
        private Context context;
        private int page = 0;
        private User user;
        /**
         * Filled from a successful lookup response; if the user skips the lookup, register sends 0
         * and "" instead.
         */
        private long bungieid = 0;
        private String gamertag = "";

        public SetupFragment() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
            // Fallback returned unchanged when page is outside 0 to 2.
            View view = new View(getActivity());
            context = getActivity();
            user = new User(context);
            // A restored fragment was not built by the adapter, so its page comes from the saved
            // state and the pager is looked up again from the activity.
            if (savedInstanceState != null) {
                page = savedInstanceState.getInt("page");
                mPager = (ViewPager) getActivity().findViewById(R.id.pager);
            }

            if (page == 0) {
                view = inflater.inflate(R.layout.fragment_setup_1, container, false);
                TextView tvNext = (TextView) view.findViewById(R.id.tvNext);
                tvNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPager.setCurrentItem(1);
                    }
                });
            }

            if (page == 1) {
                view = inflater.inflate(R.layout.fragment_setup_2, container, false);
                spPlatform = (Spinner) view.findViewById(R.id.spPlatforms);
                etGamerTag = (EditText) view.findViewById(R.id.etGamertag);
                final TextView tvNext = (TextView) view.findViewById(R.id.tvNext);
                TextView tvWithoutGuardian = (TextView) view.findViewById(R.id.tvNextWithoutGuardian);
                tvWithoutGuardian.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skip path: registers without a confirmed account, so gamertag and
                        // bungieid go out as "" and 0 unless an earlier lookup already filled
                        // them.
                        if (checkPlayServices()) {
                            gcm = GoogleCloudMessaging.getInstance(context);
                            regid = user.getGCMID();

                            // An empty stored ID triggers asynchronous GCM registration, which
                            // calls register when it finishes; a stored ID is reused and register
                            // runs at once.
                            if (regid.isEmpty()) {
                                registerGCM();
                            } else {
                                Log.i("custom", "is not empty");
                                register();
                            }
                        } else {
                            Log.i("custom", "No valid Google Play Services APK found.");
                        }
                    }
                });

                // The keyboard's Done action behaves like tapping Next; returning false leaves the
                // default editor handling in place.
                etGamerTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            tvNext.performClick();
                        }
                        return false;
                    }
                });

                tvNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty gamertag makes the tap do nothing, with no message shown.
                        if (etGamerTag.getText().toString().length() > 0) {
                            final ProgressDialog pDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.searching));

                            List<NameValuePair> post = new ArrayList<>();
                            // Spinner positions 0 and 1 send the PSN login type and positions 2
                            // and above send Xbox, matching register's mapping of 0 ps3, 1 ps4, 2
                            // xbox360 and 3 xboxone.
                            if (spPlatform.getSelectedItemPosition() <= 1)
                                post.add(new BasicNameValuePair("membershiptype", String.valueOf(User.LOGIN_PSN)));
                            if (spPlatform.getSelectedItemPosition() > 1)
                                post.add(new BasicNameValuePair("membershiptype", String.valueOf(User.LOGIN_XBOX)));
                            post.add(new BasicNameValuePair("name", etGamerTag.getText().toString()));
                            post.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
                            Downloader.download(context, "checkBungieAccount", post, new Downloader.DownloadListener() {
                                @Override
                                public void completed(JSONObject json) throws JSONException {
                                    pDialog.dismiss();
                                    // The account ID arrives as a string and is parsed as a long;
                                    // a value above zero means the player was found, and anything
                                    // else shows the not-found toast.
                                    if (Long.valueOf(json.getString("bungieid")) > 0) {
                                        LinearLayout llChars = new LinearLayout(context);
                                        llChars.setOrientation(LinearLayout.VERTICAL);
                                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                        // Kept in the fields so the later register call sends the
                                        // confirmed account.
                                        bungieid = Long.valueOf(json.getString("bungieid"));
                                        gamertag = json.getString("gamertag");

                                        JSONArray jCharacters = json.getJSONArray("characters");
                                        for (int i = 0; i < jCharacters.length(); i++) {
                                            JSONObject jCharacter = jCharacters.getJSONObject(i);
                                            // Inflated without a parent because each row is added
                                            // to llChars, which becomes the dialog's custom view.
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
                                            // visible prestige icon; other rows keep the layout
                                            // defaults.
                                            if (jCharacter.getBoolean("isPrestigeLevel")) {
                                                tvLevel.setTextColor(context.getResources().getColor(R.color.light_yellow));
                                                vChar.findViewById(R.id.ivPrestige).setVisibility(View.VISIBLE);
                                            }
                                            llChars.addView(vChar);
                                        }

                                        // The dialog cannot be cancelled, so the player must
                                        // choose. Only onPositive is overridden, so the negative
                                        // button starts no registration, although bungieid and
                                        // gamertag stay set.
                                        new MaterialDialog.Builder(context)
                                                .title(json.getString("gamertag"))
                                                .customView(llChars, false)
                                                .cancelable(false)
                                                .positiveText(context.getResources().getString(R.string.setup_thatsme))
                                                .negativeText(context.getResources().getString(R.string.cancel))
                                                .positiveColorRes(R.color.primary_normal)
                                                .negativeColorRes(R.color.primary_normal)
                                                .callback(new MaterialDialog.ButtonCallback() {
                                                    @Override
                                                    public void onPositive(MaterialDialog dialog) {
                                                        super.onPositive(dialog);
                                                        // Same Play Services check and GCM-ID choice as the
                                                        // skip path, but now with the looked-up account in
                                                        // the fields.
                                                        if (checkPlayServices()) {
                                                            gcm = GoogleCloudMessaging.getInstance(context);
                                                            regid = user.getGCMID();

                                                            if (regid.isEmpty()) {
                                                                registerGCM();
                                                            } else {
                                                                Log.i("custom", "is not empty");
                                                                register();
                                                            }
                                                        } else {
                                                            Log.i("custom", "No valid Google Play Services APK found.");
                                                        }
                                                    }
                                                })
                                                .show();
                                    } else {
                                        Toast.makeText(context, context.getResources().getString(R.string.setup_playernotfound), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            if (page == 2) {
                view = inflater.inflate(R.layout.fragment_setup_3, container, false);
                TextView tvNext = (TextView) view.findViewById(R.id.tvNext);
                tvNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent initActivity = new Intent(context, InitActivity.class);
                        startActivity(initActivity);
                        ((Activity) context).finish();
                    }
                });
            }
            return view;
        }

        /**
         * Called by the adapter right after construction; onSaveInstanceState persists the value
         * so a restored fragment rebuilds the same page.
         */
        public void setPage(int page) {
            this.page = page;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Only the page index is saved; the pager is found again from the activity on restore.
            outState.putInt("page", page);
        }

        public void setPager(ViewPager pager) {
            mPager = pager;
        }

        /**
         * Obtained in the click handlers, or lazily in registerGCM if it is still null there.
         */
        private GoogleCloudMessaging gcm;
        private String senderID = "YOUR_GCM_SENDER_ID";
        /**
         * Either read from User or set by gcm.register, then posted as gcmid.
         */
        private String regid;
        /**
         * Request code passed to the Play Services error dialog, so its result is delivered to the
         * hosting activity under this code.
         */
        private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

        /**
         * Returns true only for SUCCESS. For a user-recoverable error it shows the platform's
         * resolution dialog, otherwise it logs; in both failing cases the caller only logs and
         * does not register.
         */
        private boolean checkPlayServices() {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Log.i("custom", "This device is not supported.");
                }
                return false;
            }
            return true;
        }

        /**
         * gcm.register does blocking network work, so it runs in doInBackground, and register is
         * called from onPostExecute on the UI thread.
         */
        private void registerGCM() {
            new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String msg;
                    try {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(context);
                        }
                        regid = gcm.register(senderID);
                        msg = "Device registered, registration ID=" + regid;
                        // Persisting the ID lets later runs take the stored-ID branch and skip
                        // this registration.
                        user.setGCMID(regid);
                    } catch (IOException ex) {
                        msg = "Error :" + ex.getMessage();
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(String msg) {
                    // Runs after both success and IOException; on failure regid keeps whatever
                    // value it held before, and the built message is not shown.
                    register();
                }
            }.execute(null, null, null);
        }

        /**
         * Posts deviceid, platform, gamertag, gcmid and bungieid to the register endpoint. It
         * reads the spinner, so it relies on the second page's views having been created.
         */
        public void register() {
            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage(getResources().getString(R.string.signingin));
            dialog.show();

            List<NameValuePair> post = new ArrayList<>();
            post.add(new BasicNameValuePair("deviceid", Network.getDeviceID(context)));
            // Positions map to ps3, ps4, xbox360 and xboxone; any other position adds no platform
            // parameter.
            switch (spPlatform.getSelectedItemPosition()) {
                case 0:
                    post.add(new BasicNameValuePair("platform", "ps3"));
                    break;

                case 1:
                    post.add(new BasicNameValuePair("platform", "ps4"));
                    break;

                case 2:
                    post.add(new BasicNameValuePair("platform", "xbox360"));
                    break;

                case 3:
                    post.add(new BasicNameValuePair("platform", "xboxone"));
                    break;
            }
            post.add(new BasicNameValuePair("gamertag", gamertag));
            post.add(new BasicNameValuePair("gcmid", regid));
            post.add(new BasicNameValuePair("bungieid", String.valueOf(bungieid)));
            Downloader.download(context, "register", post, new Downloader.DownloadListener() {
                @Override
                public void completed(JSONObject json) throws JSONException {
                    dialog.dismiss();
                    // On failure the progress dialog is dismissed and the wizard stays on this
                    // page without a message.
                    if (json.getBoolean("succeeded")) {

                        JSONObject jUser = json.getJSONObject("user");
                        user.setId(jUser.getInt("id"));
                        user.setGamerTag(jUser.getString("gamertag"));
                        // The server returns bungieid as a string, so it is parsed to a long
                        // before it is stored.
                        user.setBungieID(Long.valueOf(jUser.getString("bungieid")));

                        // Maps the platform string back to User's constants; an unrecognised value
                        // leaves the stored platform unchanged.
                        switch (jUser.getString("platform")) {
                            case "xbox360":
                                user.setPlatform(User.PLATFORM_XBOX360);
                                break;

                            case "xboxone":
                                user.setPlatform(User.PLATFORM_XBOXONE);
                                break;

                            case "ps3":
                                user.setPlatform(User.PLATFORM_PS3);
                                break;

                            case "ps4":
                                user.setPlatform(User.PLATFORM_PS4);
                                break;
                        }

                        // Moves to the final page, whose Next opens InitActivity.
                        mPager.setCurrentItem(2);
                    }
                }
            });
        }

    }

}

/*
 * Screen with a single row that subscribes the user to, or unsubscribes them from, the server's
 * "fusionnotifier" notifications. onCreateView posts the user id to that endpoint, stores the
 * returned "notifier" flag in active, and only then makes the row clickable. A click opens a
 * confirmation dialog whose positive label follows active. Confirming posts either notifyme or
 * unsubscribe_notifier and flips active when the server reports success. One ProgressDialog field
 * covers both the initial load and each toggle request, and onDestroy dismisses it before calling
 * Downloader.onDestroy.
 */
package eu.brabetec.destinytools.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherFragment extends Fragment implements View.OnClickListener {

    /**
     * Screen identifier, of the same kind as LoginFragment.ID, which SettingsFragment passes to
     * MainActivity.setFragment.
     */
    public static final int ID = 8;

    private User user;
    private Context context;
    private ProgressDialog dialog;
    /**
     * Local copy of the server's subscription state. It stays false until the first reply arrives,
     * and it decides both the button label and which parameter is posted.
     */
    private boolean active = false;

    private RelativeLayout rlFusion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_other, container, false);

        context = getActivity();
        user = new User(context);

        rlFusion = (RelativeLayout) view.findViewById(R.id.rlFusion);

        // The dialog is created and shown here and kept in the field, so the toggle callbacks can
        // reshow it and onDestroy can dismiss it.
        dialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading));
        List<NameValuePair> post = new ArrayList<>();
        post.add(new BasicNameValuePair("user", String.valueOf(user.getId())));
        Downloader.download(context, "fusionnotifier", post, new Downloader.DownloadListener() {
            @Override
            public void completed(JSONObject json) throws JSONException {
                dialog.dismiss();
                active = json.getBoolean("notifier");
                // The click listener is attached only after the reply, so the row cannot be
                // toggled while active still holds its default false; if no reply arrives, the row
                // stays inert.
                rlFusion.setOnClickListener(OtherFragment.this);
            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == rlFusion.getId()){
            String positive = context.getResources().getString(R.string.activate);
            if(active){
                positive = context.getResources().getString(R.string.deactivate);
            }
            new MaterialDialog.Builder(context)
                    .title(context.getResources().getString(R.string.fusion_title))
                    .content(context.getResources().getString(R.string.fusion_description))
                    .positiveText(positive)
                    .negativeText(context.getResources().getString(R.string.cancel))
                    .negativeColorRes(R.color.primary_normal)
                    .positiveColorRes(R.color.primary_normal)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // Reuses the same ProgressDialog instance that the initial load showed
                            // and dismissed.
                            OtherFragment.this.dialog.show();
                            List<NameValuePair> post = new ArrayList<>();
                            // The parameter name carries the action and the value carries the user
                            // id. With active false this sends notifyme=<id>; with active true it
                            // sends unsubscribe_notifier=<id>.
                            if(!active) {
                                post.add(new BasicNameValuePair("notifyme", String.valueOf(user.getId())));
                            }else{
                                post.add(new BasicNameValuePair("unsubscribe_notifier", String.valueOf(user.getId())));
                            }
                            Downloader.download(context, "fusionnotifier", post, new Downloader.DownloadListener() {
                                @Override
                                public void completed(JSONObject json) throws JSONException {
                                    OtherFragment.this.dialog.dismiss();
                                    // active is flipped only when "succeeded" is true, so a
                                    // refused request leaves the label and the next action
                                    // unchanged.
                                    if(json.getBoolean("succeeded")){
                                        active = !active;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                        }
                    }).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The requests are cancelled below, so their progress dialog goes with the screen.
        dialog.dismiss();

        Downloader.onDestroy();
    }

}

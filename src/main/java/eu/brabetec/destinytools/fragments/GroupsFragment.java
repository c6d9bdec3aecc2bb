/*
 * Lists open groups for one activity type and the user's platform, and lets the user ask to join
 * one. The list is fetched from the "groups" endpoint when the view is made and again on each
 * swipe-to-refresh, replacing the previous contents of groups. Tapping a row opens a join dialog.
 * Confirming posts to "join" and, on success, shows the group leader's name with the user's
 * platform name. The activity index defaults to 0 unless setActivity is called before the view is
 * made, as GroupFinderFragment does for each page.
 */
package eu.brabetec.destinytools.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.adapter.GroupAdapter;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;
import eu.brabetec.destinytools.objects.Group;
import eu.brabetec.destinytools.views.CircularProgress;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private Context context;
    /**
     * Index into R.array.group_types_key, used by load to choose which activity to request.
     */
    private int activity = 0;
    private ListView lvGroups;
    private List<Group> groups = new ArrayList<Group>();
    private GroupAdapter adapter;
    private User user;
    private CircularProgress cpLoading;
    private TextView tvInfo;
    private SwipeRefreshLayout srRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        context = getActivity();
        user = new User(context);
        lvGroups = (ListView) view.findViewById(R.id.lvList);
        cpLoading = (CircularProgress) view.findViewById(R.id.cpLoading);
        tvInfo = (TextView) view.findViewById(R.id.tvInfo);
        srRefresh = (SwipeRefreshLayout) view.findViewById(R.id.srRefresh);
        srRefresh.setColorSchemeColors(context.getResources().getColor(R.color.green), context.getResources().getColor(R.color.blue), context.getResources().getColor(R.color.red));
        srRefresh.setOnRefreshListener(this);
        lvGroups.setDividerHeight(0);

        load();

        return view;
    }

    /**
     * GroupFinderFragment passes the page position here, so page 0 requests the first key.
     */
    public void setActivity(int activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position maps straight into groups because the adapter wraps that same list.
        final Group group = groups.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the dialog supplies its own container.
        View dialogView = inflater.inflate(R.layout.dialog_join, null, false);

        // Users without a linked account have to enter their in-game name
        if (user.getBungieID() == 0)
            dialogView.findViewById(R.id.etIngameName).setVisibility(View.VISIBLE);

        Dialog joinDialog = new MaterialDialog.Builder(context)
                .customView(dialogView, false)
                .positiveText(context.getResources().getString(R.string.group_join))
                .negativeText(context.getResources().getString(R.string.cancel))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        super.onPositive(dialog);

                        List<NameValuePair> post = new ArrayList<NameValuePair>();
                        post.add(new BasicNameValuePair("userid", String.valueOf(user.getId())));
                        post.add(new BasicNameValuePair("group", String.valueOf(group.getId())));
                        // The in-game name field is read even when it stays hidden, so a user with
                        // a linked account sends whatever text that field holds.
                        post.add(new BasicNameValuePair("ingame", ((EditText)dialog.findViewById(R.id.etIngameName)).getText().toString()));
                        Downloader.download(context, "join", post, new Downloader.DownloadListener() {
                            @Override
                            public void completed(JSONObject json) throws JSONException {
                                // When "succeeded" is false, nothing is shown.
                                if (json.getBoolean("succeeded")) {
                                    // getPlatform is read as 1-based: platform 1 picks the first
                                    // entry of R.array.platforms, so it must lie between 1 and the
                                    // array length.
                                    new MaterialDialog.Builder(context)
                                            .content(String.format(context.getResources().getString(R.string.group_add_leader), context.getResources().getStringArray(R.array.platforms)[user.getPlatform()-1], json.getString("leader")))
                                            .positiveText(context.getResources().getString(R.string.ok))
                                            .show();
                                }
                            }
                        });
                    }
                })
                .build();
        joinDialog.show();
    }

    /**
     * Posts the activity key and the platform name, then rebuilds the list from the reply. Both
     * the first load and onRefresh come through here.
     */
    private void load() {
        String[] activity_keys = context.getResources().getStringArray(R.array.group_types_key);
        List<NameValuePair> post = new ArrayList<NameValuePair>();
        post.add(new BasicNameValuePair("activity", activity_keys[activity]));
        post.add(new BasicNameValuePair("platform", user.getPlatformName()));
        Downloader.download(context, "groups", post, new Downloader.DownloadListener() {
            @Override
            public void completed(JSONObject json) throws JSONException {
                JSONArray jGroups = json.getJSONArray("groups");
                // Cleared inside the callback, so the old rows stay until the new reply is parsed.
                groups.clear();
                for (int i = 0; i < jGroups.length(); i++) {
                    JSONObject jGroup = jGroups.getJSONObject(i);
                    Group group = new Group();
                    group.setId(jGroup.getInt("id"));
                    group.setUser(jGroup.getString("gamertag"));
                    group.setBegin(jGroup.getInt("begin"));
                    group.setActivity(jGroup.getInt("activity"));
                    group.setAmount(jGroup.getInt("amount"));
                    group.setLanguage(jGroup.getString("language"));
                    group.setHeadset(jGroup.getBoolean("headset"));
                    group.setLevel(jGroup.getInt("level"));
                    group.setComment(jGroup.getString("comment"));
                    groups.add(group);
                }

                // The click listener is attached only here, once the reply is in, and each load
                // replaces the adapter with a new one over groups.
                adapter = new GroupAdapter(context, R.layout.item_group, groups, activity);
                lvGroups.setAdapter(adapter);
                lvGroups.setOnItemClickListener(GroupsFragment.this);

                // An empty reply shows the no-groups text; any other reply hides it again, which
                // matters after a refresh brings groups back.
                if (groups.size() == 0) {
                    tvInfo.setText(context.getResources().getString(R.string.group_noavaiable));
                    tvInfo.setVisibility(View.VISIBLE);
                } else
                    tvInfo.setVisibility(View.GONE);

                cpLoading.setVisibility(View.GONE);
                // Ends the swipe-to-refresh indicator started by onRefresh; the same call also
                // runs after the first load.
                srRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Downloader.onDestroy();
    }

    /**
     * Reloads the whole list. cpLoading is hidden after the first load and not shown again, so
     * only the swipe indicator shows progress here.
     */
    @Override
    public void onRefresh() {
        load();
    }
}

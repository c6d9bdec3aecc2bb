/*
 * Shows this week's nightfall and heroic strike, their modifiers and a cover image, all fetched
 * from the "weekly" endpoint through Downloader; a swipe to refresh runs the same load again.
 * While this view exists, the activity's container is moved up under a transparent action bar, and
 * onDestroyView undoes both changes, so the two methods must stay paired. Admins get an edit menu
 * item that opens two multi-choice dialogs in turn, nightfall then heroic. The two selections are
 * joined as comma-separated names and posted together to "updateWeekly". The modifier arrays kept
 * from the last load decide which dialog entries start ticked.
 */
package eu.brabetec.destinytools.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;
import eu.brabetec.destinytools.views.CircularProgress;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WeeklyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Passed to MainActivity.setFragment after a successful save, so the activity shows this
     * screen again and it reloads.
     */
    public static final int ID=2;

    private Context context;
    private User user;

    private CircularProgress cpLoading;
    private CardView cvContent;
    private RelativeLayout rlNightfall, rlHeroic;
    private TextView tvNightfallTitle, tvHeroicTitle, tvNightfallBuffs, tvHeroicBuffs;
    private ImageView ivCover;
    private FrameLayout flContent;
    private SwipeRefreshLayout srRefresh;

    private String[] strikes;
    private TypedArray strikeCovers;

    private ActionBar actionBar;
    private MenuItem itemEdit;

    /**
     * nightfallBuffs and heroicBuffs hold the modifier names from the last load and start empty,
     * so before the first response getBuffs preselects nothing; allBuffs is indexed by the
     * dialog's selected positions, so its entries must be in the same order as
     * R.array.strike_buffs.
     */
    private String[] nightfallBuffs=new String[0];
    private String[] heroicBuffs=new String[0];
    private String[] allBuffs =new String[0];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_weekly,container,false);

        context=getActivity();
        user=new User(context);

        allBuffs=context.getResources().getStringArray(R.array.strike_buff_names);

        ivCover=(ImageView)view.findViewById(R.id.ivCover);
        rlNightfall=(RelativeLayout)view.findViewById(R.id.rlNightfall);
        rlHeroic=(RelativeLayout)view.findViewById(R.id.rlHeroic);
        cvContent=(CardView)view.findViewById(R.id.cvContent);
        cpLoading=(CircularProgress)view.findViewById(R.id.cpLoading);
        tvNightfallTitle=(TextView)view.findViewById(R.id.tvNightfall);
        tvNightfallBuffs=(TextView)view.findViewById(R.id.tvNightfallBuffs);
        tvHeroicTitle=(TextView)view.findViewById(R.id.tvHeroic);
        tvHeroicBuffs=(TextView)view.findViewById(R.id.tvHeroicBuffs);
        // Taken from the activity, not the inflated view, because the layout rules changed below
        // belong to the host container.
        flContent=(FrameLayout)getActivity().findViewById(R.id.container);
        srRefresh=(SwipeRefreshLayout)view.findViewById(R.id.srRefresh);

        srRefresh.setColorSchemeColors(context.getResources().getColor(R.color.green),context.getResources().getColor(R.color.blue),context.getResources().getColor(R.color.red));
        srRefresh.setOnRefreshListener(this);

        // Removes the "below toolbar" rule (0 clears a rule) and pins the container to the parent
        // top. The content then draws under the transparent action bar.
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)flContent.getLayoutParams();
        params.addRule(RelativeLayout.BELOW,0);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);

        // The cast requires the host activity to be an ActionBarActivity.
        actionBar=((ActionBarActivity)context).getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

        // The server's "strike" and "heroic" numbers index strikes, and "strike" also indexes
        // strikeCovers, so both arrays must list strikes in the same order.
        strikes=context.getResources().getStringArray(R.array.strikes);
        strikeCovers=context.getResources().obtainTypedArray(R.array.strikes_covers);

        // Starts the request before the view is returned; the callback fills the views bound
        // above.
        load();

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Mirrors the setup in onCreateView: puts the container back below the toolbar, clears
        // ALIGN_PARENT_TOP with 0, and gives the action bar its primary colour again.
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)flContent.getLayoutParams();
        params.addRule(RelativeLayout.BELOW,R.id.my_awesome_toolbar);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);

        actionBar.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.primary_normal)));
        // Recycled here, so strikeCovers must not be read once the view is destroyed.
        strikeCovers.recycle();

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only admins get the item, and itemEdit stays null for everyone else, which
        // onOptionsItemSelected checks before comparing ids.
        if(this.user.getGroup()==User.GROUP_ADMIN) {
            itemEdit = menu.add(0, 0, 0, R.string.edit);
            itemEdit.setIcon(R.drawable.ic_mode_edit_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is returned even when the edit item was handled.
        if(this.itemEdit!=null && item.getItemId()==this.itemEdit.getItemId())
            editNightfall();
        return super.onOptionsItemSelected(item);
    }

    /**
     * First step of the edit flow; nothing is sent until the heroic dialog's save button is
     * pressed.
     */
    private void editNightfall(){
        new MaterialDialog.Builder(context)
                .title(R.string.buffs_nightfall_title)
                .items(R.array.strike_buffs)
                .itemsCallbackMultiChoice(getBuffs(nightfallBuffs), new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Returning true accepts every change of selection; the final choice is
                        // read only when the positive button is pressed.
                        return true;
                    }
                })
                .positiveText(R.string.next)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        // Joins the chosen names with commas and cuts the trailing comma, e.g.
                        // indices [0,2] over names {a,b,c} give "a,c"; an empty selection gives
                        // "", which load reads as no modifiers.
                        Integer[] indecies = dialog.getSelectedIndices();
                        String sNightfallBuffs = "";
                        for (int i = 0; i < indecies.length; i++)
                            sNightfallBuffs += allBuffs[indecies[i]] + ",";
                        if (sNightfallBuffs.length() > 0)
                            sNightfallBuffs = sNightfallBuffs.substring(0, sNightfallBuffs.length() - 1);

                        editHeroic(sNightfallBuffs);
                    }
                })
                .show();

    }

    /**
     * Takes the nightfall string so both selections go out in a single request.
     */
    private void editHeroic(final String sNightfallBuffs) {
        new MaterialDialog.Builder(context)
                .title(R.string.buffs_heroic_title)
                .items(R.array.strike_buffs)
                .itemsCallbackMultiChoice(getBuffs(heroicBuffs), new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        return true;
                    }
                })
                .positiveText(R.string.save)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        // Same joining as in editNightfall, over the heroic dialog's selection.
                        Integer[] indecies = dialog.getSelectedIndices();
                        String sHeroicBuffs = "";
                        for (int i = 0; i < indecies.length; i++)
                            sHeroicBuffs += allBuffs[indecies[i]] + ",";
                        if (sHeroicBuffs.length() > 0)
                            sHeroicBuffs = sHeroicBuffs.substring(0, sHeroicBuffs.length() - 1);

                        List<NameValuePair> post=new ArrayList<>();
                        post.add(new BasicNameValuePair("nightfall_modes", sNightfallBuffs));
                        post.add(new BasicNameValuePair("heroic_modes", sHeroicBuffs));

                        // Dismissed in both completed and failed, so the dialog never stays open
                        // once the request ends.
                        final ProgressDialog pgd=new ProgressDialog(context);
                        pgd.setMessage(context.getResources().getString(R.string.saving));
                        pgd.show();

                        Downloader.download(context, "updateWeekly", post, new Downloader.DownloadAllListener() {
                            @Override
                            public void completed(JSONObject json) throws JSONException {
                                pgd.dismiss();
                                // On success the fragment is replaced by a fresh one with the same
                                // ID, which loads the saved values.
                                if (json.getBoolean("succeeded")) {
                                    Toast.makeText(context, context.getResources().getString(R.string.save_succeeded), Toast.LENGTH_SHORT).show();
                                    ((MainActivity) context).setFragment(ID);
                                } else
                                    Toast.makeText(context, context.getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void failed() {
                                pgd.dismiss();
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Returns, in ascending order, the positions in allBuffs whose name occurs in buffs; e.g.
     * allBuffs {a,b,c} and buffs {c,a} give [0,2]. Names not found in allBuffs are ignored.
     */
    private Integer[] getBuffs(String[] buffs){
        List<Integer> activeBuffs=new ArrayList<>();
        for(int i=0; i<allBuffs.length; i++){
            Log.i("custom",allBuffs[i]);
            if(hasItem(allBuffs[i],buffs))
                activeBuffs.add(i);
        }
        return activeBuffs.toArray(new Integer[activeBuffs.size()]);
    }

    /**
     * Linear search with equals; an empty array gives false, and each element must be non-null.
     */
    public boolean hasItem(String item, String[] arr){
        for(String i:arr){
            if(i.equals(item))
                return true;
        }
        return false;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Downloader.onDestroy();
    }

    /**
     * Sends an empty parameter list; the same method serves both the first load and refresh.
     */
    private void load(){
        List<NameValuePair> post=new ArrayList<>();

        Downloader.download(context, "weekly", post, new Downloader.DownloadListener() {
            @Override
            public void completed(JSONObject json) throws JSONException {
                if(json.getBoolean("succeeded")){
                    JSONObject jStrike=json.getJSONObject("strike");

                    // Both numbers must be valid indices into strikes.
                    String strike=strikes[jStrike.getInt("strike")];
                    String heroic=strikes[jStrike.getInt("heroic")];

                    tvNightfallTitle.setText(strike);
                    tvHeroicTitle.setText(heroic);

                    tvNightfallBuffs.setText("");
                    // Reset before parsing, so an empty "nightfall_modes" also clears the
                    // preselection used by the edit dialog.
                    nightfallBuffs=new String[0];
                    // The empty-string check matters because splitting "" yields one empty name,
                    // which would then be looked up as a resource.
                    if(jStrike.getString("nightfall_modes").length()>0) {
                        nightfallBuffs=jStrike.getString("nightfall_modes").split(",");
                        for (int i = 0; i < nightfallBuffs.length; i++) {
                            // buff names are string resource names
                            int resId = getResources().getIdentifier(nightfallBuffs[i], "string", context.getPackageName());
                            String buff = context.getResources().getString(resId);

                            // Appends one "- name" line per modifier to the text cleared above.
                            tvNightfallBuffs.setText(tvNightfallBuffs.getText().toString() + "- " + buff + "\n");
                        }
                    }
                    tvHeroicBuffs.setText("");
                    heroicBuffs=new String[0];
                    if(jStrike.getString("heroic_modes").length()>0) {
                        heroicBuffs=jStrike.getString("heroic_modes").split(",");
                        for (int i = 0; i < heroicBuffs.length; i++) {
                            // Each heroic name must likewise match a string resource in this
                            // package.
                            int resId = getResources().getIdentifier(heroicBuffs[i], "string", context.getPackageName());
                            String buff = context.getResources().getString(resId);

                            tvHeroicBuffs.setText(tvHeroicBuffs.getText().toString() + "- " + buff + "\n");

                        }
                    }

                    // Picks the cover by the same "strike" index; getResourceId returns the
                    // default 0 if that entry is not a resource.
                    ivCover.setImageDrawable(context.getResources().getDrawable(strikeCovers.getResourceId(jStrike.getInt("strike"),0)));

                    // Content is revealed only on success; the spinner is hidden in both branches.
                    cpLoading.setVisibility(View.GONE);
                    ivCover.setVisibility(View.VISIBLE);
                    rlNightfall.setVisibility(View.VISIBLE);
                    rlHeroic.setVisibility(View.VISIBLE);
                    cvContent.setVisibility(View.VISIBLE);

                    // Ends the swipe indicator started by onRefresh.
                    srRefresh.setRefreshing(false);
                } else {
                    cpLoading.setVisibility(View.GONE);
                    srRefresh.setRefreshing(false);
                    Toast.makeText(context, context.getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onRefresh() {
        // Runs the same request again; views that are already visible stay shown while it runs.
        load();
    }
}

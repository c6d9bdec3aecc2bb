/*
 * Shows a tower map with up to seven position markers, places one marker at the location fetched
 * from the server, and lets admins choose and post a new location. onCreateView shows a progress
 * dialog and waits for the first pre-draw pass so the map's measured size is known. From that size
 * it derives the drawn image height and vertical offset, then requests "xurLocation" and passes
 * the returned index to setPosition. For admins, edit reveals every marker dimmed, onClick selects
 * one, and the done item posts it. A successful post or a cancel reloads the fragment through
 * MainActivity.setFragment.
 */
package eu.brabetec.destinytools.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class XurLocationFragment extends Fragment implements View.OnClickListener {

    /**
     * Passed to MainActivity.setFragment to reload this same screen after an edit or a cancel.
     */
    public static final int ID = 13;

    private RelativeLayout rlContent;
    private MenuItem itemEdit;
    private MenuItem itemDone;
    private MenuItem itemCancel;
    private ImageView ivTowerMap;
    /**
     * Shares indices with positions; slot 0 is never filled because index 0 means no marker, so
     * every loop starts at 1.
     */
    private View [] ivPositions;
    private ProgressDialog dialog;
    private User user;
    private Context context;

    // marker positions in percent of the map's width and height
    private int [][] positions = { {0,0}, {12,50}, {41,33}, {49,20}, {72,73}, {83,12}, {4,61}, {0,50} };
    /**
     * Drawn map width and height in pixels, set once on the first pre-draw; until then both are 0.
     */
    private int [] dim = {0,0};
    /**
     * Vertical gap between the top of the ImageView and the drawn image, taking the image as
     * centred vertically in the view.
     */
    private int offset = 0;
    /**
     * onPreDraw fires before every frame, so this flag limits the measurement and the download to
     * the first pass.
     */
    private boolean measured = false;

    /**
     * Index chosen in edit mode; it stays 0 until a marker is tapped and is posted unchanged by
     * the done item.
     */
    private int posSelected = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rlContent = (RelativeLayout) inflater.inflate(R.layout.fragment_xur_location, container, false);
        context = getActivity();
        user = new User(context);
        ivTowerMap = (ImageView) rlContent.findViewById(R.id.ivTowerMap);
        ivPositions = new View [positions.length];
        ivPositions[1] = rlContent.findViewById(R.id.ivPosition1);
        ivPositions[2] = rlContent.findViewById(R.id.ivPosition2);
        ivPositions[3] = rlContent.findViewById(R.id.ivPosition3);
        ivPositions[4] = rlContent.findViewById(R.id.ivPosition4);
        ivPositions[5] = rlContent.findViewById(R.id.ivPosition5);
        ivPositions[6] = rlContent.findViewById(R.id.ivPosition6);
        ivPositions[7] = rlContent.findViewById(R.id.ivPosition7);

        dialog = ProgressDialog.show(context, "", "Wird geladen");

        ViewTreeObserver vto = ivTowerMap.getViewTreeObserver();
        // Measured sizes are still 0 inside onCreateView, so measuring waits for the first
        // pre-draw, which comes after layout.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if(!measured) {
                    measured = true;
                    dim[0] = ivTowerMap.getMeasuredWidth();
                    // height of the map image relative to its width
                    dim[1] = (int) (dim[0] * 0.5636482939632546);
                    // Example: a view 1000 px wide and 700 px tall gives dim[1] = 563 and offset =
                    // (700 - 563) / 2 = 68.
                    offset = (ivTowerMap.getMeasuredHeight() - dim[1]) / 2;

                    // The request starts only after dim and offset are set, because setPosition
                    // needs them; a DownloadAllListener is used so the dialog is also dismissed
                    // when the user gives up in the error dialog.
                    Downloader.download(context, "xurLocation", new ArrayList<NameValuePair>(), new Downloader.DownloadAllListener() {
                        @Override
                        public void completed(JSONObject json) throws JSONException {
                            dialog.dismiss();
                            // The index must lie between 0 and positions.length - 1; 0 leaves
                            // every marker hidden.
                            setPosition(json.getInt("location"));
                        }

                        @Override
                        public void failed() {
                            dialog.dismiss();
                        }
                    });
                }
                return true;
            }
        } );

        setHasOptionsMenu(true);
        return rlContent;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu items exist only for admins, so onOptionsItemSelected repeats this check before
        // it touches them.
        if(user.getGroup()>=User.GROUP_ADMIN) {
            itemEdit = menu.add(0, 0, 0, R.string.edit);
            itemEdit.setIcon(R.drawable.ic_mode_edit_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            itemDone = menu.add(0, 1, 0, R.string.done);
            itemDone.setIcon(R.drawable.ic_done_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            // Done stays hidden until onClick selects a marker, and cancel stays hidden until edit
            // runs.
            itemDone.setVisible(false);

            itemCancel = menu.add(0, 2, 0, R.string.cancel);
            itemCancel.setIcon(R.drawable.ic_close_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            itemCancel.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(user.getGroup()>=User.GROUP_ADMIN) {
            if (item.getItemId() == itemEdit.getItemId()) {
                edit();
            }
            if(item.getItemId() == itemDone.getItemId()) {
                List<NameValuePair> post = new ArrayList<NameValuePair>();
                post.add(new BasicNameValuePair("position", ""+posSelected));
                Downloader.download(context, "updateXurPosition", post, new Downloader.DownloadListener() {
                    @Override
                    public void completed(JSONObject json) throws JSONException {
                        if(json.getBoolean("succeeded")) {
                            // On success the fragment reloads, which fetches the stored location
                            // again; when "succeeded" is false, nothing changes on screen.
                            Toast.makeText(context, context.getResources().getString(R.string.succeeded), Toast.LENGTH_SHORT).show();
                            ((MainActivity)context).setFragment(XurLocationFragment.ID);
                        }
                    }
                });
            }
            // Cancel drops the selection by rebuilding the fragment rather than restoring the
            // marker state.
            if(item.getItemId() == itemCancel.getItemId())
                ((MainActivity) context).setFragment(XurLocationFragment.ID);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Converts a percentage position into top-left margins that centre the marker on that point.
     * Example with dim 1000 x 563, offset 68 and a 40 x 40 marker at index 2 {41,33}: marginLeft =
     * 410 - 20 = 390, marginTop = (int)(563 * 0.33) = 185, plus 68 minus 20, giving 233.
     */
    private void setPosition(int pos) {
        if(pos!=0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivPositions[pos].getLayoutParams();
            int marginLeft = (int) (dim[0] * (positions[pos][0]/100.)) - ivPositions[pos].getMeasuredWidth() / 2;
            int marginTop = (int) (dim[1] * (positions[pos][1]/100.)) + offset - ivPositions[pos].getMeasuredHeight() / 2;
            params.setMargins(marginLeft, marginTop, 0, 0);
            ivPositions[pos].setLayoutParams(params);
            ivPositions[pos].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows all seven markers half transparent and clickable; done stays hidden until one is
     * tapped.
     */
    private void edit() {
        itemEdit.setVisible(false);
        itemCancel.setVisible(true);
        for(int i=1; i<ivPositions.length; i++) {
            ivPositions[i].setVisibility(View.VISIBLE);
            setPosition(i);
            ivPositions[i].setAlpha(0.5f);
            ivPositions[i].setOnClickListener(this);
        }
    }

    /**
     * Matches the tapped view by id, gives it full alpha, and dims every other marker, so tapping
     * again only moves the selection.
     */
    @Override
    public void onClick(View v) {
        for(int i=1; i<ivPositions.length; i++) {
            if(ivPositions[i].getId() == v.getId()) {
                ivPositions[i].setAlpha(1f);
                posSelected = i;
                itemDone.setVisible(true);
            } else
                ivPositions[i].setAlpha(0.5f);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The download list is static, so this cancels every pending request in the app, not only
        // those started here.
        Downloader.onDestroy();
    }
}

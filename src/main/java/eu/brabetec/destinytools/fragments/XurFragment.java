/*
 * Shows Xur's items in three pages, one XurItemFragment per type, with a MaterialTabHost kept in
 * step with the pager. Each page gets the current mode when the adapter builds it, and setMode
 * swaps in a new adapter so every page is rebuilt in the new mode. Pages call showEdit and
 * showAdd, and updateMenu honours those wishes only in mode 0. Done gathers the selected ids from
 * the pages recorded in fragments, posts them to updateXur through Downloader, and on success
 * returns to mode 0.
 */
package eu.brabetec.destinytools.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Xur's offer in three tabs (gear, upgrades, rarities). Mode 0 shows the offer; admins can switch
 * to mode 1 (edit the offer) or mode 2 (add an offer) and send the selection with done.
 */
public class XurFragment extends Fragment implements MaterialTabListener {

    public static final int ID = 1;

    private Context context;

    private String[] tabs;
    /**
     * getItem reads types[position], so tabs, types and fragments all share this index.
     */
    private int[] types = {XurItemFragment.GEAR, XurItemFragment.UPGRADES, XurItemFragment.RARITIES};
    /**
     * The pages of the current mode, filled as the pager builds them.
     */
    private XurItemFragment[] fragments = new XurItemFragment[3];

    private MaterialTabHost tabHost;
    private ViewPager mPager;

    /**
     * Read by getItem only when a page is built; changing it alone leaves shown pages as they are,
     * which is why setMode rebuilds them.
     */
    private int mode = 0;

    private MenuItem itemEdit, itemAdd, itemDone, itemLocation;
    /**
     * The pages may ask for edit or add before the menu exists, so the wish is kept here.
     */
    private boolean editShown = false, addShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);

        context = getActivity();
        // Ordered gear, upgrades, rarities like types.
        tabs = context.getResources().getStringArray(R.array.xur_tabs);

        tabHost = (MaterialTabHost) view.findViewById(R.id.materialTabHost);
        ((MainActivity) context).hideShadow();

        mPager = (ViewPager) view.findViewById(R.id.pager);
        // All three pages stay alive, so done can read the selection of each.
        mPager.setOffscreenPageLimit(2);
        // Pages are nested in this fragment, so they belong to its child fragment manager.
        mPager.setAdapter(new ScreenSlidePagerAdapter(getChildFragmentManager()));
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabHost.setSelectedNavigationItem(position);
            }
        });

        // Three tabs, so xur_tabs needs at least three entries.
        for (int i = 0; i < types.length; i++) {
            tabHost.addTab(
                    tabHost.newTab()
                            .setText(tabs[i])
                            .setTabListener(this)
            );
        }

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // All four items are added on each menu build; updateMenu then sets which of edit, add and
        // done are visible, and location stays visible in every mode.
        itemEdit = menu.add(0, 0, 0, R.string.edit);
        itemEdit.setIcon(R.drawable.ic_mode_edit_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        itemAdd = menu.add(0, 1, 0, R.string.xur_add);
        itemAdd.setIcon(android.R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        itemDone = menu.add(0, 2, 0, R.string.done);
        itemDone.setIcon(R.drawable.ic_done_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        itemLocation = menu.add(0, 3, 0, R.string.xurs_location);
        itemLocation.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Applies editShown and addShown that pages may have set before the menu existed.
        updateMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch checks for null because the items exist only after onCreateOptionsMenu.
        if (itemEdit != null && item.getItemId() == itemEdit.getItemId())
            setMode(1);
        else if (itemAdd != null && item.getItemId() == itemAdd.getItemId())
            setMode(2);
        else if (itemDone != null && item.getItemId() == itemDone.getItemId())
            save();
        else if (itemLocation != null && item.getItemId() == itemLocation.getItemId())
            ((MainActivity) getActivity()).setFragment(XurLocationFragment.ID);
        // Super is called after each action, so the selection is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    public void showEdit(boolean show) {
        editShown = show;
        updateMenu();
    }

    public void showAdd(boolean show) {
        addShown = show;
        updateMenu();
    }

    /**
     * Edit and add belong to mode 0, done to modes 1 and 2.
     */
    private void updateMenu() {
        // All four items are created together in onCreateOptionsMenu, so checking itemEdit covers
        // the others.
        if (itemEdit == null)
            return;
        itemEdit.setVisible(mode == 0 && editShown);
        itemAdd.setVisible(mode == 0 && addShown);
        itemDone.setVisible(mode != 0);
    }

    /**
     * Reloads all three tabs in the given mode, staying on the current tab.
     */
    private void setMode(int mode) {
        this.mode = mode;
        // Cleared so edit and add stay hidden until the rebuilt pages ask for them again.
        editShown = false;
        addShown = false;
        updateMenu();

        // A new adapter starts the pager over, so the position is read before and restored after;
        // e.g. on the rarities tab it stays at 2.
        int current = mPager.getCurrentItem();
        // A fresh array so save cannot read pages of the previous mode; getItem fills it again as
        // pages are built.
        fragments = new XurItemFragment[3];
        mPager.setAdapter(new ScreenSlidePagerAdapter(getChildFragmentManager()));
        mPager.setCurrentItem(current);
    }

    /**
     * Sends the ids selected in all three tabs, e.g. "12,40,7", then returns to mode 0.
     */
    private void save() {
        // Pages not built yet, or whose adapter is still null, are skipped and add nothing to the
        // selection.
        List<String> ids = new ArrayList<>();
        for (XurItemFragment fragment : fragments)
            if (fragment != null && fragment.getAdapter() != null)
                ids.addAll(fragment.getAdapter().getSelectedItems());

        List<NameValuePair> post = new ArrayList<>();
        // Ids are joined with commas and no spaces; an empty selection sends an empty string.
        post.add(new BasicNameValuePair("items", TextUtils.join(",", ids)));
        Downloader.download(context, "updateXur", post, new Downloader.DownloadListener() {
            @Override
            public void completed(JSONObject json) throws JSONException {
                // A reply without "succeeded" makes getBoolean throw JSONException, which the
                // listener declares. On failure the mode is kept, so done can be pressed again.
                if (json.getBoolean("succeeded")) {
                    Toast.makeText(context, context.getResources().getString(R.string.succeeded), Toast.LENGTH_SHORT).show();
                    setMode(0);
                } else
                    Toast.makeText(context, context.getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onTabSelected(MaterialTab materialTab) {
        mPager.setCurrentItem(materialTab.getPosition());
    }

    @Override
    public void onTabReselected(MaterialTab materialTab) {
    }

    @Override
    public void onTabUnselected(MaterialTab materialTab) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Downloader.onDestroy();
    }

    /**
     * Builds each tab's XurItemFragment in the current mode.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call makes a new page set to its type and the current mode, with this fragment
            // for callbacks, and records it so save can reach its selection.
            XurItemFragment fragment = new XurItemFragment();
            fragment.setType(types[position]);
            fragment.setMode(mode);
            fragment.setFragment(XurFragment.this);
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return types.length;
        }
    }
}

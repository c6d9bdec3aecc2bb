/*
 * Shows group listings as swipeable pages with a matching tab row, one page per entry of
 * R.array.group_types. Floating buttons open AddGroupFragment for a chosen activity. Each page is
 * a GroupsFragment whose activity index is its page position. Swiping selects the matching tab and
 * choosing a tab moves the pager, so the two stay in step. While shown, it also asks MainActivity
 * to hide its shadow.
 */
package eu.brabetec.destinytools.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

public class GroupFinderFragment extends Fragment implements MaterialTabListener, View.OnClickListener {
    /**
     * Identifier of this screen, of the same kind as AddGroupFragment.ID, which onClick passes to
     * MainActivity.setFragment.
     */
    public static final int ID = 3;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private String[] titles;
    private MaterialTabHost tabHost;
    private Context context;
    private FloatingActionButton faPoE, faRaid, faNightfall, faHeroic, faStory, faStrikes, faCrucible;
    private FloatingActionsMenu actionMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_groupfinder, container, false);

        context = getActivity();
        // titles must be loaded before the adapter is used, since getCount returns titles.length
        // and the tab loop indexes it.
        titles = context.getResources().getStringArray(R.array.group_types);
        tabHost = (MaterialTabHost) view.findViewById(R.id.materialTabHost);

        ((MainActivity)context).hideShadow();

        mPager = (ViewPager) view.findViewById(R.id.pager);
        // getChildFragmentManager is used because the pages are fragments nested inside this one.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Keeps the tab row in step when the user swipes between pages.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabHost.setSelectedNavigationItem(position);
            }
        });

        // One tab per page, with tab i titled titles[i], so tab positions equal pager positions in
        // onTabSelected.
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            tabHost.addTab(tabHost.newTab().setText(titles[i]).setTabListener(this));
        }

        faPoE = (FloatingActionButton) view.findViewById(R.id.faPoE);
        faRaid = (FloatingActionButton) view.findViewById(R.id.faRaid);
        faNightfall = (FloatingActionButton) view.findViewById(R.id.faNightfall);
        faHeroic = (FloatingActionButton) view.findViewById(R.id.faHeroic);
        faStory = (FloatingActionButton) view.findViewById(R.id.faStory);
        faStrikes = (FloatingActionButton) view.findViewById(R.id.faStrikes);
        faCrucible = (FloatingActionButton) view.findViewById(R.id.faCrucible);

        faPoE.setOnClickListener(this);
        faRaid.setOnClickListener(this);
        faNightfall.setOnClickListener(this);
        faHeroic.setOnClickListener(this);
        faStory.setOnClickListener(this);
        faStrikes.setOnClickListener(this);
        faCrucible.setOnClickListener(this);

        return view;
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

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter calls getItem whenever it needs a page fragment, so each
            // call builds a fresh GroupsFragment that loads its own list. GroupsFragment.load uses
            // the position passed to setActivity as an index into R.array.group_types_key, so that
            // array must line up entry by entry with group_types.
            GroupsFragment fragment = new GroupsFragment();
            fragment.setActivity(position);
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }

    /**
     * Views are matched by id. The activity sent for each button is fixed here and does not follow
     * declaration order; PoE, for example, sends ARENA.
     */
    @Override
    public void onClick(View v) {
        // Each check stands alone rather than as else-if, so a click runs every branch whose
        // button id matches.
        if (v.getId() == faRaid.getId())
            ((MainActivity)context).setFragment(AddGroupFragment.ID, AddGroupFragment.RAID);
        if (v.getId() == faNightfall.getId())
            ((MainActivity)context).setFragment(AddGroupFragment.ID, AddGroupFragment.NIGHTFALL);
        if (v.getId() == faHeroic.getId())
            ((MainActivity)context).setFragment(AddGroupFragment.ID, AddGroupFragment.HEROIC);
        if (v.getId() == faStory.getId())
            ((MainActivity)context).setFragment(AddGroupFragment.ID, AddGroupFragment.STORY);
        if (v.getId() == faStrikes.getId())
            ((MainActivity)context).setFragment(AddGroupFragment.ID, AddGroupFragment.STRIKES);
        if (v.getId() == faCrucible.getId())
            ((MainActivity)context).setFragment(AddGroupFragment.ID, AddGroupFragment.CRUCIBLE);
        if (v.getId() == faPoE.getId())
            ((MainActivity)context).setFragment(AddGroupFragment.ID, AddGroupFragment.ARENA);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Downloader.onDestroy();
    }
}

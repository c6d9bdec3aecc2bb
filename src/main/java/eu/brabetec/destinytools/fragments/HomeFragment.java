/*
 * Builds the home screen as a two-page pager kept in step with a MaterialTabHost. Swiping selects
 * the matching tab through the page listener, and tapping a tab moves the pager through
 * onTabSelected. Tab titles come from the home_tabs array, so its order must match getItem, which
 * puts news at 0 and daily at 1. setHasOptionsMenu is only called at the end of onCreateView, so
 * the menu callbacks run after the User they read is made. Only users in GROUP_ADMIN get the
 * add-news item, which opens AddNewsFragment.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.User;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

/**
 * The start screen: a news tab and a daily tab. Admins also get a menu item to add news.
 */
public class HomeFragment extends Fragment implements MaterialTabListener {

    public static final int ID = 0;

    private Context context;
    private User user;

    private String[] tabs;

    private MaterialTabHost tabHost;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private MenuItem itemAddNews;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);

        context = getActivity();
        // The group of this User decides in onCreateOptionsMenu whether the add-news item appears.
        user = new User(context);
        // Ordered news, daily, as getItem builds the pages.
        tabs = context.getResources().getStringArray(R.array.home_tabs);

        tabHost = (MaterialTabHost) view.findViewById(R.id.materialTabHost);
        ((MainActivity) context).hideShadow();

        mPager = (ViewPager) view.findViewById(R.id.pager);
        // With only two pages, a limit of one keeps both built while either is shown.
        mPager.setOffscreenPageLimit(1);
        // Pages are nested in this fragment, so they belong to its child fragment manager.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabHost.setSelectedNavigationItem(position);
            }
        });

        // One tab per page; home_tabs needs at least getCount() entries, or tabs[i] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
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
        // For other users itemAddNews stays null, which onOptionsItemSelected checks before
        // comparing ids.
        if (user.getGroup() == User.GROUP_ADMIN) {
            itemAddNews = menu.add(0, 0, 0, R.string.news_add);
            itemAddNews.setIcon(android.R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (itemAddNews != null && item.getItemId() == itemAddNews.getItemId())
            ((MainActivity) getActivity()).setFragment(AddNewsFragment.ID);
        // Super is called even after opening AddNewsFragment, so the selection is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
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

    /**
     * Page 0 is the news, page 1 the daily activities.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return new NewsFragment();
            return new DailyFragment();
        }

        @Override
        public int getCount() {
            // Must not exceed the number of titles in home_tabs, since onCreateView adds a tab per
            // page.
            return 2;
        }
    }
}

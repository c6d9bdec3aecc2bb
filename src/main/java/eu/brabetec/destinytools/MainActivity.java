/*
 * Hosts the app's main screen: a navigation drawer built from R.array.navs, with a content area
 * that shows one section fragment at a time. Every section switch goes through setFragment, which
 * turns an integer position into a fragment, a toolbar title and a parent position (backFragment),
 * then swaps the container and closes the drawer. onBackPressed uses homeFragment, fragment and
 * backFragment to move from a sub-screen to its parent instead of leaving the activity. The
 * launching intent can pick the first section through the "fragment" and "objects" extras;
 * otherwise the home section opens.
 */
package eu.brabetec.destinytools;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.brabetec.destinytools.adapter.NavigationAdapter;
import eu.brabetec.destinytools.fragments.AddGroupFragment;
import eu.brabetec.destinytools.fragments.AddNewsFragment;
import eu.brabetec.destinytools.fragments.AllContactsFragment;
import eu.brabetec.destinytools.fragments.CharFragment;
import eu.brabetec.destinytools.fragments.CharacterFragment;
import eu.brabetec.destinytools.fragments.ChecklistFragment;
import eu.brabetec.destinytools.fragments.ContactFragment;
import eu.brabetec.destinytools.fragments.DonationFragment;
import eu.brabetec.destinytools.fragments.EventsFragment;
import eu.brabetec.destinytools.fragments.GrimoireCardFragment;
import eu.brabetec.destinytools.fragments.GrimoireFragment;
import eu.brabetec.destinytools.fragments.GroupFinderFragment;
import eu.brabetec.destinytools.fragments.HomeFragment;
import eu.brabetec.destinytools.fragments.ItemSwitcherFragment;
import eu.brabetec.destinytools.fragments.LoginFragment;
import eu.brabetec.destinytools.fragments.MessageFragment;
import eu.brabetec.destinytools.fragments.OtherFragment;
import eu.brabetec.destinytools.fragments.SettingsFragment;
import eu.brabetec.destinytools.fragments.WeeklyFragment;
import eu.brabetec.destinytools.fragments.XurFragment;
import eu.brabetec.destinytools.fragments.XurLocationFragment;
import eu.brabetec.destinytools.manager.Display;
import eu.brabetec.destinytools.manager.ItemManager;
import eu.brabetec.destinytools.manager.User;
import eu.brabetec.destinytools.objects.Grimoire;

import java.util.List;

public class MainActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView lvNavigation;
	private NavigationAdapter adapter;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private User user;
	public RelativeLayout rlDrawer;
	private TextView tvGamertag, tvPlatform;
	private String[] navs;
	private Fragment fragment;
	private ImageView ivCover;
	String title;
	private boolean homeFragment = true;
	private int backFragment = 0;
	private Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		user = new User(this);
		user.setLanguage(this);
		
		toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		
		navs = getResources().getStringArray(R.array.navs);		
		title = navs[0];
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        rlDrawer = (RelativeLayout) findViewById(R.id.rlDrawer);
        lvNavigation = (ListView) findViewById(R.id.lvNavigation);
        tvGamertag = (TextView) findViewById(R.id.tvGamertag);
        tvPlatform = (TextView) findViewById(R.id.tvPlatform);
        ivCover = (ImageView) findViewById(R.id.ivCover);		
        tvGamertag.setText(user.getGamerTag());
        // getPlatform() is read as 1-based here: platform 1 shows the first entry of
        // R.array.platforms, platform 2 the second, and so on.
        tvPlatform.setText(getResources().getStringArray(R.array.platforms)[user.getPlatform() - 1]);
        // The cover image opens the character screen only when a Bungie ID above zero is stored;
        // otherwise no click listener is attached.
        if(user.getBungieID() > 0)
        	ivCover.setOnClickListener(this);
        
        // While the drawer is open the toolbar shows the app name; on close it goes back to the
        // title that setFragment last stored in the title field.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close){
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				getSupportActionBar().setTitle(title);
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
			}
        };
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// The "objects" extra is a String array passed on as Object[], so a case that needs a
		// number must accept a String, as the MessageFragment case does.
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("fragment")){
			if(!extras.containsKey("objects"))
				setFragment(extras.getInt("fragment"));
			else
				setFragment(extras.getInt("fragment"), (Object[]) extras.getStringArray("objects"));
		}else{
			setFragment(HomeFragment.ID);
		}
		
		// The drawer rows come straight from navs, so the row a user taps is the position handed
		// to setFragment.
		adapter = new NavigationAdapter(this, R.layout.item_navigation, R.layout.item_navigation_small, navs);
		lvNavigation.setAdapter(adapter);
		lvNavigation.setOnItemClickListener(this);
	}
	
	/**
	 * Builds a fresh adapter over the same navs; the item click listener belongs to the ListView,
	 * so it does not need to be set again.
	 */
	public void updateNavigation(){
		adapter = new NavigationAdapter(this, R.layout.item_navigation, R.layout.item_navigation_small, navs);
		lvNavigation.setAdapter(adapter);
	}
	
	/**
	 * Looks the view up on each call instead of caching it.
	 */
	public RelativeLayout getMainFrame(){
		return (RelativeLayout) findViewById(R.id.mainFrame);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Pass the event to ActionBarDrawerToggle, if it returns
	    // true, then it has handled the app icon touch event
	    if (mDrawerToggle.onOptionsItemSelected(item)) {
	          return true;
	    }

	    // Handle your other action bar items...
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Pass any configuration change to the drawer toggle
	    mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Passes a single Integer 0 so objects[0] always exists: the GrimoireFragment and
	 * AllContactsFragment checks then fail and set nothing, while MessageFragment gets message 0
	 * and AddGroupFragment gets activity 0.
	 */
	public void setFragment(int pos){
		setFragment(pos, 0);
	}
	
	public void setFragment(int pos, Object... objects){
		// A plain Fragment stays in place for positions with no case, and for AddNewsFragment when
		// the user is no admin, so replace() always gets a fragment.
		fragment = new Fragment();
		// A position at or past the end of navs keeps the previous title unless its case sets its
		// own.
		if(pos < navs.length)
			title = navs[pos];  
		homeFragment = false;
		// backFragment is the position Back returns to.
		backFragment = HomeFragment.ID;
		// Every switch restores the toolbar elevation, so a flat toolbar set through hideShadow
		// lasts only until the next switch.
		showShadow();
		switch(pos){
		case HomeFragment.ID: fragment = new HomeFragment(); homeFragment = true; break;
		case XurFragment.ID: fragment = new XurFragment(); break;
		case WeeklyFragment.ID: fragment = new WeeklyFragment(); break;
		case GroupFinderFragment.ID: fragment = new GroupFinderFragment(); break;
		case EventsFragment.ID: fragment = new EventsFragment(); break;
		case ChecklistFragment.ID: fragment = new ChecklistFragment(); break;
		case ItemSwitcherFragment.ID: fragment = new ItemSwitcherFragment(); break;
		// The list is set only when it arrives as a List, which is how a grimoire card hands its
		// loaded list back on Back.
		case GrimoireFragment.ID: fragment = new GrimoireFragment(); if(objects[0] instanceof List){((GrimoireFragment) fragment).setGrimoires((List<Grimoire>)objects[0]);} break;
		case OtherFragment.ID: fragment = new OtherFragment(); break;
		case SettingsFragment.ID: fragment = new SettingsFragment(); break;
		case ContactFragment.ID: fragment = new ContactFragment(); break;
		case DonationFragment.ID: fragment = new DonationFragment(); break;
		case XurLocationFragment.ID: fragment = new XurLocationFragment(); title = getResources().getString(R.string.xurs_location); backFragment = XurFragment.ID; break;
		case AddNewsFragment.ID: if(user.getGroup() == User.GROUP_ADMIN){fragment = new AddNewsFragment(); title = getResources().getString(R.string.news_add); backFragment = HomeFragment.ID;} break;
		case AddGroupFragment.ID: fragment = new AddGroupFragment(); ((AddGroupFragment)fragment).setActivity((Integer) objects[0]); backFragment = GroupFinderFragment.ID; title = getResources().getString(R.string.group_add); break;
		// Needs a Grimoire in objects[0] and its List in objects[1]; setFragment(GrimoireCardFragment.ID) alone has
		// only one element.
		case GrimoireCardFragment.ID: fragment = new GrimoireCardFragment();
			Grimoire g = ((Grimoire)objects[0]);
			((GrimoireCardFragment) fragment).setGrimoire(g);
			((GrimoireCardFragment) fragment).setGrimoires((List<Grimoire>)objects[1]);
			backFragment = GrimoireFragment.ID;
			// Html.fromHtml turns the grimoire's HTML title into plain styled text before it is
			// formatted into R.string.grimoire_title.
			title = String.format(getResources().getString(R.string.grimoire_title), Html.fromHtml(g.getTitle())); break;
		// Expects Integer, Long and Long in that order; Back goes to CharacterFragment.
		case CharFragment.ID: fragment = new CharFragment(); ((CharFragment)fragment).setMembershiptype((Integer)objects[0]); ((CharFragment)fragment).setBungieID((Long)objects[1]); ((CharFragment)fragment).setCharID((Long)objects[2]); backFragment = CharacterFragment.ID; break;
		case LoginFragment.ID: fragment = new LoginFragment(); title = getResources().getString(R.string.login_title);  break;
		// Admin mode is set only when a Boolean is passed; a call through setFragment(pos) passes
		// the Integer 0 and leaves the default.
		case AllContactsFragment.ID: fragment = new AllContactsFragment(); if(objects[0] instanceof Boolean){((AllContactsFragment)fragment).setAdmin((Boolean)objects[0]);} title = getResources().getString(R.string.contact_messages); backFragment = ContactFragment.ID; break;
		// The message ID may come as an Integer from code or as a String from the intent extras,
		// e.g. "42" is parsed to 42.
		case MessageFragment.ID: fragment = new MessageFragment(); if(objects[0] instanceof Integer){((MessageFragment)fragment).setMessage((Integer)objects[0]);}else if(objects[0] instanceof String){((MessageFragment)fragment).setMessage(Integer.valueOf((String)objects[0]));} title = getResources().getString(R.string.contact_messages); backFragment = AllContactsFragment.ID; break;
		case CharacterFragment.ID: fragment = new CharacterFragment(); break;
		}
		// The transaction is not added to the back stack, so Back never pops fragments here;
		// onBackPressed navigates by calling setFragment with backFragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		// The drawer is closed on every switch, including switches made from code or from the
		// intent when it is already closed.
		mDrawerLayout.closeDrawer(rlDrawer);
        getSupportActionBar().setTitle(title);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position is used as the fragment ID, so the order of R.array.navs must match
		// the ID constants of the drawer sections.
		setFragment(position);
	}
	
	@Override
	public void onBackPressed() {
		// A shown ItemManager view takes the Back press first and is only hidden; the drawer and
		// fragment handling wait for the next press.
		if(!ItemManager.isShown){
			if(mDrawerLayout.isDrawerOpen(rlDrawer))
				mDrawerLayout.closeDrawer(rlDrawer);
			else if(!homeFragment){
				// Here the user tries to navigate through sub-menu. 
				if(fragment instanceof GrimoireCardFragment){
					// The card hands its list back so the GrimoireFragment case reopens the grimoire
					// without reloading it.
					setFragment(backFragment, ((GrimoireCardFragment)fragment).getGrimoires());
				}else if(fragment instanceof MessageFragment){
					((MessageFragment) fragment).onBackPressed();
				}else
					setFragment(backFragment);
			}else
				super.onBackPressed();
		}else
			ItemManager.hide();
	}
	
	/**
	 * Elevation exists only from Lollipop (API 21) on; older devices keep the toolbar unchanged.
	 */
	public void hideShadow(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			toolbar.setElevation(0);
		}
	}
	
	public void showShadow(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// Display.pxFromDp turns 2 dp into pixels for this screen's density before it is
			// applied as elevation.
			toolbar.setElevation(Display.pxFromDp(this, 2));
		}
	}

	@Override
	public void onClick(View v) {
		// Only the cover image is registered with this listener, so matching its view ID is enough
		// to route the click to the character screen.
		if(v.getId() == ivCover.getId()){
			setFragment(CharacterFragment.ID);
		}
	}

}

/*
 * Robolectric tests of the home screen's news and daily tabs and of adding news, each starting a
 * MainActivity for a user that main(id) writes before the activity is built. The helpers read the
 * shown fragment and the toolbar menu, tap menu items, collect list titles and drive a pull to
 * refresh. They poll with waitFor because lists and views fill only after the server's reply
 * arrives. Tests reach the tabs by index in the home fragment's child manager: 0 is the news list,
 * 1 the daily view.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.brabetec.destinytools.fragments.AddNewsFragment;
import eu.brabetec.destinytools.fragments.DailyFragment;
import eu.brabetec.destinytools.fragments.HomeFragment;
import eu.brabetec.destinytools.fragments.NewsFragment;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;
import eu.brabetec.destinytools.objects.News;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

	/** MainActivity for a seeded user of the stub server (1 admin, 2 moderator, 3 user). */
	static MainActivity main(int id) {
		// Ids must lie in 0..3, since the tag and group arrays are indexed by id. For example, id
		// 2 gets group 2 and is the only Xbox One user, while ids 1 and 3 get PS4 with groups 1
		// and 0.
		User u = new User(RuntimeEnvironment.getApplication());
		u.setId(id);
		u.setGamerTag(new String[]{"", "Ada Vance", "Orin Holt", "Wren"}[id]);
		u.setPlatform(id == 2 ? User.PLATFORM_XBOXONE : User.PLATFORM_PS4);
		u.setGroup(new int[]{0, 1, 2, 0}[id]);
		// The user is written before the activity is built and set up, so the screens it opens run
		// for this user.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static Fragment shown(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The toolbar's menu item with this title, or null. */
	static MenuItem item(MainActivity a, int title) {
		// Compares each item's title with the resource text and returns the first match; a null
		// result is how a test checks that an item is absent.
		Toolbar tb = (Toolbar) a.findViewById(R.id.my_awesome_toolbar);
		for (int i = 0; i < tb.getMenu().size(); i++)
			if (tb.getMenu().getItem(i).getTitle().equals(a.getString(title)))
				return tb.getMenu().getItem(i);
		return null;
	}

	/**
	 * The titled item must be in the menu, because item() returns null otherwise. The never-true
	 * wait runs out its whole limit, which gives the menu action's queued work time to run before
	 * the caller checks the screen.
	 */
	static void tap(MainActivity a, int title) throws Exception {
		((Toolbar) a.findViewById(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(item(a, title).getItemId(), 0);
		waitFor(() -> false, 1);
	}

	private static List<String> titles(MainActivity a) throws Exception {
		final ListView lv = (ListView) a.findViewById(R.id.lvList);
		// Fails the test unless the list gets an adapter with at least one row. Titles come back
		// in adapter order, so index 0 is the top row.
		assertTrue(waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0));
		List<String> t = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			t.add(((News) lv.getAdapter().getItem(i)).getTitle());
		return t;
	}

	/** A pull to refresh on the fragment's list, until its spinner stops. */
	static void swipe(Fragment f) throws Exception {
		final SwipeRefreshLayout sr = (SwipeRefreshLayout) f.getView().findViewById(R.id.srRefresh);
		// setRefreshing(true) does not call the listener, so onRefresh is invoked by hand. Raising
		// the spinner first makes the wait below end only when the fragment lowers it after
		// reloading, not at once. The fragment must implement OnRefreshListener, or the cast
		// throws.
		sr.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
		assertTrue(waitFor(() -> !sr.isRefreshing()));
	}

	@Test
	public void newsListsNewestFirstAndRefreshLoadsThemAgain() throws Exception {
		final MainActivity a = main(3);
		List<String> t = titles(a);
		// Newest first: Welcome must be listed, and above Patch notes; on failure the message
		// shows the whole title list.
		assertTrue(t.toString(), t.indexOf("Welcome") >= 0 && t.indexOf("Welcome") < t.indexOf("Patch notes"));
		String s = screen(a);
		assertTrue(s, s.contains(t.get(0)));
		ListView lv = (ListView) a.findViewById(R.id.lvList);
		// Rows are built fresh with a null convertView, so their fields show only what the adapter
		// binds for that item.
		View welcome = lv.getAdapter().getView(t.indexOf("Welcome"), null, lv), patch = lv.getAdapter().getView(t.indexOf("Patch notes"), null, lv);
		assertEquals("The app now shows public events.", ((TextView) welcome.findViewById(R.id.tvContent)).getText().toString().trim());
		assertFalse(((TextView) welcome.findViewById(R.id.tvTime)).getText().toString().isEmpty());
		// The two rows differ in their cover: one hides its cover view, the other shows it.
		assertEquals(View.GONE, welcome.findViewById(R.id.ivCover).getVisibility());
		assertEquals(View.VISIBLE, patch.findViewById(R.id.ivCover).getVisibility());

		List<NameValuePair> post = new ArrayList<>();
		post.add(new BasicNameValuePair("title", "Refreshed"));
		post.add(new BasicNameValuePair("content", "New"));
		// A one-element array, because the lambda can only capture effectively final locals; the
		// callback sets it from the reply's succeeded flag.
		final boolean[] added = {false};
		Downloader.download(a, "addNews", post, json -> added[0] = json.getBoolean("succeeded"));
		assertTrue(waitFor(() -> added[0]));
		// Child 0 of the home fragment must be the news fragment; its refresh has to bring the
		// item just added to the top.
		swipe((NewsFragment) shown(a).getChildFragmentManager().getFragments().get(0));
		assertEquals("Refreshed", titles(a).get(0));
	}

	@Test
	public void dailyFillsBountiesMissionCrucibleAndRefreshReplacesThem() throws Exception {
		final MainActivity a = main(3);
		final View content = a.findViewById(R.id.rlContent);
		// The daily content view becomes visible only after loading, so every check below waits on
		// it first.
		assertTrue(waitFor(() -> content.getVisibility() == View.VISIBLE));
		LinearLayout bounties = (LinearLayout) a.findViewById(R.id.llBounties);
		int n = bounties.getChildCount();
		assertTrue(n >= 2);
		View first = bounties.getChildAt(0);
		assertFalse(((TextView) first.findViewById(R.id.tvBountyName)).getText().toString().isEmpty());
		assertTrue(((ImageView) first.findViewById(R.id.ivBounty)).getDrawable() != null);
		assertEquals("+50", ((TextView) first.findViewById(R.id.tvReputation)).getText().toString());
		// Reputation icons are told apart by the drawable resource they were created from:
		// crucible for the first bounty, eris for the second.
		assertEquals(R.drawable.crucible_reputation, rep(first));
		assertEquals(R.drawable.eris_reputation, rep(bounties.getChildAt(1)));
		assertTrue(((TextView) first.findViewById(R.id.tvExperience)).getText().toString().startsWith("+"));
		assertFalse(((TextView) a.findViewById(R.id.tvMissionTitle)).getText().toString().isEmpty());
		assertTrue(((TextView) a.findViewById(R.id.tvMissionLevel)).getText().toString().matches("\\d+"));
		assertFalse(((TextView) a.findViewById(R.id.tvCrucibleTitle)).getText().toString().isEmpty());

		swipe((DailyFragment) shown(a).getChildFragmentManager().getFragments().get(1));
		// A refresh replaces the bounty rows: if it appended them, the count would be 2n rather
		// than n.
		assertEquals(n, bounties.getChildCount());
	}

	private static int rep(View bounty) {
		// Robolectric's drawable shadow records the resource id the drawable was loaded from,
		// which is compared with R.drawable ids.
		return shadowOf(((ImageView) bounty.findViewById(R.id.ivReputation)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void adminAddsNewsAndSeesItAtHome() throws Exception {
		final MainActivity a = main(1);
		tap(a, R.string.news_add);
		assertTrue(shown(a) instanceof AddNewsFragment);
		a.findViewById(R.id.bAdd).performClick(); // no title: the server refuses, the form stays
		// A never-true wait of 100 gives the refused request time to come back before the test
		// checks that the form is still shown.
		waitFor(() -> false, 100);
		assertTrue(shown(a) instanceof AddNewsFragment);
		((EditText) a.findViewById(R.id.etTitleEnglish)).setText("Raid night");
		((EditText) a.findViewById(R.id.etContentEnglish)).setText("Friday at eight.");
		((EditText) a.findViewById(R.id.etTitleGerman)).setText("Raid-Abend");
		((EditText) a.findViewById(R.id.etContentGerman)).setText("Freitag um acht.");
		a.findViewById(R.id.bAdd).performClick();
		// Once the filled form is accepted, the activity returns to HomeFragment and the new
		// English title heads the news list.
		assertTrue(waitFor(() -> shown(a) instanceof HomeFragment));
		assertEquals("Raid night", titles(a).get(0));
	}

	@Test
	public void othersGetNoAddNewsItemNorScreen() throws Exception {
		MainActivity a = main(3);
		assertNull(item(a, R.string.news_add));
		// Even when the form is asked for directly by its id, the activity must not show it to
		// user 3, who has group 0.
		a.setFragment(AddNewsFragment.ID);
		waitFor(() -> false, 1);
		assertFalse(shown(a) instanceof AddNewsFragment);
	}

	@Test
	public void germanUsersGetGermanNews() throws Exception {
		// The language is set on the user before main(3) builds the activity, so the news arrives
		// with German titles.
		new User(RuntimeEnvironment.getApplication()).setLocale("de");
		try {
			List<String> t = titles(main(3));
			assertTrue(t.toString(), t.contains("Willkommen") && t.contains("Patchnotizen"));
		} finally {
			// Runs even if the assertion fails, so that later tests do not start with a German
			// default locale.
			Locale.setDefault(Locale.US);
		}
	}
}

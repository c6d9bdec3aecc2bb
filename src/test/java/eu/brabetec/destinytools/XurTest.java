/*
 * Drives the Xur offer screen under Robolectric against the local server and holds the helpers
 * that XurLocationTest shares. open() stores a user and shows a screen, and ask() fetches the
 * server's JSON directly. menu(), shown() and choose() find and fire toolbar items by title, while
 * page(), list(), loaded() and texts() reach and read the three offer tabs. Tests compare each
 * tab's rows with the served items, check that a recycled row regains its price, and walk an admin
 * through clearing and re-adding the offer. Tab types 0, 1 and 2 match the server types gear,
 * upgrade and rarity.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import eu.brabetec.destinytools.adapter.ItemAdapter;
import eu.brabetec.destinytools.fragments.XurItemFragment;
import eu.brabetec.destinytools.manager.User;
import eu.brabetec.destinytools.objects.Item;

@RunWith(RobolectricTestRunner.class)
public class XurTest extends AppTest {
	/** MainActivity as a stored seeded user (1 admin, 2 group 2, 3 group 0) on the given screen. */
	static MainActivity open(int id, int pos) throws Exception {
		// The user is set before the activity is built, so the activity starts as that user; id
		// selects entry id - 1 of each array, so only ids 1 to 3 are valid.
		User u = new User(RuntimeEnvironment.getApplication());
		u.setId(id);
		u.setGamerTag(new String[] {"Ada Vance", "Orin Holt", "Wren"}[id - 1]);
		// Only user 2 is on Xbox One; the others use PS4.
		u.setPlatform(id == 2 ? User.PLATFORM_XBOXONE : User.PLATFORM_PS4);
		u.setGroup(new int[] {1, 2, 0}[id - 1]);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting on a condition that is never met serves only as a pause, giving the chosen
		// screen's loading work time to run.
		a.setFragment(pos);
		waitFor(() -> false, 5);
		return a;
	}

	/** What the stub server answers, asked directly. */
	static JSONObject ask(String script, String body) throws Exception {
		// PORT comes from AppTest and the script name goes in the s query parameter;
		// setDoOutput(true) together with writing body makes the request a POST.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/v1/?s=" + script).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes());
		// The \A delimiter makes the whole response a single token, so next() returns the full
		// body, which is parsed as one JSON object.
		return new JSONObject(new Scanner(c.getInputStream()).useDelimiter("\\A").next());
	}

	/**
	 * Matches the toolbar's items by their title against the string resource and returns the first
	 * match, or null when no item has that title.
	 */
	static MenuItem menu(MainActivity a, int title) {
		Menu m = ((Toolbar) a.findViewById(R.id.my_awesome_toolbar)).getMenu();
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getTitle().toString().equals(a.getString(title)))
				return m.getItem(i);
		return null;
	}

	static boolean shown(MainActivity a, int title) {
		MenuItem item = menu(a, title);
		return item != null && item.isVisible();
	}

	static void choose(MainActivity a, int title) throws Exception {
		// Fails, with the title's text as message, if the item is absent or hidden, so a test
		// cannot fire an entry the user would not see.
		assertTrue(a.getString(title), shown(a, title));
		// Dispatches the item as an options-menu selection would reach the activity, then pauses
		// for the resulting work.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(a, title));
		waitFor(() -> false, 5);
	}

	/** The page of a Xur tab, or null before it is built. */
	static View page(MainActivity a, int type) {
		// Call this only while the Xur screen owns the container, since its child fragments hold
		// the tabs; a tab whose view is not built yet is skipped.
		Fragment xur = a.getSupportFragmentManager().findFragmentById(R.id.container);
		for (Fragment f : xur.getChildFragmentManager().getFragments())
			if (f instanceof XurItemFragment && ((XurItemFragment) f).getType() == type && f.getView() != null)
				return f.getView();
		return null;
	}

	static ListView list(MainActivity a, int type) {
		// Expects the tab's page to exist, so call it only after loaded().
		return (ListView) page(a, type).findViewById(R.id.lvXurItems);
	}

	/** Waits until all three tabs have their answer. */
	static void loaded(final MainActivity a) throws Exception {
		assertTrue(waitFor(() -> {
			// A tab counts as loaded once its page exists and its cpLoading indicator is GONE;
			// pages are looked up again on every poll.
			for (int t = 0; t < 3; t++)
				if (page(a, t) == null || page(a, t).findViewById(R.id.cpLoading).getVisibility() != View.GONE)
					return false;
			return true;
		}));
	}

	/** The shown texts of a view, one a line. */
	static String texts(View v) {
		// A hidden view drops its whole subtree; otherwise a view's own text comes before its
		// children's, depth first, each followed by a newline.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	@Test
	public void offerListsEachTabWithTheNoticeOnceTheVisitEnded() throws Exception {
		MainActivity a = open(2, 1);
		loaded(a);
		for (int t = 0; t < 3; t++) {
			// Each tab is compared with the server's mode 0 English answer for that tab's type.
			JSONObject json = ask("xur", "mode=0&lc=en&type=" + new String[] {"gear", "upgrade", "rarity"}[t]);
			// The no-Xur notice must be visible exactly when the visit's end time "to", in
			// seconds, lies before now.
			assertEquals(json.getInt("to") < System.currentTimeMillis() / 1000, page(a, t).findViewById(R.id.tvNoXur).getVisibility() == View.VISIBLE);
			String rows = "";
			for (int i = 0; i < json.getJSONArray("items").length(); i++) {
				JSONObject it = json.getJSONArray("items").getJSONObject(i);
				// A row shows its count only when it is above 1, then price, name and type; for
				// example, count 5 and price 1 give "5\n1\nMote of Light\n" followed by the type.
				rows += (it.getInt("count") > 1 ? it.getInt("count") + "\n" : "") + it.getInt("price") + "\n" + it.getString("name") + "\n" + it.getString("type") + "\n";
			}
			assertEquals(rows, texts(list(a, t)));
		}
		assertTrue(shown(a, R.string.xurs_location));
		// User 2 may open the location, but sees neither edit nor add.
		assertFalse(shown(a, R.string.edit) || shown(a, R.string.xur_add));
	}

	@Test
	public void aRowOfAFreeItemShowsThePriceOfTheNextItemItServes() {
		Item free = new Item(), priced = new Item();
		free.setName("Gift");
		priced.setName("Hollow Lantern");
		priced.setPrice(23);
		priced.setType("Pulse Rifle");
		ListView l = new ListView(RuntimeEnvironment.getApplication());
		ItemAdapter adapter = new ItemAdapter(RuntimeEnvironment.getApplication(), R.layout.item_item, Arrays.asList(free, priced));
		View row = adapter.getView(0, null, l);
		// Row 0 is a free item, so its price field is hidden.
		assertEquals(View.GONE, row.findViewById(R.id.tvPrice).getVisibility());
		// Passing row back as the recycled view for the priced item checks that the adapter makes
		// the price visible again and shows 23.
		assertEquals("23\nHollow Lantern\nPulse Rifle\n", texts(adapter.getView(1, row, l)));
	}

	private static List<String> selected(MainActivity a, int type) {
		return ((ItemAdapter) list(a, type).getAdapter()).getSelectedItems();
	}

	/** Taps the rows of every tab whose selection differs from the wanted ids. */
	private static void select(MainActivity a, String... ids) throws Exception {
		// Each shown row's id is checked against the wanted ids, and only rows whose selection
		// differs are tapped; for example, select("1006", "1002") followed by select("1002",
		// "5002") taps 1006 off and 5002 on and leaves 1002 alone.
		for (int t = 0; t < 3; t++)
			for (int i = 0; i < list(a, t).getChildCount(); i++) {
				String id = ((Item) list(a, t).getItemAtPosition(i)).getId();
				if (Arrays.asList(ids).contains(id) != selected(a, t).contains(id))
					list(a, t).getChildAt(i).performClick();
			}
		waitFor(() -> false, 5);
	}

	@Test
	public void adminEditsAndAddsTheOffer() throws Exception {
		MainActivity a = open(1, 1);
		loaded(a);
		assertTrue(shown(a, R.string.edit));
		assertFalse(shown(a, R.string.xur_add) || shown(a, R.string.done));
		choose(a, R.string.edit);
		loaded(a);
		assertFalse(shown(a, R.string.edit));
		// On entering edit mode, the gear tab preselects the current offer's items and lists every
		// item from the server's mode 2 answer.
		assertEquals(ask("xur", "mode=0&type=gear").getJSONArray("items").length(), selected(a, 0).size());
		assertEquals(ask("xur", "mode=2&type=gear").getJSONArray("allItems").length(), list(a, 0).getChildCount());

		// nothing selected: Xur is away
		select(a);
		// choose() has already paused, so the toast can be read straight away.
		choose(a, R.string.done);
		assertEquals(a.getString(R.string.succeeded), ShadowToast.getTextOfLatestToast());
		loaded(a);
		// With Xur away, the gear tab shows the manual-entry info, the rarity tab shows the no-Xur
		// notice, and the menu offers add instead of edit.
		assertEquals(View.VISIBLE, page(a, 0).findViewById(R.id.tvInfoManuelly).getVisibility());
		assertEquals(View.VISIBLE, page(a, 2).findViewById(R.id.tvNoXur).getVisibility());
		assertTrue(shown(a, R.string.xur_add));
		assertFalse(shown(a, R.string.edit));

		choose(a, R.string.xur_add);
		loaded(a);
		// Adding starts from an empty selection, unlike editing.
		assertEquals(0, selected(a, 0).size());
		select(a, "1006", "1002");
		select(a, "1002", "5002");
		choose(a, R.string.done);
		loaded(a);
		// After saving, the gear tab loses its notice and shows the chosen item, the upgrade tab
		// has no rows, and the rarity tab shows a row with count 5 and price 1.
		assertEquals(View.GONE, page(a, 0).findViewById(R.id.tvNoXur).getVisibility());
		assertTrue(texts(list(a, 0)).contains("Hollow Lantern"));
		assertFalse(texts(list(a, 0)).contains("Iron Tide"));
		assertEquals(0, list(a, 1).getChildCount());
		assertTrue(texts(list(a, 2)).contains("5\n1\nMote of Light\n"));
		assertTrue(shown(a, R.string.edit));
	}
}

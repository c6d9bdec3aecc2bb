/*
 * Drives the character screen through the activity's UI under Robolectric. Each test starts on the
 * user's own three characters, reached from the drawer cover, then checks the list rows, the
 * search by name and platform, and the per-character tabs. The helpers find views by id and wait
 * for asynchronous loads. tab() picks a character tab by a marker view that only that tab's layout
 * holds, and waits until its stats arrived before reading a value.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.brabetec.destinytools.fragments.CharFragment;
import eu.brabetec.destinytools.manager.ItemManager;

@RunWith(RobolectricTestRunner.class)
public class CharacterTest extends AppTest {
	/**
	 * Activity set up by openFromCover before every test and shared by all helpers.
	 */
	private MainActivity a;

	/** Home screen, then a tap on the drawer's cover opens the user's own characters. */
	@Before
	public void openFromCover() throws Exception {
		a = ChecklistTest.open(0);
		a.rlDrawer.findViewById(R.id.ivCover).performClick();
		// The list holds one row per character, so three rows means the account's characters have
		// loaded; rows() stays null until the layout is inflated.
		assertTrue(waitFor(() -> rows() != null && rows().getChildCount() == 3));
	}

	private LinearLayout rows() {
		return (LinearLayout) a.findViewById(R.id.llCharacters);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * True only when the view exists and is VISIBLE; a missing view counts as not shown instead of
	 * throwing.
	 */
	private boolean shown(int id) {
		View v = a.findViewById(id);
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	/** The text of view id on the character tab whose layout holds view marker, once its stats came. */
	private String tab(int marker, int id) throws Exception {
		// One-element array so the lambda can hand the found view out; the loop keeps the last
		// attached page that matches.
		final View[] page = new View[1];
		assertTrue(waitFor(() -> {
			for (Fragment f : pages(a))
				if (f instanceof CharFragment.CharTabFragment && f.getView() != null && f.getView().isAttachedToWindow() && f.getView().findViewById(marker) != null)
					page[0] = f.getView();
			// tvMatches starts as "-" in the layout, so any other text means the tab's stats were
			// filled in.
			return page[0] != null && !text(page[0], R.id.tvMatches).equals("-");
		}));
		return text(page[0], id);
	}

	@Test
	public void showsOwnCharactersAndSearchesByNameAndPlatform() throws Exception {
		assertEquals("Ada Vance", text(a.findViewById(R.id.rlExtendedToolbar), R.id.tvName));
		View titan = rows().getChildAt(0);
		assertEquals("Titan", text(titan, R.id.tvName));
		assertEquals("Exo (Male)", text(titan, R.id.tvClanName));
		assertEquals("34", text(titan, R.id.tvLevel));
		assertEquals("70", text(titan, R.id.tvGrimoire));
		assertEquals(View.VISIBLE, titan.findViewById(R.id.ivPrestige).getVisibility());

		assertFalse(shown(R.id.etSearch));
		((Toolbar) a.findViewById(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(0, 0);
		EditText search = (EditText) a.findViewById(R.id.etSearch);
		assertEquals("Ada Vance", search.getText().toString());
		assertTrue(shown(R.id.spPlatforms));

		search.setText("Kestrel");
		// A name search replaces both the list and the toolbar name with the found player, here
		// with a single character.
		assertTrue(waitFor(() -> rows().getChildCount() == 1 && text(a.findViewById(R.id.rlExtendedToolbar), R.id.tvName).equals("Kestrel")));
		((Spinner) a.findViewById(R.id.spPlatforms)).setSelection(3);
		assertTrue(waitFor(() -> shown(R.id.tvNoCharsFound)));
		assertFalse(shown(R.id.cvChars));
		search.setText("Mira Sol");
		assertTrue(waitFor(() -> shown(R.id.cvChars) && rows().getChildCount() == 1));
		assertEquals("Hunter", text(rows().getChildAt(0), R.id.tvName));

		// No crucible match and no kill there: the percentages keep the layout's "-".
		rows().getChildAt(0).performClick();
		assertEquals("0", tab(R.id.tvWinsRatio, R.id.tvMatches));
		assertEquals("-", tab(R.id.tvWinsRatio, R.id.tvWinsRatio));
		assertEquals("-", tab(R.id.tvWinsRatio, R.id.tvPrecision));
		assertEquals("13.33%", tab(R.id.tvPublicEventsCompleted, R.id.tvPrecision));
	}

	@Test
	public void opensACharactersGearAndStatsAndGoesBack() throws Exception {
		rows().getChildAt(0).performClick();
		assertTrue(waitFor(() -> screen(a).contains("GEAR\nPVE\nCRUCIBLE")));
		// The helmet gets its click listener only once the gear has loaded, so clicking earlier
		// would do nothing.
		assertTrue(waitFor(() -> a.findViewById(R.id.ivHelmet).hasOnClickListeners()));
		a.findViewById(R.id.ivHelmet).performClick();
		// ItemManager.isShown is a static flag that is set while an item view is up and cleared
		// again by back.
		assertTrue(ItemManager.isShown);
		assertTrue(waitFor(() -> screen(a).contains("WATCHER HELM\nHelmet\nLegendary")));
		a.onBackPressed();
		assertFalse(ItemManager.isShown);

		// pve: 15230 kills, 1210 deaths, 5200 precision kills, 720000 s
		assertEquals("12.59", tab(R.id.tvPublicEventsCompleted, R.id.tvKDRatio));
		assertEquals("34.14%", tab(R.id.tvPublicEventsCompleted, R.id.tvPrecision));
		assertEquals("594 Sek.", tab(R.id.tvPublicEventsCompleted, R.id.tvAverageLifespan));
		// pvp: 97 of 180 won, 4120 kills, 3310 deaths, score 310000
		assertEquals("53.9%", tab(R.id.tvWinsRatio, R.id.tvWinsRatio));
		assertEquals("1.24", tab(R.id.tvWinsRatio, R.id.tvKDRatio));
		assertEquals("75", tab(R.id.tvWinsRatio, R.id.tvAverageScoreKill));

		a.onBackPressed();
		// Back from the character rebuilds the list, so its rows are awaited again before the
		// second character is opened.
		assertTrue(waitFor(() -> rows() != null && rows().getChildCount() == 3));
		rows().getChildAt(1).performClick();
		// The second character's PvE K/D differs, so the tabs were reloaded instead of keeping the
		// first one's stats.
		assertEquals("9.23", tab(R.id.tvPublicEventsCompleted, R.id.tvKDRatio));
	}
}

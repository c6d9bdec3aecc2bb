/*
 * Robolectric tests of the item switcher, a pager of three tabs whose lists are read row by row.
 * The tests cover the search and spinner filters, transfers and equips through a character dialog,
 * the refusal toasts, and the login prompt shown when nobody is signed in. open() stores a login
 * for user 1 and opens screen 6; every helper then finds its tab by page position and its rows by
 * name and place prefix. In the character dialog the negative button transfers and the positive
 * one equips, as the toasts in these tests show.
 */
package eu.brabetec.destinytools;

import static eu.brabetec.destinytools.LoginTest.shown;
import static eu.brabetec.destinytools.LoginTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import eu.brabetec.destinytools.fragments.HomeFragment;
import eu.brabetec.destinytools.fragments.LoginFragment;
import eu.brabetec.destinytools.manager.ItemManager;
import eu.brabetec.destinytools.manager.User;

@RunWith(RobolectricTestRunner.class)
public class ItemSwitcherTest extends AppTest {
	/**
	 * Tab indices by page position from left to right, matching the order list() gives the pages.
	 */
	private static final int WEAPONS = 0, ARMOR = 1, RARITIES = 2;
	private MainActivity main;

	/** Opens the item switcher for the player logged in by e-mail (null: nobody is logged in). */
	private void open(String email, String password, int method, String membership) throws Exception {
		// The login data are stored after the activity exists and before screen 6 opens, so that
		// screen starts with them.
		main = LoginTest.start(1, User.PLATFORM_PS4);
		User user = new User(main);
		if (email != null) {
			user.setLoginEMail(email);
			user.setLoginPassword(password);
			user.setLoginMethod(method);
			user.setMembershipID(membership);
		}
		main.setFragment(6);
		// Without a login only a dialog is expected, so that wait's result is not asserted; with a
		// login, the pager must reach its three pages.
		if (email == null)
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
		else
			assertTrue(waitFor(this::loaded));
	}

	private boolean loaded() {
		// Counts as loaded when the pager exists and holds three page views.
		return main.findViewById(R.id.pager) != null && ((ViewPager) main.findViewById(R.id.pager)).getChildCount() == 3;
	}

	private ListView list(int tab) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		List<View> pages = new ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++)
			pages.add(pager.getChildAt(i));
		// A ViewPager's child order need not follow page order, so the pages are sorted by their
		// left edge; tab 0 is then the leftmost page.
		pages.sort(Comparator.comparingInt(View::getLeft));
		return (ListView) pages.get(tab).findViewById(R.id.lvList);
	}

	/** A row as shown: name, type, value, place, stack count, equipped mark. */
	private String[] row(int tab, int i) {
		ListView lv = list(tab);
		View v = lv.getAdapter().getView(i, null, lv);
		String[] out = new String[6];
		int[] ids = {R.id.tvName, R.id.tvType, R.id.tvVal, R.id.tvLocation, R.id.tvCount, R.id.tvEquiped};
		for (int k = 0; k < 6; k++) {
			TextView t = (TextView) v.findViewById(ids[k]);
			// A field that is not VISIBLE reads as "", so rows without a stack count or an
			// equipped mark give empty strings there.
			out[k] = t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
		}
		return out;
	}

	private int find(int tab, String name, String place) {
		// Matches the name exactly and the place only by prefix, since place texts go on past the
		// class name, for example with level and race. The first match wins, and no match fails
		// the test, naming both.
		for (int i = 0; i < list(tab).getAdapter().getCount(); i++)
			if (row(tab, i)[0].equals(name) && row(tab, i)[3].startsWith(place))
				return i;
		throw new AssertionError(name + " at " + place);
	}

	/** Each row's name, place and equipped mark. */
	private String marks(int tab) {
		// Builds one string of name, place and mark per row, so a whole tab can be compared before
		// and after a refused move.
		String marks = "";
		for (int i = 0; i < count(tab); i++)
			marks += row(tab, i)[0] + row(tab, i)[3] + row(tab, i)[5] + "\n";
		return marks;
	}

	private int count(int tab) {
		return list(tab).getAdapter().getCount();
	}

	private void tap(int tab, String name, String place) {
		// Clicks by position through the list with a null view, so the row does not need to be
		// laid out.
		list(tab).performItemClick(null, find(tab, name, place), 0);
	}

	/** In the open dialog: picks the character (its row, -1: as preset) and presses the button. */
	private void choose(int target, DialogAction button) {
		MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
		// Character rows are the children of the dialog's custom view; a target of -1 keeps the
		// dialog's preset choice.
		if (target >= 0)
			((ViewGroup) d.getCustomView()).getChildAt(target).performClick();
		d.getActionButton(button).performClick();
	}

	private void refused(int tab, String name, String place, int target, DialogAction button, String message) throws Exception {
		tap(tab, name, place);
		choose(target, button);
		// The name and message label the failure, so the failed case can be identified.
		assertTrue(name + ": " + message, toast(message));
	}

	@Test
	public void withoutLoginTheDialogOpensTheLoginOrGoesHome() throws Exception {
		open(null, null, 0, null);
		MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.getActionButton(DialogAction.POSITIVE).performClick();
		assertTrue(waitFor(() -> shown(main) instanceof LoginFragment));
		main.setFragment(6);
		// Opening screen 6 again must show a new dialog rather than d; its negative button returns
		// home.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != d));
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
		assertTrue(waitFor(() -> shown(main) instanceof HomeFragment));
	}

	@Test
	public void inventoryFillsTheTabsAndTheFiltersNarrowThem() throws Exception {
		open("ada@example.com", "sunrise", User.LOGIN_PSN, "4611686018400000101");
		assertEquals(16, count(WEAPONS));
		assertEquals(18, count(ARMOR));
		assertEquals(6, count(RARITIES));
		assertEquals("Hollow Lantern|Hand Cannon|300|Titan, Level 34, Exo (Male)||Equipped",
				String.join("|", row(WEAPONS, find(WEAPONS, "Hollow Lantern", "Titan"))));
		assertEquals("Spinmetal|Material||Vault|120|", String.join("|", row(RARITIES, find(RARITIES, "Spinmetal", "Vault"))));

		Shadows.shadowOf(main).clickMenuItem(1);
		EditText search = (EditText) main.findViewById(R.id.etSearch);
		assertTrue(search.isShown());
		search.setText("Quiet");
		// The search filters at once, so these counts need no wait. The spinner selections below
		// take effect later and are waited for.
		assertEquals(3, count(WEAPONS));
		assertEquals(0, count(ARMOR) + count(RARITIES));
		Spinner chars = (Spinner) main.findViewById(R.id.spFilterChars);
		// Picking the last character entry leaves one Quiet weapon.
		chars.setSelection(chars.getCount() - 1);
		assertTrue(waitFor(() -> count(WEAPONS) == 1));
		search.setText("");
		Spinner types = (Spinner) main.findViewById(R.id.spFilter);
		for (int i = 0; i < types.getCount(); i++)
			if (types.getItemAtPosition(i).equals("Material"))
				types.setSelection(i);
		// With the search cleared, the Material type leaves one rarity and no weapons or armor.
		assertTrue(waitFor(() -> count(RARITIES) == 1 && count(WEAPONS) + count(ARMOR) == 0));

		Shadows.shadowOf(main).clickMenuItem(0);
		// After menu item 0 reloads, the weapons count is back to 16 although Material was still
		// selected.
		assertTrue(waitFor(() -> loaded() && count(WEAPONS) == 16));
	}

	@Test
	public void transferAndEquipMoveTheItem() throws Exception {
		open("orin@example.com", "tidewater", User.LOGIN_XBOX, "4611686018400000201");
		tap(RARITIES, "Strange Coin", "Vault");
		// A stack first asks for an amount. Progress 1 is set on the seek bar, then the character
		// dialog transfers to row 0.
		MaterialDialog amount = (MaterialDialog) ShadowDialog.getLatestDialog();
		((SeekBar) amount.getCustomView().findViewById(R.id.sbAmount)).setProgress(1);
		amount.getActionButton(DialogAction.POSITIVE).performClick();
		choose(0, DialogAction.NEGATIVE);
		assertTrue(toast(main.getString(R.string.itemswitcher_transfercompleted)));
		// find throws unless the coin is now listed at the Warlock.
		find(RARITIES, "Strange Coin", "Warlock");

		tap(WEAPONS, "Hollow Lantern", "Vault");
		choose(0, DialogAction.NEGATIVE);
		assertTrue(toast(main.getString(R.string.itemswitcher_transfercompleted)));
		tap(WEAPONS, "Hollow Lantern", "Warlock");
		// -1 keeps the preset character and POSITIVE equips; the previously equipped Small Mercy
		// loses its mark.
		choose(-1, DialogAction.POSITIVE);
		assertTrue(toast(main.getString(R.string.itemswitcher_transfercompleted)));
		assertEquals("Equipped", row(WEAPONS, find(WEAPONS, "Hollow Lantern", "Warlock"))[5]);
		assertEquals("", row(WEAPONS, find(WEAPONS, "Small Mercy", "Warlock"))[5]);

		Shadows.shadowOf(main).clickMenuItem(0);
		// A reload from the server must keep the moves: the equip mark, and the split coin stacks
		// of 2 and 29.
		assertTrue(waitFor(() -> loaded() && count(RARITIES) == 3));
		assertEquals("Equipped", row(WEAPONS, find(WEAPONS, "Hollow Lantern", "Warlock"))[5]);
		assertEquals("2", row(RARITIES, find(RARITIES, "Strange Coin", "Warlock"))[4]);
		assertEquals("29", row(RARITIES, find(RARITIES, "Strange Coin", "Vault"))[4]);
	}

	@Test
	public void refusalsOfTheServerAndOfTheAppShowTheirToasts() throws Exception {
		open("ada@example.com", "sunrise", User.LOGIN_PSN, "4611686018400000101");
		// Rows of the character dialog: 0 is the titan and 3 is the vault.
		int titan = 0, vault = 3;
		String marks = marks(WEAPONS);
		refused(WEAPONS, "Hollow Lantern", "Titan", vault, DialogAction.NEGATIVE, main.getString(R.string.itemswitcher_vaultfull));
		// A refused move leaves every row's name, place and mark as they were.
		assertEquals(marks, marks(WEAPONS));
		refused(WEAPONS, "Red Hand Rifle", "Titan", vault, DialogAction.NEGATIVE, main.getString(R.string.itemswitcher_vaultfull));
		refused(WEAPONS, "Red Hand Rifle", "Vault", titan, DialogAction.NEGATIVE, main.getString(R.string.itemswitcher_slotsfull));
		refused(WEAPONS, "Iron Tide", "Titan", -1, DialogAction.POSITIVE, main.getString(R.string.itemswitcher_exoticfailed));
		// This refusal expects the server's own literal text rather than a resource string.
		refused(ARMOR, "Warlock Bond", "Vault", titan, DialogAction.POSITIVE, "This character cannot equip this item.");
		refused(ARMOR, "Mark of Embers", "Titan", vault, DialogAction.NEGATIVE, main.getString(R.string.itemswitcher_notunequipable));
		refused(WEAPONS, "Quiet Comet", "Titan", vault, DialogAction.POSITIVE, main.getString(R.string.itemswitcher_equipvault));
		refused(RARITIES, "Ascendant Shard", "Titan", -1, DialogAction.POSITIVE, main.getString(R.string.itemswitcher_notequipable));
	}

	@Test
	public void longTapShowsTheItem() throws Exception {
		open("ada@example.com", "sunrise", User.LOGIN_PSN, "4611686018400000101");
		ListView lv = list(WEAPONS);
		int i = find(WEAPONS, "Iron Tide", "Titan");
		// The long-click listener is called directly with a null view. isShown is true at once,
		// while the popup text only appears later.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, 0);
		assertTrue(ItemManager.isShown);
		assertTrue(screen(main), waitFor(() -> screen(main).contains("IRON TIDE\nRocket Launcher")));
		main.onBackPressed();
		assertTrue(!ItemManager.isShown && waitFor(() -> !screen(main).contains("IRON TIDE")));
	}
}

/*
 * Robolectric tests of the item details popup, which ItemManager adds to the main frame over an
 * overlay and which back or a tap on the overlay removes again. One test opens the popup from the
 * Xur list and checks its texts, colours, stat bars and perk alphas. The other opens items by hash
 * to check stats with icons and the parts hidden for plain items. ItemManager.isShown is a static
 * flag that the tests check after each close.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eu.brabetec.destinytools.fragments.XurFragment;
import eu.brabetec.destinytools.manager.ItemManager;

@RunWith(RobolectricTestRunner.class)
public class ItemManagerTest extends AppTest {

	/**
	 * The view's background must be a ColorDrawable, or the cast throws.
	 */
	private static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private static View popup(MainActivity a, String hash) throws Exception {
		final RelativeLayout frame = a.getMainFrame();
		// Shows the item with this hash in the main frame and waits until its popup view is there.
		ItemManager.showItem(a, hash, frame);
		assertTrue(waitFor(() -> frame.findViewById(R.id.llPopup) != null));
		return frame.findViewById(R.id.llPopup);
	}

	@Test
	public void tapOnAnItemShowsItsDetailsUntilBackOrTellsWhyNot() throws Exception {
		final MainActivity a = XurTest.open(2, 1);
		XurTest.loaded(a);
		ListView lv = XurTest.list(a, 0);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		final RelativeLayout frame = a.getMainFrame();
		// The overlay has a height only after layout, so the wait covers both the popup and a
		// laid-out overlay.
		assertTrue(waitFor(() -> frame.findViewById(R.id.llPopup) != null && frame.findViewById(R.id.vOverlay).getHeight() > 0));
		// the overlay covers the whole screen below the popup
		assertEquals(frame.getHeight(), frame.findViewById(R.id.vOverlay).getHeight());
		String texts = XurTest.texts(frame.findViewById(R.id.llPopup));
		assertTrue(texts, texts.equals("HOLLOW LANTERN\nHand Cannon\nExotic\n300\nATTACK\nRequires level 24\nA light carried into the dark.\n"
				+ "Rate of Fire\nImpact\nRange\nStability\nMagazine\n6\nKills with this weapon light the way for allies.\nBody shots burn the target.\n"));
		assertEquals(a.getResources().getColor(R.color.tier_exotic), color(frame.findViewById(R.id.rlHead)));
		assertEquals(a.getResources().getColor(R.color.damagetype_solar), ((TextView) frame.findViewById(R.id.tvBaseStatValue)).getCurrentTextColor());
		LinearLayout bar = (LinearLayout) ((LinearLayout) frame.findViewById(R.id.llStatValues)).getChildAt(1);
		// Each stat bar is a weighted row out of 100. Here the filled part has weight 87, so it
		// takes 87 of the 100 parts of the bar's width.
		assertEquals(100, bar.getWeightSum(), 0);
		assertEquals(87, ((LinearLayout.LayoutParams) bar.getChildAt(0).getLayoutParams()).weight, 0);
		LinearLayout perks = (LinearLayout) frame.findViewById(R.id.llPerks);
		// The first perk's icon is fully opaque and the second's is half transparent.
		assertEquals(1f, ((LinearLayout) perks.getChildAt(0)).getChildAt(1).getAlpha(), 0);
		assertEquals(0.5f, ((LinearLayout) perks.getChildAt(1)).getChildAt(1).getAlpha(), 0);

		a.onBackPressed();
		assertNull(frame.findViewById(R.id.llPopup));
		assertFalse(ItemManager.isShown);
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof XurFragment);

		// the server says the rarities can't be opened
		lv = XurTest.list(a, 2);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals(a.getString(R.string.xur_clickable), ShadowToast.getTextOfLatestToast());
		waitFor(() -> false, 10);
		assertNull(frame.findViewById(R.id.llPopup));
	}

	@Test
	public void iconStatsPlainItemsAndATapOnTheOverlay() throws Exception {
		MainActivity a = XurTest.open(3, 0);
		View helmet = popup(a, "2002");
		LinearLayout stat = (LinearLayout) ((LinearLayout) helmet.findViewById(R.id.llStatNames)).getChildAt(0);
		assertTrue(stat.getChildAt(0) instanceof ImageView);
		// An icon stat row holds an image followed by a name text and a value text, joined here as
		// Intellect + 40. Such an item gets no stat value bars and no damage type.
		assertEquals("Intellect + 40", ((TextView) stat.getChildAt(1)).getText() + "" + ((TextView) stat.getChildAt(2)).getText());
		assertEquals(0, ((LinearLayout) helmet.findViewById(R.id.llStatValues)).getChildCount());
		assertEquals(View.GONE, helmet.findViewById(R.id.rlDamageType).getVisibility());
		a.getMainFrame().findViewById(R.id.vOverlay).performClick();
		assertNull(a.getMainFrame().findViewById(R.id.llPopup));
		assertFalse(ItemManager.isShown);

		View coin = popup(a, "5001");
		// Hash 5001 hides the level, the base stat and both hr views, and its head takes the
		// currency tier colour.
		for (int id : new int[] {R.id.tvRequiredLevel, R.id.rlBaseStat, R.id.vHrStats, R.id.vHrPerks})
			assertEquals(View.GONE, coin.findViewById(id).getVisibility());
		assertEquals(a.getResources().getColor(R.color.tier_currency), color(coin.findViewById(R.id.rlHead)));
		a.onBackPressed();
		assertNull(a.getMainFrame().findViewById(R.id.llPopup));
	}
}

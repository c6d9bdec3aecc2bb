/*
 * Checks the Xur location screen against the local server. A plain user reaches it from the Xur
 * screen's menu and sees only the served marker, placed at its percent position. A failed load
 * closes its progress, and an admin picks, saves and cancels a marker. The server's stored
 * location is read before and after each change, so the shown marker is always compared with what
 * is stored.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eu.brabetec.destinytools.fragments.XurFragment;
import eu.brabetec.destinytools.fragments.XurLocationFragment;

@RunWith(RobolectricTestRunner.class)
public class XurLocationTest extends AppTest {
	/**
	 * Index 0 holds no view id, so a location number from 1 to 7 indexes its marker directly and
	 * every loop starts at 1.
	 */
	private static final int[] MARKERS = {0, R.id.ivPosition1, R.id.ivPosition2, R.id.ivPosition3, R.id.ivPosition4, R.id.ivPosition5, R.id.ivPosition6, R.id.ivPosition7};

	private static View marker(MainActivity a, int i) {
		return a.findViewById(MARKERS[i]);
	}

	/** Waits for a new location screen to show only marker at. */
	private static void showsOnly(final MainActivity a, final Fragment old, final int at) throws Exception {
		// With old null any fragment in the container passes, so a first show needs only its
		// marker to be visible; otherwise the wait lasts until a saved or cancelled edit has
		// replaced the fragment.
		assertTrue(waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) != old
				&& marker(a, at).getVisibility() == View.VISIBLE));
		// Exactly one of the seven markers may be visible: the one at the given location.
		for (int i = 1; i < MARKERS.length; i++)
			assertEquals(i == at, marker(a, i).getVisibility() == View.VISIBLE);
		assertEquals(1f, marker(a, at).getAlpha(), 0);
	}

	@Test
	public void menuOpensTheMapWithXursMarkerAndBackReturns() throws Exception {
		// User 3 is in group 0 and may open the location screen, but the edit entry must stay
		// hidden for this user, as checked below.
		MainActivity a = XurTest.open(3, 1);
		XurTest.loaded(a);
		Fragment xur = a.getSupportFragmentManager().findFragmentById(R.id.container);
		XurTest.choose(a, R.string.xurs_location);
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof XurLocationFragment);
		// The served location decides which marker the screen must show.
		int at = XurTest.ask("xurLocation", "").getInt("location");
		showsOnly(a, xur, at);
		// centred on its point, given in percent of the measured map's width
		View m = marker(a, at);
		// Example: with a measured map width of 1000 and location 2, x = 41 * 1000 / 100 = 410, so
		// a marker 40 wide needs a left margin of 390, give or take 1 for integer rounding.
		int w = a.findViewById(R.id.ivTowerMap).getWidth(), x = new int[] {0, 12, 41, 49, 72, 83, 4, 0}[at] * w / 100;
		assertTrue(w > 0);
		assertEquals(x - m.getWidth() / 2, ((RelativeLayout.LayoutParams) m.getLayoutParams()).leftMargin, 1);
		assertFalse(XurTest.shown(a, R.string.edit));

		// The back press and a short wait must hand the container back to the Xur offer fragment.
		a.onBackPressed();
		waitFor(() -> false, 5);
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof XurFragment);
	}

	@Test
	public void failedLoadClosesItsProgress() throws Exception {
		// The location screen is opened by its ID directly instead of through the menu.
		cancelFailed(() -> XurTest.open(3, XurLocationFragment.ID));
		assertFalse(progressShown());
	}

	@Test
	public void adminPicksAMarkerAndCancelKeepsIt() throws Exception {
		final MainActivity a = XurTest.open(1, XurLocationFragment.ID);
		// at % 7 + 1 yields another location in 1..7 (7 becomes 1, 3 becomes 4), so the pick
		// always differs from the stored one.
		final int at = XurTest.ask("xurLocation", "").getInt("location"), pick = at % 7 + 1;
		showsOnly(a, null, at);
		XurTest.choose(a, R.string.edit);
		// Done stays hidden until a marker is picked, and in edit mode every marker is half
		// transparent.
		assertFalse(XurTest.shown(a, R.string.done));
		for (int i = 1; i < MARKERS.length; i++)
			assertEquals(0.5f, marker(a, i).getAlpha(), 0);
		// A tap brings only the picked marker to full opacity.
		marker(a, pick).performClick();
		for (int i = 1; i < MARKERS.length; i++)
			assertEquals(i == pick ? 1f : 0.5f, marker(a, i).getAlpha(), 0);
		Fragment old = a.getSupportFragmentManager().findFragmentById(R.id.container);
		XurTest.choose(a, R.string.done);
		// Saving shows the succeeded toast and then replaces the fragment, which showsOnly waits
		// for.
		assertTrue(waitFor(() -> a.getString(R.string.succeeded).equals(ShadowToast.getTextOfLatestToast())));
		showsOnly(a, old, pick);
		assertEquals(pick, XurTest.ask("xurLocation", "").getInt("location"));

		XurTest.choose(a, R.string.edit);
		// Tapping the old location and then cancelling must leave both the screen and the server
		// at the saved pick; since at differs from pick, the last check shows nothing new was
		// stored.
		marker(a, at).performClick();
		old = a.getSupportFragmentManager().findFragmentById(R.id.container);
		XurTest.choose(a, R.string.cancel);
		showsOnly(a, old, pick);
		assertNotEquals(at, XurTest.ask("xurLocation", "").getInt("location"));
	}
}

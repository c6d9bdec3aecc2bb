/*
 * Drives MainActivity under Robolectric for stored users 1 and 3, working its navigation drawer,
 * back stack, toolbar title and fragment container. open stores the user first and then builds the
 * activity, and it fills the main and drawer fields that every other helper reads, so each test
 * calls it before anything else. Calling open again swaps both fields for a new activity. shown
 * advances the main looper and returns the fragment now in the container, which is how a test
 * waits for a transaction before it asserts.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import eu.brabetec.destinytools.fragments.CharacterFragment;
import eu.brabetec.destinytools.fragments.HomeFragment;
import eu.brabetec.destinytools.fragments.WeeklyFragment;
import eu.brabetec.destinytools.fragments.XurFragment;
import eu.brabetec.destinytools.manager.User;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
	/**
	 * Set by open and read by shown, title and every test; stale after open is called again.
	 */
	private MainActivity main;
	private ListView drawer;

	/** Opens the main screen for a stored user of the seeded ones: 1 has a Bungie id, 3 none. */
	private void open(int id, String gamertag, long bungieid) {
		// The user is stored before buildActivity, so the activity starts with these values and
		// the drawer header can show them.
		User user = new User(RuntimeEnvironment.getApplication());
		user.setId(id);
		user.setGamerTag(gamertag);
		user.setPlatform(User.PLATFORM_PS4);
		user.setBungieID(bungieid);
		// setup() runs create, start and resume, so the drawer list exists for the lookup on the
		// next line.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		drawer = (ListView) main.findViewById(R.id.lvNavigation);
	}

	/** Lets the fragment transaction end and the drawer settle; nothing draws here to move it. */
	private Fragment shown() {
		// Fifty rounds of 20 ms make one simulated second; computeScroll each round steps the
		// drawer's slide along.
		for (int i = 0; i < 50; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			main.findViewById(R.id.drawer_layout).computeScroll();
		}
		// Null when the container holds no fragment.
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private String title() {
		// Throws if the title is null, so it is only called once a screen has set one.
		return main.getSupportActionBar().getTitle().toString();
	}

	@Test
	public void drawerOpensScreensAndBackReturns() throws Exception {
		open(1, "Ada Vance", 4611686018400000101L);
		DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// With the drawer open, the screen text lists the header and then the first three row
		// labels in order.
		layout.openDrawer(main.rlDrawer);
		shown();
		String shown = screen(main);
		assertTrue(shown, shown.contains("PlayStation 4\nAda Vance\nHome\nXur\nWeekly"));

		// Position 2 and id 2 select the third row, which the asserts show is the weekly screen.
		drawer.performItemClick(null, 2, 2);
		assertTrue(shown() instanceof WeeklyFragment);
		assertEquals("Weekly", title());
		// The back press below lands on XurFragment rather than WeeklyFragment, so screen 13 is
		// stacked as a child of that screen.
		main.setFragment(13);
		assertEquals(main.getString(R.string.xurs_location), title());
		main.onBackPressed();
		assertTrue(shown() instanceof XurFragment);
		assertEquals("Xur", title());

		layout.openDrawer(main.rlDrawer);
		shown();
		// With the drawer open, back only closes the drawer and leaves the screen in place.
		main.onBackPressed();
		assertTrue(shown() instanceof XurFragment);
		assertFalse(layout.isDrawerOpen(main.rlDrawer));
		// From XurFragment back leads home, and only a further back from home finishes the
		// activity.
		main.onBackPressed();
		assertTrue(shown() instanceof HomeFragment);
		assertEquals("Home", title());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void drawerRowsHideBungieScreensWithoutAnIdAndShrinkAfterTheDivider() throws Exception {
		open(3, "Wren", 0);
		// Each row is built from the adapter with no recycled view, so its layout params can be
		// read before the list is laid out.
		View[] rows = new View[13];
		for (int i = 0; i < rows.length; i++)
			rows[i] = drawer.getAdapter().getView(i, null, drawer);
		// With id 0, positions 5 and 7 give non-text rows; with user 1, position 5 becomes the
		// checklist row, as the last line checks.
		assertFalse(rows[5] instanceof TextView);
		assertFalse(rows[7] instanceof TextView);
		assertEquals("Item switcher", ((TextView) rows[6]).getText().toString());
		// Row 0 sets the full height: rows 10 to 12 after the divider must be lower, while row 8
		// keeps it.
		int height = rows[0].getLayoutParams().height;
		for (int i = 10; i < rows.length; i++)
			assertTrue(rows[i].getLayoutParams().height < height);
		assertEquals(height, rows[8].getLayoutParams().height);
		// Scrolled to the end and back, the list draws the rows above the divider again last.
		drawer.setSelection(12);
		// Only advances the looper; the returned fragment is ignored.
		shown();
		drawer.setSelection(0);
		shown();
		assertEquals(0, drawer.getFirstVisiblePosition());
		// getChildAt counts visible children, so with position 0 first they are adapter rows 0 and
		// 8.
		assertEquals(height, drawer.getChildAt(0).getLayoutParams().height);
		assertEquals(height, drawer.getChildAt(8).getLayoutParams().height);
		open(1, "Ada Vance", 4611686018400000101L);
		assertEquals("Checklist", ((TextView) drawer.getAdapter().getView(5, null, drawer)).getText().toString());
	}

	/** Group finder, events, checklist and a character's tabs: their pages go with their screen. */
	@Test
	public void tabScreensTakeTheirPagesAlongWhenLeft() throws Exception {
		open(1, "Ada Vance", 4611686018400000101L);
		// A screen number, then the arguments setFragment passes on; for the one-element entries
		// copyOfRange(s, 1, 1) gives an empty array.
		Object[][] screens = {{3}, {4}, {5}, {17, 2, 4611686018400000101L, 2305843009200001011L}};
		for (Object[] s : screens) {
			main.setFragment((Integer) s[0], Arrays.copyOfRange(s, 1, s.length));
			// Waits until the screen has attached its pages, so the check after leaving tests
			// something.
			assertTrue(waitFor(() -> !pages(main).isEmpty()));
			// Screen 10 has no pages, so after switching the manager must hold only its own
			// fragment.
			main.setFragment(10);
			shown();
			List<Fragment> left = new ArrayList<>(main.getSupportFragmentManager().getFragments());
			// getFragments can keep null slots for removed fragments, so they are dropped before
			// comparing.
			left.removeAll(Collections.singleton(null));
			assertEquals(Arrays.asList(shown()), left);
		}
	}

	@Test
	public void coverOpensTheCharacterScreenOnlyWithABungieId() throws Exception {
		open(3, "Wren", 0);
		View cover = main.rlDrawer.findViewById(R.id.ivCover);
		// With a zero id the cover gets no click listener, so a tap does nothing.
		assertFalse(cover.hasOnClickListeners());
		open(1, "Ada Vance", 4611686018400000101L);
		// Looked up again because open replaced main and its drawer.
		main.rlDrawer.findViewById(R.id.ivCover).performClick();
		assertTrue(shown() instanceof CharacterFragment);
	}
}

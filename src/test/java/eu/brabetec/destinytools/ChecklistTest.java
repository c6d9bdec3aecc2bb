/*
 * Tests the checklist screen, which has one tab per character, through the activity. open() signs
 * in a seeded user by writing User fields before the activity is built. page() finds the attached
 * tab for a class name, and box() reads one checkbox there. The second test shows that checkbox
 * state is kept per character and is cleared only when the server's checklist reset is above the
 * stored one.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.brabetec.destinytools.fragments.ChecklistFragment;
import eu.brabetec.destinytools.manager.User;

@RunWith(RobolectricTestRunner.class)
public class ChecklistTest extends AppTest {
	/**
	 * Character id of the Titan, the key under which User stores its checklist reset.
	 */
	static final String TITAN = "2305843009200001011";

	/** The main screen of stub user 1 (Ada Vance, PS4, linked), showing screen pos. */
	static MainActivity open(int pos) {
		// The User fields are written before the activity is built, so its setup reads this
		// account.
		User u = new User(RuntimeEnvironment.getApplication());
		u.setId(1); u.setGamerTag("Ada Vance"); u.setPlatform(User.PLATFORM_PS4); u.setGroup(1); u.setBungieID(4611686018400000101L);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		a.setFragment(pos);
		return a;
	}

	/** The shown checklist page of the character of that class, once loaded. */
	private static View page(MainActivity a, String cls) throws Exception {
		final View[] found = new View[1];
		// The result of waitFor is not asserted here; if no page matches, null is returned and the
		// caller fails on it.
		waitFor(() -> {
			for (Fragment f : pages(a))
				if (f instanceof ChecklistFragment.CharlistFragment && f.getView() != null && f.getView().isAttachedToWindow()
						&& cls.equals(((TextView) f.getView().findViewById(R.id.tvClassName)).getText().toString()))
					found[0] = f.getView();
			return found[0] != null;
		});
		return found[0];
	}

	private static boolean shown(View page, int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static CheckBox box(MainActivity a, String cls) throws Exception {
		return (CheckBox) page(a, cls).findViewById(R.id.cbVoGNormalFirstCheckpoint);
	}

	@Test
	public void showsATabPerCharacterWithItsDoneMarks() throws Exception {
		MainActivity a = open(5);
		View titan = page(a, "Titan");
		assertTrue(screen(a).contains("TITAN\nHUNTER\nWARLOCK"));
		assertEquals("Level 34", ((TextView) titan.findViewById(R.id.tvLevel)).getText().toString());
		assertEquals("Exo (Male)", ((TextView) titan.findViewById(R.id.tvRaceGender)).getText().toString());
		// done: nightfall, heroic28 (marks 24 too), vognormal, poe32
		for (int id : new int[] {R.id.ivDoneNightfall, R.id.ivDoneHeroic24, R.id.ivDoneHeroic28, R.id.ivDoneVaultOfGlass26, R.id.ivDonePoE32})
			assertTrue(shown(titan, id));
		for (int id : new int[] {R.id.ivDoneHeroic30, R.id.ivDoneVaultOfGlass30, R.id.ivDoneCrotasEnd30, R.id.ivDonePoE28})
			assertFalse(shown(titan, id));
	}

	@Test
	public void boxesKeepTheirStatePerCharacterUntilAHigherReset() throws Exception {
		MainActivity a = open(5);
		box(a, "Titan").setChecked(true);
		// Showing the screen again rebuilds the tabs, so the checked state must come back from
		// storage.
		a.setFragment(5);
		assertTrue(box(a, "Titan").isChecked());
		assertFalse(box(a, "Hunter").isChecked());

		// The server's reset is now above the stored one, as after a new week: cleared once.
		User u = new User(a);
		int reset = u.getChecklistReset(TITAN);
		// Storing one below the current reset makes the server's value the higher one on the next
		// load.
		u.setChecklistReset(reset - 1, TITAN);
		a.setFragment(5);
		assertFalse(box(a, "Titan").isChecked());
		// After clearing, the stored reset is raised to the server's value, so the following
		// reload keeps the new check.
		assertEquals(reset, u.getChecklistReset(TITAN));
		box(a, "Titan").setChecked(true);
		a.setFragment(5);
		assertTrue(box(a, "Titan").isChecked());
	}
}

/*
 * Robolectric tests for adding a group. A floating button in the group finder opens the add form
 * with default choices, and Add returns to the finder, which then lists the new group. They use
 * GroupFinderTest's helpers to start MainActivity, open a category's list and find rows by their
 * text, and the stub server that AppTest starts, whose seeded data supplies the expected choices
 * and labels. The helper add waits for the success toast before checking that the container holds
 * GroupFinderFragment again.
 */
package eu.brabetec.destinytools;

import static eu.brabetec.destinytools.GroupFinderTest.groups;
import static eu.brabetec.destinytools.GroupFinderTest.main;
import static eu.brabetec.destinytools.GroupFinderTest.row;
import static eu.brabetec.destinytools.GroupFinderTest.rows;
import static eu.brabetec.destinytools.GroupFinderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.brabetec.destinytools.fragments.AddGroupFragment;
import eu.brabetec.destinytools.fragments.GroupFinderFragment;

@RunWith(RobolectricTestRunner.class)
public class AddGroupTest extends AppTest {

	/** Taps the floating button in the group finder and returns the form's title. */
	private static String form(MainActivity a, int button) throws Exception {
		// Opens the raid list first, so each call starts from the group finder even when the
		// previous call left a form open.
		groups(a, "RAID");
		a.findViewById(button).performClick();
		// The click only commits a fragment transaction; running the pending ones makes the form's
		// views findable at once.
		a.getSupportFragmentManager().executePendingTransactions();
		return ((TextView) a.findViewById(R.id.tvTitle)).getText().toString();
	}

	private static Spinner spinner(MainActivity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	/** Taps Add and waits for the toast and the group finder. */
	private static void add(final MainActivity a) throws Exception {
		a.findViewById(R.id.bAdd).performClick();
		// The request finishes in the background, so the main looper is run until a toast appears,
		// for ten seconds at most.
		assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals(a.getString(R.string.group_add_succeeded), ShadowToast.getTextOfLatestToast());
		a.getSupportFragmentManager().executePendingTransactions();
		// A successful add replaces the form with the group finder.
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GroupFinderFragment);
	}

	@Test
	public void aFloatingButtonOpensTheFormAndAddListsTheGroup() throws Exception {
		MainActivity a = main(3);
		assertEquals("New story group", form(a, R.id.faStory));
		assertEquals(3, spinner(a, R.id.spActivity).getCount());
		assertEquals("Story missions", spinner(a, R.id.spActivity).getSelectedItem());
		assertEquals(View.VISIBLE, a.findViewById(R.id.llIngameName).getVisibility());
		// With the in-game name still empty, Add must open no dialog, not even a progress dialog.
		a.findViewById(R.id.bAdd).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		((EditText) a.findViewById(R.id.etIngameName)).setText("Wren-7");
		((EditText) a.findViewById(R.id.etComment)).setText("Need a hand");
		add(a);
		ListView l = groups(a, "STORY");
		String row = text(rows(l).get(row(l, "Need a hand")));
		// The row text is the assertion message, so a failure shows what the row held.
		assertTrue(row, row.contains("Story missions") && row.contains("1 open slots") && row.contains("Level 1"));
	}

	@Test
	public void eachButtonOpensItsTypeWithItsChoicesAndTheNextHalfHour() throws Exception {
		MainActivity a = main(1);
		// Listed in the order of group_add_titles, so buttons[i] opens the form titled titles[i].
		int[] buttons = {R.id.faRaid, R.id.faNightfall, R.id.faHeroic, R.id.faStory, R.id.faStrikes, R.id.faCrucible, R.id.faPoE};
		String[] titles = a.getResources().getStringArray(R.array.group_add_titles);
		// Starts at 1 and opens the raid form last, so the checks that follow run on the raid
		// form.
		for (int i = 1; i < buttons.length; i++)
			assertEquals(titles[i], form(a, buttons[i]));
		assertEquals(titles[0], form(a, R.id.faRaid));
		// The raid form hides the in-game name row, unlike the story form in the first test.
		assertEquals(View.GONE, a.findViewById(R.id.llIngameName).getVisibility());
		assertEquals(5, spinner(a, R.id.spAmount).getCount());
		// The level spinner holds Integers, so this compares against the boxed 26.
		assertEquals(26, spinner(a, R.id.spLevel).getItemAtPosition(0));
		assertEquals("1 hour", spinner(a, R.id.spClose).getSelectedItem());
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY), min = now.get(Calendar.MINUTE);
		// The start is the next half hour: at 14:40 the spinners show hour 15 and minute 0, at
		// 14:10 or exactly 14:30 they show 14 and 30, and at 23:45 the hour wraps to 0.
		assertEquals(min > 30 ? (hour + 1) % 24 : hour, spinner(a, R.id.spHour).getSelectedItemPosition());
		assertEquals(min > 30 ? 0 : 30, spinner(a, R.id.spMinute).getSelectedItemPosition());
		// Position 3 is the hard Hive raid, as the final assertion checks on the listed row.
		spinner(a, R.id.spActivity).setSelection(3);
		((EditText) a.findViewById(R.id.etComment)).setText("Hard mode run");
		add(a);
		ListView l = groups(a, "RAID");
		assertTrue(text(rows(l).get(row(l, "Hard mode run"))).contains("Hive raid (hard)"));
	}
}

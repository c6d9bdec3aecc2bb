/*
 * Tests the grimoire card list on screen 7: row colours by completion, the detail of one card with
 * its stat progress and ranks, the return to the list, and the three spinners that filter it. Each
 * test starts from a loaded list of seven cards. row() builds a fresh row from the adapter,
 * titles() reads the adapter's card titles after the main looper has run, and select() changes a
 * spinner and lets its filtering finish.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import eu.brabetec.destinytools.objects.Grimoire;

@RunWith(RobolectricTestRunner.class)
public class GrimoireTest extends AppTest {
	private MainActivity a;

	@Before
	public void openGrimoire() throws Exception {
		a = ChecklistTest.open(7);
		// Seven cards is the unfiltered list, so the wait ends once the data has been loaded and
		// set.
		assertTrue(waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 7));
	}

	private ListView list() {
		return (ListView) a.findViewById(R.id.lvGrimoire);
	}

	private View row(int i) {
		// Passing null as the convert view makes the adapter inflate a new row, apart from
		// whatever the ListView recycled.
		return list().getAdapter().getView(i, null, list());
	}

	private List<String> titles() {
		// Filter results are posted to the main looper, so it is run first or the old list would
		// be read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		List<String> t = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			t.add(((Grimoire) list().getAdapter().getItem(i)).getTitle());
		return t;
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void select(int spinner, int pos) {
		((Spinner) a.findViewById(spinner)).setSelection(pos);
		// The spinner's selection callback and the refiltering run on the looper, so it is idled
		// before the caller reads the list.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsCardsOpensOneAndGoesBackWithoutLoading() throws Exception {
		// Rows 0, 1 and 4 are a complete, a started and a missing card.
		View complete = row(0), missing = row(4), started = row(1);
		assertEquals("The Traveler", text(complete, R.id.tvGrimoireName));
		assertEquals("10 of 10 points", text(complete, R.id.tvGrimoirePoints));
		assertEquals(a.getResources().getColor(android.R.color.holo_green_dark), ((TextView) complete.findViewById(R.id.tvGrimoireName)).getCurrentTextColor());
		assertEquals(a.getResources().getColor(R.color.gray_dark), ((TextView) started.findViewById(R.id.tvGrimoireName)).getCurrentTextColor());
		assertEquals(a.getResources().getColor(android.R.color.holo_red_dark), ((TextView) missing.findViewById(R.id.tvGrimoireName)).getCurrentTextColor());
		// A missing card is also faded to half opacity.
		assertEquals(0.5f, missing.getAlpha(), 0);

		// Row 5 is opened, and its detail replaces the list in the activity's window.
		list().performItemClick(row(5), 5, 0);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Crucible Veteran", text(a.getWindow().getDecorView(), R.id.tvGrimoireName));
		assertEquals("Activities » Crucible", text(a.getWindow().getDecorView(), R.id.tvGrimoireCategory));
		assertEquals("20 of 50 points", text(a.getWindow().getDecorView(), R.id.tvPoints));
		// This card has no intro text, so that view is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.tvGrimoireIntro).getVisibility());
		LinearLayout stats = (LinearLayout) a.findViewById(R.id.llStats);
		assertEquals(2, stats.getChildCount());
		View won = stats.getChildAt(0);
		assertEquals("Matches won", text(won, R.id.tvName));
		assertEquals("Current value: 90", text(won, R.id.tvCurrent));
		NumberProgressBar bar = (NumberProgressBar) won.findViewById(R.id.npProgress);
		// The bar runs up to 250 with 90 reached, the same current value the text above shows.
		assertEquals(250, bar.getMax());
		assertEquals(90, bar.getProgress());
		LinearLayout ranks = (LinearLayout) won.findViewById(R.id.llRanks);
		assertEquals("Rank 1: 25", ((TextView) ranks.getChildAt(0)).getText().toString());
		// Rank 1 needs 25, which 90 has passed, so it is green; the second rank is drawn in
		// another colour.
		assertEquals(a.getResources().getColor(android.R.color.holo_green_dark), ((TextView) ranks.getChildAt(0)).getCurrentTextColor());
		assertTrue(((TextView) ranks.getChildAt(1)).getCurrentTextColor() != ((TextView) ranks.getChildAt(0)).getCurrentTextColor());

		a.onBackPressed();
		// The list is back at once, no request in between.
		assertEquals(7, titles().size());
		// The filter card is back and the loading spinner stays hidden.
		assertEquals(View.VISIBLE, a.findViewById(R.id.cvFilter).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.cpLoading).getVisibility());
	}

	@Test
	public void stateThemeAndPageFiltersNarrowTheList() throws Exception {
		// Filter index 1 leaves two cards and index 2 leaves five, each in list order.
		select(R.id.spFilter, 1);
		assertEquals(Arrays.asList("Old Russia", "Strike Leader"), titles());
		select(R.id.spFilter, 2);
		assertEquals(Arrays.asList("Kills of the Fallen", "Hive Brood", "Old Russia", "Crucible Veteran", "Strike Leader"), titles());
		// Resets the state filter so the theme filter is tested alone.
		select(R.id.spFilter, 0);

		select(R.id.spTheme, 2);
		assertEquals(Arrays.asList("Kills of the Fallen", "Hive Brood"), titles());
		Spinner pages = (Spinner) a.findViewById(R.id.spPage);
		// Choosing a theme fills the page spinner with three entries, the third named "Hive".
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals("Hive", pages.getAdapter().getItem(2).toString());
		select(R.id.spPage, 2);
		assertEquals(Arrays.asList("Hive Brood"), titles());
	}
}

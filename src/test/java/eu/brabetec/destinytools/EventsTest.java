/*
 * Checks the events screen: per-planet lists sorted by minutes left, each row's time label and
 * highlight colour, and a five-second re-sort that stops once another screen is shown. It reuses
 * GroupFinderTest's helpers to start the activity, open a tab's page and build every row of a
 * list. left() parses a row's time label into signed minutes, and coloured() tells whether the
 * label uses the active-event colour.
 */
package eu.brabetec.destinytools;

import static eu.brabetec.destinytools.GroupFinderTest.main;
import static eu.brabetec.destinytools.GroupFinderTest.open;
import static eu.brabetec.destinytools.GroupFinderTest.rows;
import static eu.brabetec.destinytools.GroupFinderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import eu.brabetec.destinytools.adapter.EventAdapter;
import eu.brabetec.destinytools.fragments.EventsFragment;
import eu.brabetec.destinytools.objects.Event;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends AppTest {

	/**
	 * Group 1 captures minutes ahead and group 2 minutes past; "now" captures neither.
	 */
	private static final Pattern TIME = Pattern.compile("in (\\d+) min|now|(\\d+) min ago");

	/** Minutes left as shown: "in N min" N, "now" 0, "N min ago" -N. */
	private static int left(View row) {
		Matcher m = TIME.matcher(((TextView) row.findViewById(R.id.tvTime)).getText());
		assertTrue(m.matches());
		// For example "in 3 min" gives 3, "2 min ago" gives -2 and "now" gives 0; a label in none
		// of the three forms fails the assert above.
		return m.group(1) != null ? Integer.parseInt(m.group(1)) : m.group(2) != null ? -Integer.parseInt(m.group(2)) : 0;
	}

	private static boolean coloured(MainActivity a, View row) {
		return ((TextView) row.findViewById(R.id.tvTime)).getCurrentTextColor() == a.getResources().getColor(R.color.event_active);
	}

	@Test
	public void eachPlanetListsItsEventsSortedByTimeLeft() throws Exception {
		MainActivity a = main(1);
		for (String planet : new String[] {"EARTH", "MARS"}) {
			List<View> rows = rows(open(a, 4, planet, EventsFragment.EventFragment.class, R.id.lvEvents));
			assertEquals(planet.equals("EARTH") ? 3 : 2, rows.size());
			for (int i = 0; i < rows.size(); i++) {
				String place = ((TextView) rows.get(i).findViewById(R.id.tvPlace)).getText().toString();
				assertTrue(place, place.toUpperCase().startsWith(planet + ":"));
				// An event that has started or is due now is drawn in the active colour; a later
				// one is not.
				assertEquals(left(rows.get(i)) <= 0, coloured(a, rows.get(i)));
				if (i > 0)
					assertTrue(left(rows.get(i - 1)) <= left(rows.get(i)));
				if (place.equals("Earth: Old Harbour"))
					assertTrue(text(rows.get(i)).contains("Destroy\nBoss"));
			}
		}
	}

	@Test
	public void listsAreResortedEveryFiveSecondsUntilTheScreenIsLeft() throws Exception {
		MainActivity a = main(1);
		final int[] changes = {0};
		// Counts the adapter's change notifications; each one stands for a re-sort of the list.
		DataSetObserver counter = new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		};
		open(a, 4, "EARTH", EventsFragment.EventFragment.class, R.id.lvEvents).getAdapter().registerDataSetObserver(counter);
		// Moving the paused main looper ahead by five seconds runs one period of the refresh
		// timer.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(changes[0] > 0);
		int before = changes[0];
		a.setFragment(0);
		// After the screen is left, fifteen more seconds must bring no notification, so the timer
		// has stopped.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(before, changes[0]);
	}

	@Test
	public void timesAndColoursFollowTheNearestOccurrence() throws Exception {
		MainActivity a = main(1);
		long now = System.currentTimeMillis() / 1000;
		// Pairs of start second and interval; the adapter is fed directly, without the server.
		long[][] events = {{now - 90, 0}, {now - 150, 0}, {now + 150, 0}, {now - 3 * 3600 + 60, 1}, {now - 3 * 3600 + 2400, 1}};
		List<Event> list = new ArrayList<>();
		for (long[] e : events) {
			Event event = new Event();
			event.setStart((int) e[0]);
			event.setInterval(e[1]);
			event.setType("boss");
			list.add(event);
		}
		ListView l = new ListView(a);
		l.setAdapter(new EventAdapter(a, R.layout.item_event, list));
		// With interval 1 the rows match an hourly repeat. The fourth event started 179 min ago,
		// so its next start is in 1 min. The fifth started 140 min ago, so its last start, 20 min
		// ago, is nearer than its next one in 40 min.
		String[] shown = {"now", "2 min ago", "in 3 min", "in 1 min", "20 min ago"};
		for (int i = 0; i < shown.length; i++) {
			View row = rows(l).get(i);
			assertEquals(shown[i], ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
			// Only upcoming events, labelled "in ...", are left uncoloured.
			assertEquals(shown[i].startsWith("in"), !coloured(a, row));
		}
	}
}

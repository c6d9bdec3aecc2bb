/*
 * Tests the group finder and holds helpers that EventsTest shares. main() seeds a user and builds
 * the activity. open() shows a screen, taps a tab by its label and waits for that page's list to
 * finish loading. rows() and text() render list rows and flatten their visible texts, and tap()
 * clicks the row containing a text and returns the dialog it opened. The tests cover listing, an
 * empty type with its info text, refreshing after another player adds a group, joining, and which
 * groups are refused or hidden.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import eu.brabetec.destinytools.fragments.GroupsFragment;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;

@RunWith(RobolectricTestRunner.class)
public class GroupFinderTest extends AppTest {

	/** MainActivity for a seeded user of the stub server: 1 Ada (PS4, admin), 2 Orin (Xbox One), 3 Wren (PS4, no Bungie id). */
	static MainActivity main(int id) {
		// The User fields are set before the activity is built, so its setup signs in as this
		// user.
		User u = new User(RuntimeEnvironment.getApplication());
		u.setId(id);
		// Ids start at 1, so id - 1 indexes the names; an id outside 1 to 3 throws.
		u.setGamerTag(new String[] {"Ada Vance", "Orin Holt", "Wren"}[id - 1]);
		u.setPlatform(id == 2 ? User.PLATFORM_XBOXONE : User.PLATFORM_PS4);
		u.setGroup(id == 1 ? 1 : 0);
		// 0 marks a user without a Bungie id.
		u.setBungieID(id == 3 ? 0 : id == 1 ? 4611686018400000101L : 4611686018400000201L);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Opens the screen at pos, taps the tab with the given label and returns the loaded list of its page. */
	static ListView open(final MainActivity a, int pos, String tab, final Class<? extends Fragment> page, final int list) throws Exception {
		a.setFragment(pos);
		// Runs the screen change at once, so the new screen's tab host exists before it is
		// searched.
		a.getSupportFragmentManager().executePendingTransactions();
		ViewGroup tabs = (ViewGroup) a.findViewById(R.id.materialTabHost);
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (((TextView) tabs.getChildAt(i)).getText().toString().equals(tab))
				tabs.getChildAt(i).performClick();
		// Gives the pager one second on the paused looper to settle the tapped tab before its page
		// is looked up.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The page's loading spinner turns GONE once its list data has arrived.
		assertTrue(waitFor(() -> page(a, page) != null && page(a, page).getView().findViewById(R.id.cpLoading).getVisibility() == View.GONE));
		return (ListView) page(a, page).getView().findViewById(list);
	}

	static ListView groups(MainActivity a, String tab) throws Exception {
		return open(a, 3, tab, GroupsFragment.class, R.id.lvList);
	}

	/** The shown page of the pager. */
	static Fragment page(MainActivity a, Class<? extends Fragment> type) {
		for (Fragment f : pages(a))
			if (type.isInstance(f) && f.getUserVisibleHint() && f.getView() != null && f.getView().isShown())
				return f;
		return null;
	}

	static List<View> rows(ListView l) {
		List<View> rows = new ArrayList<>();
		// Without an adapter no rows are built and the list stays empty.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			rows.add(l.getAdapter().getView(i, null, l));
		return rows;
	}

	/** The texts of the visible views, one a line. */
	static String text(View v) {
		// A hidden view and all its children add nothing, so hidden labels never reach the
		// contains checks.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		// Each TextView adds its text and a newline, then its children follow in order, giving one
		// line per visible text.
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static int row(ListView l, String part) {
		List<View> rows = rows(l);
		for (int i = 0; i < rows.size(); i++)
			if (text(rows.get(i)).contains(part))
				return i;
		// -1 means no row shows part.
		return -1;
	}

	/** Taps the group whose row shows part and returns the join dialog. */
	static MaterialDialog tap(ListView l, String part) {
		int i = row(l, part);
		l.performItemClick(null, i, i);
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsTheOpenGroupsOfEachTypeOrTheInfoText() throws Exception {
		MainActivity a = main(1);
		ListView l = groups(a, "RAID");
		String vault = text(rows(l).get(row(l, "Vault raid (hard)")));
		for (String s : new String[] {"open slots", "Level 30", "Language: English", "Req. Headset", "Note: Checkpoint at the gate"})
			assertTrue(vault, vault.contains(s));
		assertTrue(vault, vault.matches("(?s).*Start: \\d\\d:\\d\\d.*"));
		// Reuses the Vault row as the convert view for the Hive row, whose headset and note lines
		// must be hidden again and not left over from the earlier group.
		String reused = text(l.getAdapter().getView(row(l, "Hive raid (normal)"), rows(l).get(row(l, "Vault raid (hard)")), l));
		assertFalse(reused, reused.contains("Headset") || reused.contains("Note"));
		final ListView trials = groups(a, "TRIALS");
		final TextView info = (TextView) page(a, GroupsFragment.class).getView().findViewById(R.id.tvInfo);
		assertEquals(0, trials.getCount());
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals(a.getString(R.string.group_noavaiable), info.getText().toString());
		// another player opens a group meanwhile; a pull to refresh lists it
		List<NameValuePair> post = new ArrayList<>();
		// Keys and values alternate, so the loop below takes them two at a time into form pairs.
		String[] f = {"activity", "0", "platform", "ps4", "start", "23-59", "close", "86400", "amount", "2", "level", "28",
				"language", "English", "headset", "false", "ingamename", "Ada", "comment", "", "user", "1", "type", "trials"};
		for (int i = 0; i < f.length; i += 2)
			post.add(new BasicNameValuePair(f[i], f[i + 1]));
		final boolean[] added = {false};
		// Posts a new trials group directly through Downloader, as another client would; the
		// callback records the server's succeeded flag.
		Downloader.download(a, "addGroup", post, json -> added[0] = json.getBoolean("succeeded"));
		assertTrue(waitFor(() -> added[0]));
		((GroupsFragment) page(a, GroupsFragment.class)).onRefresh();
		assertTrue(waitFor(() -> trials.getCount() == 1 && info.getVisibility() == View.GONE));
	}

	@Test
	public void joiningShowsTheLeaderAndARefreshShowsTheTakenSlot() throws Exception {
		final MainActivity a = main(3);
		final ListView l = groups(a, "RAID");
		assertTrue(text(rows(l).get(row(l, "Checkpoint"))).contains("3 open slots"));
		MaterialDialog join = tap(l, "Checkpoint");
		EditText name = (EditText) join.findViewById(R.id.etIngameName);
		// For Wren the join dialog shows the in-game name field.
		assertEquals(View.VISIBLE, name.getVisibility());
		name.setText("Wren-7");
		join.getActionButton(DialogAction.POSITIVE).performClick();
		// A dialog other than the join dialog means the join was answered; it names the leader to
		// add.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != join));
		assertEquals("Add the group leader on PlayStation 4: Ada Vance", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
		((GroupsFragment) page(a, GroupsFragment.class)).onRefresh();
		assertTrue(waitFor(() -> text(rows(l).get(row(l, "Checkpoint"))).contains("2 open slots")));
	}

	@Test
	public void fullClosedAndOtherPlatformsGroupsAreRefusedOrHidden() throws Exception {
		ListView l = groups(main(1), "RAID");
		// The closed group is not listed at all.
		assertEquals(-1, row(l, "Note: closed"));
		MaterialDialog join = tap(l, "Hive raid (normal)");
		assertTrue(text(rows(l).get(row(l, "Hive raid (normal)"))).contains("0 open slots"));
		// The full group's dialog hides the name field.
		assertEquals(View.GONE, join.findViewById(R.id.etIngameName).getVisibility());
		join.getActionButton(DialogAction.POSITIVE).performClick();
		// Even after a short wait of 100 no new dialog appears, so the full group is not joined.
		assertFalse(waitFor(() -> ShadowDialog.getLatestDialog() != join, 100));
		l = groups(main(2), "RAID");
		// Orin plays on Xbox One and sees a single raid group, the hard Hive raid.
		assertEquals(1, l.getCount());
		assertTrue(text(rows(l).get(0)).contains("Hive raid (hard)"));
	}
}

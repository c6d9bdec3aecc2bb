/*
 * Exercises the contact feature end to end: sending a request from the form, listing one's own
 * requests, opening a thread, replying, and the moderator view of all requests. SettingsTest.open
 * starts the activity as a given user. list() waits until a ListView has rows. open() taps a
 * request by its text and settles the fragment transaction, and tap() also waits for idle. reply()
 * sends a message and waits until the thread shows one more message with that text.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.brabetec.destinytools.fragments.AllContactsFragment;
import eu.brabetec.destinytools.fragments.MessageFragment;

@RunWith(RobolectricTestRunner.class)
public class ContactTest extends AppTest {

	private MainActivity main;

	/**
	 * The fragment now in the main container, used to tell the thread screen from the request
	 * list.
	 */
	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private EditText field(int id) {
		return (EditText) main.findViewById(id);
	}

	private ListView list(final int id) throws Exception {
		// A ListView with no children has not been filled yet, so this waits for at least one row.
		assertTrue(waitFor(() -> main.findViewById(id) != null && ((ListView) main.findViewById(id)).getChildCount() > 0));
		return (ListView) main.findViewById(id);
	}

	/** Taps the request that starts with the given text. */
	private void tap(String content) throws Exception {
		open(content);
		SettingsTest.waitIdle();
	}

	/** Taps the request that starts with the given text and lets its thread start loading. */
	private void open(String content) throws Exception {
		ListView lv = list(R.id.lvList);
		for (int i = 0; i < lv.getCount(); i++)
			if (((JSONObject) lv.getItemAtPosition(i)).getString("content").startsWith(content)) {
				lv.performItemClick(null, i, i);
				// Runs the click's fragment transaction at once, so the thread screen exists
				// before the caller goes on.
				main.getSupportFragmentManager().executePendingTransactions();
				return;
			}
		// Fails the test with the searched text when no row matches.
		throw new AssertionError(content);
	}

	/** Sends a reply and waits for the thread reloaded with it as one message more. */
	private void reply(String text) throws Exception {
		// Counted before sending, so the check below needs exactly one new message, at index
		// before.
		final int before = list(R.id.lvMessages).getCount();
		field(R.id.etMessage).setText(text);
		main.findViewById(R.id.ivSend).performClick();
		assertTrue(waitFor(() -> {
			ListView lv = (ListView) main.findViewById(R.id.lvMessages);
			return lv != null && lv.getCount() == before + 1 && ((JSONObject) lv.getItemAtPosition(before)).getString("content").equals(text);
		}));
	}

	@Test
	public void userSendsARequestAndRepliesInItsThread() throws Exception {
		main = SettingsTest.open(3, "Wren", 2, 0, 0, 11);
		((Spinner) main.findViewById(R.id.spTypes)).setSelection(3);
		field(R.id.etEmail).setText("wren@example.org");
		field(R.id.etMessage).setText("Can I change my platform?");
		main.findViewById(R.id.bSend).performClick();
		assertTrue(waitFor(() -> main.getString(R.string.contact_succeeded).equals(ShadowToast.getTextOfLatestToast())));
		// Joining both fields checks in one assert that the message and the email were both
		// cleared after a successful send.
		assertEquals("", field(R.id.etMessage).getText().toString() + field(R.id.etEmail).getText());

		main.findViewById(R.id.rlAllMessages).performClick();
		ListView lv = list(R.id.lvList);
		String rows = screen(main);
		assertTrue(rows, rows.contains("Question\n") && rows.contains("Can I change my platform?\nPending"));
		assertTrue(rows, rows.contains("Bug report\n") && rows.contains("The events tab shows the wrong time.\nAnswered"));
		// Only the answered request, the second row, shows the new-reply marker.
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.vNew).getVisibility());
		assertEquals(View.VISIBLE, lv.getChildAt(1).findViewById(R.id.vNew).getVisibility());
		// Time stamps look like "March 05th, 14:30": month name, a two-digit day with its suffix,
		// then hour and minute.
		assertTrue(((TextView) lv.getChildAt(1).findViewById(R.id.tvTime)).getText().toString().matches("[A-Z][a-z]+ \\d\\d(st|nd|rd|th), \\d\\d:\\d\\d"));
		tap("The events tab");
		assertTrue(shown() instanceof MessageFragment);
		reply("It is fine now, thank you.");
		main.onBackPressed();
		SettingsTest.waitIdle();
		assertTrue(shown() instanceof AllContactsFragment);
	}

	@Test
	public void replySentBeforeTheThreadLoadedJoinsIt() throws Exception {
		main = SettingsTest.open(1, "Ada Vance", 2, 1, 4611686018400000101L, 11);
		main.findViewById(R.id.rlAllMessages).performClick();
		// open() skips the idle wait, so the reply goes out while the thread may still be loading.
		open("Could the checklist");
		field(R.id.etMessage).setText("Sent at once.");
		main.findViewById(R.id.ivSend).performClick();
		assertTrue(waitFor(() -> {
			ListView lv = (ListView) main.findViewById(R.id.lvMessages);
			// The thread also holds its earlier messages, so more than one row with the reply last
			// shows that the reply joined the loaded thread.
			return lv != null && lv.getCount() > 1 && ((JSONObject) lv.getItemAtPosition(lv.getCount() - 1)).getString("content").equals("Sent at once.");
		}));
	}

	@Test
	public void blankMessageSendsNothingAndNoRequestsShowTheText() throws Exception {
		main = SettingsTest.open(2, "Orin Holt", 4, 2, 4611686018400000201L, 11);
		field(R.id.etMessage).setText("   ");
		main.findViewById(R.id.bSend).performClick();
		// A message of spaces only opens no dialog.
		assertNull(ShadowDialog.getLatestDialog());
		main.findViewById(R.id.rlAllMessages).performClick();
		assertTrue(waitFor(() -> screen(main).contains(main.getString(R.string.contact_nomessages))));
	}

	@Test
	public void moderatorSeesAllRequestsAndRepliesToAUser() throws Exception {
		main = SettingsTest.open(2, "Orin Holt", 4, 2, 4611686018400000201L, 11);
		main.findViewById(R.id.rlAdmin).performClick();
		list(R.id.lvList);
		assertTrue(screen(main), screen(main).contains("Wren: The events tab") && screen(main).contains("Ada Vance: Could the checklist"));
		tap("Could the checklist");
		reply("Good idea, it is planned.");

		// A new activity as the requester; the reloaded thread must contain the moderator's reply.
		main = SettingsTest.open(1, "Ada Vance", 2, 1, 4611686018400000101L, 19);
		tap("Could the checklist");
		list(R.id.lvMessages);
		assertTrue(screen(main).contains("Good idea"));
	}
}

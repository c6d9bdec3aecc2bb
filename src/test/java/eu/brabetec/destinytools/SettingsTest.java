/*
 * Exercises the settings screen (screen 10) of MainActivity. The static open and waitIdle are also
 * used by PushTest: open stores a user, builds the activity, switches to the given screen and
 * waits. settings keeps that activity and a User in fields read by text, click and checklistShown.
 * Tests cover the notification rows, the language choice across a restart, and the change-data
 * dialog against the local server at PORT: linking a found player, unlinking it, and names that
 * find nothing.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

	private MainActivity main;
	private User user;

	/** MainActivity of a stored user on a screen. */
	static MainActivity open(int id, String tag, int platform, int group, long bungieid, int screen) {
		User u = new User(RuntimeEnvironment.getApplication());
		// Stored before the activity is built, so it starts with this user.
		u.setId(id); u.setGamerTag(tag); u.setPlatform(platform); u.setGroup(group); u.setBungieID(bungieid);
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.setFragment(screen);
		waitIdle();
		return m;
	}

	static void waitIdle() {
		// A condition that never holds makes waitFor run to its limit of 5; checked exceptions are
		// rethrown unchecked so callers need no throws clause.
		try { waitFor(() -> false, 5); } catch (Exception e) { throw new RuntimeException(e); }
	}

	private void settings(int id, String tag, int platform, int group, long bungieid) {
		main = open(id, tag, platform, group, bungieid, 10);
		user = new User(main);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private MaterialDialog click(int row) {
		main.findViewById(row).performClick();
		// The dialog the click just opened, being the latest one Robolectric tracks; null if none
		// opened.
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	private boolean checklistShown() {
		ListView nav = (ListView) main.findViewById(R.id.lvNavigation);
		// Drawer position 5 is a text row only while the checklist entry is shown.
		return nav.getAdapter().getView(5, null, nav) instanceof TextView;
	}

	@Test
	public void notificationRowsFlipTheirBoxAndStoreTheChoice() {
		settings(3, "Wren", 2, 0, 0);
		// Each triple is row, checkbox and notification kind; each kind starts enabled, so the
		// first click clears box and stored flag and the second sets both again.
		for (int[] r : new int[][] {{R.id.rlNotificationWeekly, R.id.cbNotificationWeekly, 1}, {R.id.rlNotificationXur, R.id.cbNotificationXur, 2}, {R.id.rlNotificationNews, R.id.cbNotificationNews, 4}}) {
			CheckBox box = (CheckBox) main.findViewById(r[1]);
			main.findViewById(r[0]).performClick();
			assertFalse(box.isChecked() || user.isNotificationEnabled(r[2]));
			main.findViewById(r[0]).performClick();
			assertTrue(box.isChecked() && user.isNotificationEnabled(r[2]));
		}
	}

	@Test
	public void languageIsStoredAndUsedOnTheNextStart() throws Exception {
		settings(3, "Wren", 2, 0, 0);
		MaterialDialog dialog = click(R.id.rlLanguage);
		// Index 0 is the current language; choosing 1 stores "de".
		assertEquals(0, dialog.getSelectedIndex());
		dialog.setSelectedIndex(1);
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals("de", user.getLc());
		// The change waits for the next start, which a toast announces.
		assertEquals(main.getString(R.string.settings_language_restart), ShadowToast.getTextOfLatestToast());
		assertEquals(1, click(R.id.rlLanguage).getSelectedIndex());

		// A new InitActivity plays the restart, and follow moves to the MainActivity it opens,
		// whose settings text is now German.
		final InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		assertTrue(waitFor(() -> init.isFinishing()));
		main = follow(init);
		main.setFragment(10);
		waitIdle();
		assertTrue(screen(main), screen(main).contains("Konto ändern"));
		// Stores English again and applies it to this activity.
		user.setLocale("en");
		user.setLanguage(main);
	}

	@Test
	public void changeDataLinksTheFoundPlayer() throws Exception {
		// A user of its own: the server keeps the new gamertag
		List<NameValuePair> post = new ArrayList<>(Arrays.asList(new BasicNameValuePair("deviceid", "settings-test"), new BasicNameValuePair("platform", "ps4")));
		// Registers a new user at the server so that its new gamertag leaves the stored test users
		// untouched.
		String reply = Downloader.downloadFromURL("http://localhost:" + PORT + "/v1/?s=register", post);
		settings(new JSONObject(reply).getJSONObject("user").getInt("id"), "", 2, 0, 0);
		// A user with no linked id has no checklist row.
		assertFalse(checklistShown());
		MaterialDialog dialog = click(R.id.rlChangeData);
		((EditText) dialog.getCustomView().findViewById(R.id.etGamertag)).setText("kestrel");
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		// Waits for a second MaterialDialog, distinct from the change-data one: the characters
		// found.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog() != dialog));
		MaterialDialog chars = (MaterialDialog) ShadowDialog.getLatestDialog();
		// The title shows the name as the server spells it, not as it was typed.
		assertEquals("Kestrel", chars.getTitleView().getText().toString());
		assertEquals("Hunter", ((TextView) chars.getCustomView().findViewById(R.id.tvName)).getText().toString());
		chars.getActionButton(DialogAction.POSITIVE).performClick();
		// Confirming links the player: the id turns positive, the header shows the new data and
		// the checklist row appears.
		assertTrue(waitFor(() -> user.getBungieID() > 0));
		assertEquals("Kestrel", text(R.id.tvGamertag));
		assertEquals("PlayStation 4", text(R.id.tvPlatform));
		assertTrue(checklistShown());

		// The neutral button unlinks, so the id goes back to 0 and the checklist row goes away.
		click(R.id.rlChangeData).getActionButton(DialogAction.NEUTRAL).performClick();
		assertTrue(waitFor(() -> user.getBungieID() == 0));
		assertFalse(checklistShown());
	}

	@Test
	public void unknownPlayerShowsTheDialogAgainAndAnEmptyNameSendsNothing() throws Exception {
		settings(3, "Wren", 2, 0, 0);
		final MaterialDialog dialog = click(R.id.rlChangeData);
		// Stored platform 2 shows at spinner position 1, and the field starts with the stored
		// gamertag.
		assertEquals(1, ((Spinner) dialog.getCustomView().findViewById(R.id.spPlatforms)).getSelectedItemPosition());
		EditText name = (EditText) dialog.getCustomView().findViewById(R.id.etGamertag);
		assertEquals("Wren", name.getText().toString());
		name.setText("Nobody Here");
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		// The dialog closes on confirm and reopens once the search fails, with the not-found
		// toast.
		assertFalse(dialog.isShowing());
		assertTrue(waitFor(() -> dialog.isShowing()));
		assertEquals(main.getString(R.string.setup_playernotfound), ShadowToast.getTextOfLatestToast());

		name.setText("");
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		// An empty name closes the dialog, and unlike an unknown name it stays closed after
		// waiting.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		waitIdle();
		assertFalse(dialog.isShowing());
	}
}

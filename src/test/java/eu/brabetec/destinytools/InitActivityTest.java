/*
 * Robolectric tests of the start-up activity: the first run, the login of a stored or server-known
 * device, push intents that name a screen, and the retry dialog shown when a request fails or the
 * device is offline. Each test builds InitActivity, waits for it to finish, and uses follow to get
 * the activity it started. User works on the same settings as the activity, so a test can seed a
 * stored user before start-up and then check what the login wrote back.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eu.brabetec.destinytools.fragments.MessageFragment;
import eu.brabetec.destinytools.manager.User;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest extends AppTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final User user = new User(app);
	/**
	 * Set by failedLogin, so the tests that call it can watch the same activity afterwards.
	 */
	private InitActivity init;

	/** A user this install stored, as the setup leaves it. */
	private void stored(int id) {
		user.setId(id);
		user.setPlatform(User.PLATFORM_PS4);
	}

	@Test
	public void firstRunRegistersForPushesAndOpensTheSetup() throws Exception {
		final InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		assertTrue(waitFor(() -> init.isFinishing()));
		// The first run stores a non-empty push registration id before it hands over to the setup
		// screen.
		assertFalse(new User(init).getGCMID().isEmpty());
		Activity setup = follow(init);
		assertEquals(SetupActivity.class, setup.getClass());
		assertTrue(screen(setup), screen(setup).contains(setup.getString(R.string.next)));
	}

	@Test
	public void storedUserLogsInAndOpensTheNotifiedScreen() throws Exception {
		stored(1);
		// The push extras name screen 20 and carry an objects array that must reach MainActivity
		// unchanged.
		Intent push = new Intent(app, InitActivity.class).putExtra("fragment", 20).putExtra("objects", new String[] {"1"});
		final InitActivity init = Robolectric.buildActivity(InitActivity.class, push).setup().get();
		assertTrue(waitFor(() -> init.isFinishing()));
		// The login fills the stored user's group and game id from the server's answer.
		assertEquals(User.GROUP_ADMIN, user.getGroup());
		assertEquals(4611686018400000101L, user.getBungieID());
		// peekNextStartedActivity leaves the intent in place, so follow() below can still open it.
		assertArrayEquals(new String[] {"1"}, Shadows.shadowOf(init).peekNextStartedActivity().getStringArrayExtra("objects"));
		MainActivity main = follow(init);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MessageFragment);
		assertEquals(main.getString(R.string.contact_messages), main.getSupportActionBar().getTitle());
	}

	@Test
	public void deviceKnownToTheServerLogsInAndARefusedLoginStays() throws Exception {
		// No user id is stored here: the device's Android id alone lets the server find the user.
		// The tag, platform and id are written back, and the game id stays 0.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-user");
		final InitActivity known = Robolectric.buildActivity(InitActivity.class).setup().get();
		assertTrue(waitFor(() -> known.isFinishing()));
		assertEquals(3, user.getId());
		assertEquals("Wren", user.getGamerTag());
		assertEquals(User.PLATFORM_PS4, user.getPlatform());
		assertEquals(0, user.getBungieID());
		assertEquals(MainActivity.class, follow(known).getClass());

		// An id the server refuses: the failed toast shows and the activity stays open.
		user.setId(99);
		final InitActivity refused = Robolectric.buildActivity(InitActivity.class).setup().get();
		assertTrue(waitFor(() -> app.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(refused.isFinishing());
	}

	/** Logs in with the server stopped; the request is retried, then its dialog shows. */
	private AlertDialog failedLogin() throws Exception {
		stored(1);
		stopServer();
		try {
			init = Robolectric.buildActivity(InitActivity.class).setup().get();
			assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		} finally {
			// The server restarts in finally, so a failed wait cannot leave it stopped for the
			// following tests.
			startServer();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.error_unknown), Shadows.shadowOf(dialog).getMessage());
		return dialog;
	}

	@Test
	public void failedRequestIsSentAgainOnRetry() throws Exception {
		// Retrying once the server is back makes the login go through and open MainActivity.
		failedLogin().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> init.isFinishing()));
		assertEquals(MainActivity.class, follow(init).getClass());
	}

	@Test
	public void cancelClosesTheDialogOnlineAndTheScreenOffline() throws Exception {
		final AlertDialog failed = failedLogin();
		failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Online, Cancel sends no request again: the login that would open the main screen never comes.
		assertFalse(waitFor(() -> init.isFinishing(), 100));
		assertFalse(failed.isShowing());
		assertNull(Shadows.shadowOf(init).getNextStartedActivity());

		// Clearing the active network makes the device look offline. The no-connection dialog is
		// already up when setup returns, so it is read without waiting, and its Cancel finishes
		// the activity.
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final InitActivity offline = Robolectric.buildActivity(InitActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.error_noconnection), Shadows.shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(waitFor(() -> offline.isFinishing()));
	}
}

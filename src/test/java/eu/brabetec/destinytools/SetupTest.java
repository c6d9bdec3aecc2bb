/*
 * Tests the three-page SetupActivity against the local server. Before each test a random
 * ANDROID_ID is set, then the activity is built and the pager and a User over its storage are
 * kept. page returns the view of a pager page, and search fills in page 1's platform and gamertag
 * and taps next. A found player opens a character dialog, and confirming registers the user and
 * moves to page 2. Setting up without a player stores only the platform, and unknown or empty
 * names register nothing.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.brabetec.destinytools.manager.User;

@RunWith(RobolectricTestRunner.class)
public class SetupTest extends AppTest {
	private ActivityController<SetupActivity> controller;
	private SetupActivity setup;
	private ViewPager pager;
	private User user;

	/** A device of its own, so the users registered here don't answer other tests' checkDevice. */
	@Before
	public void openSetup() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "setup-" + UUID.randomUUID());
		controller = Robolectric.buildActivity(SetupActivity.class).setup();
		setup = controller.get();
		pager = (ViewPager) setup.findViewById(R.id.pager);
		user = new User(setup);
	}

	private View page(int i) {
		// Gets the page's fragment from the pager adapter; getView is null until that fragment has
		// a view.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
	}

	private void search(int platform, String gamertag) {
		((Spinner) page(1).findViewById(R.id.spPlatforms)).setSelection(platform);
		((EditText) page(1).findViewById(R.id.etGamertag)).setText(gamertag);
		page(1).findViewById(R.id.tvNext).performClick();
	}

	@Test
	public void foundGuardianRegistersAndOpensTheMainScreen() throws Exception {
		page(0).findViewById(R.id.tvNext).performClick();
		// Next on page 0 moves straight to page 1.
		assertEquals(1, pager.getCurrentItem());
		// Spinner index 1 is stored as PLATFORM_PS4; the name is typed in lower case and stored
		// with the server's capitals.
		search(1, "ada vance");
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog));
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		ViewGroup rows = (ViewGroup) dialog.getCustomView();
		// One row per character, three here, the first a titan and the last a warlock.
		assertEquals(3, rows.getChildCount());
		View titan = rows.getChildAt(0), warlock = rows.getChildAt(2);
		assertEquals("Titan", ((TextView) titan.findViewById(R.id.tvName)).getText().toString());
		assertEquals("Exo (Male)", ((TextView) titan.findViewById(R.id.tvClanName)).getText().toString());
		assertEquals("34", ((TextView) titan.findViewById(R.id.tvLevel)).getText().toString());
		assertEquals("70", ((TextView) titan.findViewById(R.id.tvGrimoire)).getText().toString());
		// The prestige icon shows for the first character and is gone for the third.
		assertEquals(View.VISIBLE, titan.findViewById(R.id.ivPrestige).getVisibility());
		assertEquals(View.GONE, warlock.findViewById(R.id.ivPrestige).getVisibility());

		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		// Confirming registers the user and then moves the pager to the last page.
		assertTrue(waitFor(() -> pager.getCurrentItem() == 2));
		assertEquals("Ada Vance", user.getGamerTag());
		assertEquals(4611686018400000101L, user.getBungieID());
		assertEquals(User.PLATFORM_PS4, user.getPlatform());
		// New registrations get ids above the stored users 1 to 3.
		assertTrue(user.getId() > 3);

		page(2).findViewById(R.id.tvNext).performClick();
		// Next on the last page finishes setup and starts InitActivity, which in turn opens
		// MainActivity.
		assertTrue(setup.isFinishing());
		final InitActivity init = follow(setup);
		assertTrue(waitFor(() -> init.isFinishing()));
		MainActivity main = follow(init);
		assertEquals("Ada Vance", ((TextView) main.findViewById(R.id.tvGamertag)).getText().toString());
	}

	@Test
	public void withoutGuardianRegistersThePlatformOnly() throws Exception {
		((Spinner) page(1).findViewById(R.id.spPlatforms)).setSelection(3);
		page(1).findViewById(R.id.tvNextWithoutGuardian).performClick();
		assertTrue(waitFor(() -> pager.getCurrentItem() == 2));
		// Spinner index 3 is stored as PLATFORM_XBOXONE.
		assertEquals(User.PLATFORM_XBOXONE, user.getPlatform());
		assertEquals(0, user.getBungieID());
		// The gamertag stays empty and the linked id 0, yet a user is still registered.
		assertEquals("", user.getGamerTag());
		assertTrue(user.getId() > 3);
	}

	@Test
	public void recreatedSetupKeepsEachPageAndItsNext() throws Exception {
		// recreate makes a new activity, so setup and pager are read again; the pages must come
		// back with their views and next must still work.
		controller.recreate();
		setup = controller.get();
		pager = (ViewPager) setup.findViewById(R.id.pager);
		assertNotNull(page(1).findViewById(R.id.etGamertag));
		page(0).findViewById(R.id.tvNext).performClick();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void unknownOrEmptyGamertagFindsNoGuardian() throws Exception {
		search(0, "");
		// An empty gamertag opens no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());
		search(2, "Ada Vance");
		String notFound = setup.getString(R.string.setup_playernotfound);
		// With platform index 2 the name finds no player: only the toast shows and no id is
		// stored.
		assertTrue(waitFor(() -> notFound.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
		assertEquals(0, user.getId());
	}
}

/*
 * Tests the Other screen (screen 8) and the donation row for activities that HomeTest.main builds
 * for stored user ids. toggle taps the fusion row, checks that the dialog's positive button reads
 * the expected label and confirms. Each confirm flips the state, so the expected label alternates
 * from call to call, whether or not the screen is opened again first. The refused case expects
 * activate on both calls, so the state stays as it was.
 */
package eu.brabetec.destinytools;

import static eu.brabetec.destinytools.HomeTest.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eu.brabetec.destinytools.manager.User;

@RunWith(RobolectricTestRunner.class)
public class OtherTest extends AppTest {

	/** Opens Other, taps the fusion row, checks the dialog's button and confirms it. */
	private static void toggle(final MainActivity a, int button, boolean reopen) throws Exception {
		if (reopen) {
			a.setFragment(8);
			// Waits for the row's click listener so the tap below is not lost while the screen
			// loads.
			assertTrue(waitFor(() -> a.findViewById(R.id.rlFusion).hasOnClickListeners()));
		}
		a.findViewById(R.id.rlFusion).performClick();
		MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(button), d.getActionButton(DialogAction.POSITIVE).getText().toString());
		d.getActionButton(DialogAction.POSITIVE).performClick();
		// The next toggle reads the new state only after this dialog has closed.
		assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}

	@Test
	public void fusionNotifierSubscribesAndUnsubscribes() throws Exception {
		MainActivity a = main(1);
		toggle(a, R.string.deactivate, true);
		toggle(a, R.string.activate, false);
		toggle(a, R.string.deactivate, true);
		toggle(a, R.string.activate, true);
	}

	@Test
	public void aRefusedChangeKeepsTheState() throws Exception {
		MainActivity a = main(3);
		// The stored id changes after the activity is built, and both confirms then leave the
		// button at activate.
		new User(a).setId(99);
		toggle(a, R.string.activate, true);
		toggle(a, R.string.activate, false);
	}

	@Test
	public void donationOpensFromTheDrawer() throws Exception {
		MainActivity a = main(3);
		ListView nav = (ListView) a.findViewById(R.id.lvNavigation);
		nav.performItemClick(nav.getAdapter().getView(12, null, nav), 12, 12);
		// A condition that never holds makes waitFor run to its limit, used here as a pause.
		waitFor(() -> false, 1);
		assertTrue(screen(a), screen(a).contains(a.getString(R.string.donation_text)));
	}
}

/*
 * Tests the weekly screen (screen 2) for user 3, who can only read, and user 1, who can edit.
 * weekly builds MainActivity through HomeTest.main, switches to screen 2 and waits for the content
 * card. Editing runs two dialogs in turn, nightfall modifiers then heroic ones, and choose checks
 * and confirms each one. update posts modifiers straight to the server at PORT, changing the week
 * the app reads on its next refresh.
 */
package eu.brabetec.destinytools;

import static eu.brabetec.destinytools.HomeTest.item;
import static eu.brabetec.destinytools.HomeTest.main;
import static eu.brabetec.destinytools.HomeTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eu.brabetec.destinytools.fragments.WeeklyFragment;
import eu.brabetec.destinytools.manager.Downloader;

@RunWith(RobolectricTestRunner.class)
public class WeeklyTest extends AppTest {

	private static MainActivity weekly(int user) throws Exception {
		final MainActivity a = main(user);
		a.setFragment(2);
		// cvContent can be null before the screen inflates it, so it is checked before isShown.
		assertTrue(waitFor(() -> a.findViewById(R.id.cvContent) != null && a.findViewById(R.id.cvContent).isShown()));
		return a;
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Checks the open dialog's preselection and button, selects the given modifiers and confirms. */
	private static void choose(Integer[] preselected, int button, Integer... chosen) {
		MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
		// The preselection must match exactly, order included; an empty array means nothing is
		// checked.
		assertArrayEquals(preselected, d.getSelectedIndices());
		assertEquals(d.getContext().getString(button), d.getActionButton(DialogAction.POSITIVE).getText().toString());
		// With no chosen indices the selection is empty, which clears that list.
		d.setSelectedIndices(chosen);
		d.getActionButton(DialogAction.POSITIVE).performClick();
	}

	/** Sets the modifiers on the server as another moderator's app would. */
	private static void update(String nightfall, String heroic) {
		List<NameValuePair> post = new ArrayList<>();
		post.add(new BasicNameValuePair("nightfall_modes", nightfall));
		post.add(new BasicNameValuePair("heroic_modes", heroic));
		// Fails unless the server answers with exactly this JSON.
		assertEquals("{\"succeeded\":true}", Downloader.downloadFromURL("http://localhost:" + PORT + "/v1/?s=updateWeekly", post));
	}

	@Test
	public void showsTheWeekAndRestoresTheToolbarOnLeaving() throws Exception {
		MainActivity a = weekly(3);
		String[] strikes = a.getResources().getStringArray(R.array.strikes);
		// Index 3 of R.array.strikes is the nightfall and index 5 the heroic; the cover comes from
		// strike_cover_3.
		assertEquals(strikes[3], text(a, R.id.tvNightfall));
		assertEquals(strikes[5], text(a, R.id.tvHeroic));
		assertEquals(R.drawable.strike_cover_3, shadowOf(((ImageView) a.findViewById(R.id.ivCover)).getDrawable()).getCreatedFromResId());
		// User 3 gets no edit menu item.
		assertNull(item(a, R.string.edit));
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) a.findViewById(R.id.container).getLayoutParams();
		// While the weekly screen is shown, the container has no BELOW rule; p is read again after
		// leaving, so the same params object must get BELOW the toolbar back.
		assertEquals(0, p.getRules()[RelativeLayout.BELOW]);
		a.onBackPressed();
		waitFor(() -> false, 1);
		assertEquals(R.id.my_awesome_toolbar, p.getRules()[RelativeLayout.BELOW]);
		assertEquals(0, p.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(a.getResources().getColor(R.color.primary_normal), ((ColorDrawable) a.findViewById(R.id.my_awesome_toolbar).getBackground()).getColor());
	}

	@Test
	public void adminEditsTheModifiersInTwoDialogs() throws Exception {
		final MainActivity a = weekly(1);
		// The modifiers stored before any edit.
		assertEquals("- Solar Burn\n- Angry\n- Epic\n", text(a, R.id.tvNightfallBuffs));
		assertEquals("- Heroic\n- Arc Burn\n", text(a, R.id.tvHeroicBuffs));
		tap(a, R.string.edit);
		// The nightfall dialog preselects 0, 7 and 9 for the three buffs above; confirming with
		// none chosen clears them, as the last assert shows.
		choose(new Integer[]{0, 7, 9}, R.string.next);
		// The heroic dialog preselects 1 and 10; saving 3 and 4 replaces the two heroic buffs.
		choose(new Integer[]{1, 10}, R.string.save, 3, 4);
		assertTrue(waitFor(() -> text(a, R.id.tvHeroicBuffs).equals("- Lightswitch\n- Brawler\n") && a.findViewById(R.id.cvContent).isShown()));
		assertEquals("", text(a, R.id.tvNightfallBuffs));
	}

	@Test
	public void failedSaveClosesItsProgress() throws Exception {
		MainActivity a = weekly(1);
		tap(a, R.string.edit);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// The save click runs inside cancelFailed; afterwards no progress indicator may stay
		// shown.
		cancelFailed(() -> ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick());
		assertFalse(progressShown());
	}

	@Test
	public void modifiersClearedElsewhereAreNotPreselectedAfterARefresh() throws Exception {
		final MainActivity a = weekly(1);
		// Clears both lists on the server; onRefresh then reloads them on the open screen.
		update("", "");
		((WeeklyFragment) a.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
		assertTrue(waitFor(() -> text(a, R.id.tvHeroicBuffs).isEmpty()));
		tap(a, R.string.edit);
		// After the refresh nothing is preselected in either dialog.
		choose(new Integer[0], R.string.next);
		assertArrayEquals(new Integer[0], ((MaterialDialog) ShadowDialog.getLatestDialog()).getSelectedIndices());
		// Puts back the modifiers that adminEditsTheModifiersInTwoDialogs expects to find.
		update("buff_solar_burn,buff_angry,buff_epic", "buff_heroic,buff_arc_burn");
	}
}

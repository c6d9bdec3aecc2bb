/*
 * Robolectric tests of the login screen: e-mail login through a dialog, sign-in through a WebView
 * page whose session cookie is taken over, the error toasts of both, logout, and how requests to
 * the game's site carry cookies. The @Before step starts user 1 on PS4, opens screen 10 and taps
 * into its login view, so each test begins with the login buttons shown. start, shown and toast
 * are also used by ItemSwitcherTest.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.brabetec.destinytools.fragments.HomeFragment;
import eu.brabetec.destinytools.fragments.ItemSwitcherFragment;
import eu.brabetec.destinytools.manager.User;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {
	private MainActivity main;
	private User user;

	@Before
	public void openLogin() throws Exception {
		main = start(1, User.PLATFORM_PS4);
		user = new User(main);
		main.setFragment(10);
		// The results of these waits are not asserted; a view that never appears makes the click
		// below throw instead.
		waitFor(() -> main.findViewById(R.id.rlLogin) != null);
		main.findViewById(R.id.rlLogin).performClick();
		waitFor(() -> main.findViewById(R.id.bLogin) != null);
	}

	static MainActivity start(int id, int platform) {
		User u = new User(RuntimeEnvironment.getApplication());
		u.setId(id);
		u.setPlatform(platform);
		// Writes the id and platform before building the activity, so it starts as that user.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Waits for the toast, then forgets it. */
	static boolean toast(String text) throws Exception {
		boolean shown = waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Resetting the shadow means a later call cannot pass on a toast that was already seen.
		ShadowToast.reset();
		return shown;
	}

	private void emailLogin(String email, String password, boolean psn) {
		main.findViewById(R.id.bLogin).performClick();
		// The login dialog is the latest MaterialDialog, and its custom view holds the fields; the
		// switch picks PSN when it is checked.
		View v = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
		((EditText) v.findViewById(R.id.etEmail)).setText(email);
		((EditText) v.findViewById(R.id.etPassword)).setText(password);
		((CompoundButton) v.findViewById(R.id.swPlatform)).setChecked(psn);
		TextView login = (TextView) v.findViewById(R.id.tvLogin);
		// A down and up touch pair is dispatched instead of performClick, which would only run the
		// click listener and skip any touch handling.
		login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** The WebView (the host) reports a finished page under the game's site with the session cookie set. */
	private String signInPage(int button, String session) {
		CookieSyncManager.createInstance(main); // a device's WebView does this when it is built
		// The button loads a sign-in page in the WebView, and that URL is returned for the caller
		// to check. The cookie is then set and the finished-page callback fired, as a device would
		// do.
		main.findViewById(button).performClick();
		WebView wv = (WebView) main.findViewById(R.id.wvLogin);
		String page = Shadows.shadowOf(wv).getLastLoadedUrl();
		CookieManager.getInstance().setCookie("https://www.bungie.net/", "session=" + session);
		Shadows.shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://www.bungie.net/en/Profile");
		return page;
	}

	@Test
	public void emailLoginOpensTheItemSwitcherAndLogoutGoesHome() throws Exception {
		emailLogin("ada@example.com", "sunrise", true);
		assertTrue(toast(main.getString(R.string.login_succeeded)));
		assertEquals(User.LOGIN_PSN, user.getLoginMethod());
		assertEquals("4611686018400000101", user.getMembershipID());
		assertTrue(shown(main) instanceof ItemSwitcherFragment);
		assertTrue(waitFor(() -> screen(main).contains("Hollow Lantern")));

		// With a stored login, screen 18 offers logout on the bLogin button. Tapping it clears the
		// method and the e-mail, then returns home.
		main.setFragment(18);
		waitFor(() -> main.findViewById(R.id.bLogin) != null);
		TextView logout = (TextView) main.findViewById(R.id.bLogin);
		assertTrue(logout.isShown() && logout.getText().toString().equals(main.getString(R.string.login_logout)));
		logout.performClick();
		assertTrue(toast(main.getString(R.string.login_logout_succeeded)));
		assertEquals(User.LOGIN_NONE, user.getLoginMethod());
		assertEquals("", user.getLoginEMail());
		assertTrue(shown(main) instanceof HomeFragment);
	}

	@Test
	public void emailLoginErrorsShowTheirToasts() throws Exception {
		// Each row gives an e-mail, a password and the expected toast. Every case must fail and
		// leave the login method at NONE. The last case expects a literal text rather than a
		// resource string.
		String[][] cases = {
				{"", "", main.getString(R.string.login_invalidparamters)},
				{"nogame@example.com", "empty", main.getString(R.string.login_nodestinyattached)},
				{"down@example.com", "later", main.getString(R.string.error_unknown)},
				{"ada@example.com", "moonset", main.getString(R.string.login_wrongdata)},
				{"locked@example.com", "locked", "AccountLocked (error 5)"}};
		for (String[] c : cases) {
			emailLogin(c[0], c[1], true);
			assertTrue(c[0], toast(c[2]));
		}
		assertEquals(User.LOGIN_NONE, user.getLoginMethod());
	}

	@Test
	public void signInPageLoginStoresCookiesAndLogoutClearsThem() throws Exception {
		// The Xbox button's page path must contain the Xuid sign-in part. Afterwards the stored
		// cookie string equals exactly the one set on the site.
		assertTrue(signInPage(R.id.bLoginXBox, "orin-session").contains("/User/SignIn/Xuid"));
		assertTrue(toast(main.getString(R.string.succeeded)));
		assertEquals(User.LOGIN_XBOX, user.getLoginMethod());
		assertEquals("session=orin-session", user.getCookies());
		assertTrue(shown(main) instanceof ItemSwitcherFragment);
		assertTrue(waitFor(() -> screen(main).contains("Small Mercy")));

		main.setFragment(18);
		// With a cookie login, screen 18 shows bLogout, which sets the cookies to null and the
		// method to NONE.
		waitFor(() -> main.findViewById(R.id.bLogout) != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.bLogout).getVisibility());
		main.findViewById(R.id.bLogout).performClick();
		assertTrue(waitFor(() -> shown(main) instanceof HomeFragment));
		assertNull(user.getCookies());
		assertEquals(User.LOGIN_NONE, user.getLoginMethod());
	}

	@Test
	public void failedSignInCheckCanBeMadeAgain() throws Exception {
		// The inherited cancelFailed runs the first check. Afterwards no progress may remain, and
		// the same sign-in then succeeds.
		cancelFailed(() -> signInPage(R.id.bLoginXBox, "orin-session"));
		assertFalse(progressShown());
		signInPage(R.id.bLoginXBox, "orin-session");
		assertTrue(toast(main.getString(R.string.succeeded)));
	}

	@Test
	public void failedLogoutClosesItsProgress() throws Exception {
		// A stored PSN login makes screen 18 offer logout on bLogin. Executing the pending
		// transaction builds the view before it is clicked.
		user.setLoginMethod(User.LOGIN_PSN);
		main.setFragment(18);
		main.getSupportFragmentManager().executePendingTransactions();
		cancelFailed(() -> main.findViewById(R.id.bLogin).performClick());
		assertFalse(progressShown());
	}

	@Test
	public void gameSiteRequestsGoOutWithoutCookiesAndWithAStrayPart() {
		FrameLayout layout = new FrameLayout(main);
		// The first call runs with no cookies stored; the second runs with a cookie string whose
		// last part has no equals sign.
		user.bungieAPI(main, "Platform/User/", layout, json -> { });
		user.setCookies("bungled=42; stray");
		user.bungieAPI(main, "Platform/User/", layout, json -> { });
		// The layout's child at index 1 is read as the second call's WebView. Its request goes to
		// the API path, with x-csrf taken from the bungled cookie as 42.
		WebView wv = (WebView) layout.getChildAt(1);
		assertEquals("https://www.bungie.net/Platform/User/", Shadows.shadowOf(wv).getLastLoadedUrl());
		assertEquals("42", Shadows.shadowOf(wv).getLastAdditionalHttpHeaders().get("x-csrf"));
	}

	@Test
	public void signInPageRefusalsShowTheirToasts() throws Exception {
		// With no game account, a toast shows and the login buttons stay visible; with a stale
		// session, the failed toast shows and nothing is stored.
		signInPage(R.id.bLoginPSN, "nogame-session");
		assertTrue(toast(main.getString(R.string.login_nodestinyattached)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.llLoginButtons).getVisibility());
		signInPage(R.id.bLoginPSN, "stale-session");
		assertTrue(toast(main.getString(R.string.failed)));
		assertEquals(User.LOGIN_NONE, user.getLoginMethod());
		assertNull(user.getCookies());
	}
}

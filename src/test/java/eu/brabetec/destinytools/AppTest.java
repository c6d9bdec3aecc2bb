package eu.brabetec.destinytools;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support: starts the stub server when its port doesn't answer, lets the app's background
 * requests finish, and reads what a screen shows.
 */
public abstract class AppTest {
	public static final int PORT = 8642;
	private static Process server;

	/** Each test class starts from the stub server's seeded state. */
	@BeforeClass
	public static void startServer() throws Exception {
		if (server != null)
			stopServer();
		if (answers())
			return;
		if (server == null)
			Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
		server = new ProcessBuilder("node", "stubs/server/server.js")
				.redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
		for (int i = 0; i < 100 && !answers(); i++)
			Thread.sleep(100);
	}

	/** Stops the stub server this run started, so requests fail; startServer() starts it again. */
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/**
	 * Takes the step with the stub server stopped, so that its request fails, and presses Cancel on
	 * the retry dialog while online, as a user who gives up would; its progress dialog was shown.
	 */
	public static void cancelFailed(Callable<?> step) throws Exception {
		stopServer();
		try {
			step.call();
			assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		} finally {
			startServer();
		}
		assertTrue(progressShown());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether a progress dialog is on the screen. */
	public static boolean progressShown() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing())
				return true;
		return false;
	}

	/** A device has an Android id; Robolectric's has none until it is set. */
	@Before
	public void setDeviceId() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
	}

	private static boolean answers() {
		try (Socket s = new Socket("localhost", PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs the main looper until the condition holds, for ten seconds at the most. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		return waitFor(condition, 500);
	}

	/** Runs the main looper until the condition holds, for the given number of 20 ms steps. */
	public static boolean waitFor(Callable<Boolean> condition, int steps) throws Exception {
		for (int i = 0; i < steps; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** The pages of the screen that the main activity shows. */
	public static List<Fragment> pages(MainActivity a) {
		Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.container);
		List<Fragment> pages = shown == null ? null : shown.getChildFragmentManager().getFragments();
		return pages == null ? new ArrayList<Fragment>() : pages;
	}

	/** Starts the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) throws Exception {
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The texts of the shown views, one a line. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}

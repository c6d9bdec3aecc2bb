package eu.brabetec.destinytools;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The README's start: launches InitActivity on this host and prints what each screen it opens
 * shows. Run by JUnitCore, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
		final Activity init = activity;
		waitFor(() -> init.isFinishing());
		System.out.println("== " + activity.getClass().getSimpleName() + "\n" + screen(activity));
		if (Shadows.shadowOf(activity).peekNextStartedActivity() != null) {
			activity = follow(activity);
			waitFor(() -> false, 20);
			System.out.println("== " + activity.getClass().getSimpleName() + "\n" + screen(activity));
		}
	}
}

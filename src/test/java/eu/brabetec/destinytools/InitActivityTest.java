package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.brabetec.destinytools.manager.User;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest extends AppTest {

	@Test
	public void firstRunRegistersForPushesAndOpensTheSetup() throws Exception {
		final InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		assertTrue(waitFor(() -> init.isFinishing()));
		assertFalse(new User(init).getGCMID().isEmpty());
		Activity setup = follow(init);
		assertEquals(SetupActivity.class, setup.getClass());
		assertTrue(screen(setup), screen(setup).contains(setup.getString(R.string.next)));
	}
}

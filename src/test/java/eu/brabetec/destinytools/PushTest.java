/*
 * Sends GCM-style receive broadcasts to the application and checks the notification posted and the
 * screen a tap opens. push clears old notifications, broadcasts the intent with key/value extras,
 * runs the GcmIntentService the receiver started by hand, and returns the first active
 * notification or null. The @Before method stores user 3 on platform 2. Each test then changes
 * that user to turn posting off or to open a thread. tap reads the intent held by the
 * notification's PendingIntent, and its fragment extra names the screen it opens.
 */
package eu.brabetec.destinytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import eu.brabetec.destinytools.Services.GcmIntentService;
import eu.brabetec.destinytools.fragments.MessageFragment;
import eu.brabetec.destinytools.manager.User;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

	private Application app;
	private NotificationManager nm;
	/**
	 * Setting values here changes whether the service posts, as the second test shows.
	 */
	private User user;

	@Before
	public void registered() {
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		user = new User(app);
		user.setId(3);
		user.setPlatform(2);
	}

	/** Pushes as GCM does, runs the service the receiver started; the notification or null. */
	private Notification push(String... extras) {
		// Clearing first makes index 0 below this push's notification, never an earlier one.
		nm.cancelAll();
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras alternate key and value; an odd count would throw on extras[i + 1].
		for (int i = 0; i < extras.length; i += 2)
			gcm.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(gcm);
		SettingsTest.waitIdle();
		// Robolectric does not run started services, so the queued intent is taken and handled
		// directly; if the receiver started none this is null and the next line throws.
		Intent started = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		SettingsTest.waitIdle();
		// Null means nothing was posted.
		return nm.getActiveNotifications().length == 0 ? null : nm.getActiveNotifications()[0].getNotification();
	}

	private static Intent tap(Notification n) {
		// The intent saved in the PendingIntent, read without delivering it.
		return Shadows.shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void eachTypePostsItsNotificationAndATapOpensItsScreen() throws Exception {
		// type, title, text, screen, then the push's other extras
		String[][] pushes = {
				{"1", "New weekly strikes", "This week's nightfall: Moon: Deep Hive", "2", "strike", "2"},
				{"2", "Xur has arrived", "Xur is here. See what he is selling this week.", "1"},
				{"3", "Fusion notifier", "The fusion is available now.", "8"},
				{"4", "Patch", "Version 2", "0", "title", "Patch", "content", "Version 2"},
				{"5", "A player joined your group", "Mira Sol joined your group.", "3", "gamertag", "Mira Sol"},
				{"6", "New reply", "Your message has been answered.", "20", "id", "1"},
				{"7", "New message", "Ada Vance wrote about: Question", "20", "id", "3", "username", "Ada Vance", "cat", "3"}};
		for (String[] p : pushes) {
			// The copy starts at index 2, and its first two slots are then overwritten: for the
			// first row {text, "2", "strike", "2"} becomes {"type", "1", "strike", "2"}, so text
			// and screen are never sent.
			String[] extras = Arrays.copyOfRange(p, 2, p.length);
			extras[0] = "type";
			extras[1] = p[0];
			Notification n = push(extras);
			assertEquals(p[1], n.extras.getString(Notification.EXTRA_TITLE));
			assertEquals(p[2], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// A missing fragment extra gives -1, which matches no expected screen.
			assertEquals(Integer.parseInt(p[3]), tap(n).getIntExtra("fragment", -1));
		}

		// The cat extra picks the topic in the text: cat 1 gives the bug report wording, while cat
		// 3 gave the question wording above.
		Notification reply = push("type", "6", "id", "1", "username", "Orin Holt", "cat", "1");
		assertEquals("Orin Holt wrote about: Bug report", reply.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The tap is played by starting InitActivity with the saved intent; it finishes and follow
		// moves on to the MainActivity that shows the thread.
		final InitActivity init = Robolectric.buildActivity(InitActivity.class, tap(reply)).setup().get();
		assertTrue(waitFor(() -> init.isFinishing()));
		final MainActivity main = follow(init);
		assertTrue(waitFor(() -> screen(main).contains("The events tab shows the wrong time.")));
	}

	@Test
	public void nothingIsPostedWhenDisabledUnregisteredOrNotAMessage() {
		// Turning off kind 2 suppresses type 2 pushes; it is turned on again before the next case.
		user.setNotificationEnabled(2, false);
		assertNull(push("type", "2"));
		user.setNotificationEnabled(2, true);
		// A deleted_messages message type posts nothing, even with type 2.
		assertNull(push("type", "2", "message_type", "deleted_messages"));
		// Id 0 counts as not registered.
		user.setId(0);
		assertNull(push("type", "2"));
	}

	@Test
	public void replyPushReloadsTheOpenThreadOfThatRequest() throws Exception {
		MainActivity main = SettingsTest.open(3, "Wren", 2, 0, 0, 0);
		// Screen 20 with argument 1 opens the thread of request 1.
		main.setFragment(20, 1);
		SettingsTest.waitIdle();
		Fragment thread = main.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(thread instanceof MessageFragment);
		// A reply for another request leaves the open thread's fragment in place.
		push("type", "6", "id", "3");
		assertSame(thread, main.getSupportFragmentManager().findFragmentById(R.id.container));
		push("type", "6", "id", "1");
		// A reply for the open request replaces the fragment, so the thread is reloaded.
		assertNotSame(thread, main.getSupportFragmentManager().findFragmentById(R.id.container));
	}
}

/*
 * Turns incoming cloud messages into user notifications. onHandleIntent checks that the intent
 * carries a regular, non-empty message and that the stored user id is positive, passes the extras
 * to sendNotification, and then releases the wakeful intent. sendNotification reads the numeric
 * "type" extra, skips types the user has disabled, and builds a title, text and "fragment" extra
 * for each type; reply messages also raise an in-process broadcast. A notification is posted, and
 * the device vibrated, only when both title and text end up non-empty.
 */
package eu.brabetec.destinytools.Services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import eu.brabetec.destinytools.InitActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.fragments.GroupFinderFragment;
import eu.brabetec.destinytools.fragments.HomeFragment;
import eu.brabetec.destinytools.fragments.MessageFragment;
import eu.brabetec.destinytools.fragments.OtherFragment;
import eu.brabetec.destinytools.fragments.WeeklyFragment;
import eu.brabetec.destinytools.fragments.XurFragment;
import eu.brabetec.destinytools.manager.User;

import java.util.Locale;

public class GcmIntentService extends IntentService {
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder builder;
	/**
	 * Evaluated once when the class loads: Math.random() times 42000 plus 1337 gives an int in
	 * [1337, 43337).
	 */
	public static final int NOTIFICATION_ID = (int) (Math.random() * (1337 + 42000 - 1337) + 1337);
	private User user;

	public GcmIntentService() {
		super("GcmIntentService");
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		User u = new User(this);
		// All three checks must hold, so empty extras, non-message types such as send errors, or a
		// user id of zero or less post nothing.
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) && u.getId() > 0){
			this.sendNotification(extras);
		}
		
		// Runs whether or not a notification was posted, releasing the wake lock that
		// WakefulBroadcastReceiver took when it started this service.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
	private void sendNotification(Bundle extras) {
		user = new User(this);
		
		// The type arrives as a string extra and is parsed before both the enabled check and the
		// switch; a missing or non-numeric value throws NumberFormatException.
		int type = Integer.parseInt(extras.getString("type"));
		
		Log.i("custom", "received type " + type);
		
		if(user.isNotificationEnabled(type)) {
    		
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			// Each branch below adds a "fragment" extra holding a fragment ID, which travels with
			// the PendingIntent to InitActivity.
			Intent intent = new Intent(this, InitActivity.class);
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						
    		String title = "";
    		String content= "";
    		
    		switch (type) {
				case User.NOTIFICATION_WEEKLY:
					// Vanguard Strike
					String[] strikes = this.getResources().getStringArray(R.array.strikes);
					// The "strike" extra is an index into R.array.strikes; for example "2" selects
					// strikes[2], which is formatted into the description.
					int strike = Integer.parseInt(extras.getString("strike"));
					title = this.getResources().getString(R.string.weekly_notification_title);
					content = String.format(this.getResources().getString(R.string.weekly_notification_description), strikes[strike]);
					intent.putExtra("fragment", WeeklyFragment.ID);
					break;
				case User.NOTIFICATION_XUR:
					// Xur
					title = this.getResources().getString(R.string.xur_notification_title);
					content = this.getResources().getString(R.string.xur_notification_description);
					intent.putExtra("fragment", XurFragment.ID);
					break;
				case User.NOTIFICATION_FUSION:
					title = this.getResources().getString(R.string.fusion_title);
					content = this.getResources().getString(R.string.fusion_notification_description);
					intent.putExtra("fragment", OtherFragment.ID);
					break;
				case User.NOTIFICATION_NEWS:
					// Allgemeine Meldung
					String db_title = "title";
					String db_content = "content";
					
					// Only the language is compared, so any German locale reads title_de and
					// content_de while every other language reads title and content.
					if(Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
						db_title = "title_de";
						db_content = "content_de";
					}
					title = extras.getString(db_title);
					content= extras.getString(db_content);
					intent.putExtra("fragment", HomeFragment.ID);
					break;
				case User.NOTIFICATION_GROUP:
					// Noch fehlender Spieler für Raid Gruppe
					String user = extras.getString("gamertag");
					
					title = this.getResources().getString(R.string.group_notification_title);
					content = String.format(this.getResources().getString(R.string.group_notification_description), user);
					intent.putExtra("fragment", GroupFinderFragment.ID);
					break;
				case User.NOTIFICATION_REPLY:
					// Antwort auf Anfrage
					title = this.getResources().getString(R.string.contact_notification_reply_title);
					// Without a "username" extra a generic reply text is used; with one, the text
					// names the user and the category from R.array.contact_types at the index in
					// "cat".
					if(!extras.containsKey("username")) {
						content = this.getResources().getString(R.string.contact_notification_reply_description);
					} else {
						String[] types = this.getResources().getStringArray(R.array.contact_types);
						String username = extras.getString("username");
						content = String.format(this.getResources().getString(R.string.contact_notification_description), username, types[Integer.valueOf(extras.getString("cat"))]);
					}
					intent.putExtra("fragment", MessageFragment.ID);
					intent.putExtra("objects", new String[] {extras.getString("id")});
					// LocalBroadcastManager delivers only inside this app's process, so receivers
					// registered for MessageFragment.RECEIVE get the message id parsed to an int.
					Intent i = new Intent(MessageFragment.RECEIVE);
					i.putExtra("id", Integer.valueOf(extras.getString("id")));
					LocalBroadcastManager.getInstance(this).sendBroadcast(i);
					break;
				case User.NOTIFICATION_CONTACT:
					// Anfrage von Benutzer
					String username = extras.getString("username");
					title = this.getResources().getString(R.string.contact_notification_title);
					String[] types = this.getResources().getStringArray(R.array.contact_types);
					content = String.format(this.getResources().getString(R.string.contact_notification_description), username, types[Integer.valueOf(extras.getString("cat"))]);
					intent.putExtra("fragment", MessageFragment.ID);
					intent.putExtra("objects", new String[] {extras.getString("id")});
					Log.i("extras", extras.toString());
					break;
				default:
					break;
			}
    		// Unknown types reach the default branch with both strings empty, so nothing is posted
    		// and nothing vibrates.
    		if(title.length() > 0 && content.length() > 0) {
	    		
	    		NotificationCompat.Builder mBuilder =
	    		        new NotificationCompat.Builder(this)
	    		        .setSmallIcon(R.drawable.ic_notification)
	    		        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
	    		        .setContentTitle(title)
	    		        .setStyle(new NotificationCompat.BigTextStyle()
	    		        .bigText(content))
	    		        .setContentText(content)
	    		        .setTicker(title);
	    		mBuilder.setSound(alarmSound);
	    		mBuilder.setAutoCancel(true);
	    		// Each notification gets a random id in [1337, 43337), so messages stack instead
	    		// of replacing one another. Two equal draws would replace the earlier one. The id is
	    		// also the request code, so each notification keeps a PendingIntent of its own.
	    		int id = (int) (Math.random() * (1337 + 42000 - 1337) + 1337);
	    		// FLAG_CANCEL_CURRENT drops any existing PendingIntent matching this request code
	    		// and intent before creating a new one, so a tap carries this message's extras.
	    		PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    		mBuilder.setContentIntent(contentIntent);
	    		mNotificationManager.notify(id, mBuilder.build());
	    		
	    		this.vibrate();
    		}
		}
	}
	private void vibrate() {
		// Silent mode skips vibration; only the vibrate and normal ringer modes reach the
		// vibrator.
		final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			final Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			// Off 0 ms, on 100, off 100, on 100; repeat index -1 plays the pattern once.
			long pattern[] = {0, 100, 100, 100};
			vibrator.vibrate(pattern, -1);
		}
		
	}
}

package eu.brabetec.destinytools;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.Network;
import eu.brabetec.destinytools.manager.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class InitActivity extends ActionBarActivity {

	private GoogleCloudMessaging gcm;
    private String senderID = "YOUR_GCM_SENDER_ID";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private String regid;
	private User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);
		UrlImageViewHelper.cleanup(this);
		
		user = new User(this);
		user.setLanguage(this);
		user.setVersion(false);
        
		// Is the user logged in?
		if(user.getId() > 0){
			login();
		}
		// Is this the first start of the app?
		else if(checkPlayServices()){
			gcm = GoogleCloudMessaging.getInstance(this);
			registerGCM();
		// Otherwise, something went wrong! :(
		} else {
            Log.i("custom", "No valid Google Play Services APK found.");
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_init, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Since the user is already logged in, I have to check, if the user is still available on the server. Then I switch to the MainActivity.
	 */
	public void login(){
		List<NameValuePair> post = new ArrayList<NameValuePair>();
		post.add(new BasicNameValuePair("userid", "" + user.getId()));
		// Sends the stored id so the server can confirm the user still exists before MainActivity
		// opens.
		Downloader.download(this, "login", post, new Downloader.DownloadListener() {
			@Override
			public void completed(JSONObject json) throws JSONException {
				if(json.getBoolean("login")){
					user.setGroup(json.getInt("group"));
					// The server sends the Bungie id as a string; Long.valueOf throws
					// NumberFormatException if it is not numeric.
					user.setBungieID(Long.valueOf(json.getString("bungieid")));
					Intent mainActivity = new Intent(InitActivity.this, MainActivity.class);
					Bundle extras = getIntent().getExtras();
					// "objects" is forwarded only together with "fragment", since MainActivity
					// reads it only when "fragment" is present.
					if(extras != null && extras.containsKey("fragment")){
						mainActivity.putExtra("fragment", extras.getInt("fragment"));
						if(extras.containsKey("objects"))
							mainActivity.putExtra("objects", extras.getStringArray("objects"));
					}
					startActivity(mainActivity);
					// Finishing keeps this screen off the back stack, so Back from MainActivity
					// does not return here.
					finish();
				} else
					Toast.makeText(InitActivity.this, getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Here I am creating the GCM connection and register the user in its background
	 */
	private void registerGCM() {
        new AsyncTask<Void,String,String>(){
			@Override
			protected String doInBackground(Void... arg0) {
	        	
	        	String msg = "";
	            try {
	                if (gcm == null)
	                    gcm = GoogleCloudMessaging.getInstance(InitActivity.this);
	                // register() blocks on the network, which is why it runs in doInBackground and
	                // not on the main thread.
	                regid = gcm.register(senderID);
	                msg = "Device registered, registration ID=" + regid;
	                
	                // Setup a few variables
	                user.setGCMID(regid);
	                
	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
			}
	        
			@Override
	        protected void onPostExecute(String msg) {
	        	// The message is ignored, so checkUser runs even after an IOException; regid then
	        	// keeps its old value, null on a first start.
	        	checkUser();
	        }
	        
	    }.execute(null, null, null);

    }
	
	/**
	 * I download the information for this device. If no user is linked, create setup. Otherwise: login!
	 */
	private void checkUser() {
        // Download the device information
		List<NameValuePair> post = new ArrayList<NameValuePair>();
		post.add(new BasicNameValuePair("deviceid", Network.getDeviceID(this)));
		post.add(new BasicNameValuePair("gcmid", regid));
		Downloader.download(this, "checkDevice", post, new Downloader.DownloadListener() {
			@Override
			public void completed(JSONObject json) throws JSONException {
				if(json.getBoolean("registered")){
					// Login
					JSONObject jUser = json.getJSONObject("user");
					user.setId(jUser.getInt("id"));
					user.setGamerTag(jUser.getString("gamertag"));
					// Maps platform names to codes 1 to 4; an unknown name leaves the stored
					// platform unchanged.
					switch(jUser.getString("platform")){
					case "xbox360": user.setPlatform(User.PLATFORM_XBOX360); break;
					case "xboxone": user.setPlatform(User.PLATFORM_XBOXONE); break;
					case "ps3": user.setPlatform(User.PLATFORM_PS3); break;
					case "ps4": user.setPlatform(User.PLATFORM_PS4); break;
					}
					// A device already linked on the server still goes through login, which loads
					// group and Bungie id.
					login();
				} else {
					// Setup
					Intent setupActivity = new Intent(InitActivity.this, SetupActivity.class);
					startActivity(setupActivity);
					finish();
				}
			}
		});
	}
	
	private boolean checkPlayServices() {
		boolean available = true;
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            else {
                Log.i("custom", "This device is not supported.");
            }
	        // Also false when a recovery dialog is shown, so this onCreate neither logs in nor
	        // registers in that case.
	        available = false;
	    }
	    return available;
	}
	
}

/*
 * Binds one contact-request JSONObject per row: category label, text preview, a localized send
 * time, a reply state and a "new" marker. When the stored user's group is GROUP_MOD or higher, the
 * sender's gamertag precedes the preview. A fresh row is inflated on each call, so any view the
 * method leaves untouched keeps its layout default.
 */
package eu.brabetec.destinytools.adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.User;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactAdapter extends ArrayAdapter<JSONObject> {
	private List<JSONObject> objects;
	private int resource;
	private Context context;
	private User user;

	public ContactAdapter(Context context, int resource, List<JSONObject> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.objects = objects;
		
		user = new User(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(resource, parent, false);
		
		JSONObject jContact = objects.get(position);
		
		TextView tvType = (TextView) row.findViewById(R.id.tvType);
		TextView tvTime = (TextView) row.findViewById(R.id.tvTime);
		TextView tvPreview = (TextView) row.findViewById(R.id.tvPreview);
		TextView tvState = (TextView) row.findViewById(R.id.tvState);
		String[] types = context.getResources().getStringArray(R.array.contact_types);
		try {
			tvType.setText(types[jContact.getInt("type")]);
			if(user.getGroup() >= User.GROUP_MOD) {
				// Html.fromHtml strips markup, so the preview shows the message as plain text.
				tvPreview.setText(jContact.getString("gamertag") + ": " + Html.fromHtml(jContact.getString("content")).toString());
			} else {
				tvPreview.setText(Html.fromHtml(jContact.getString("content")).toString());
			}
			
			Calendar cal = Calendar.getInstance();
			// Multiplying by the long 1000L keeps the product from overflowing int; 1,400,000,000
			// seconds times an int 1000 would wrap.
			cal.setTimeInMillis(jContact.getInt("timestamp") * 1000L); // convert seconds to milliseconds
			
			String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			// The day is zero-padded before the suffix test: day 2 becomes "02" with "nd", day 12
			// keeps "th", and German drops the suffix.
			if(day.length() == 1) day = "0" + day;
			String suffix = "th";
			if(day.equals("01") || day.equals("21") || day.equals("31")) suffix = "st";
			if(day.equals("02") || day.equals("22")) suffix = "nd";
			if(day.equals("03") || day.equals("23")) suffix = "rd";
			if(Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) suffix = "";
			
			// Month names come in German for a German default language and in English for every
			// other language.
			Locale l = Locale.ENGLISH;
			if(Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) l = Locale.GERMAN;
			
			String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			if(hour.length() < 2) hour = "0" + hour;
			String minute = String.valueOf(cal.get(Calendar.MINUTE));
			if(minute.length() < 2) minute = "0" + minute;
			
			tvTime.setText(String.format(context.getResources().getString(R.string.time),
											new DateFormatSymbols(l).getMonths()[cal.get(Calendar.MONTH)],
											day + suffix, hour, minute));
			// Replied outranks seen, which outranks pending.
			if(jContact.getBoolean("replied")) {
				tvState.setText(context.getResources().getString(R.string.contact_state_answered));
			} else {
				if(jContact.getBoolean("seen")) {
					tvState.setText(context.getResources().getString(R.string.contact_state_seen));
				} else {
					tvState.setText(context.getResources().getString(R.string.contact_state_pending));
				}
			}
			if(jContact.getBoolean("new")) {
				row.findViewById(R.id.vNew).setVisibility(View.VISIBLE);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("error", e.getMessage());
		}
		
		return row;
	}
}

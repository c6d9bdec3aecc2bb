/*
 * Renders Event objects as rows showing the place name, a relative start time and the event's type
 * labels, one per line. Events whose remaining value is zero or less are colored as active.
 */
package eu.brabetec.destinytools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.objects.Event;

import java.util.List;

public class EventAdapter extends ArrayAdapter<Event> {
	private List<Event> objects;
	private int resource;
	private Context context;
	private String[] places;

	public EventAdapter(Context context, int resource, List<Event> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.objects = objects;
		// Place names load once here; event.getPlace() is an index into this array.
		this.places = this.context.getResources().getStringArray(R.array.places);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(resource, parent, false);
		
		Event event = objects.get(position);
		
		TextView tvPlace = (TextView) row.findViewById(R.id.tvPlace);
		TextView tvTime = (TextView) row.findViewById(R.id.tvTime);
		
		tvPlace.setText(this.places[event.getPlace()]);
		if(Event.getRemaining(event) <= 0) {
			tvTime.setTextColor(context.getResources().getColor(R.color.event_active));
			tvPlace.setTextColor(context.getResources().getColor(R.color.event_active));
		}
		// The remaining value divided by 60 picks the text: -2 or below reads as past with the
		// sign dropped, so -5 shows 5; -1 and 0 read as now; anything above 0 as upcoming.
		int r = (int) Math.ceil(Event.getRemaining(event) / 60);
		if(r <= -2) {
			tvTime.setText(String.format(context.getResources().getString(R.string.event_ago), r * -1));
		} else {
			if(r <= 0 && r > -2) {
				tvTime.setText(context.getResources().getString(R.string.event_now));
			} else {
				tvTime.setText(String.format(context.getResources().getString(R.string.event_in), r));
			}
		}
		
		TextView tvTypes = (TextView) row.findViewById(R.id.tvTypes);
		String[] types = event.getType();
		int i;
		for(i = 0; i < types.length; i++) {
			// Each type code names a string resource, so "x" looks up R.string.event_type_x; an
			// unknown name gives id 0 and getString then throws.
			int resId = context.getResources().getIdentifier("event_type_" + types[i], "string", context.getPackageName());
			String type = context.getResources().getString(resId);
			tvTypes.setText(tvTypes.getText().toString() + type);
			// The newline goes between labels only, never after the last one.
			if(i < types.length - 1) tvTypes.setText(tvTypes.getText().toString() + "\n");
		}
		
		return row;
	}
}

/*
 * Binds Group objects to rows, reusing convertView when the list passes one. The activity index
 * given at construction picks one sub-array of activity names for the whole adapter, and each
 * group's own activity index selects a name inside it. The row also shows required level, open
 * slots, language, start time, and optionally a headset marker and a note.
 */
package eu.brabetec.destinytools.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.objects.Group;

import java.util.Calendar;
import java.util.List;

public class GroupAdapter extends ArrayAdapter<Group> {
	private List<Group> objects;
	private int resource;
	private Context context;
	/**
	 * Index into R.array.group_activites, whose entries are themselves array resources.
	 */
	private int activity;

	public GroupAdapter(Context context, int resource, List<Group> objects, int activity) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.objects = objects;
		this.activity = activity;
	}
	
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		 // Because rows are recycled, each optional view below is set explicitly to visible or
		 // gone, so a reused row never keeps the previous group's state.
		 View row = convertView;
	        if(row == null)
	        {
	            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(resource, parent, false);
	        }
	        
	        Group group = objects.get(position);
	        
	        TextView tvActivity = (TextView) row.findViewById(R.id.tvActivity);
	        TextView tvAmount = (TextView) row.findViewById(R.id.tvAmount);
	        TextView tvLanguage = (TextView) row.findViewById(R.id.tvLanguage);
	        
	        TextView tvHeadset = (TextView) row.findViewById(R.id.tvHeadset);
	        ImageView ivHeadset = (ImageView) row.findViewById(R.id.ivHeadset);
	        TextView tvLevel = (TextView) row.findViewById(R.id.tvLevel);
	        TextView tvStart = (TextView) row.findViewById(R.id.tvStart);
	        TextView tvNote = (TextView) row.findViewById(R.id.tvNote);
	        
	        TypedArray activities = context.getResources().obtainTypedArray(R.array.group_activites);
	        Spinner spActivity = (Spinner) row.findViewById(R.id.spActivity);
	        // Two lookups: activity 1 resolves the second array resource, and a group activity of
	        // 3 takes its fourth name; recycle() then releases the TypedArray.
	        tvActivity.setText(context.getResources().getStringArray(activities.getResourceId(activity, 0))[group.getActivity()]);
	        activities.recycle();
	        
	        tvLevel.setText(String.format(context.getResources().getString(R.string.group_requiredlevel), group.getLevel()));
	        tvAmount.setText(String.format(context.getResources().getString(R.string.group_openslots), group.getAmount()));
	        tvLanguage.setText(String.format(context.getResources().getString(R.string.group_language), group.getLanguage()));
	        if(group.isHeadset()) {
	        	// Req. Headset
	        	tvHeadset.setVisibility(View.VISIBLE);
	        	ivHeadset.setVisibility(View.VISIBLE);
	        } else {
	        	tvHeadset.setVisibility(View.GONE);
	        	ivHeadset.setVisibility(View.GONE);
	        }
	        Calendar cal = Calendar.getInstance();
	        // The long 1000L keeps the seconds-to-milliseconds product out of int overflow.
	        cal.setTimeInMillis(group.getBegin() * 1000L); // convert seconds to milliseconds
            String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
            // Hours and minutes are padded to two digits, so 9:05 becomes "09" and "05" in the
            // start text.
            if(hour.length() < 2) hour = "0" + hour;
            String min = String.valueOf(cal.get(Calendar.MINUTE));
            if(min.length() < 2) min = "0" + min;
	        tvStart.setText(String.format(context.getResources().getString(R.string.group_start), hour, min));
	        // An empty comment hides the note line instead of showing the label with nothing after
	        // it.
	        if(group.getComment().length() > 0) {
	        	tvNote.setText(String.format(context.getResources().getString(R.string.group_note), group.getComment()));
	        	tvNote.setVisibility(View.VISIBLE);
	        } else
	        	tvNote.setVisibility(View.GONE);
	        return row;
	  }
}

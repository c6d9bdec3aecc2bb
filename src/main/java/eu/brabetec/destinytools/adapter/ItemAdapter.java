/*
 * Lists Item objects with name, type, optional price and stack count, and a thumbnail from
 * bungie.net, reusing rows. In multiselect mode a tap on a row toggles the item's id in
 * selectedItems, and the redraw that follows tints selected rows.
 */
package eu.brabetec.destinytools.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.objects.Item;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends ArrayAdapter<Item> {
	private List<Item> objects;
	private boolean multiselect = false;
	/**
	 * Holds item ids, not positions, so a selection follows its item if the list order changes.
	 */
	private List<String> selectedItems = new ArrayList<String>();
	private int resource;
	private Context context;

	public ItemAdapter(Context context, int resource, List<Item> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.objects = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(resource, parent, false);
        }
        
		final Item item = objects.get(position);
		
		TextView tvName = (TextView) row.findViewById(R.id.tvName);
		TextView tvType = (TextView) row.findViewById(R.id.tvType);
		TextView tvPrice = (TextView) row.findViewById(R.id.tvPrice);
		ImageView ivThumbnail = (ImageView) row.findViewById(R.id.ivThumbnail);
		String[] types = this.context.getResources().getStringArray(R.array.item_types);
		
		tvName.setText(item.getName());
		tvType.setText(item.getType());
		// A price of 0 or less hides the price field.
		if(item.getPrice() > 0) {
			tvPrice.setText(item.getPrice() + "");
			tvPrice.setVisibility(View.VISIBLE);
		} else {
			tvPrice.setVisibility(View.GONE);
		}
		String url = "https://www.bungie.net/" + item.getImage();
		Downloader.downloadImage(this.context, url, ivThumbnail, 7200);
		// A listener is attached only while multiselect is on; setMultiselect does not redraw, so
		// it applies to rows bound afterwards.
		if(multiselect) {
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					select(item.getId());	
				}
			});
		}
		TextView tvAmount = (TextView) row.findViewById(R.id.tvAmount);
		// An amount of 1 or less hides the count, so a single item shows no number.
		if(item.getAmount() > 1) {
			tvAmount.setVisibility(View.VISIBLE);
			tvAmount.setText(String.valueOf(item.getAmount()));
		} else {
			tvAmount.setVisibility(View.GONE);
		}
		// Both branches set a background so a recycled row never keeps another item's highlight;
		// #22000000 is a faint black tint and #00000000 fully transparent.
		if(selectedItems.contains(item.getId())) {
			row.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#22000000")));
		} else {
			row.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		}
		return row;
	}
	public boolean isMultiselect() {
		return multiselect;
	}
	public void setMultiselect(boolean multiselect) {
		this.multiselect = multiselect;
	}
	/**
	 * Returns the live list, so a caller's changes alter which rows show as selected.
	 */
	public List<String> getSelectedItems() {
		return this.selectedItems;
	}
	/**
	 * An id already present is removed and any other is added, so the list never holds duplicates;
	 * notifyDataSetChanged then rebinds rows to update their tints.
	 */
	public void select(String id) {
		if(this.selectedItems.contains(id)) {
			this.selectedItems.remove(id);
		} else {
			this.selectedItems.add(id);
		}
		this.notifyDataSetChanged();
	}
}

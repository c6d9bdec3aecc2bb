/*
 * Shows Grimoire cards from an untyped list: an HTML-rendered title, earned versus total points,
 * and a thumbnail fetched through Downloader. Colors reflect progress: unowned cards are half
 * transparent and red, owned ones gray, and fully earned owned ones green.
 */
package eu.brabetec.destinytools.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.objects.Grimoire;

import java.util.List;

public class GrimoireAdapter extends ArrayAdapter {
	private List objects;
	private int resource;
	private Context context;

	public GrimoireAdapter(Context context, int resource, List objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.objects = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(resource, parent, false);
		
		// The list is raw, so each element is cast to Grimoire here; any other element type throws
		// ClassCastException.
		Grimoire grim = (Grimoire) objects.get(position);
		
		TextView tvGrimoireName = (TextView) row.findViewById(R.id.tvGrimoireName);
		TextView tvGrimoirePoints = (TextView) row.findViewById(R.id.tvGrimoirePoints);
		ImageView ivGrimoire = (ImageView) row.findViewById(R.id.ivGrimoire);
		
		tvGrimoireName.setText(Html.fromHtml(grim.getTitle()));
		tvGrimoirePoints.setText(String.format(context.getResources().getString(R.string.grimoire_pointsof), grim.getEarned(), grim.getPoints()));
		if(!grim.isOwned()) {
			row.setAlpha(0.5f);
			tvGrimoirePoints.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
			tvGrimoireName.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
		} else {
			row.setAlpha(1);
			tvGrimoirePoints.setTextColor(context.getResources().getColor(R.color.gray_dark));
			tvGrimoireName.setTextColor(context.getResources().getColor(R.color.gray_dark));
			// Reached only for owned cards; earned points at or above the card's total, for
			// example 60 of 60, switch both texts to green.
			if(grim.isOwned() && grim.getEarned() >= grim.getPoints()) {
				tvGrimoirePoints.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
				tvGrimoireName.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
			}
		}
		// The image address carries the card's image path plus its height, width, x and y values
		// as query parameters.
		Downloader.downloadImage(context, "http://img.imagehost.example/image.php?url=" + grim.getImage() + "&height=" + grim.getHeight() + "&width=" + grim.getWidth() + "&x=" + grim.getX() + "&y=" + grim.getY(), ivGrimoire, 604800);
		return row;
	}
	/**
	 * Returns the list this adapter draws from, not a copy, through an unchecked conversion from
	 * the raw type.
	 */
	public List<Grimoire> getList() {
		return this.objects;
	}
}

/*
 * Turns each News into a list row. getView reuses the recycled row or inflates the layout, then
 * fills the title and content through Html.fromHtml and formats the seconds timestamp as a medium
 * date with a short time. When a cover is set, it loads the cover through Downloader. The content
 * view gets LinkMovementMethod, so links inside the HTML react to taps instead of showing as plain
 * styled text. Rows are read by position from the list given to the constructor.
 */
package eu.brabetec.destinytools.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.objects.News;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Lists news with title, date, HTML content whose links can be tapped, and an optional cover.
 */
public class NewsAdapter extends ArrayAdapter<News> {
	private List<News> objects;
	private int resource;
	private Context context;

	public NewsAdapter(Context context, int resource, List<News> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.objects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the ListView adds the returned row itself.
			row = inflater.inflate(resource, parent, false);
		}

		News news = objects.get(position);

		TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);
		TextView tvTime = (TextView) row.findViewById(R.id.tvTime);
		TextView tvContent = (TextView) row.findViewById(R.id.tvContent);
		ImageView ivCover = (ImageView) row.findViewById(R.id.ivCover);

		tvTitle.setText(Html.fromHtml(news.getTitle()));
		// The timestamp is in seconds.
		tvTime.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(news.getTimestamp() * 1000L)));
		tvContent.setText(Html.fromHtml(news.getContent()));
		tvContent.setMovementMethod(LinkMovementMethod.getInstance());

		// A recycled row may still show another cover, so it is cleared first.
		ivCover.setImageDrawable(null);
		// A null or empty cover hides the image view, so the row keeps no blank space for it.
		if(news.getCover() != null && news.getCover().length() > 0) {
			ivCover.setVisibility(View.VISIBLE);
			// Cached for a day.
			Downloader.downloadImage(this.context, news.getCover(), ivCover, 60 * 24);
		} else {
			ivCover.setVisibility(View.GONE);
		}
		return row;
	}
}

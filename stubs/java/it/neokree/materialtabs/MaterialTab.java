// Stand-in for the MaterialTabs library: one tab of a MaterialTabHost, a text that a tap selects.
package it.neokree.materialtabs;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class MaterialTab implements View.OnClickListener {
	private final MaterialTabHost host;
	private final TextView view;
	private MaterialTabListener listener;
	private int position;

	MaterialTab(Context context, MaterialTabHost host) {
		this.host = host;
		view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.WHITE);
		view.setOnClickListener(this);
	}

	public MaterialTab setText(CharSequence text) {
		view.setText(text.toString().toUpperCase());
		return this;
	}

	public MaterialTab setTabListener(MaterialTabListener listener) {
		this.listener = listener;
		return this;
	}

	public int getPosition() {
		return position;
	}

	void setPosition(int position) {
		this.position = position;
	}

	TextView getView() {
		return view;
	}

	void setSelected(boolean selected) {
		view.setAlpha(selected ? 1f : 0.6f);
		view.setSelected(selected);
	}

	MaterialTabListener getListener() {
		return listener;
	}

	@Override
	public void onClick(View v) {
		host.select(position, true);
	}
}

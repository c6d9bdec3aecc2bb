// Stand-in for the MaterialTabs library: a strip of equal tabs; a tap selects its tab and tells
// its listener, setSelectedNavigationItem selects one from the code.
package it.neokree.materialtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MaterialTabHost extends LinearLayout {
	private final List<MaterialTab> tabs = new ArrayList<MaterialTab>();
	private int selected = -1;

	public MaterialTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public MaterialTab newTab() {
		return new MaterialTab(getContext(), this);
	}

	public void addTab(MaterialTab tab) {
		tab.setPosition(tabs.size());
		tabs.add(tab);
		addView(tab.getView(), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		if (selected < 0)
			select(0, false);
		else
			tab.setSelected(false);
	}

	public void notifyDataSetChanged() {
		for (MaterialTab tab : tabs)
			tab.setSelected(tab.getPosition() == selected);
	}

	public void setSelectedNavigationItem(int position) {
		select(position, false);
	}

	void select(int position, boolean tell) {
		int old = selected;
		selected = position;
		notifyDataSetChanged();
		if (!tell)
			return;
		MaterialTab tab = tabs.get(position);
		if (old == position) {
			tab.getListener().onTabReselected(tab);
			return;
		}
		if (old >= 0)
			tabs.get(old).getListener().onTabUnselected(tabs.get(old));
		tab.getListener().onTabSelected(tab);
	}
}

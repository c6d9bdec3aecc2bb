// Stand-in for the MaterialTabs library: what a tab tells its listener.
package it.neokree.materialtabs;

public interface MaterialTabListener {
	void onTabSelected(MaterialTab tab);

	void onTabReselected(MaterialTab tab);

	void onTabUnselected(MaterialTab tab);
}

package eu.brabetec.destinytools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.fragments.CharacterFragment;
import eu.brabetec.destinytools.fragments.ChecklistFragment;
import eu.brabetec.destinytools.fragments.GrimoireFragment;
import eu.brabetec.destinytools.manager.User;

import java.util.Arrays;

/**
 * Adapter for the navigation
 * @see eu.brabetec.destinytools.MainActivity
 */
public class NavigationAdapter extends ArrayAdapter<String> {
    /**
     * The current context
     */
    private Context context;
    /**
     * Standard view id
     * @see eu.brabetec.destinytools.MainActivity
     */
    private int resource;
    /**
     * Small view id, used for small menu entries that aren't connected to the main menu
     * @see eu.brabetec.destinytools.MainActivity
     */
    private int resource_small;
    /**
     * List of menu entries
     */
    private String[] objects;
    /**
     * Choose the size of an object
     */
    private boolean small = false;
    /**
     * Current user
     */
    private User user;

    /**
     * @param context the current context
     * @param resource a view id
     * @param resource_small a small view id
     * @param objects a list of menu entries as strings
     */
    public NavigationAdapter(Context context, int resource, int resource_small, String[] objects) {
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
        this.resource_small = resource_small;
        this.objects = objects;
        this.user = new User(this.context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // Rows after the "---" entry are small, in whatever order the list draws them.
        small = Arrays.asList(objects).subList(0, position).contains("---");
            if (!objects[position].equals("---")) {
                if (!small) {
                    view = inflater.inflate(resource, parent, false);
                } else {
                    view = inflater.inflate(resource_small, parent, false);
                }
                ((TextView)view).setText(objects[position]);
            } else {
                view = inflater.inflate(R.layout.item_devider, parent, false);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        if (position == GrimoireFragment.ID || position == CharacterFragment.ID || position == ChecklistFragment.ID) {
            if (user.getBungieID() <= 0) {
                view = inflater.inflate(R.layout.empty, parent, false);
            }
        }
        return view;
    }
}

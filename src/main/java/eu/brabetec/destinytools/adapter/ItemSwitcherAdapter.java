/*
 * Renders each JSON item record as one list row, filling in a thumbnail, name, type, optional base
 * stat, location, stack count and equipped marker. getView reads the item at the given position.
 * It resolves the item's "location" either to the vault text (location "0") or to a description
 * built from the matching record in the character list. A missing required JSON key stops filling
 * the row at that point and logs the error, but the partly filled row is still returned.
 */
package eu.brabetec.destinytools.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item adapter for the ItemSwitcherFragment class
 */
public class ItemSwitcherAdapter extends ArrayAdapter {
    /**
     * Context
     */
    private Context context;
    /**
     * Resource id for an item view
     * @see eu.brabetec.destinytools.fragments.ItemSwitcherFragment
     */
    private int resource;
    /**
     * List of JSON objects for all items
     */
    private List<JSONObject> jObjects;
    /**
     * List of JSON objects for the character
     */
    private List<JSONObject> jCharacters;

    /**
     * Constructs the basic object
     * @param context current context
     * @param resource of the item
     * @param objects JSONObjects of items
     * @param characters JSONObjects of characters
     */
    public ItemSwitcherAdapter(Context context, int resource, List objects, List characters) {
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
        // The same list is also given to the superclass, so the row count comes from it and
        // getView indexes it by position.
        this.jObjects = objects;
        this.jCharacters = characters;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(resource, parent, false);

        JSONObject item = jObjects.get(position);
        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
        TextView tvName = (TextView) view.findViewById(R.id.tvName), tvType = (TextView) view.findViewById(R.id.tvType), tvVal = (TextView) view.findViewById(R.id.tvVal), tvLocation = (TextView) view.findViewById(R.id.tvLocation), tvEquiped = (TextView) view.findViewById(R.id.tvEquiped);
        try {
            // The icon value is treated as a path and appended to the fixed image host prefix
            // before it is downloaded into the thumbnail.
            Downloader.downloadImage(context, "https://www.bungie.net/" + item.getString("icon"), ivThumbnail, 3600);

            tvName.setText(item.getString("itemName"));
            tvType.setText(item.getString("itemTypeName"));

            // baseStatValue is optional; rows without it hide the value text entirely instead of
            // showing an empty field.
            if (item.has("baseStatValue")) {
                tvVal.setText(item.getString("baseStatValue"));
            } else {
                tvVal.setVisibility(View.GONE);
            }


            if (item.getString("location").equals("0")) {
                tvLocation.setText(context.getResources().getString(R.string.itemswitcher_vault));
            } else {
                // The loop does not stop at the first character whose id equals the location, so
                // with duplicate ids the last one wins; with no match the location text stays as
                // the layout sets it.
                for (JSONObject jCharacter : jCharacters) {
                    if (jCharacter.getString("id").equals(item.getString("location"))) {
                        // Example: class Hunter, level 20, race Human, gender Male gives "Hunter,
                        // Level 20, Human (Male)".
                        tvLocation.setText(jCharacter.getString("class") + ", Level " + jCharacter.getInt("level") + ", " + jCharacter.getString("race") + " (" + jCharacter.getString("gender") + ")");
                    }
                }
            }

            // The count view is shown only for stacks larger than one, e.g. stackSize 5 shows "5";
            // single items leave it as the layout sets it.
            if (item.getInt("stackSize") > 1) {
                TextView tvCount = (TextView) view.findViewById(R.id.tvCount);
                tvCount.setText(String.valueOf(item.getInt("stackSize")));
                tvCount.setVisibility(View.VISIBLE);
            }

            // Only a status of exactly 1 marks the item as equipped.
            if (item.getInt("status") == 1) {
                tvEquiped.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            Log.e("custom", e.getMessage());
        }

        return view;
    }
}

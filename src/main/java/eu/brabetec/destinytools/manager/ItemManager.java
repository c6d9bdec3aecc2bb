/*
 * Shows item detail popups. The first overload fetches an item's JSON by hash behind a progress
 * dialog. The second builds a card view from that JSON and adds it to a given RelativeLayout.
 * Every card added is recorded in a shared static list, and the static isShown flag tracks whether
 * a card is on screen. The layout from the most recent render call is kept statically, so hide()
 * removes the recorded cards from that layout. Tapping the overlay removes a single card.
 */
package eu.brabetec.destinytools.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.brabetec.destinytools.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemManager {
    /**
     * Layout last passed to the JSON overload of showItem; hide() uses it. It is stored even when
     * the response is not rendered, and stays null until that overload has run once.
     */
    private static RelativeLayout layout;
    /**
     * Set true when a card is added, and false when the overlay removes a card or hide() runs.
     */
    public static boolean isShown = false;
    /**
     * Cards currently added by showItem, in the order they were shown; the overlay handler removes
     * single entries and hide() empties it.
     */
    private static List<View> views = new ArrayList<>();

    /**
     * Sends the item hash and the device language code as POST fields to the "item" endpoint. The
     * progress dialog is dismissed on both success and failure. On success the response goes to
     * the JSON overload; on failure nothing is shown.
     */
    public static void showItem(final Context context, String itemHash, final RelativeLayout layout){
        final ProgressDialog dialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading));

        List<NameValuePair> post = new ArrayList<>();
        post.add(new BasicNameValuePair("itemHash", itemHash));
        post.add(new BasicNameValuePair("lc", Locale.getDefault().getLanguage()));

        Downloader.download(context, "item", post, new Downloader.DownloadAllListener() {
            @Override
            public void completed(JSONObject json) throws JSONException {
                dialog.dismiss();
                showItem(context, json, layout);
            }

            @Override
            public void failed() {
                dialog.dismiss();
            }
        });

    }

    /**
     * Builds one item card from the response; a response without "itemName" is ignored apart from
     * remembering the layout. Fields are read with getString and getInt, so a missing required key
     * such as itemTypeName or tierType throws JSONException to the caller.
     */
    public static void showItem(final Context context, JSONObject json, final RelativeLayout layout) throws JSONException {
        ItemManager.layout = layout;
        if(json.has("itemName")){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.dialog_item, layout, false);
            final TextView tvName = (TextView) view.findViewById(R.id.tvName);
            final TextView tvItemType = (TextView) view.findViewById(R.id.tvItemType);
            TextView tvTierType = (TextView) view.findViewById(R.id.tvTierType);
            TextView tvRequiredLevel = (TextView) view.findViewById(R.id.tvRequiredLevel);
            TextView tvBaseStatValue = (TextView) view.findViewById(R.id.tvBaseStatValue);
            TextView tvBaseStatName = (TextView) view.findViewById(R.id.tvBaseStatName);
            TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);
            RelativeLayout rlHead = (RelativeLayout) view.findViewById(R.id.rlHead);
            RelativeLayout rlBaseStat = (RelativeLayout) view.findViewById(R.id.rlBaseStat);
            LinearLayout llStatNames = (LinearLayout) view.findViewById(R.id.llStatNames);
            LinearLayout llStatValues = (LinearLayout) view.findViewById(R.id.llStatValues);
            LinearLayout llPerks = (LinearLayout) view.findViewById(R.id.llPerks);

            tvName.setText(json.getString("itemName").toUpperCase());
            tvItemType.setText(json.getString("itemTypeName"));
            tvTierType.setText(json.getString("tierTypeName"));
            // A level of 0 or below hides the line; a level of 20 is formatted into the
            // item_requires string.
            if(json.getInt("requiredLevel") > 0) tvRequiredLevel.setText(String.format(context.getResources().getString(R.string.item_requires), json.getInt("requiredLevel")));
            else tvRequiredLevel.setVisibility(View.GONE);

            // The base stat block shows only for a positive value, and baseStatName is then also
            // required.
            if(json.has("baseStatValue") && json.getInt("baseStatValue") > 0) {
                view.findViewById(R.id.rlBaseStat).setVisibility(View.VISIBLE);
                tvBaseStatValue.setText(String.valueOf(json.getInt("baseStatValue")));
                tvBaseStatName.setText(json.getString("baseStatName").toUpperCase());
            }

            // org.json returns the text "null" for a JSON null, so this comparison skips null
            // descriptions as well as absent ones.
            if(json.has("itemDescription") && !json.getString("itemDescription").equals("null")) {
                tvDescription.setText(json.getString("itemDescription"));
            }

            // tierType is used as an index into both colour arrays. An entry without a resource
            // falls back to the basic colour for the header and black for the text. Both arrays
            // are recycled once read.
            TypedArray ta = context.getResources().obtainTypedArray(R.array.tier_colors);
            TypedArray tat = context.getResources().obtainTypedArray(R.array.tier_text_colors);
            rlHead.setBackgroundColor(context.getResources().getColor(ta.getResourceId(json.getInt("tierType"), R.color.basic)));
            tvName.setTextColor(context.getResources().getColor(tat.getResourceId(json.getInt("tierType"), android.R.color.black)));
            tvItemType.setTextColor(context.getResources().getColor(tat.getResourceId(json.getInt("tierType"), android.R.color.black)));
            tvTierType.setTextColor(context.getResources().getColor(tat.getResourceId(json.getInt("tierType"), android.R.color.black)));
            ta.recycle();
            tat.recycle();

            if(json.has("damageType")) {
                ImageView ivDamageType = (ImageView) view.findViewById(R.id.ivDamageType);
                view.findViewById(R.id.rlDamageType).setVisibility(View.VISIBLE);

                // White stays for any damage type other than VOID, SOLAR or ARC, and the base stat
                // text takes this colour.
                int color = android.R.color.white;

                if(json.getString("damageType").equals("VOID")){
                    color = R.color.damagetype_void;
                    ivDamageType.setBackgroundResource(R.drawable.damagetype_void);
                }
                if(json.getString("damageType").equals("SOLAR")){
                    color = R.color.damagetype_solar;
                    ivDamageType.setBackgroundResource(R.drawable.damagetype_solar);
                }
                if(json.getString("damageType").equals("ARC")){
                    color = R.color.damagetype_arc;
                    ivDamageType.setBackgroundResource(R.drawable.damagetype_arc);
                }

                tvBaseStatValue.setTextColor(context.getResources().getColor(color));
                tvBaseStatName.setTextColor(context.getResources().getColor(color));

                // The icon path from the response is appended to the site's base URL and loaded
                // into the same image view that got the local drawable.
                Downloader.downloadImage(context, "https://www.bungie.net/" + json.getString("damageTypeIcon"), ivDamageType, 1440);
            }

            /* Stats */
            if(json.has("stats") && json.getJSONArray("stats").length() > 0){
                // Stats are laid out in two parallel columns, names in llStatNames and values in
                // llStatValues. Rows share a 25dp height and a 5dp bottom margin so each name
                // lines up with its value.
                view.findViewById(R.id.vHrStats).setVisibility(View.VISIBLE);

                JSONArray jStats = json.getJSONArray("stats");
                for (int i = 0; i < jStats.length(); i++){
                    JSONObject jStat = jStats.getJSONObject(i);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Display.pxFromDp(context, 25));
                    params.bottomMargin = (int) Display.pxFromDp(context, 5);

                    // A stat with an icon becomes a single row of icon, name and " + value" in the
                    // names column only. It adds nothing to the values column and does not use the
                    // shared row params.
                    if(jStat.has("icon")){
                        LinearLayout llStat = new LinearLayout(context);
                        llStat.setOrientation(LinearLayout.HORIZONTAL);
                        int padding = (int) Display.pxFromDp(context, 2);
                        llStat.setPadding(0, padding, 0, padding);

                        ImageView ivIcon = new ImageView(context);
                        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) Display.pxFromDp(context, 20), (int) Display.pxFromDp(context, 20));
                        iconParams.rightMargin = (int) Display.pxFromDp(context, 10);
                        ivIcon.setLayoutParams(iconParams);
                        Downloader.downloadImage(context, "https://www.bungie.net/" + jStat.getString("icon"), ivIcon, 1440);

                        TextView tvStatName = new TextView(context);
                        tvStatName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tvStatName.setText(jStat.getString("name"));
                        tvStatName.setTextColor(context.getResources().getColor(R.color.gray_light));

                        TextView tvStatValue = new TextView(context);
                        tvStatValue.setText(" + " + jStat.getString("value"));
                        tvStatValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tvStatValue.setTextColor(context.getResources().getColor(android.R.color.white));

                        llStat.addView(ivIcon);
                        llStat.addView(tvStatName);
                        llStat.addView(tvStatValue);

                        llStatNames.addView(llStat);
                    }else {
                        TextView tvStatName = new TextView(context);
                        tvStatName.setText(jStat.getString("name"));
                        tvStatName.setLayoutParams(params);
                        tvStatName.setTextColor(context.getResources().getColor(android.R.color.white));
                        // Names are right-aligned so they sit against the values column.
                        tvStatName.setGravity(Gravity.RIGHT);
                        llStatNames.addView(tvStatName);

                        // Numeric stats show the value as text; all others are drawn as a
                        // proportional bar.
                        if (jStat.getBoolean("numeric")) {
                            TextView tvStatValue = new TextView(context);
                            tvStatValue.setLayoutParams(params);
                            tvStatValue.setText(String.valueOf(jStat.getInt("value")));
                            tvStatValue.setTextColor(context.getResources().getColor(android.R.color.white));
                            llStatValues.addView(tvStatValue);
                        } else {
                            LinearLayout vEmpty = new LinearLayout(context);
                            vEmpty.setLayoutParams(params);
                            vEmpty.setBackgroundColor(context.getResources().getColor(R.color.stat_empty));
                            // The bar's weight sum is maxValue and the filled child's weight is
                            // value. For example, value 30 with maxValue 100 fills 30% of the
                            // width in stat_value and leaves the rest in stat_empty.
                            vEmpty.setWeightSum(jStat.getInt("maxValue"));

                            View vStat = new View(context);
                            vStat.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, jStat.getInt("value")));
                            vStat.setBackgroundColor(context.getResources().getColor(R.color.stat_value));

                            vEmpty.addView(vStat);

                            llStatValues.addView(vEmpty);
                        }
                    }
                }
            }

            /* Perks */
            if(json.has("perks") && json.getJSONArray("perks").length() > 0){
                // Each perk becomes a row holding a 48dp icon with 5dp padding, followed by its
                // description.
                view.findViewById(R.id.vHrPerks).setVisibility(View.VISIBLE);

                JSONArray jPerks = json.getJSONArray("perks");
                for (int i = 0; i < jPerks.length(); i++){
                    JSONObject jPerk = jPerks.getJSONObject(i);
                    LinearLayout llPerk = new LinearLayout(context);
                    llPerk.setOrientation(LinearLayout.HORIZONTAL);

                    ImageView ivIcon = new ImageView(context);
                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) Display.pxFromDp(context, 48), (int) Display.pxFromDp(context, 48));
                    iconParams.rightMargin = (int) Display.pxFromDp(context, 10);
                    ivIcon.setLayoutParams(iconParams);
                    int padding = (int) Display.pxFromDp(context, 5);
                    ivIcon.setPadding(padding, padding, padding, padding);
                    Downloader.downloadImage(context, "https://www.bungie.net/" + jPerk.getString("icon"), ivIcon, 1440);


                    TextView tvPerkDescription = new TextView(context);
                    tvPerkDescription.setText(jPerk.getString("description"));
                    tvPerkDescription.setTextColor(context.getResources().getColor(android.R.color.white));

                    // Disabled perks are drawn at half opacity; a missing "disabled" key counts as
                    // enabled.
                    if(jPerk.has("disabled") && jPerk.getBoolean("disabled")){
                        tvPerkDescription.setAlpha(0.5f);
                        ivIcon.setAlpha(0.5f);
                    }

                    llPerk.addView(ivIcon);
                    llPerk.addView(tvPerkDescription);

                    llPerks.addView(llPerk);
                }
            }

            layout.addView(view);
            isShown = true;

            // An empty handler makes the popup consume taps, so they are not taken as taps on the
            // overlay that closes the card.
            layout.findViewById(R.id.llPopup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            layout.findViewById(R.id.vOverlay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes only this card and its list entry; other stacked cards stay.
                    layout.removeView(view);
                    views.remove(view);
                    isShown = false;
                }
            });
            views.add(view);
        }
    }

    /**
     * Removes every recorded card from the stored layout and resets the flag. The list is cleared
     * after the loop, not inside it, so the iteration is not disturbed. With an empty list it only
     * resets the flag, so a null layout is never touched.
     */
    public static void hide(){
        for(View view : views){
            layout.removeView(view);
        }
        views.clear();
        isShown = false;
    }
}

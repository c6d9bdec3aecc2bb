/*
 * Lists items from the "xur" endpoint in a ListView, sending the type name, the mode and the
 * device's language code. The request is built in onCreateView, so callers must call setType,
 * setMode and setFragment before the view is created. Mode 0 shows the current items, and taps
 * open an item only when the server allows it; mode 1 lets admins multi-select from all items with
 * the current ones preselected; mode 2 lets admins multi-select from all items. For admins, mode 0
 * also switches the parent XurFragment's edit and add actions, and getAdapter hands the parent the
 * adapter once the response has been handled.
 */
package eu.brabetec.destinytools.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.adapter.ItemAdapter;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.ItemManager;
import eu.brabetec.destinytools.manager.User;
import eu.brabetec.destinytools.objects.Item;
import eu.brabetec.destinytools.views.CircularProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XurItemFragment extends Fragment implements AdapterView.OnItemClickListener{

    /**
     * Indices into types, whose order "gear", "upgrade", "rarity" they must keep.
     */
    public static int GEAR=0, UPGRADES=1, RARITIES=2;

    private Context context;
    private User user;

    private ListView lvItems;
    private CircularProgress cpLoading;
    private ItemAdapter adapter;

    /**
     * Index into types, so only 0 to 2 are valid.
     */
    private int type=0;
    private List<Item> items=new ArrayList<>();

    private String[] types={"gear","upgrade","rarity"};

    /**
     * Picks which branch of the response handler runs: 0 current items, 1 edit selection, 2 full
     * list.
     */
    private int mode=0;

    /**
     * Set from "clickitems" only in mode 0, the only branch that attaches the click listener.
     */
    private boolean clickable=false;

    /**
     * Used only in the admin branches of mode 0, so it must be set before the response arrives
     * there.
     */
    private XurFragment fragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view=inflater.inflate(R.layout.fragment_xur_item,container,false);

        context=getActivity();
        user=new User(context);
        lvItems=(ListView)view.findViewById(R.id.lvXurItems);
        cpLoading=(CircularProgress)view.findViewById(R.id.cpLoading);

        List<NameValuePair> post=new ArrayList<>();
        post.add(new BasicNameValuePair("type",types[type]));
        post.add(new BasicNameValuePair("mode",""+mode));
        // Only the language part of the default locale is sent.
        post.add(new BasicNameValuePair("lc",Locale.getDefault().getLanguage()));

        Downloader.download(context, "xur", post, new Downloader.DownloadListener() {
            @Override
            public void completed(JSONObject json) throws JSONException {
                // A view made again loads the list anew.
                items.clear();
                if(mode==0){
                    if(json.getBoolean("xur")) {
                        // "to" is compared with the current time in seconds; e.g. to=1000 at 1500
                        // s shows tvNoXur, and the item list is still filled below.
                        if (json.getInt("to")<(System.currentTimeMillis()/1000d))
                            view.findViewById(R.id.tvNoXur).setVisibility(View.VISIBLE);

                        JSONArray jItems=json.getJSONArray("items");
                        for(int i=0; i<jItems.length(); i++){
                            JSONObject jItem=jItems.getJSONObject(i);

                            Item item=new Item();
                            item.setId(jItem.getString("id"));
                            item.setName(jItem.getString("name"));
                            item.setPrice(jItem.getInt("price"));
                            item.setType(jItem.getString("type"));
                            // Mode 0 reads the icon from "icon", while modes 1 and 2 read "image".
                            item.setImage(jItem.getString("icon"));
                            item.setAmount(jItem.getInt("count"));

                            items.add(item);
                        }

                        adapter=new ItemAdapter(getActivity(),R.layout.item_item,items);

                        lvItems.setAdapter(adapter);

                        clickable=json.getBoolean("clickitems");

                        // The listener is attached only here, so in modes 1 and 2 taps do nothing.
                        lvItems.setOnItemClickListener(XurItemFragment.this);

                        if(user.getGroup()==User.GROUP_ADMIN){
                            fragment.showEdit(true);
                            fragment.showAdd(false);
                        }
                    } else {
                        view.findViewById(R.id.tvNoXur).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.tvInfoManuelly).setVisibility(View.VISIBLE);

                        if(user.getGroup()==User.GROUP_ADMIN) {
                            fragment.showAdd(true);
                            fragment.showEdit(false);
                        }
                    }
                } else if(mode==1){
                    // Non-admins in mode 1 get no list, only the spinner hidden.
                    if(json.getBoolean("xur") && user.getGroup()==User.GROUP_ADMIN){
                        JSONArray jItems=json.getJSONArray("allItems");
                        for(int i=0; i<jItems.length(); i++){
                            JSONObject jItem=jItems.getJSONObject(i);

                            Item item =new Item();
                            item.setId(jItem.getString("id"));
                            item.setName(jItem.getString("name"));
                            item.setPrice(jItem.getInt("price"));
                            item.setType(jItem.getString("type"));
                            item.setImage(jItem.getString("image"));
                            item.setAmount(jItem.getInt("count"));

                            items.add(item);
                        }

                        adapter=new ItemAdapter(getActivity(),R.layout.item_item, items);

                        adapter.setMultiselect(true);

                        // Each currently offered item is marked selected in the adapter by its id.
                        List<Item> selectedItems=new ArrayList<>();
                        JSONArray jSelectedItems=json.getJSONArray("items");
                        for(int i=0; i<jSelectedItems.length(); i++){
                            JSONObject jItem=jSelectedItems.getJSONObject(i);

                            Item item =new Item();
                            item.setId(jItem.getString("id"));
                            item.setName(jItem.getString("name"));
                            item.setPrice(jItem.getInt("price"));
                            item.setType(jItem.getString("type"));
                            item.setImage(jItem.getString("image"));
                            item.setAmount(jItem.getInt("count"));

                            selectedItems.add(item);

                            adapter.select(item.getId());
                        }

                        lvItems.setAdapter(adapter);
                    } else if(!json.getBoolean("xur"))
                        view.findViewById(R.id.tvNoXur).setVisibility(View.VISIBLE);
                } else if(mode==2){
                    // Unlike mode 1, this branch does not check "xur".
                    if(user.getGroup()==User.GROUP_ADMIN) {
                        JSONArray jItems=json.getJSONArray("allItems");
                        for(int i=0; i<jItems.length(); i++){
                            JSONObject jItem=jItems.getJSONObject(i);

                            Item item=new Item();
                            item.setId(jItem.getString("id"));
                            item.setName(jItem.getString("name"));
                            item.setPrice(jItem.getInt("price"));
                            item.setType(jItem.getString("type"));
                            item.setImage(jItem.getString("image"));
                            item.setAmount(jItem.getInt("count"));

                            items.add(item);
                        }

                        adapter=new ItemAdapter(getActivity(),R.layout.item_item, items);

                        adapter.setMultiselect(true);

                        lvItems.setAdapter(adapter);
                    }
                }
                // Reached after any mode's branch unless a JSON read throws first.
                cpLoading.setVisibility(View.GONE);
            }
        });

        return view;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMode(int mode) {
        this.mode=mode;
    }

    /**
     * Null until a response has built an adapter, and never set in mode 1 or 2 for non-admins.
     */
    public ItemAdapter getAdapter(){
        return adapter;
    }

    public void setFragment(XurFragment fragment){
        this.fragment=fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(clickable){
            // Position maps straight into items because the adapter was built on the same list.
            Item item=items.get(position);

            // Opens the item by id in the activity's main frame; the cast requires the host to be
            // MainActivity.
            ItemManager.showItem(context, item.getId(), ((MainActivity)context).getMainFrame());
        } else
            Toast.makeText(context,context.getResources().getString(R.string.xur_clickable), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Downloader.onDestroy();
    }
}

/*
 * Loads the current user's contacts with the "contacts" request and lists them, or shows a
 * centered no-messages text when the reply's contacts array is empty. The admin flag is sent with
 * the request, so setAdmin only has an effect when it is called before onCreateView. The contacts
 * list is filled by the reply handler and shared by the adapter and onItemClick. A clicked
 * position therefore maps straight to its record, whose id opens the message screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.adapter.ContactAdapter;
import eu.brabetec.destinytools.manager.Display;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllContactsFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final int ID = 19;

    private Context context;
    private ContactAdapter adapter;
    private ListView lvContacts;
    private User user;
    private boolean admin = false;
    /**
     * Filled once per reply and never cleared, so the adapter and the click handler see the same
     * records at the same indexes.
     */
    private List<JSONObject> contacts = new ArrayList<JSONObject>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list, container, false);
        context = getActivity();
        user = new User(context);

        lvContacts = (ListView)view.findViewById(R.id.lvList);
        lvContacts.setOnItemClickListener(this);
        lvContacts.setDividerHeight((int)Display.pxFromDp(context, 1));

        List<NameValuePair> post = new ArrayList<>();
        post.add(new BasicNameValuePair("userid", String.valueOf(user.getId())));
        post.add(new BasicNameValuePair("admin", String.valueOf(admin)));
        Downloader.download(context, "contacts", post, new Downloader.DownloadListener() {
            @Override
            public void completed(JSONObject json) throws JSONException {
                // The loading indicator is hidden as soon as a reply is handled, before the list
                // or the empty text is shown.
                view.findViewById(R.id.cpLoading).setVisibility(View.GONE);
                JSONArray jContacts = json.getJSONArray("contacts");
                if (jContacts.length() > 0) {
                    for (int i = 0; i < jContacts.length(); i++) {
                        contacts.add(jContacts.getJSONObject(i));
                    }
                    adapter = new ContactAdapter(context, R.layout.item_contact, contacts);
                    lvContacts.setAdapter(adapter);
                } else {
                    TextView tv = new TextView(context);
                    tv.setText(context.getResources().getString(R.string.contact_nomessages));
                    // RelativeLayout parameters make the centering rule work only if the
                    // fragment_list root is a RelativeLayout.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    tv.setLayoutParams(params);
                    ((ViewGroup) view).addView(tv);
                }
            }
        });

        return view;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id string is parsed to an Integer and passed along with MessageFragment.ID. A
        // non-numeric id throws NumberFormatException, which is not a JSONException and so is not
        // caught here.
        JSONObject jContact = contacts.get(position);
        try {
            ((MainActivity)context).setFragment(MessageFragment.ID, Integer.valueOf(jContact.getString("id")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

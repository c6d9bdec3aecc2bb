/*
 * Shows one message thread and lets the user reply to it. On view creation the thread id set by
 * setMessage is posted to "message", and the returned JSON objects go into a MessageAdapter that
 * uses separate user and admin row layouts. Sending posts "reply", and on success asks
 * MainActivity to show this screen again with the same id, which reloads the thread. While the
 * fragment is resumed, a local RECEIVE broadcast whose "id" extra matches the thread triggers the
 * same reload. Back navigation opens AllContactsFragment with a flag derived from who wrote the
 * first message.
 */
package eu.brabetec.destinytools.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.adapter.MessageAdapter;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends Fragment implements View.OnClickListener {

    public final static int ID = 20;

    /**
     * Action of the local broadcasts handled by onEvent. Senders must include an int extra "id"
     * naming the thread.
     */
    public final static String RECEIVE = "eu.brabetec.destinytools.receive";

    private Context context;
    private List<JSONObject> messages = new ArrayList<>();

    private User user;
    /**
     * Stays 0 unless setMessage is called before onCreateView, because the load request reads it
     * only once, there.
     */
    private int id = 0;

    private ListView lvMessages;
    private MessageAdapter adapter;

    private EditText etMessage;
    private ImageView ivSend;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_message, container, false);
        context = getActivity();

        user = new User(context);

        lvMessages = (ListView) view.findViewById(R.id.lvMessages);
        etMessage = (EditText) view.findViewById(R.id.etMessage);
        ivSend = (ImageView) view.findViewById(R.id.ivSend);
        ivSend.setOnClickListener(this);

        List<NameValuePair> post = new ArrayList<>();
        post.add(new BasicNameValuePair("userid", String.valueOf(user.getId())));
        post.add(new BasicNameValuePair("message", String.valueOf(id)));
        Downloader.download(context, "message", post, new Downloader.DownloadListener() {
            @Override
            public void completed(JSONObject json) throws JSONException {
                view.findViewById(R.id.cpLoading).setVisibility(View.GONE);
                JSONArray jMessages = json.getJSONArray("messages");
                // Messages are appended in the order the server returned them. The reply code
                // treats the last one as the newest.
                for(int i = 0; i < jMessages.length(); i++)
                    messages.add(jMessages.getJSONObject(i));
                adapter = new MessageAdapter(context, R.layout.item_message_user, R.layout.item_message_admin, messages);
                lvMessages.setAdapter(adapter);
                // The stored userid string is parsed and compared with the current user. If
                // someone else wrote the first message, their gamertag becomes the action bar
                // title.
                if(messages.size() > 0 && Integer.valueOf(messages.get(0).getString("userid")) != user.getId()) {
                    ((ActionBarActivity) context).getSupportActionBar().setTitle(messages.get(0).getString("gamertag"));
                }
            }
        });

        return view;
    }

    public void setMessage(int id) {
        this.id = id;
    }

    @Override
    public void onClick(View v) {
        // Text made only of whitespace is ignored, and nothing is sent.
        if(v.getId() == ivSend.getId() && etMessage.getText().toString().trim().length() > 0) {
            final ProgressDialog dialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading));
            List<NameValuePair> post = new ArrayList<>();
            post.add(new BasicNameValuePair("userid", String.valueOf(user.getId())));
            try {
                // Before the thread has loaded, the request itself is the message replied to.
                post.add(new BasicNameValuePair("msg", messages.isEmpty() ? String.valueOf(id) : messages.get(messages.size() - 1).getString("id")));
            } catch (JSONException e) {
                // If the last message has no "id", the "msg" field is left out and the reply is
                // still posted.
                e.printStackTrace();
            }
            post.add(new BasicNameValuePair("content", etMessage.getText().toString()));
            Downloader.download(context, "reply", post, new Downloader.DownloadListener() {
                @Override
                public void completed(JSONObject json) throws JSONException {
                    dialog.dismiss();
                    // On success the screen is rebuilt through MainActivity with the same id, so
                    // the thread is fetched again and includes the new reply.
                    if(json.getBoolean("succeeded")) {
                        ((MainActivity) context).setFragment(ID, id);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    public void onBackPressed() {
        // admin becomes true only when the first message's userid differs from the current user.
        // An empty list or an unreadable userid leaves it false.
        boolean admin = false;
        if(messages.size() > 0) {
            try {
                if (Integer.valueOf(messages.get(0).getString("userid")) != user.getId())
                    admin = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ((MainActivity) context).setFragment(AllContactsFragment.ID, admin);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered in onResume and unregistered in onPause. This keeps the two
        // calls paired and limits reloads to when the screen is in the foreground.
        IntentFilter f = new IntentFilter(MessageFragment.RECEIVE);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onEvent, f);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onEvent);
    }

    private BroadcastReceiver onEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent i) {
            // Broadcasts for other threads are ignored. A match rebuilds this screen to pull the
            // new message.
            if(i.getExtras().getInt("id") == id)
                ((MainActivity) context).setFragment(ID, id);
        }
    };
}

/*
 * Sends a contact message, made of a type chosen by spinner position, the message text, the user
 * id, an optional email and the device language, to the "contact" endpoint. It reports success or
 * failure with a toast and clears the form on success. Two rows open AllContactsFragment through
 * MainActivity.setFragment: the always-present row passes false, and an admin row, shown only to
 * users at group GROUP_MOD or higher, passes true.
 */
package eu.brabetec.destinytools.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;
import eu.brabetec.destinytools.manager.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends Fragment implements View.OnClickListener{
    public static final int ID = 11;
    private Context context;
    private EditText etMessage, etEmail;
    private Spinner spTypes;
    private Button bSend;
    private RelativeLayout rlAllMessages, rlAdmin;

    private User user;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        //Inits
        context = getActivity();
        user = new User(context);

        bSend = (Button) view.findViewById(R.id.bSend);
        etMessage = (EditText) view.findViewById(R.id.etMessage);
        etEmail = (EditText) view.findViewById(R.id.etEmail);
        spTypes = (Spinner) view.findViewById(R.id.spTypes);
        rlAllMessages = (RelativeLayout) view.findViewById(R.id.rlAllMessages);
        rlAdmin = (RelativeLayout) view.findViewById(R.id.rlAdmin);

        rlAllMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)context).setFragment(AllContactsFragment.ID, false);
            }
        });

        // Group levels are compared numerically, so any group at or above GROUP_MOD gets the admin
        // card and its listener. For lower groups the card keeps its layout visibility and gets no
        // listener.
        if(user.getGroup() >= User.GROUP_MOD){
            view.findViewById(R.id.cvAdmin).setVisibility(View.VISIBLE);
            rlAdmin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)context).setFragment(AllContactsFragment.ID, true);
                }
            });
        }

        //Listener
        bSend.setOnClickListener(this);

        return view;
    }

    public void onClick(View v)
    {
        // Messages that are empty or only whitespace are ignored, with no dialog and no request.
        // The text that is sent is the untrimmed original.
        if(v.getId() == bSend.getId() && etMessage.getText().toString().trim().length() > 0)
        {
            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setMessage(context.getResources().getString(R.string.contact_sending));
            dialog.show();

            List<NameValuePair> post = new ArrayList<>();
            // The server receives the spinner's index, not its label, so it depends on the order
            // of the spinner entries.
            post.add(new BasicNameValuePair("type", String.valueOf(spTypes.getSelectedItemPosition())));
            post.add(new BasicNameValuePair("message", etMessage.getText().toString()));
            post.add(new BasicNameValuePair("userid", user.getId()+""));
            // The email parameter is added only when the field is non-empty, so the server sees it
            // as absent rather than blank.
            if(etEmail.getText().toString().length() > 0) post.add(new BasicNameValuePair("email", etEmail.getText().toString()));
            post.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

            Downloader.download(context, "contact", post, new Downloader.DownloadListener() {
                @Override
                public void completed(JSONObject json) throws JSONException {
                    dialog.dismiss();
                    // Fields are cleared only on success, so after a failure the user can resend
                    // without retyping.
                    if(json.getBoolean("succeeded"))
                    {
                        Toast.makeText(context, context.getResources().getString(R.string.contact_succeeded), Toast.LENGTH_LONG).show();
                        etMessage.setText("");
                        etEmail.setText("");
                        spTypes.setSelection(0);
                    }
                    else Toast.makeText(context, context.getResources().getString(R.string.contact_failed), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Downloader.onDestroy();
    }

}

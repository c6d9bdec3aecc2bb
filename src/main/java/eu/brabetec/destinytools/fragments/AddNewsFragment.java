/*
 * Shows a form with English and German titles and contents plus a cover field. When the add button
 * is clicked, it posts all five values as the "addNews" request. The fields are looked up once in
 * onCreateView and read inside the click listener, so each click sends their current text. When
 * the server reports success, the host MainActivity switches to the home screen; otherwise nothing
 * changes on screen.
 */
package eu.brabetec.destinytools.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import eu.brabetec.destinytools.MainActivity;
import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Downloader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNewsFragment extends Fragment {
    public static final int ID = 14;

    private Context context;

    /**
     * All these variables are initialised in onCreateView
     */
    private EditText etTitleEnglish, etContentEnglish, etTitleGerman, etContentGerman, etCover;
    private Button bAdd;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_news, container, false);

        context = getActivity();

        etTitleEnglish = (EditText) view.findViewById(R.id.etTitleEnglish);
        etContentEnglish = (EditText) view.findViewById(R.id.etContentEnglish);
        etTitleGerman = (EditText) view.findViewById(R.id.etTitleGerman);
        etContentGerman = (EditText) view.findViewById(R.id.etContentGerman);
        etCover = (EditText) view.findViewById(R.id.etCover);
        bAdd = (Button) view.findViewById(R.id.bAdd);
        bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No field is checked before sending, so empty text is posted as an empty value.
                List<NameValuePair> post = new ArrayList<>();
                post.add(new BasicNameValuePair("title", etTitleEnglish.getText().toString()));
                post.add(new BasicNameValuePair("content", etContentEnglish.getText().toString()));
                post.add(new BasicNameValuePair("title_de", etTitleGerman.getText().toString()));
                post.add(new BasicNameValuePair("content_de", etContentGerman.getText().toString()));
                post.add(new BasicNameValuePair("cover", etCover.getText().toString()));
                Downloader.download(context, "addNews", post, new Downloader.DownloadListener() {
                    @Override
                    public void completed(JSONObject json) throws JSONException {
                        // getBoolean throws JSONException if succeeded is missing; completed
                        // declares that exception rather than catching it.
                        if (json.getBoolean("succeeded")) {
                            ((MainActivity)context).setFragment(HomeFragment.ID);
                        }
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This is the same Downloader teardown call that the other fragments make in their
        // onDestroy.
        Downloader.onDestroy();
    }
}

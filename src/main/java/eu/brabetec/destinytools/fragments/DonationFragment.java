/*
 * Shows the donation text in a TextView built in code, with no layout file. The 16 dp padding is
 * converted to pixels by Display.pxFromDp, e.g. 32 px on every side at density 2.
 */
package eu.brabetec.destinytools.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.Display;

/**
 * A plain screen with the donation text.
 */
public class DonationFragment extends Fragment {

    public static final int ID = 12;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView tvDonation = new TextView(getActivity());
        int padding = (int) Display.pxFromDp(getActivity(), 16);
        tvDonation.setPadding(padding, padding, padding, padding);
        tvDonation.setText(R.string.donation_text);
        return tvDonation;
    }
}

/*
 * Turns a list of message JSON records into chat rows. For each message it picks one of two
 * layouts by comparing the sender with the current user, the user's group and the sender of the
 * first message. Each row shows the HTML content with clickable links, a localized timestamp built
 * from epoch seconds, and a seen or pending state when the record carries a seen flag. The User
 * object is built once in the constructor and read on every getView call.
 */
package eu.brabetec.destinytools.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.brabetec.destinytools.R;
import eu.brabetec.destinytools.manager.User;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter to display messages in MessageFragment
 */
public class MessageAdapter extends ArrayAdapter<JSONObject> {
    /**
     * The current context
     */
    private Context context;
    /**
     * The view id for messages of this user
     * @see eu.brabetec.destinytools.fragments.MessageFragment
     */
    private int resource;
    /**
     * The view id for messages of the other party
     * @see eu.brabetec.destinytools.fragments.MessageFragment
     */
    private int resource_admin;
    /**
     * List of all existing messages
     */
    private List<JSONObject> objects;
    /**
     * Used to check, if a message is from this user
     */
    private User user;

    /**
     * Initializes the adapter
     * @param context current context
     * @param resource view id for messages of this user
     * @param resource_admin view id for messages of the other party
     * @param objects list of all existing messages
     */
    public MessageAdapter(Context context, int resource, int resource_admin, List<JSONObject> objects) {
        // The list goes to the superclass, which supplies the row count, and is also kept here so
        // getView and the first-sender check can read it by index.
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
        this.resource_admin = resource_admin;
        this.objects = objects;
        this.user = new User(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = new View(context);

        JSONObject jMessage = objects.get(position);
        try {
            // A message uses the other-party layout when it is not from this user and either the
            // user's group is below User.GROUP_MOD or its sender is the first message's sender.
            // Every other message uses the own layout, including every own message. So for a
            // moderator, messages from anyone except this user and the first sender appear on the
            // own side.
            if (Integer.valueOf(jMessage.getString("userid")) != user.getId() && (user.getGroup() < User.GROUP_MOD || jMessage.getString("userid").equals(objects.get(0).getString("userid")))) {
                view = inflater.inflate(resource_admin, parent, false);
            } else {
                view = inflater.inflate(resource, parent, false);
            }

            TextView tvContent = (TextView) view.findViewById(R.id.tvContent), tvTime = (TextView) view.findViewById(R.id.tvTime), tvState = (TextView) view.findViewById(R.id.tvState);

            Calendar cal = Calendar.getInstance();
            // The timestamp is in seconds, so it is multiplied by 1000 to get the milliseconds
            // Calendar expects.
            cal.setTimeInMillis((Long.valueOf(jMessage.getString("timestamp")) * 1000));

            String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
            if (day.length() == 1) {
                day = "0" + day;
            }

            String suffix = "th";
            // The suffix is chosen from the padded day string, e.g. 2 becomes "02" and then
            // "02nd", 21 becomes "21st", and 12 stays "12th".
            if (day.equals("01") || day.equals("21") || day.equals("31")) {
                suffix = "st";
            }
            if (day.equals("02") || day.equals("22")) {
                suffix = "nd";
            }
            if (day.equals("03") || day.equals("23")) {
                suffix = "rd";
            }
            // German locales drop the suffix and, below, also get German month names; every other
            // language gets English month names.
            if (Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
                suffix = "";
            }

            Locale l = Locale.ENGLISH;
            if (Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
                l = Locale.GERMAN;
            }

            String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
            if (hour.length() < 2) {
                hour = "0" + hour;
            }

            String minute = String.valueOf(cal.get(Calendar.MINUTE));
            if (minute.length() < 2) {
                minute = "0" + minute;
            }

            // R.string.time receives the month name, the day with its suffix, a two-digit hour and
            // a two-digit minute; e.g. 9:05 on the 3rd passes "03rd", "09" and "05".
            tvTime.setText(String.format(context.getResources().getString(R.string.time), new DateFormatSymbols(l).getMonths()[cal.get(Calendar.MONTH)], day + suffix, hour, minute));

            tvContent.setText(Html.fromHtml(jMessage.getString("content")));
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());

            // Records without a seen key leave the state text as the layout sets it.
            if (jMessage.has("seen")) {
                if (jMessage.getBoolean("seen")) {
                    tvState.setText(context.getResources().getString(R.string.contact_state_seen));
                } else {
                    tvState.setText(context.getResources().getString(R.string.contact_state_pending));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }
}

/*
 * Lists each saved community preference from the shared SametimePreferences instance, followed by
 * one extra last row that offers to add a community. Rows are recycled through a ViewHolder, and
 * every row's checkbox shares one change listener. Each bind sets the checkbox id to the row
 * position, which is how that position reaches the shared listener. The count and the entries are
 * read from the preferences on every call, so a redraw shows their current state.
 */
package app.prefs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.ManageCommunityPreference;

import app.session.CommunityPreference;
import app.session.SametimePreferences;
import text.bidi.BidiTextHelper;

/**
 * List view adapter class which shows a list of available
 * community preferences, followed by a row for adding one.
 */
public class CommunityListAdapter extends BaseAdapter {

    public static class ViewHolder {
        public CheckBox activated;
        public ImageView icon; // community icon;
        public TextView name; // community name.
        public TextView summary; // user name or server URL
    }

    public final LayoutInflater inflater;
    public final SametimePreferences prefs;
    public final ManageCommunityPreference listener;

    public CommunityListAdapter(Context context, ManageCommunityPreference listener) {
        inflater = LayoutInflater.from(context);
        prefs = SametimePreferences.getInstance();
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Positions 0 to n-1 are communities and position n is the add row; with no communities
        // the add row is the only row.
        return prefs.getCommunityCount() + 1/*add*/;
    }

    @Override
    public Object getItem(int position) {
        // The item is just the position as an Integer, and callers look the community up in the
        // preferences themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.manage_community_pref_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.activated = (CheckBox) view.findViewById(R.id.community_activated);
            viewHolder.icon = (ImageView) view.findViewById(R.id.community_icon);
            viewHolder.name = (TextView) view.findViewById(R.id.community_name);
            viewHolder.summary = (TextView) view.findViewById(R.id.community_summary);
            // The listener is attached once, when the row is created; a recycled row keeps it, and
            // only the checkbox's id and state change on each bind.
            viewHolder.activated.setOnCheckedChangeListener(listener);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The last position is the add row: with two communities getCount is 3, so position 2
        // shows the add label and icon, with the checkbox and summary hidden.
        if (position == (getCount() - 1)) {
            viewHolder.activated.setVisibility(View.GONE);
            // The id is still set on the hidden checkbox, so a recycled checkbox does not keep the
            // position of the row it came from.
            viewHolder.activated.setId(position);
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.name.setText(R.string.MSG_ADD_COMMUNITY_PREF);
            viewHolder.summary.setVisibility(View.GONE);
        } else {
            CommunityPreference commPref = prefs.getCommunity(position);
            BidiTextHelper bidiHelper = SametimeApplication.getBidiTextHelper();
            viewHolder.activated.setVisibility(View.VISIBLE);
            viewHolder.activated.setId(position);
            // Because the listener is already attached, setChecked calls it whenever the recycled
            // checkbox's state changes. Only the active community, compared by reference, is shown
            // checked.
            viewHolder.activated.setChecked(commPref == prefs.getActiveCommunity());
            viewHolder.icon.setVisibility(View.GONE);
            viewHolder.name.setText(commPref.getCommunityName()); bidiHelper.applyCurrentDirection(viewHolder.name, true);
            // Cloud communities show the user name, formatted for the current text direction;
            // other communities show the raw server URL.
            viewHolder.summary.setText(commPref.isCloudCommunity() ?
                                 bidiHelper.formatCurrent(commPref.getUserName()) :
                                 commPref.getServerUrl());
            viewHolder.summary.setVisibility(View.VISIBLE);
        }
        return view;
    }

}

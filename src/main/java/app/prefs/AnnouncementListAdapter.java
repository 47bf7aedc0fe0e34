/*
 * Feeds a list view with one row per person, each showing the person's name and status bitmap.
 * fillGroup replaces the backing list wholesale. getView inflates a row on first use, keeps its
 * label and icon views in a holder stored as the view tag, and reuses them when the list recycles
 * the row. Nothing here calls notifyDataSetChanged, so whoever refills the list must trigger the
 * redraw.
 */
package app.prefs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.listeners.Person;
import app.log.AppLogger;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnnouncementListAdapter extends BaseAdapter {
    public final List items = new ArrayList();
    public final LayoutInflater inflater;

    public AnnouncementListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Clears before adding, so repeated calls replace the rows rather than append to them.
     */
    public void fillGroup(Person[] people) {
        AppLogger.fine("AnnouncementListAdapter.fillGroup()");

        items.clear();
        Collections.addAll(items, people);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end yields null instead of throwing.
        return position < items.size() ? (Person) items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AnnouncementRowHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.announcement_row, parent, false);
            holder = new AnnouncementRowHolder();
            holder.label = convertView.findViewById(R.id.announcementRow_label);
            holder.statusIcon = convertView.findViewById(R.id.announcementRow_statusIcon);
            // The action icon is hidden only when the row is inflated; recycled rows keep it
            // hidden because nothing here makes it visible again.
            convertView.findViewById(R.id.announcementRow_actionIcon).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (AnnouncementRowHolder) convertView.getTag();
        }
        // Name and icon are bound on every call, new or recycled, so a reused row never keeps the
        // previous person's text or bitmap.
        holder.label.setText(((Person) items.get(position)).getName());
        SametimeApplication.getBidiTextHelper().applyCurrentDirection(holder.label, true);
        holder.statusIcon.setImageBitmap(((Person) items.get(position)).getStatusIcon());
        return convertView;
    }

    public static class AnnouncementRowHolder {
        public TextView label;
        public ImageView statusIcon;
    }
}

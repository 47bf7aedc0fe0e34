/*
 * Supplies the rows of a list that shows the people in one group, each as a name with a status
 * icon and with the action icon hidden. setGroup swaps in the group's sorted people but does not
 * notify observers itself, so the caller has to call notifyDataSetChanged afterwards. getView
 * recycles rows through a ViewHolder kept in each row's tag.
 */
package app.prefs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;

import app.listeners.Group;
import app.listeners.Person;
import app.log.AppLogger;

/**
 * A list adapter implementation used to populate the announcement
 * contact selection view.  This adapter lists only the person
 * elements of a single group.
 */
public class AnnouncementListAdapter2 extends BaseAdapter
{
    public static class ViewHolder
    {
        public TextView label; // display name
        public ImageView actionIcon; // action icon
        public ImageView statusIcon; // status icon
    }

    public final LayoutInflater inflater;
    /**
     * Decoded once per adapter from a platform drawable and shown for any person whose status icon
     * is null.
     */
    public final Bitmap defaultIcon;
    /**
     * Never null: it starts empty and setGroup turns a null group into an empty array, so getCount
     * can read its length directly.
     */
    public Person[] persons;

    @SuppressWarnings("deprecation")
    public AnnouncementListAdapter2(Context context)
    {
        inflater = LayoutInflater.from(context);
        defaultIcon = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.star_on);
        persons = new Person[0];
    }

    /**
     * Set the group from which the announcement members should be listed.
     */
    public void setGroup(Group group)
    {
        AppLogger.fine("group = %s", group);
        persons = (group != null) ? group.getSortedPersons() : new Person[0];
    }

    @Override
    public int getCount()
    {
        return persons.length;
    }

    @Override
    public Object getItem(int position)
    {
        // A position at or past the end gives null, which getView's instanceof check then skips.
        return persons.length > position ? persons[position] : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder viewHolder;

        // Only new rows are inflated and have their children looked up; a recycled row reuses the
        // holder in its tag, so every recycled view must have been made here.
        if (view == null) {
            view = inflater.inflate(R.layout.announcement_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.label = (TextView) view.findViewById(R.id.announcementRow_label);
            viewHolder.actionIcon = (ImageView) view.findViewById(R.id.announcementRow_actionIcon);
            viewHolder.statusIcon = (ImageView) view.findViewById(R.id.announcementRow_statusIcon);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Object item = getItem(position);

        // For a null item nothing is bound, so a recycled row keeps whatever it showed before.
        if (item instanceof Person) {
            Person person = (Person) item;
            viewHolder.label.setText(person.getName());
            SametimeApplication.getBidiTextHelper().applyCurrentDirection(viewHolder.label, true);
            viewHolder.actionIcon.setVisibility(View.GONE);
            Bitmap statusIcon = person.getStatusIcon();

            viewHolder.statusIcon.setImageBitmap(statusIcon != null ? statusIcon : defaultIcon);
        }
        return view;
    }
}

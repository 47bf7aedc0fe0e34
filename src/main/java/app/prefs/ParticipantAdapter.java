/*
 * Shows a chat group's members as a contact list, appending the signed-in user and the chat's
 * typing persons after the entries the superclass loads. The typing persons are fetched from the
 * wrapped chat at construction and again on every loadContacts call, and bindContact colors rows
 * against that latest list. Tapping a Person for whom canCall is false raises a status event and
 * sends that person's id to the main screen, either by starting an activity or by a view switch,
 * depending on the host activity.
 */
package app.prefs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.ui.NwayParticipants;
import com.ibm.android.sametime.ui.SametimeMain;

import app.chat.ChatContentWrapper;
import app.listeners.Group;
import app.listeners.Person;
import app.listeners.TreeItem;
import app.session.SametimeSession;

import java.util.Collections;
import java.util.List;

/**
 * List adapter for showing lists of participants in a chat group.
 */
public class ParticipantAdapter extends ContactListAdapter implements AdapterView.OnItemClickListener
{
    /*
     * Data
     */
    public final ChatContentWrapper source;
    /**
     * Reassigned in loadContacts and read in bindContact; volatile so a reader sees the latest
     * reference.
     */
    public volatile List<TreeItem> participants;

    /*
     * View
     */
    public final int nameColor;
    public final int statusColor;
    /**
     * Used for both the name and the status text of rows whose contact is in participants.
     */
    public final int notRespondingColor;

    public ParticipantAdapter(Activity context,
                              Group parent,
                              ChatContentWrapper sourceGroup)
    {
        super(context, parent, true, false);

        this.participants = sourceGroup.getTypingPersons();
        // Sorts the list returned by the chat in place, using the natural ordering of TreeItem.
        Collections.sort(this.participants);

        this.source = sourceGroup;

        // Used to distinguish participants who are not responding
        Resources res = context.getResources();
        nameColor = res.getColor(R.color.contact_name);
        statusColor = res.getColor(R.color.contact_statusmsg);
        notRespondingColor = res.getColor(R.color.participant_not_respond);
    }

    @Override
    public TreeItem[] loadContacts()
    {
        TreeItem[] items = super.loadContacts();
        int personCount = items.length;

        // everyone needs to see themselves too
        SametimeSession session = SametimeSession.getCurrent();

        if (session != null)
        {
            Person self = session.getState();
            int i = 0;
            for (; i < items.length; i++)
            {
                // Identity comparison: the user counts as present only if the very same Person
                // object is already listed.
                if (items[i] == self) break;
            }
            // Worked example: with three loaded items and the user absent, the array grows to
            // four, with the user at index 3.
            if (i == items.length)
            {
                // not found
                TreeItem[] narr = new TreeItem[personCount+1];
                System.arraycopy(items, 0, narr, 0, personCount);
                narr[personCount] = self;
                personCount++;
                items = narr;
            }
        }

        /*
         * Add on existing typers.
         */
        this.participants = source.getTypingPersons();
        int typers = participants.size();

        // Typers go after the user, in sorted order; with four items so far and two typers the
        // result has six entries, the typers at indices 4 and 5.
        if (typers > 0) 
        {
            TreeItem[] narr = new TreeItem[personCount + typers];
            System.arraycopy(items, 0, narr, 0, personCount);
            Collections.sort(this.participants);

            for (TreeItem participant : this.participants)
            {
                narr[personCount] = participant;
                personCount++;
            }
            items = narr;
        }

        return items;
    }

    /**
     * When the user selects someone, pass that person on to the main activity.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id)
    {
        Object object = getItem(pos);

        if (object instanceof Person) 
        {
            Person person = (Person)object;

            // Only a Person for whom canCall returns false gets any action; other items and
            // callable persons are ignored.
            if (!person.canCall())
            {
                person.createStatusEvent();
                String personId = person.getId();

                // Hosts other than these two activities get only the status event.
                if (this.context instanceof NwayParticipants)
                {
                    Intent intent = new Intent(this.context, SametimeMain.getMainClass());
                    intent = intent.putExtra("com.ibm.android.sametime.PERSON_ID", personId);
                    intent = intent.putExtra("com.ibm.android.sametime.TARGET", 54);
                    this.context.startActivity(intent);
                }
                else if (this.context instanceof SametimeMain)
                {
                    Bundle b = new Bundle();
                    b.putInt("com.ibm.android.sametime.TARGET", 54);
                    b.putString("com.ibm.android.sametime.PERSON_ID", personId);
                    ((SametimeMain)this.context).handleViewSwitch(b);
                }
            }
        }
    }

    /**
     * Does nothing and does not call the superclass version.
     */
    @Override
    public void applyMargins(ViewHolder holder)
    {

    }

    @Override
    public void bindContact(ViewHolder holder, Person contact)
    {
        super.bindContact(holder, contact);

        // Distinguish contacts from participants who ommitted
        // to attend.
        if (!this.participants.contains(contact))
        {
            holder.label.setTextColor(nameColor);
            holder.status.setTextColor(statusColor);
        }
        else
        {
            holder.label.setTextColor(notRespondingColor);
            holder.status.setTextColor(notRespondingColor);
        }
    }

}

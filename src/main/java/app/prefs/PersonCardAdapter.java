/*
 * Shows a fixed three-row card of one person's e-mail, phone and location, and turns a tap on a
 * row into an action. getView fills each row from the Person by position and blanks both title and
 * value when the value is missing. onItemClick reads the value back from the tapped row's holder,
 * so a blank row does nothing when tapped. The mail and map rows start Android intents, while the
 * phone row places a call through CallUtils when a session exists and voice chat is allowed.
 */
package app.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ibm.android.sametime.R;

import app.log.AppLogger;
import app.device.AvCallUtils;
import app.device.CallUtils;
import app.device.HtmlUtils;
import app.listeners.Person;
import app.session.SametimeSession;

public class PersonCardAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
    public final Context context;
    public final Fragment fragment;
    public final LayoutInflater inflater;
    public final Person contact;
    /**
     * Row titles in row order: index 0 e-mail, 1 phone, 2 address; getView and onItemClick rely on
     * this order.
     */
    public final String[] labels;
    

    public PersonCardAdapter(Fragment fragment, Person contact)
    {
        this.context = fragment.getActivity();
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(this.context);
        
        Resources res = context.getResources();
        this.labels = new String[] { res.getString(R.string.LABEL_PERSONCARD_EMAIL),
                                     res.getString(R.string.LABEL_PERSONCARD_PHONE),
                                     res.getString(R.string.LABEL_PERSONCARD_ADDRESS), };

        this.contact = contact;
    }

    @Override
    public int getCount()
    {
        // Always three rows, even when the person has no data for some of them.
        return labels.length;
    }

    @Override
    public Object getItem(int i)
    {
        // No item objects are provided; row content comes from contact directly.
        return null;
    }
    
    @Override
    public long getItemId(int pos)
    {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        PersonCardHolder holder = null;

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.person_card, parent, false);

            holder = new PersonCardHolder();
            holder.title = (TextView)convertView.findViewById(R.id.personcard_title);
            holder.info = (TextView)convertView.findViewById(R.id.personcard_info);
            convertView.setTag(holder);
        }
        else
        {
            holder = (PersonCardHolder)convertView.getTag();
        }
        
        String s = null;
        
        // Rows: 0 = e-mail, 1 = phone, 2 = address
        if (contact != null)
        {
            if (pos == 0)
            {
                s = contact.getMailAddress();
            }
            else if (pos == 1)
            {
                s = contact.getPhone();
            }
            else if (pos == 2)
            {
                s = contact.getLocation();
            }
        }

        // An empty or null value yields a row with blank title and blank info, not a removed row.
        boolean have = (s!=null && s.length() > 0);

        holder.info.setText(have ? s : "");
        holder.title.setText(have ? labels[pos] : "");

        return convertView;
    }
    
    
    public static class PersonCardHolder
    {
        public TextView title;
        public TextView info;
    }

    /**
     * Start email link, call phone number or view in a maps program.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        PersonCardHolder holder = (PersonCardHolder)view.getTag();
        // The value is read from the displayed view rather than from contact, which works because
        // getView set it for this position.
        String s = holder.info.getText().toString();
        
        AppLogger.fine("PersonCardAdapter.onItemClick() String value = %s", s);

        if (HtmlUtils.hasNonWhitespace(s))
        {
            if (pos == 0)
            {
                this.context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + s)));
            }
            else if (pos == 1)
            {
                AppLogger.fine("Inside INDEX_PHONE of PersonCardApapter");
                
                SametimeSession session = SametimeSession.getCurrent();
                // Without a current session, or when voice chat is not allowed for this contact,
                // the tap is ignored.
                if (session != null && AvCallUtils.canVoiceChat(this.contact, session.getContext()))
                    CallUtils.startCallTo(this.contact, this.fragment);
            }
            else if (pos == 2)
            {
                // Worked example: a location of "Main St 5" becomes geo:0,0?q=Main%20St%205, a
                // search query rather than coordinates.
                this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(s))));
            }
        }        
    }

}

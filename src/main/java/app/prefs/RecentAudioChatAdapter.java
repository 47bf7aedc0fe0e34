package app.prefs;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;

import app.chat.MediaEntry;
import app.chat.Participant;
import app.common.DateFormats;
import app.device.BitmapUtils;
import app.listeners.Person;
import app.session.SametimePreferences;

import java.text.DateFormat;
import java.util.Date;

/**
 * Lists recent audio calls from a cursor. Each row shows a name, a time, an optional photo, a
 * direction icon and a type field.
 */
public class RecentAudioChatAdapter extends CursorAdapter
{
    public final Context context;
    public final DateFormat dateFormat;
    
    /*
     * User prefs.
     */
    public final boolean photosEnabled;
    
    /*
     *  Class to represent a holder for the views of a row.
     */
    public static class RecentAudioChatHolder
    {
        public TextView label;
        public TextView time;
        public TextView type;
        public ImageView photo;
        public ImageView status;
        public RelativeLayout frame;
    }


    public RecentAudioChatAdapter(Context context, Cursor c)
    {
        // autoRequery enabled
        super(context, c, true);
        this.context = context;

        // Both values are read once here. A change to the photo setting or the date format needs a
        // new adapter.
        photosEnabled = SametimePreferences.getInstance().isDisplayContactsPhoto();
        dateFormat = DateFormats.getDateTimeFormat(context);
    }

    
    /**
     * Fill an existing view with data from the given cursor.
     * Effectively this is a rebind procedure... we're simply updating the
     * label fields in a text row.  
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // The cursor is already at this row when CursorAdapter calls bindView().
        Participant entry = new MediaEntry(cursor);
        RecentAudioChatHolder holder = (RecentAudioChatHolder)view.getTag();
        
        // Set the label
        Person person = entry.getContact(); 
        // Falls back to the raw person ID when the contact is not resolved. Connected calls are
        // bold, others normal.
        holder.label.setText(person != null ? person.getName() : entry.getPersonId());
        holder.label.setTypeface(Typeface.DEFAULT, entry.isConnected() ? Typeface.BOLD : Typeface.NORMAL);
        
        // Set the timestamp
        holder.time.setText(this.dateFormat.format(new Date(entry.getTimestamp())));
        holder.time.setTextColor(context.getResources().getColor(entry.isConnected() ? R.color.RecentAudChatNorm : R.color.RecentAudChatFade));

        // Set the value for the photo per user preference
        // but also when the Person entry is resolved
        if (this.photosEnabled && person != null)
        {
            holder.photo.setImageDrawable(BitmapUtils.createContactDrawable(this.context, person, 9)); 
            holder.photo.setVisibility(View.VISIBLE);
            holder.frame.setVisibility(View.VISIBLE);
        }
        else
        {
            // A recycled row may still hold the previous photo, so the image and background are
            // cleared, not only hidden.
            holder.photo.setImageBitmap(null);
            holder.photo.setBackgroundResource(0);
            holder.photo.setVisibility(View.GONE);
            holder.frame.setVisibility(View.GONE);  // hide frame along with photoview
        }

        // Not incoming shows outgoing. Incoming and connected shows incoming. Incoming but not
        // connected stays missed.
        int drawable = R.drawable.ic_av_list_missed;

        if (!entry.isIncoming())
            drawable = R.drawable.ic_av_list_outgoing;
        else if (entry.isConnected())
            drawable = R.drawable.ic_av_list_incoming;

        holder.status.setImageResource(drawable);
        // Cleared on every bind, so a recycled row never keeps an earlier row's type text.
        holder.type.setText("");
    }

    
    /**
     * Return the ID of a given item in the list given the current cursor.
     */
    @Override
    public long getItemId(int pos)
    {
        // Uses super.getItem(), which yields the Cursor, because this class's getItem() returns an
        // entry instead. Column 0 is taken as the ID, and an unreachable position gives 0.
        Cursor cursor = (Cursor)super.getItem(pos);
        return cursor != null && cursor.moveToPosition(pos) ? 
               cursor.getLong(0) : 0L;
    }


    /**
     * Construct a new view.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Create a simple view
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.recent_audio_chat_view_row, parent, false);

        // Configure the view holder to streamline binding.
        RecentAudioChatHolder holder = new RecentAudioChatHolder();
        holder.label = (TextView)view.findViewById(R.id.recentChatRow_label);
        holder.time = (TextView)view.findViewById(R.id.recent_chat_time);
        holder.photo = (ImageView)view.findViewById(R.id.recentChatRow_photo);
        // Keeps the photo's aspect ratio when it is scaled to the view.
        holder.photo.setAdjustViewBounds(true);
        holder.frame = (RelativeLayout)view.findViewById(R.id.contactPhotoFrame);
        holder.status = (ImageView)view.findViewById(R.id.audio_status);
        holder.type = (TextView)view.findViewById(R.id.audio_type);
        
        // Lay out the label in the current text direction.
        SametimeApplication.getBidiTextHelper().applyCurrentDirection(holder.label, true);

        // Set a selector that manages selection highlighting
        view.setBackgroundResource(R.drawable.contact_item_background);
        
        // Save the holder for later rebinding
        view.setTag(holder);
        
        return view;
    }

    
    /**
     * Returns the entry at the given position, or null if the cursor
     * cannot be moved there.
     */
    @Override
    public MediaEntry getItem(int pos)
    {
        // Builds a new entry on every call. Returns null when there is no cursor or pos is out of
        // range.
        Cursor cursor = getCursor();
        return cursor != null && cursor.moveToPosition(pos) ? new MediaEntry(cursor) : null;
    }

}

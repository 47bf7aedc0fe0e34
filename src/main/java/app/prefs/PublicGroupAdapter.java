/*
 * Lists public groups by name, each row showing the same group icon. The icon bitmap is decoded
 * once in the constructor and set on every row, and row views are reused through a holder stored
 * in the view tag.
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

import app.listeners.Group;

public class PublicGroupAdapter extends BaseAdapter
{
    public final Group[] groups;
    public final LayoutInflater inflater;
    public final Bitmap icon;

    public PublicGroupAdapter(Context context,
                              Group[] groups)
    {
        this.inflater = LayoutInflater.from(context);
        this.icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.group_public);

        // A null array is replaced by an empty one, so getCount returns 0 instead of failing.
        this.groups = (groups == null) ? new Group[0] : groups;
    }

    @Override
    public int getCount()
    {
        return groups.length;
    }

    @Override
    public Object getItem(int pos)
    {
        // Positions outside 0 to length-1, such as -1, give null.
        return (pos < 0 || pos >= groups.length) ? null : groups[pos];
    }

    @Override
    public long getItemId(int pos)
    {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        PublicGroupHolder holder = null;

        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.public_group_row, parent, false);

            holder = new PublicGroupHolder();
            holder.label = (TextView)convertView.findViewById(R.id.publicGroupRow_label);
            holder.icon = (ImageView)convertView.findViewById(R.id.publicGroupRow_Icon);
            convertView.setTag(holder);
        }
        else
        {
            // A reused row already carries its holder from the inflate branch, so the lookups by
            // id are not repeated.
            holder = (PublicGroupHolder)convertView.getTag();
        }

        holder.label.setText(groups[pos].getName());
        // The icon is set on every bind, since any row may be a reused view.
        holder.icon.setImageBitmap(icon);

        return convertView;
    }

    public static class PublicGroupHolder
    {
        /*
         * Views
         * - temporary; will be assigned during View rendering. Exists to avoid the need
         * to repeatedly "find" each View by Id.
         */
        public TextView label;
        public ImageView icon;
    }
}

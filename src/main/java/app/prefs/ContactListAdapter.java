/*
 * Backs a contact list for one group, mixing Person rows and Group rows taken from a single
 * TreeItem array. The array is reloaded from the group only in the overridden
 * notifyDataSetChanged, so the list is empty until that method is called, while refresh only
 * redraws from the current array. getView inflates or recycles a row, binds it as a contact or as
 * a group, and then sets its left margin from the photo setting and the tablet flag. Display
 * choices come from the shared preferences on each bind, so a changed setting takes effect on the
 * next redraw.
 */
package app.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;

import app.device.BitmapUtils;
import app.listeners.Group;
import app.listeners.Person;
import app.listeners.TreeItem;
import app.session.SametimePreferences;
import app.log.AppLogger;
import text.bidi.BidiTextHelper;

public class ContactListAdapter extends BaseAdapter {
    public static class ViewHolder
    {
        public TextView label; // display name
        public TextView count; // number of group members
        public TextView status; // personal/broadcast message
        public ImageView statusIcon; // status icon
        public ImageView photo; // remote user photo
        public ImageView favoriteFlag; // favorites flag
        public RelativeLayout mainLayout; // text portion of row item
        public RelativeLayout photoFrame; // photo container
    }

    public final Context context;
    public final LayoutInflater inflater;
    public final SametimePreferences settings;
    /**
     * Replaced as a whole by notifyDataSetChanged and never null, so getCount and getItem can read
     * its length.
     */
    public TreeItem[] items;
    public final Group group;
    /**
     * When true, loadContacts ignores the online-only setting and lists offline members as well.
     */
    public final boolean compact;
    /**
     * When true, favorite markers are hidden in contact rows and the star slot is removed.
     */
    public final boolean filtered;
    public final int maxPhotoSize;
    /**
     * Taken from isTablet; when true, the narrow left margin is applied even with photos off.
     */
    public final boolean narrowLayout;

    public ContactListAdapter(Context context, Group group) {
        this(context, group, false, false);
    }

    public ContactListAdapter(Context context, Group group, boolean enableCompactLayout, boolean filtered) {
        this.context = context;
        this.group = group;
        this.compact = enableCompactLayout;
        this.filtered = filtered;
        this.narrowLayout = SametimeApplication.isTablet();
        this.items = new TreeItem[0];
        this.inflater = LayoutInflater.from(context);
        this.settings = SametimePreferences.getInstance();
        maxPhotoSize = context.getResources().getDimensionPixelSize(R.dimen.listsMaxPhotoHeight);
    }

    /**
     * Redraws without reloading items, unlike the overridden notifyDataSetChanged below, which
     * fetches the members again first.
     */
    public void refresh() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        if (position >= items.length) {
            // An out-of-range position is logged and gives null; getView then binds nothing and
            // only applies margins.
            AppLogger.fine("getItem(%d) is out of range, size = %d", position, items.length);
            return null;
        }
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ViewHolder createViewHolder(View view)
    {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.label = (TextView) view.findViewById(R.id.contactRow_label);
        viewHolder.status = (TextView) view.findViewById(R.id.contactRow_status);
        viewHolder.statusIcon = (ImageView) view.findViewById(R.id.contactRow_statusIcon);
        viewHolder.photo = (ImageView) view.findViewById(R.id.contactRow_photo);
        // Lets the photo scale inside the maximum width and height that bindContact sets later.
        viewHolder.photo.setAdjustViewBounds(true);
        viewHolder.photoFrame = (RelativeLayout) view.findViewById(R.id.contactPhotoFrame);
        viewHolder.count = (TextView) view.findViewById(R.id.group_contact_count);
        viewHolder.favoriteFlag = (ImageView) view.findViewById(R.id.favorite_flag);
        return viewHolder;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.contact_row, parent, false);
            viewHolder = createViewHolder(view);
            // mainLayout is looked up here and not in createViewHolder; applyMargins reads it for
            // every row, so every row passed to applyMargins must have been made by getView.
            viewHolder.mainLayout = (RelativeLayout) view.findViewById(R.id.contactRow_main_layout);
            // The row background is set only when narrowLayout is true, which comes from
            // SametimeApplication.isTablet().
            if (narrowLayout) {
                view.setBackgroundResource(R.drawable.contact_item_background);
            }
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Object item = getItem(position);

        if (item instanceof Person) {
            bindContact(viewHolder, (Person)item);

        } else if (item instanceof Group) {
            bindGroup(viewHolder, (Group)item);
        }
        // Applied on every bind, recycled rows included, since the photo setting may have changed
        // since the row was made.
        applyMargins(viewHolder);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloading comes before the super call, so observers that query again already see the new
        // count and items.
        items = loadContacts();
        super.notifyDataSetChanged();
    }

    public void bindContact(ViewHolder viewHolder, Person person) {
        // A contact whose photo bitmap is null asks for an update, and every bound contact is
        // added to the watch list.
        if (person.getPhotoHolder().getBitmap() == null) {
            person.requestUpdate();
        }
        person.addToWatchList();
        viewHolder.count.setVisibility(View.GONE);
        // The status icon's parent is cast to LinearLayout; contact rows align to the top, while
        // bindGroup centres group rows vertically.
        LinearLayout mlayout= (LinearLayout)viewHolder.statusIcon.getParent();
        mlayout.setGravity(Gravity.TOP);
        viewHolder.label.setText(formatName(person));
        viewHolder.status.setVisibility(View.VISIBLE);

        String message = person.getStatusMessage();
        // A personal message takes priority; a null or empty one is replaced by the default text
        // for the contact's presence.
        if(TextUtils.isEmpty(message))
            // Fall back to the default message for the contact's presence
            message = settings.getDefaultStatusMessage(person.getPresence(), context);
        // Being offline overrides both the personal and the default message with a single space.
        if(person.isOffline())
            message = " ";

        viewHolder.status.setText(message);
        BidiTextHelper bidiHelper = SametimeApplication.getBidiTextHelper();
        bidiHelper.applyCurrentDirection(viewHolder.label, true);
        bidiHelper.applyCurrentDirection(viewHolder.status, true);
        viewHolder.statusIcon.setVisibility(View.VISIBLE);
        viewHolder.statusIcon.setImageBitmap(person.getStatusIcon());

        boolean isFavorite = person.isWatched();

        // With photos on, the favorite mark is the separate flag view; with photos off, the photo
        // slot itself shows a star for favorites.
        if (settings.isDisplayContactsPhoto()) {
            viewHolder.photo.setMaxHeight(maxPhotoSize);
            viewHolder.photo.setMaxWidth(maxPhotoSize);
            if (settings.isCloudCommunity()) {
                // Cloud communities stretch the photo to fill its container.
                viewHolder.photo.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
            viewHolder.photo.setImageDrawable(BitmapUtils.createContactDrawable(context, person, 9));
            viewHolder.photo.setVisibility(View.VISIBLE);
            viewHolder.photoFrame.setVisibility(View.VISIBLE);
            viewHolder.favoriteFlag.setVisibility(!filtered && isFavorite ? View.VISIBLE : View.GONE);
        } else {

            viewHolder.favoriteFlag.setVisibility(View.GONE);
            viewHolder.photo.setBackgroundResource(0);
            viewHolder.photoFrame.setVisibility(View.GONE);

            if (!filtered) {
                // Non-favorites get INVISIBLE rather than GONE, so the slot keeps its space in the
                // layout.
                viewHolder.photoFrame.setVisibility(isFavorite ? View.VISIBLE : View.INVISIBLE);
                viewHolder.photo.setImageResource(R.drawable.ic_favorites_star);
                viewHolder.photo.setVisibility(isFavorite ? View.VISIBLE : View.INVISIBLE);
            } else {
                // In filtered lists the star slot is cleared and takes no space.
                viewHolder.photo.setImageBitmap(null); viewHolder.photo.setVisibility(View.GONE);
            }
        }
    }

    public void bindGroup(ViewHolder viewHolder, Group group) {
        viewHolder.statusIcon.setVisibility(View.VISIBLE);
        LinearLayout mlayout= (LinearLayout)viewHolder.statusIcon.getParent();
        mlayout.setGravity(Gravity.CENTER_VERTICAL);
        viewHolder.label.setVisibility(View.VISIBLE);

        viewHolder.label.setText(group.getName());
        SametimeApplication.getBidiTextHelper().applyCurrentDirection(viewHolder.label, true);
        int online = group.getOnlineCount();
        // -1 from getOnlineCount hides the counter; any other value, 0 included, is shown as text.
        if(online == -1) {
            viewHolder.count.setVisibility(View.GONE);
        } else {
            viewHolder.count.setVisibility(View.VISIBLE);
            viewHolder.count.setText(String.format("%d", online));
        }
        viewHolder.statusIcon.setVisibility(View.GONE);
        viewHolder.status.setVisibility(View.GONE);
        viewHolder.favoriteFlag.setVisibility(View.GONE);

        if(settings.isDisplayContactsPhoto()) {
            viewHolder.photo.setImageResource(R.drawable.perm_group_social_info);
            viewHolder.photo.setVisibility(View.VISIBLE);
            viewHolder.photoFrame.setVisibility(View.VISIBLE);
        } else {
            viewHolder.photo.setBackgroundResource(0);
            viewHolder.photo.setImageBitmap(null);
            viewHolder.photo.setVisibility(View.GONE);
            viewHolder.photoFrame.setVisibility(View.GONE);
        }
    }

    public void applyMargins(ViewHolder viewHolder) {
        boolean isDisplayContactPhoto = settings.isDisplayContactsPhoto();
        // Margins change only when photos are shown or the layout is narrow; otherwise the layout
        // params are left untouched. With photos on, the left margin is listsLeftMargin, with
        // photos off on a tablet it is listsLeftMargin_narrow, and the right margin is
        // listsLeftMargin in both cases.
        if (isDisplayContactPhoto || narrowLayout) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) viewHolder.mainLayout.getLayoutParams();
            int margin = isDisplayContactPhoto ? R.dimen.listsLeftMargin : R.dimen.listsLeftMargin_narrow;
            Resources resources = context.getResources();
            rl.setMargins(resources.getDimensionPixelSize(margin), 0,
                          resources.getDimensionPixelSize(R.dimen.listsLeftMargin), 0);
            viewHolder.mainLayout.setLayoutParams(rl);
        }
    }

    /**
     * Strips the community prefix (such as "Sametime/Other") from the
     * names of external contacts.
     */
    public String formatName(Person person) {
        String display = person.getName();

        // An empty name falls back to the id; a null name stays null and is returned unchanged.
        if((display != null) && display.isEmpty()) {
            // Fall back to the id when the name is empty
            display = person.getId();
        }

        // Only names of external contacts that start with one of the listed prefixes are cut. Each
        // cut is two characters longer than its prefix (16 after the 14 of "Sametime/Other", 7
        // after "yahoo", 8 after "google", 5 after "aol"), so "yahoo::bob" becomes "bob". Math.min
        // keeps a name shorter than the cut from making substring throw.
        if(display != null && person.isExternal()) {
            if(display.indexOf("Sametime/Other") == 0) {
                return display.substring(Math.min(16, display.length()));
            } else if(display.indexOf("yahoo") == 0) {
                return display.substring(Math.min(7, display.length()));
            } else if(display.indexOf("google") == 0) {
                return display.substring(Math.min(8, display.length()));
            } else if(display.indexOf("aol") == 0) {
                return display.substring(Math.min(5, display.length()));
            }
        }
        return display;
    }

    public TreeItem[] loadContacts() {
        TreeItem[] items;
        // A null group gives an empty list.
        if (group == null) {
            items = new TreeItem[0];

        } else {
            // Compact lists always include offline members; otherwise the online-only preference
            // decides.
            boolean hideOffline = compact ? false : settings.isUseShowOnlineOnly();
            items = group.getMembers(hideOffline);
        }
        return items;
    }

}

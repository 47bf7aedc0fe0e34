/*
 * Builds and shows a selection dialog of app targets for a list of intents, and reports what the
 * user does through a listener. showAppChooser resolves each intent with the PackageManager and
 * splits the rows into two groups using an app check. It joins the groups with a divider row when
 * both have rows, then hands them to ChooserAdapter. The adapter builds row views in code, or
 * reuses recycled ones, and looks each icon up again when a row is drawn. The static selected
 * position decides which row gets the highlight background. getDisplayName is a separate helper
 * that reads the display name behind a content URI.
 */
package app.chooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.AppLogger;

import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppChooser {

    public static final String TAG = "c";

    /**
     * Tags set on the row views, so getView can tell a recycled content row from a recycled
     * divider row before reusing it as convertView.
     */
    public static final String CONTENT_TAG = "CONTENT";
    public static final String DIVIDER_TAG = "DIVIDER";
    /**
     * IDs given to the icon and title views built in getContentView, so findViewById can find them
     * again when a content row is recycled.
     */
    public static final int APP_IMAGE_VIEW_ID = 65541;
    public static final int APP_NAME_VIEW_ID = 65542;
    public static final String SHARED_PREFERENCES_DEFAULT_APPS = "SHARED_PREFERENCES_DEFAULT_APPS";
    public static final String ACTION_REFRESH_WIDGETS = "com.zalrenex.maas360.widgets.ACTION_REFRESH_WIDGETS";
    public static final String EXTRA_WIDGETS_ALLOWED = "WIDGETS_ALLOWED";
    public static final String IS_WIPE_EVENT = "IS_WIPE_EVENT";
    public static final String IS_MAAS_DEACTIVATED = "IS_MAAS_DEACTIVATED";

    /*
     * Package names of known gallery applications on different devices.
     */
    public static final Set GALLERY_APPS = new HashSet<String>() {
        public static final long serialVersionUID = 1L;

        {
            add("com.android.gallery");
            add("com.android.gallery3d");
            add("com.google.android.gallery3d");
            add("com.google.android.apps.photos");
            add("com.google.android.apps.plus");
            add("com.amazon.photos");
            add("com.motorola.MotGallery2");
            add("com.motorola.gallery");
            add("com.htc.album");
            add("com.sec.android.gallery3d");
            add("com.cooliris.media");
            add("com.lenovo.scgqc");
            add("com.miui.gallery");
            add("com.asus.gallery");
            add("com.cyngn.gallerynext");
        }
    };
    /**
     * The row at this position is drawn with mSelectableBackground in getView; -1 matches no row,
     * because adapter positions start at 0.
     */
    public static int sSelectedPosition = -1;

    /**
     * Callbacks for the dialog from showAppChooser: onItemSelected gets the clicked row before the
     * dialog is dismissed, while onShown and onDismissed come from the dialog's show and dismiss
     * listeners.
     */
    public interface ChooserListener {
        void onItemSelected(ChooserItem item);

        void onShown();

        void onDismissed();
    }

    public static int getSelectedPosition() {
        return sSelectedPosition;
    }

    /**
     * One dialog row: either an option carrying the intent to use, or a divider whose name, intent
     * and package name are all null.
     */
    public static class ChooserItem {
        public final String name;
        public final Intent intent;
        public final boolean isDivider;
        /**
         * Set when the row stands for one resolved activity, so the adapter can pick that
         * package's icon among several matches; null for labeled intents and dividers.
         */
        public final String mPackageName;

        /**
         * Constructor for the data models to be supplied in the adapter of the list
         *
         * @param name        the options to be showed in the dialog list
         * @param intent      the intent of the option
         * @param packageName the package name of the app behind the option
         */
        public ChooserItem(String name, Intent intent, String packageName) {
            this.name = name;
            this.intent = intent;
            mPackageName = packageName;
            isDivider = false;
        }

        /**
         * Constructor for the data models to be supplied in the adapter of the list
         *
         * @param name   the options to be showed in the dialog list
         * @param intent the intent of the option
         */
        public ChooserItem(String name, Intent intent) {
            this.name = name;
            this.intent = intent;
            isDivider = false;
            mPackageName = null;
        }

        /**
         * Constructor for a divider line between the options
         */
        public ChooserItem() {
            name = null;
            intent = null;
            isDivider = true;
            mPackageName = null;
        }

        /**
         * Returns the row's label, which is null for a divider.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Supplies ChooserItem rows to the dialog's list; every row is built from views in code, with
     * no layout inflation.
     */
    public static class ChooserAdapter extends BaseAdapter {

        public final List mItems;
        public final Activity mContext;
        /**
         * Background put on the content row whose position equals getSelectedPosition(); all other
         * content rows get a null background.
         */
        public Drawable mSelectableBackground;

        public ChooserAdapter(List items, Activity context) {
            mItems = items;
            mContext = context;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            // Returns at least 1 even for an empty list, because a list view requires a positive
            // view type count.
            return Math.max(1, mItems.size());
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each row, which is what keeps
            // divider rows from being clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            ChooserItem item = (ChooserItem) mItems.get(position);
            return !item.isDivider;
        }

        /**
         * Divider rows skip background handling. A content row always gets its background set, and
         * cleared when it is not at the selected position, so a recycled row that was highlighted
         * does not keep the highlight.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            ChooserItem item = (ChooserItem) mItems.get(position);
            if (item.isDivider) {
                v = getDividerView(convertView);
            } else {
                v = getContentView(convertView, item);
                if (position == getSelectedPosition()) {
                    v.setBackgroundDrawable(mSelectableBackground);
                } else {
                    v.setBackgroundDrawable(null);
                }
            }
            return v;
        }

        /**
         * Reuses convertView only when its tag marks it as a content row; otherwise builds a
         * horizontal LinearLayout holding a 40dp icon and an 18sp title. Either way, the title and
         * icon are then filled in from item.
         */
        public final View getContentView(View convertView, ChooserItem item) {
            LinearLayout content = null;
            ImageView image = null;
            TextView title = null;
            PackageManager manager = mContext.getPackageManager();
            if (convertView != null && CONTENT_TAG.equals(convertView.getTag())) {
                content = (LinearLayout) convertView;
                image = (ImageView) content.findViewById(APP_IMAGE_VIEW_ID);
                title = (TextView) content.findViewById(APP_NAME_VIEW_ID);
            } else {
                content = new LinearLayout(mContext);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT);
                content.setLayoutParams(params);
                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                // 10dp converted to pixels; for example, at a display density of 2.0 this gives
                // 20px, used for the icon's margins and the title's right and bottom margins.
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
                // 24 scaled by the screen's horizontal dpi over the 160 dpi baseline; for example,
                // an xdpi of 320 gives Math.round(24 × 2) = 48px.
                int leftMargin = Math.round(24 * (dm.xdpi / DisplayMetrics.DENSITY_DEFAULT));
                int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm);
                image = new ImageView(mContext);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(imageSize, imageSize);
                llParams.bottomMargin = margin;
                llParams.topMargin = margin;
                llParams.rightMargin = margin;
                llParams.topMargin = margin;
                llParams.leftMargin = leftMargin;
                image.setLayoutParams(llParams);
                image.setId(APP_IMAGE_VIEW_ID);
                content.addView(image);
                title = new TextView(mContext);
                title.setTextSize(18);
                title.setGravity(Gravity.CENTER_VERTICAL);
                llParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                llParams.bottomMargin = margin;
                // The title sits 2 × 10dp = 20dp from the top, compared with 10dp for the icon.
                llParams.topMargin = 2 * margin;
                llParams.rightMargin = margin;
                title.setLayoutParams(llParams);
                title.setId(APP_NAME_VIEW_ID);
                content.addView(title);
                // Tagging the new row lets later getView calls reuse it as a content row.
                content.setTag(CONTENT_TAG);
            }
            title.setText(item.name);
            // A labeled intent carries its own icon, so no activity lookup is needed for it.
            if (item.intent instanceof LabeledIntent) {
                image.setImageDrawable(((LabeledIntent) item.intent).loadIcon(manager));
            } else {
                // A row with a package name shows that app's icon. Otherwise, with several matches
                // the last one's icon is shown. With none the image is left as it was.
                List list = manager.queryIntentActivities(item.intent, 0);
                for (Object object : list) {
                    ResolveInfo resolveInfo = (ResolveInfo) object;
                    if (item.mPackageName != null && !item.mPackageName.equals(resolveInfo.activityInfo.packageName)) {
                        continue;
                    }
                    Drawable icon = resolveInfo.loadIcon(manager);
                    image.setImageDrawable(icon);
                }
            }
            return content;
        }

        /**
         * Reuses a divider-tagged convertView as it is; otherwise builds a dark grey strip that
         * spans the row's width and is 5dp high, for example 10px at density 2.0.
         */
        public final View getDividerView(View convertView) {
            LinearLayout divider = null;
            if (convertView != null && DIVIDER_TAG.equals(convertView.getTag())) {
                divider = (LinearLayout) convertView;
            } else {
                divider = new LinearLayout(mContext);
                divider.setBackgroundColor(mContext.getResources().getColor(android.R.color.darker_gray));
                int dividerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mContext.getResources().getDisplayMetrics());
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        dividerHeight);
                divider.setLayoutParams(params);
                divider.setTag(DIVIDER_TAG);
            }
            return divider;
        }

    }

    /**
     * @param source    the activity that shows the dialog
     * @param items     the intents list supplied as the option for the selection dialog
     * @param title     the title of the selection dialog
     * @param listener  to be called on dialog selection, show and dismiss
     * @param companyId passed on to the internal app check
     * @return the shown dialog
     */
    @SuppressWarnings("rawtypes")
    public static AlertDialog showAppChooser(final Activity source, final List items,
                                             String title, final ChooserListener listener, String companyId) {
        final PackageManager manager = source.getPackageManager();
        // Final row order: the internal group, then an optional divider, then the external group.
        final List chooserItems = new ArrayList<ChooserItem>();
        final List internalChooserItems = new ArrayList<ChooserItem>();
        final List externalChooserItems = new ArrayList<ChooserItem>();
        // Each element of items must be an Intent, or the cast throws.
        for (Object item : items) {
            Intent intent = (Intent) item;
            if (intent instanceof LabeledIntent) {
                // A labeled intent becomes one internal row titled with its own label, with no
                // activity query and no app check.
                String title1 = ((LabeledIntent) intent).loadLabel(manager).toString();
                internalChooserItems.add(new ChooserItem(title1, intent));
            } else {
                // A plain intent can yield zero, one or several rows, one for each matching
                // activity. Each row carries that activity's package, so the adapter shows the
                // matching icon.
                List list = manager.queryIntentActivities(intent, 0);
                for (Object object : list) {
                    ResolveInfo resolveInfo = (ResolveInfo) object;
                    // Only this app's own activities and exported ones are offered.
                    if (source.getPackageName().equals(resolveInfo.activityInfo.packageName) || resolveInfo.activityInfo.exported) {
                        String title1 = resolveInfo.loadLabel(manager).toString();
                        // When the activity has no label, the application's label is used instead.
                        // If that lookup fails, the row keeps an empty title rather than being
                        // dropped.
                        if (TextUtils.isEmpty(title1)) {
                            try {
                                ApplicationInfo applicationInfo = manager.getApplicationInfo(resolveInfo.activityInfo.packageName, 0);
                                title1 = manager.getApplicationLabel(applicationInfo).toString();
                            } catch (Exception e) {
                                AppLogger.logError(TAG, e, "Not able to fetch display name");
                                title1 = "";
                            }
                        }
                        // The package and companyId decide which side of the divider this row
                        // lands on.
                        if (MaaS360AppUtils.isInternalMaaS360App(resolveInfo.activityInfo.packageName, companyId)) {
                            internalChooserItems.add(new ChooserItem(title1, intent, resolveInfo.activityInfo.packageName));
                        } else {
                            externalChooserItems.add(new ChooserItem(title1, intent, resolveInfo.activityInfo.packageName));
                        }
                    }
                }
            }
        }
        chooserItems.addAll(internalChooserItems);
        // A divider is added only when both groups have rows, so a list with just one kind of row
        // has no divider.
        if (!internalChooserItems.isEmpty() && !externalChooserItems.isEmpty()) {
            chooserItems.add(new ChooserItem());
        }
        chooserItems.addAll(externalChooserItems);
        final AlertDialog.Builder builder = new AlertDialog.Builder(source);
        builder.setTitle(title);
        AlertDialog dialog = null;
        final ChooserAdapter adapter = new ChooserAdapter(chooserItems, source);
        // position indexes chooserItems directly, which works because the adapter is built over
        // this same list.
        dialog = builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                ChooserItem item = (ChooserItem) chooserItems.get(position);
                // The listener hears the selection first; the dismiss that follows then triggers
                // onDismissed through the dismiss listener.
                listener.onItemSelected(item);

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }).create();
        final ChooserListener itemSelectionListener = listener;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (itemSelectionListener != null) {
                    itemSelectionListener.onDismissed();
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (itemSelectionListener != null) {
                    itemSelectionListener.onShown();
                }
            }
        });

        // The dialog is shown before it is returned, so onShown fires from the listener set above
        // and callers get a dialog that is already visible.
        dialog.show();
        return dialog;
    }

    /**
     * Retrieves the display name of the content behind a uri
     *
     * @param uri     Uri of the file
     * @param context Context
     * @return the display name, or the last path segment of the uri
     */
    public static String getDisplayName(Uri uri, Context context) {
        // Reads the display-name column from the first row the content resolver returns for uri.
        // With no cursor, an empty result or any exception, it falls back to the URI's last path
        // segment; for example, a path ending in /docs/a.pdf gives a.pdf.
        Cursor cursor = null;
        String name = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The value can be null if the provider stores none; only a missing row or an
                // exception triggers the fallback.
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            } else {
                name = uri.getLastPathSegment();
            }
        } catch (Exception e) {
            AppLogger.logDebug(TAG, e);
            name = uri.getLastPathSegment();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

}

package app.device;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.log.AppLogger;

import com.ibm.android.sametime.R;

import java.util.List;

/**
 * The Class CustomDialog.
 */
public class CustomDialog extends Dialog {
    public Context context;
    public View rootView;
    public RelativeLayout headerBackground;
    public TextView headerText;
    public View titleBarDivider;
    public LinearLayout contentsLayout;
    public String title;
    public ScrollView contentsScroll;
    public ListView contentsList;
    public ImageView backButton;
    public Button positiveButton;
    public Button negativeButton;
    public View actionDivider;
    public TextView actionText;

    /**
     * Instantiates a new custom dialog.
     * 
     * @param context the context
     * @param titleId the id of the string resource to use for the title
     */
    public CustomDialog(final Context context, final int titleId) {
        // The string is resolved from the context before the other constructor runs, so the title
        // is fixed at construction and does not follow later locale or resource changes.
        this(context, context.getString(titleId));
    }

    /**
     * Instantiates a new custom dialog.
     * 
     * @param context the context
     * @param title the string to use for the title
     */
    public CustomDialog(final Context context, final String title) {
        super(context);
        this.context = context;
        this.title = title;
        // Android only accepts window features before content is added, and initViews() calls
        // setContentView, so this request must stay ahead of initViews().
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // initViews() runs inside the constructor, so every view field is assigned before any
        // other method of this dialog can be called.
        initViews();
    }

    /**
     * Shows the message list view. The contents scroll view
     * is hidden and the contents list view is shown.
     * 
     * @param messages a list of messages to show
     */
    public void showMessageList(List messages) {
        // Show the given list of messages.
        contentsScroll.setVisibility(View.GONE);
        contentsList.setVisibility(View.VISIBLE);
        contentsList.setVerticalFadingEdgeEnabled(false);

        // Create an array from the List of messages
        String[] messagesArray = new String[messages.size()];
        // The presized array is filled in place. Every element of messages must be a String, or
        // toArray throws ArrayStoreException.
        messagesArray = (String[]) messages.toArray(messagesArray);

        MessageListAdapter messageAdapter = new MessageListAdapter(context, messagesArray);
        contentsList.setAdapter(messageAdapter);
    }

    /**
     * Adapter which manages the appearance and number of messages shown
     * in the list. Each message is shown in a single text view.
     *
     */
    public static class MessageListAdapter extends ArrayAdapter {
        public final LayoutInflater inflater;
        public final String[] messages;

        public MessageListAdapter(Context context, String[] itemText) {
            // The array is handed to ArrayAdapter, so the row count is messagesArray.length and an
            // empty list shows no rows.
            super(context, R.layout.lightdialog_long_message_tv, itemText);
            this.messages = itemText;
            this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Get the view to show at a given position in the list.
         *
         * @param position the position of the row in the list whose
         *        view should be returned.
         * @param paramView the recycled view of the list row which
         *        is to be set to the desired item.
         * @param parent the parent view group.
         * @return the view of the list row at position.
         * 
         * {@inheritDoc}
         */
        public View getView(int position, View paramView, ViewGroup parent) {
            View currentView = paramView;
            if (currentView == null) {
                // The parent is passed only so the row gets its layout params. With attachToRoot
                // false, the ListView adds the row itself.
                currentView = inflater.inflate(R.layout.lightdialog_long_message_tv, parent, false);
            }

            // If the layout's root is not a TextView, the row is still returned but shows no
            // message text.
            if (currentView instanceof TextView) {
                TextView intView = (TextView) currentView;
                intView.setText(messages[position]);
            }
            return currentView;
        }
    }

    /**
     * Hide the header.
     */
    public final void hideHeader() {
        headerBackground.setVisibility(View.GONE);
        titleBarDivider.setVisibility(View.GONE);
    }

    /**
     * Initialize the views which comprise the custom dialog,
     * and assign them to local variables, then show them.
     */
    public final void initViews() {
        // Get access to the layout inflater.
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the main view layout
        rootView = inflater.inflate(R.layout.custom_dialog, null);

        // Get references to all the dialog UI elements.
        headerBackground = (RelativeLayout) rootView.findViewById(R.id.dialog_header_background);
        headerText = (TextView) rootView.findViewById(R.id.dialog_header);
        // The header text is set only here. Assigning the public title field later does not update
        // the header.
        headerText.setText(title);
        titleBarDivider = rootView.findViewById(R.id.dialog_title_bar_divider);
        contentsLayout = (LinearLayout) rootView.findViewById(R.id.dialog_contents);
        TextView message = (TextView) rootView.findViewById(R.id.dialog_text);
        positiveButton = (Button) rootView.findViewById(R.id.button1);
        negativeButton = (Button) rootView.findViewById(R.id.button2);
        actionDivider = rootView.findViewById(R.id.dialog_action_divider);
        actionText = (TextView) rootView.findViewById(R.id.dialog_action);
        backButton = (ImageView) rootView.findViewById(R.id.dialog_back_button);
        View backButtonClickArea = rootView.findViewById(R.id.dialog_back_button_click_area);
        contentsScroll = (ScrollView) rootView.findViewById(R.id.dialog_contents_scroll);
        RelativeLayout buttonLayout = (RelativeLayout) rootView
            .findViewById(R.id.dialog_buttons_layout);
        contentsList = (ListView) rootView.findViewById(R.id.dialog_contents_list);
        // Apply changes to the current view heirarchy
        super.setContentView(rootView);

        // Assign a default behavior for the Positive button
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This calls this class's cancel(), so any exception from closing through the
                // default positive button is logged and not thrown.
                cancel();
            }
        });

        // Assign the default behavior for the back button.
        backButtonClickArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isShown() is true only when the back button and all its ancestors are visible,
                // so tapping the click area does nothing while the button is hidden.
                if (backButton.isShown()) {
                    onBackClicked();
                }
            }
        });

        // When the header text is null, hide the header.
        if (title == null) {
            hideHeader();
        }
    }

    /**
     * Cancels the dialog. Any exception thrown while cancelling
     * is logged instead of being passed on.
     * 
     * {@inheritDoc}
     */
    public void cancel() {
        try {
            // A failure to cancel is logged and not passed on, so callers never see an exception
            // from cancel().
            super.cancel();
        } catch (Exception e) {
            // Catch and log any exception from cancel()
            AppLogger.severe("Exception cancelling CustomDialog");
            AppLogger.severe(Log.getStackTraceString(e));
        }
    }

    /**
     * Dismisses the dialog. Any exception thrown while dismissing
     * is logged instead of being passed on.
     * 
     * {@inheritDoc}
     */
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            // Catch and log any exception from dismiss()
            AppLogger.severe("Exception cancelling CustomDialog");
            AppLogger.severe(Log.getStackTraceString(e));
        }
    }

    /**
     * Set the dialog to display the given view within the contentsLayout.
     * 
     * @param view the view to show in the contents view.
     * 
     * {@inheritDoc}
     */
    public void setContentView(View view) {
        // Old contents are removed before the null check, so passing null empties the contents
        // area and keeps it empty.
        contentsLayout.removeAllViews();
        if (view == null) {
            AppLogger.warning("View is null");
            return;
        }
        contentsLayout.addView(view);
    }

    /**
     * Set the dialog to use the given layout resource as the contentsLayout.
     * 
     * @param layoutResID {@inheritDoc}
     */
    public void setContentView(int layoutResID) {
        contentsLayout.removeAllViews();
        // Get the layout inflater and inflate the given view
        // within the main contentsLayout for this dialog
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing contentsLayout as root attaches the inflated layout to the contents area, below
        // the header and above the buttons.
        inflater.inflate(layoutResID, contentsLayout);
    }

    /**
     * Set the Positive button to have the given text, and
     * attach the given listener.
     *
     * @param id id of the text to display
     * @param listener the listener to attach to this button
     */
    public void setPrimaryButton(int id, View.OnClickListener listener) {
        this.setPrimaryButton(context.getString(id), listener);
    }

    /**
     * Set the Positive button to have the given text, and
     * attach the given listener.
     *
     * @param text text to display
     * @param listener the listener to attach to this button
     */
    public void setPrimaryButton(String text, View.OnClickListener listener) {
        positiveButton.setText(text);
        // This replaces the default listener that cancels the dialog. With a null listener, the
        // button no longer closes the dialog.
        positiveButton.setOnClickListener(listener);
    }

    /**
     * Set the Negative button to have the given text, and
     * attach the given listener.
     *
     * @param id id of the text to display
     * @param listener the listener to attach to this button
     */
    public void setSecondaryButton(int id, View.OnClickListener listener) {
        this.setSecondaryButton(context.getString(id), listener);
    }

    /**
     * Set the Negative button to have the given text, and
     * attach the given listener.
     *
     * @param text text to display
     * @param listener the listener to attach to this button
     */
    public void setSecondaryButton(String text, View.OnClickListener listener) {
        // The negative button becomes visible only once this is called, so a dialog with no
        // secondary button shows just the positive one.
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(text);
        negativeButton.setOnClickListener(listener);
    }

    /**
     * Called when the action bar's back button is clicked.
     * 
     * By default, this method is empty and should be overridden
     * in subclasses if desired.
     */
    public void onBackClicked() {
    }

    /**
     * Hide the action bar;
     */
    public void hideAction() {
        // The divider and the action text are hidden together, so no divider is left without its
        // action.
        actionDivider.setVisibility(View.GONE);
        actionText.setVisibility(View.GONE);
    }

}

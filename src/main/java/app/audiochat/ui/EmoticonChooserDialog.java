/*
 * Shows the emoticon list as a grid of image views in an alert dialog and reports the name of the
 * tapped emoticon to an EmoticonListener. newInstance stores the listener, and onCreateDialog
 * builds one view per emoticon, using its list index as the view id. onClick uses that id to look
 * the emoticon up again in the same list, notifies the listener and dismisses the dialog.
 */
package app.audiochat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.chat.ChatIndexEntry;
import app.chat.Emoticons;

import com.ibm.android.sametime.R;

import java.util.List;
import androidx.fragment.app.DialogFragment;

public class EmoticonChooserDialog extends DialogFragment implements View.OnClickListener {

    public EmoticonListener listener;

    public interface EmoticonListener {
        void onEmoticonSelected(String emoticonName);
    }

    public static EmoticonChooserDialog newInstance(EmoticonListener listener) {
        EmoticonChooserDialog dialog = new EmoticonChooserDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // The view id is the emoticon's list index set in onCreateDialog (the sixth image has id
        // 5), so the lookup depends on Emoticons.getEmoticons() keeping the order it had when the
        // dialog was built.
        int emoticonIndex = view.getId();
        ChatIndexEntry emoticon = (ChatIndexEntry) Emoticons.getEmoticons().get(emoticonIndex);
        // inform the listener about the chosen emoticon
        if (listener != null) {
            listener.onEmoticonSelected(emoticon.getName());
        }
        dismiss();
        return;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // A dismiss is requested, but the method still builds and returns the dialog.
        if (listener == null) {
            dismiss();
        }
        Dialog emoticonChooserDlg = null;
        Activity activity = getActivity();
        if (activity != null) {
            LayoutInflater factory = activity.getLayoutInflater();

            View emoticonChooserView = factory.inflate(R.layout.emoticonchooser, null);

            LinearLayout layout1 = (LinearLayout)emoticonChooserView.findViewById(R.id.emot_layout1);
            LinearLayout layout2 = (LinearLayout)emoticonChooserView.findViewById(R.id.emot_layout2);
            LinearLayout layout3 = (LinearLayout)emoticonChooserView.findViewById(R.id.emot_layout3);
            LinearLayout layout4 = (LinearLayout)emoticonChooserView.findViewById(R.id.emot_layout4);
            LinearLayout layout5 = (LinearLayout)emoticonChooserView.findViewById(R.id.emot_layout5);

            List<ChatIndexEntry> emoticons = Emoticons.getEmoticons();

            Resources res = getResources();
            Context context = activity.getBaseContext();

            // Indices 0 to 3 go to the first row, 4 to 7 to the second and so on, four per row
            // over five rows; an emoticon at index 20 or above gets a view and a click listener
            // but is placed in no row.
            for (int i = 0, e = emoticons.size(); i < e; i++) {
                ChatIndexEntry emoticon = emoticons.get(i);

                // The entry's index is used directly as a drawable resource id.
                int emoticonDrawable = emoticon.getIndex();
                Drawable drawable = res.getDrawable(emoticonDrawable);

                ImageView imageView = new ImageView(context);
                imageView.setBackgroundDrawable(drawable);
                imageView.setId(i);

                if (i < 4) {
                    addEmoticonView(i, layout1, context, imageView, drawable);
                } else if (i < 8) {
                    addEmoticonView(i, layout2, context, imageView, drawable);
                } else if (i < 12) {
                    addEmoticonView(i, layout3, context, imageView, drawable);
                } else if (i < 16) {
                    addEmoticonView(i, layout4, context, imageView, drawable);
                } else if (i < 20) {
                    addEmoticonView(i, layout5, context, imageView, drawable);
                }
                imageView.setOnClickListener(this);
            }

            emoticonChooserDlg = new AlertDialog.Builder(activity)
                    .setTitle(R.string.LABEL_CHOOSE_EMOTICON)
                    .setView(emoticonChooserView)
                    .create();
        }

        // Null when the fragment has no activity.
        return emoticonChooserDlg;
    }

    public final void addEmoticonView(int i, LinearLayout layout, Context context, ImageView imageView, Drawable drawable) {
        // Every icon except the first in its row is preceded by an empty spacer 50 pixels wide and
        // 0 high; for example, index 5 (5 % 4 = 1) gets a spacer, while index 4 starts its row
        // without one.
        if ((i % 4) > 0) {
            layout.addView(new ImageView(context), 50, 0);
        }
        // The icon is laid out as a square, with the drawable's intrinsic width used for both
        // sides.
        layout.addView(imageView, drawable.getIntrinsicWidth(), drawable.getIntrinsicWidth());
    }
    
}

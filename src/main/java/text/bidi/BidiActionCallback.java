package text.bidi;

import android.text.InputType;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class BidiActionCallback implements ActionMode.Callback
{

    public EditText editText;

    /**
     * Created on the first toggle in a multi-line field and reused afterwards, so the watcher's
     * listeners are registered only once per callback.
     */
    private BidiEditWatcher bidiWatcher;

    public BidiActionCallback(EditText editText)
    {
        this.editText = editText;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // The item is matched later by its title, not by its id, which is 0 here.
        menu.add(0, 0, 0, "<\u2015>");

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // Returning false tells the action mode that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        if ("<\u2015>".equals(item.getTitle().toString()))
        {
            int desired = editText.getTextDirection();

            if ((editText.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE)
            {
                if (bidiWatcher == null)
                    bidiWatcher = new BidiEditWatcher(editText);

                // A field-wide explicit direction is turned into marks on every line before the
                // field switches to first-strong, so existing lines keep their direction. The
                // selected lines are then re-marked from their own content.
                if(desired == View.TEXT_DIRECTION_LTR || desired == View.TEXT_DIRECTION_RTL)
                {
                    editText.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
                    bidiWatcher.applyToRange(desired);
                }
                
                bidiWatcher.applyToSelection(View.TEXT_DIRECTION_FIRST_STRONG, true);

                return true;
            }
            else
            {
                // Automatic directions are resolved from the text first. For example, FIRST_STRONG
                // over text whose first strong character is right-to-left gives RTL, which the
                // next step flips to LTR.
                if(desired != View.TEXT_DIRECTION_LTR && desired != View.TEXT_DIRECTION_RTL)
                desired = BidiTextHelper.detectDirection(desired, editText.getText().toString());
                
                if(desired == View.TEXT_DIRECTION_LTR || desired == View.TEXT_DIRECTION_RTL)
                {
                    desired = desired != View.TEXT_DIRECTION_LTR ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL;
                    
                    // watchText is false because this callback is already installed on the field.
                    BidiTextHelper.setEditTextDirection(editText, desired, false);

                    return true;
                }
            }
        }

        // Returning false leaves unhandled items to the system's default handling.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
    }

}

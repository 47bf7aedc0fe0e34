/*
 * Registry record for one view: its tag text selects how BidiTextHelper.applyDirection handles the
 * view, and the watcher is used for "MLE" fields. A direction of -1 means no own direction, though
 * a fresh instance starts at 0, which counts as set.
 */
package text.bidi;

import android.widget.TextView;

public class BidiViewState
{
    public TextView view;
    public String text;
    public BidiEditWatcher watcher;
    public int direction;
    
    public TextView getView()
    {
        return view;
    }
    public String getText()
    {
        return text;
    }
    public BidiEditWatcher getWatcher()
    {
        return watcher;
    }
    public boolean isDirectionSet()
    {
        return direction != -1;
    }
    public void setDirection(int direction)
    {
        this.direction = direction;
    }
}

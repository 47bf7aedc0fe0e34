/*
 * A movement method that keeps LinkMovementMethod's link clicking while allowing arbitrary text
 * selection. A down or up touch that lands on no ClickableSpan is returned as unhandled; a touch
 * on a link, and every other touch action, goes to LinkMovementMethod. One shared INSTANCE is
 * handed out by getInstance.
 */
package app.prefs;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class SelectableLinkMovementMethod extends LinkMovementMethod {

    /**
     * Holds no fields, so one instance can serve every TextView.
     */
    public static final SelectableLinkMovementMethod INSTANCE = new SelectableLinkMovementMethod();

    public static MovementMethod getInstance() {
        return INSTANCE;
    }

    /**
     * Places the selection at the start of the text instead of letting
     * LinkMovementMethod choose an initial selection.
     */
    @Override
    public void initialize(TextView widget, Spannable text)
    {
        Selection.setSelection(text, 0);
    }

    @Override
    public void onTakeFocus(TextView view, Spannable text, int dir)
    {
        // When focus arrives moving forward or down and a layout exists, the selection is left as
        // it is; other directions, or a missing layout, put the cursor at the end.
        if ((dir & (View.FOCUS_FORWARD | View.FOCUS_DOWN)) != 0) {
            if (view.getLayout() == null) {
                // This shouldn't be null, but do something sensible if it is.
                Selection.setSelection(text, text.length());
            }
        } else {
            Selection.setSelection(text, text.length());
        }
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
            action == MotionEvent.ACTION_DOWN) {
            // The touch point is moved into text coordinates: a touch at x=50 with 10px of left
            // padding and scrollX 0 becomes x=40 along the line that is found.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off,
                                                   ClickableSpan.class);

            // Only down and up events are tested here; moves and other actions always go to the
            // superclass.
            if (link.length == 0) {
                return false;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    @Override
    public boolean canSelectArbitrarily() {
        // Returning true lets the user select any range of the text, not only links.
        return true;
    }
}

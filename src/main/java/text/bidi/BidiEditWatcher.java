/*
 * Keeps Unicode LRM and RLM marks at the start of each line of a multi-line EditText. On
 * construction it registers itself as the field's text watcher and click listener. It nudges the
 * selection past any mark, and it intercepts single-character deletions of a mark.
 * applyToSelection and applyToRange rebuild the text with one fresh mark per line, using a
 * TextLines snapshot that afterTextChanged marks stale and refreshLines rebuilds only when needed.
 */
package text.bidi;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class BidiEditWatcher implements TextWatcher
{
    /**
     * Set by every text change, including the setText calls this class makes itself; it tells
     * refreshLines that the cached lines are outdated.
     */
    public boolean changed = false;
    public boolean markPending = false;
    
    public EditText editText;
    public char pendingMark;
    
    /**
     * Built once from the initial text here, then rebuilt lazily by refreshLines.
     */
    public TextLines lines = null;
    
    public BidiEditWatcher(EditText editText)
    {
        this.editText = editText;
        
        lines = new TextLines(editText.getText().toString());
        
        editText.addTextChangedListener(this);
        editText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    fixSelection();
                }
            });
    }

    public void fixSelection()
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        
        String text = String.valueOf(editText.getText());

        if(start < text.length())
        {
            if(text.charAt(start) == '\u200e' || text.charAt(start) == '\u200f')
                start = start + 1;
        }

        if(end < text.length())
        {
            if(text.charAt(end) == '\u200e' || text.charAt(end) == '\u200f')
                end = end + 1;
        }
        
        if((start != editText.getSelectionStart()) || (end != editText.getSelectionEnd()))
            editText.setSelection(start, end);
    }
    
    @Override
    public void afterTextChanged(Editable editable)
    {
        changed = true;
        
        fixSelection();
    }

    public boolean isChanged()
    {
        return changed;
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // Only a one-character deletion (count 1, after 0) of a mark arms markPending; a deletion
        // already pending, or a start past the end, is ignored.
        if(markPending || (start >= s.length()))
            return;
        
        if(count == 1 && after == 0)
        {
            if((s.charAt(start) == '\u200e') || (s.charAt(start) == '\u200f'))
            {
                markPending = true;
                pendingMark = s.charAt(start);
            }
        }
    }

    public void clearChanged()
    {
        changed = false;
    }
    
    /**
     * Synchronized and guarded by the changed flag, so repeated calls without an edit reuse the
     * same TextLines.
     */
    public final synchronized void refreshLines()
    {
        if(isChanged())
        {
           lines = new TextLines(editText.getText().toString());
           
           clearChanged();
        }
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // markPending is cleared before setText because setText runs these watcher callbacks
        // again; clearing it first keeps that second pass from acting on the same mark.
        if(markPending)
        {
            markPending = false;
            
            // At offset 0 the deleted mark is put back in front of the text.
            if(start == 0)
            {
                editText.setText("" + pendingMark + s.toString());
            }
            else
            {
                // A deleted mark costs the character before it instead; a CR before that goes with it
                if(start > 1 && s.charAt(start - 2) == '\r')
                    editText.setText("" + s.subSequence(0, start - 2) + s.subSequence(start, s.length()));
                else
                    editText.setText("" + s.subSequence(0, start - 1) + s.subSequence(start, s.length()));
            }
        }
    }
    
    
    public void applyToSelection(int direction, boolean abbreviate)
    {
        SelectionRange sel = new SelectionRange(editText);
        
        refreshLines();
        
        int selEnd = sel.getEnd();
        
        selEnd = sel.isEmpty() ? selEnd : selEnd - 1;
        
        int startLine = lines.findLineIndex(sel.getStart());
        int endLine  = lines.findLineIndex(selEnd);
        
        applyToText(startLine, endLine, editText, direction, abbreviate);
    }
    
    /**
     * setText inside applyToText resets the caret, so the old selection offsets are put back
     * afterwards.
     */
    public void applyToRange(int direction)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        
        refreshLines();
        
        applyToText(0, lines.getLines().size() - 1, editText, direction, false);
        
        editText.setSelection(start, end);
    }
    
    /**
     * Rebuilds the whole text as the part before startLine, then each line in range re-marked,
     * then the part after endLine. Empty text is left untouched. The resulting setText flags
     * changed, so the next refreshLines rebuilds the lines.
     */
    public final void applyToText(int startLine, int endLine, EditText editText, int direction, boolean abbreviate)
    {
        String text = String.valueOf(editText.getText());

        if("".equals(text))
            return;
        
        StringBuffer buf = new StringBuffer(text.substring(0, lines.getLineStart(startLine)));
        
        for(int i = startLine; i <= endLine; i++)
        {
            appendLine(i, direction, buf, text, abbreviate);
        }
        
        buf.append(text.substring(lines.getLineEnd(endLine), text.length()));
        
        editText.setText(buf.toString());
    }
    
    /**
     * Each line includes its line break, so a line is never empty once the text is non-empty, and
     * charAt(0) has a character to read. Any leading mark is dropped and exactly one new mark is
     * prepended: LRM when the direction is LTR, or when abbreviating and the line had an RLM or
     * resolves to RTL without an LRM; RLM otherwise.
     */
    public final void appendLine(int lineIndex, int direction, StringBuffer buf, String text, boolean abbreviate)
    {
        String line = text.substring(lines.getLineStart(lineIndex), lines.getLineEnd(lineIndex));
        
        abbreviate = (direction == View.TEXT_DIRECTION_FIRST_STRONG && abbreviate); 
        
        boolean mixedDirections = abbreviate;
        
        char first = line.charAt(0);
        
        if((first == '\u200e') || (first == '\u200f'))
            line = line.substring(1);
        
        mixedDirections = direction == View.TEXT_DIRECTION_LTR || 
                          (mixedDirections && (first == '\u200f' || (BidiTextHelper.detectDirection(direction, line) == View.TEXT_DIRECTION_RTL) && first != '\u200e' ));
        
        buf.append(mixedDirections ? '\u200e' : '\u200f');
        buf.append(line);
    }
}

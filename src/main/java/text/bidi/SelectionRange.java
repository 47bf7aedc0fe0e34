/*
 * A start and end pair that is always stored with start not greater than end; EditText may report
 * start after end for a backward selection, and normalize swaps them.
 */
package text.bidi;

import android.widget.EditText;

public class SelectionRange
    {
        public int start;
        public int end;
        public SelectionRange(int start, int end)
        {
            this.start = start;
            this.end = end;

            normalize();
        }
        public int getEnd()
        {
            return end;
        }
        
        public boolean isEmpty()
        {
            return start == end;
        }
        
        public final void normalize()
        {
            if(start > end)
            {
                int oldStart = start;
                start = end;
                end = oldStart;
            }
        }
        
        public int getStart()
        {
            return start;
        }
        
        /**
         * An empty selection, including the -1/-1 reported when there is none, is widened to cover
         * the whole text.
         */
        public SelectionRange(EditText field)
        {
            start = field.getSelectionStart();
            end = field.getSelectionEnd();
        
            if(this.isEmpty())
            {
                start = 0;
                end = field.getText().length();
            }
            
            normalize();
        }
    }

/*
 * Splits text into LineRange spans, each including its own CRLF, CR or LF terminator. No empty
 * line is added after a final line break, empty text yields the single span (0,0), and null text
 * yields no lines. findLineIndex finds the first line whose end is past the offset, clamped to the
 * last line, and getLineStart and getLineEnd clamp out-of-range line numbers in the same way.
 */
package text.bidi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextLines
{
    public ArrayList lines = new ArrayList();
    public int lineCount = 0;
    
    /**
     * CRLF is tried first so that it counts as one line break; "a\r\nb" gives the spans [0,3) and
     * [3,4).
     */
    public static final Pattern LINE_BREAK = Pattern.compile("\\r\\n|\\r|\\n");

    public TextLines(String text)
    {
        if(text != null)
        {
            int limit = text.length();
            int start = 0;
            
            Matcher lineBreaks = LINE_BREAK.matcher(text);
            
            lineCount++;
            
            while(lineBreaks.find())
            {
                lines.add(new LineRange(start, lineBreaks.end()));
                
                start = lineBreaks.end();
                lineCount++;
            }
            
            if(start < limit)
            {
                lines.add(new LineRange(start, limit));
            }
            else if(limit ==0)
            {
                lines.add(new LineRange(0, 0));
            }
            
            // The running count above is replaced by the real number of spans; for "ab\n" the loop
            // counted 2 but only 1 span exists.
            lineCount = lines.size();
        }
    }
    
    public List getLines()
    {
        return lines;
    }
    
    public int findLineIndex(int offset)
    {
        int line = 0;
        
        for(line = 0; line < lineCount; line++)
        {
            if(offset < ((LineRange) lines.get(line)).getEnd())
                break;
        }
        
        return Math.min(Math.max(0, line), lines.size() -1);
    }
    
    public int getLineStart(int line)
    {
        int pos = 0;
        
        if(lineCount != 0  && line >= 0)
        {
            // A line number past the end maps to the end of the last line, so it takes an empty
            // tail slice.
            pos = line < lineCount ? ((LineRange) lines.get(line)).getStart() : ((LineRange) lines.get(lineCount-1)).getEnd();
        }
        
        return pos;
    }
    
    public int getLineEnd(int line)
    {
        int pos = 0;
        
        if(lineCount != 0  && line >= 0)
        {
            int index = line < lineCount ? line : lineCount -1;
            
            pos = ((LineRange) lines.get(index)).getEnd();
        }
        
        return pos;
    }
}

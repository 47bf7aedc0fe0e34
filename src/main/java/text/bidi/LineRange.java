/*
 * A SelectionRange holding one line's span from TextLines, start inclusive and end exclusive.
 */
package text.bidi;

public class LineRange extends SelectionRange
{

    public LineRange(int start, int end)
    {
        super(start, end);
    }
}

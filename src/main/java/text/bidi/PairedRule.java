/*
 * A BidiRule that finds delimited segments using the string from getPairChars. Segment type n,
 * counting from 1, opens with the character at 2n-2 and closes with the one at 2n-1, so in
 * QuotesRule type 2 uses indexes 2 and 3. matchOpen returns the next opener at or after the
 * offset, or -1. matchClose records the pair, then returns the index just past the next closer
 * after the offset, or the text length if there is none.
 */
package text.bidi;

public abstract class PairedRule extends BidiRule
{
    public PairedRule(String validOperators)
    {
        super(validOperators);
    }

    public abstract String getPairChars();

    @Override
    public int matchOpen(TextHost host, String text, BidiParagraph paragraph, RunState run, int segmentType, int offset)
    {
        int offsetOpen = ((segmentType -1) * 2);
        
        return text.indexOf(getPairChars().charAt(offsetOpen), offset);
    }
    
    @Override
    public int matchClose(TextHost host, String text, BidiParagraph paragraph, RunState run, int segmentType, int offset)
    {
        recordPair(paragraph, run, offset);
        
        int start = offset + 1;
        int offsetClose = (segmentType * 2) - 1;
        
        int closeIndex = text.indexOf(getPairChars().charAt(offsetClose), start);
        return closeIndex >= 0 ? closeIndex + 1 : text.length();
    }
}

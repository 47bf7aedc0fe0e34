package text.bidi;

/**
 * A structured-text rule: the operators that split the text into parts, and segment types
 * (1..getRuleLevel) that a subclass opens with matchOpen and skips with matchClose. The text's own
 * direction is LTR unless a subclass resolves otherwise.
 */
public class BidiRule
{
    public final String validOperators;

    public BidiRule(String validOperators)
    {
        this.validOperators = validOperators;
    }

    public String getOperators()
    {
        return validOperators;
    }

    /**
     * The number of segment types.
     */
    public int getRuleLevel(TextHost host)
    {
        return 0;
    }

    /**
     * The offset where the next segment of the type starts at or after offset, or -1.
     */
    public int matchOpen(TextHost host, String text, BidiParagraph paragraph, RunState run, int segmentType, int offset)
    {
        return -1;
    }

    /**
     * Handles the segment opening at offset; returns the offset just past it.
     */
    public int matchClose(TextHost host, String text, BidiParagraph paragraph, RunState run, int segmentType, int offset)
    {
        recordPair(paragraph, run, offset);
        return offset + 1;
    }

    /**
     * The direction of the structured text: 0 LTR, 1 RTL.
     */
    public int resolve(TextHost host, String text, BidiParagraph paragraph)
    {
        return 0;
    }

    /**
     * Records a mark before the operator at offset when the strong text on both of its sides runs
     * against the text's direction, so that the two sides would otherwise join into one run and
     * swap places around the operator.
     */
    public void recordPair(BidiParagraph paragraph, RunState run, int offset)
    {
        int length = paragraph.text.length();
        boolean rtl = paragraph.resolveParagraph() == 1;
        boolean numberSeen = false;

        for (int i = offset - 1; i >= 0; i--)
        {
            int before = paragraph.resolveLevel(i);

            if (rtl)
            {
                if (isRtl(before))
                    return;

                if (before == Character.DIRECTIONALITY_LEFT_TO_RIGHT)
                {
                    for (int j = offset; j < length; j++)
                    {
                        int after = paragraph.resolveLevel(j);

                        if (isRtl(after))
                            return;

                        if (after == Character.DIRECTIONALITY_LEFT_TO_RIGHT || after == Character.DIRECTIONALITY_EUROPEAN_NUMBER)
                        {
                            run.add(offset);
                            return;
                        }
                    }
                    return;
                }
                continue;
            }

            if (before == Character.DIRECTIONALITY_LEFT_TO_RIGHT)
                return;

            boolean arabicNumber = before == Character.DIRECTIONALITY_ARABIC_NUMBER;

            if (isRtl(before) || (arabicNumber && !numberSeen))
            {
                for (int j = offset; j < length; j++)
                {
                    int after = paragraph.resolveLevel(j);

                    if (after == Character.DIRECTIONALITY_LEFT_TO_RIGHT)
                        return;

                    if (isRtl(after) || after == Character.DIRECTIONALITY_ARABIC_NUMBER || (!arabicNumber && after == Character.DIRECTIONALITY_EUROPEAN_NUMBER))
                    {
                        run.add(offset);
                        return;
                    }
                }

                if (!arabicNumber)
                    return;

                numberSeen = true;
            }
        }
    }

    public static boolean isRtl(int level)
    {
        return level == Character.DIRECTIONALITY_RIGHT_TO_LEFT || level == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }
}

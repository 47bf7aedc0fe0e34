/*
 * A PairedRule where segment type 1 is single quotes and type 2 is double quotes; it reports rule
 * level 2 and passes a fixed operator string.
 */
package text.bidi;

/**
 * Bidi rule for quotes.
 */
public class QuotesRule extends PairedRule
    {
        public QuotesRule()
        {
            super(" /[]<>=!:@.|()+-*");
        }

        @Override
        public int getRuleLevel(TextHost page)
        {
            return 2;
        }

        @Override
        public String getPairChars()
        {
            return "''\"\"";
        }
    }

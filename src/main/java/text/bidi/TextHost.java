/*
 * Supplies a BidiParagraph with its BidiRule and BidiStateTable, plus text formatting and opaque
 * state for rules.
 */
package text.bidi;

public interface TextHost
    {
        public BidiRule getBidiRule();

        public String formatText(String text, TextDirections.Direction direction, int state);

        public void setState(Object state);

        public Object getState();

        public void reset();

        public BidiStateTable getStateTable();
    }

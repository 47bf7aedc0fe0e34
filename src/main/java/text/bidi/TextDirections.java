package text.bidi;

import android.view.View;

import java.util.Locale;

/**
 * Formats structured text (a comma list, text with quoted parts) so that its parts keep their
 * logical order whatever their direction: a mark goes before each operator the rule asks for, and
 * text whose direction differs from the field's is embedded in its own direction.
 */
public class TextDirections implements TextHost
{
    public enum Direction
    {
        LTR, RTL, AUTO, DEFAULT
    }

    public final BidiRule rule;
    public BidiStateTable table;
    public Object state;

    public TextDirections(BidiRule rule)
    {
        this.rule = rule;
    }

    /**
     * type names the rule ("comma", "quotes"); text of an unknown type, or null text, comes back
     * unchanged.
     */
    public static String format(String text, String type, Direction direction)
    {
        BidiRule rule = "comma".equals(type) ? new CommaRule() : "quotes".equals(type) ? new QuotesRule() : null;

        if (rule == null || text == null)
            return text;

        return new TextDirections(rule).formatText(text, direction, 0);
    }

    @Override
    public BidiRule getBidiRule()
    {
        return rule;
    }

    @Override
    public BidiStateTable getStateTable()
    {
        return table;
    }

    @Override
    public void setState(Object state)
    {
        this.state = state;
    }

    @Override
    public Object getState()
    {
        return state;
    }

    @Override
    public void reset()
    {
        state = null;
    }

    @Override
    public String formatText(String text, Direction direction, int state)
    {
        setState(state);

        // DEFAULT follows the locale's layout direction.
        table = new BidiStateTable(direction == Direction.LTR ? 0 : direction == Direction.RTL ? 1 : direction == Direction.AUTO ? 2
                : BidiTextHelper.getLayoutDirection(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL ? 1 : 0);

        BidiParagraph paragraph = new BidiParagraph(this, text);
        RunState run = new RunState();

        String operators = rule.getOperators();
        int types = rule.getRuleLevel(this);
        int[] opens = new int[types];
        java.util.Arrays.fill(opens, -2);

        int length = text.length();
        int offset = 0;

        while (offset < length)
        {
            int next = length;
            int type = 0;

            for (int i = offset; i < length; i++)
            {
                if (operators.indexOf(text.charAt(i)) >= 0)
                {
                    next = i;
                    break;
                }
            }

            for (int t = 1; t <= types; t++)
            {
                // -1 means the type does not occur again; an open before offset is looked up anew.
                if (opens[t - 1] != -1 && opens[t - 1] < offset)
                    opens[t - 1] = rule.matchOpen(this, text, paragraph, run, t, offset);

                if (opens[t - 1] >= 0 && opens[t - 1] < next)
                {
                    next = opens[t - 1];
                    type = t;
                }
            }

            if (next >= length)
                break;

            if (type == 0)
            {
                rule.recordPair(paragraph, run, next);
                offset = next + 1;
            }
            else
            {
                offset = rule.matchClose(this, text, paragraph, run, type, next);
            }
        }

        int textLevel = paragraph.resolveParagraph();
        int baseLevel = paragraph.resolveBaseLevel();

        if (run.getCount() == 0 && textLevel == baseLevel)
            return text;

        char mark = textLevel == 1 ? '\u200f' : '\u200e';

        StringBuilder sb = new StringBuilder(length + run.getCount() + 4);

        if (textLevel != baseLevel)
            sb.append(textLevel == 1 ? '\u202b' : '\u202a').append(mark);

        int from = 0;

        for (int i = 0; i < run.getCount(); i++)
        {
            int at = run.getOffset(i);
            sb.append(text, from, at).append(mark);
            from = at;
        }

        sb.append(text, from, length);

        if (textLevel != baseLevel)
            sb.append(mark).append('\u202c');

        return sb.toString();
    }
}

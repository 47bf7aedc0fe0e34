/*
 * Holds the per-character levels of one paragraph string and fills them in lazily. Each stored
 * byte is the level plus 2, so 0 means "not resolved yet". The host's BidiRule runs at most once
 * per paragraph, and its result is cached. cachedResult is -1 before that run and -2 while it is
 * in progress, which stops resolveLevel from starting the rule again from inside itself.
 */
package text.bidi;

public class BidiParagraph
    {
        public final BidiStateTable table;
        public final BidiRule rule;

        public final TextHost host;

        public final String text;

        public byte[] levels;

        public int cachedResult = -1;

        public BidiParagraph(TextHost host, String text)
        {
            this.host = host;
            this.rule = host.getBidiRule();
            this.table = host.getStateTable();
            this.text = text;
            this.levels = new byte[text.length()];
        }

        /**
         * The -2 marker is set before calling the rule so that any paragraph separator resolved
         * during the rule sees a resolution in progress.
         */
        public int resolveParagraph()
        {
            if (cachedResult < 0)
            {
                cachedResult = -2;
                cachedResult = rule.resolve(host, text, this);
            }

            return cachedResult;
        }

        public final byte getLevelAt(int offset)
        {
            return (byte) (levels[offset] - 2);
        }

        public final boolean isResolved(int offset)
        {
            return levels[offset] != 0;
        }

        /**
         * When bit 2 of the table's initial level is set, the first character that is not a
         * paragraph separator and has code 0 (left-to-right) returns 0, and code 1 or 2
         * (right-to-left, right-to-left Arabic) returns 1. If no such character is found, the
         * initial level is returned with bit 2 cleared. For example, initial level 3 with text
         * "123" returns 1. Each character it examines gets cached as a side effect.
         */
        public int resolveBaseLevel()
        {
            int initialLevel = table.getInitialLevel();

            if ((initialLevel & 2) != 0)
            {
                initialLevel &= ~2;
                int count = text.length();

                for (int i = 0; i < count; i++)
                {
                    byte level;

                    char c = text.charAt(i);

                    int directionality = Character.getDirectionality(c);

                    if (directionality == Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR)
                        continue;

                    if (!isResolved(i))
                    {
                        level = (byte) directionality;

                        setLevel(i, level);

                    }
                    else
                    {
                        level = getLevelAt(i);
                    }

                    if (level == 0)
                    {
                        return 0;
                    }
                    else if ((level == 1) || (level == 2))
                    {
                        return 1;
                    }
                }
            }

            return initialLevel;
        }

        /**
         * Caches and returns the character's Java directionality code. A paragraph separator
         * instead becomes 1 when the paragraph result is 1, and 0 otherwise; while that result is
         * still being computed, it returns the raw separator code without caching it.
         */
        public byte resolveLevel(int offset)
        {
            if (isResolved(offset))
            {
                return getLevelAt(offset);
            }

            char c = text.charAt(offset);

            int directionality = Character.getDirectionality(c);

            byte level = (byte) directionality;

            if (level == Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR)
            {
                if(cachedResult < 0)
                {
                    // -2 marks a resolution already in progress
                    if (cachedResult < -1)
                    {
                        return level;
                    }

                    cachedResult = -2;
                    cachedResult = rule.resolve(host, text, this);
                }

                level = (byte) (cachedResult == 1 ? 1 : 0);
            }

            setLevel(offset, level);

            return level;
        }

        /**
         * Adding 2 keeps 0 free as the "not resolved" marker; an undefined directionality (-1) is
         * stored as 1.
         */
        public void setLevel(int offset, byte level)
        {
            levels[offset] = (byte) (level + 2);
        }

    }

package app.chooser;

/**
 * Ids start at 1 and are fixed per constant, independent of ordinal().
 */
public enum PromptPolicy {
    ACCEPT_ALL(1),
    REJECT_ALL(2),
    PROMPT(3);

    /**
     * Numeric identifier for this prompt policy.
     */
    public final int id;

    PromptPolicy(int id) {
        this.id = id;
    }
}

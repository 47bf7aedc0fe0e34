package app.provider;

/** Base type of the chat content provider's contract; the classes that share its columns implement it. */
public interface ChatColumns {
}

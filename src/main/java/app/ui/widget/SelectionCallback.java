package app.ui.widget;

/**
 * Base interface for callbacks when text/image selection settings change for a list view row.
 */
public interface SelectionCallback
{

    /**
     * Additional logic when some text/image was selected.
     */
    void onSelected();

    /**
     * Additional logic when clearing current selection
     */
    void onCleared();
}

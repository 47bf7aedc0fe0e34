package app.ui.widget;

import android.widget.AbsListView;

/**
 * List scroll listener that ignores scroll events.
 */
public class ScrollWatcher implements AbsListView.OnScrollListener
{

    /**
     * Both callbacks do nothing; subclasses can override just the one they need.
     */
    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItems)
    {
        // empty
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState)
    {
        // empty
    }

}

package app.ui.widget;

/**
 * Base class for list element (impl. {@code ListAdapter}) for drawing of a polymorphic list.
 */
public abstract class ListRow
{

    /** Row type. */
    public int rowType;

    /** custom row position. */
    public int rowIndex;

    /** Row id. */
    public int rowId;

    /** Row label. */
    public String rowLabel;
    
    /**
     * Get List row type.
     * 
     * @return row type
     */
    public int getRowType()
    {
        return this.rowType;
    }

    /**
     * Get List row label.
     * 
     * @return row label
     */
    public String getRowLabel()
    {
        return this.rowLabel;
    }

    /**
     * Get List row id.
     * 
     * @return row id
     */
    public int getRowId()
    {
        return this.rowId;
    }
    
    /**
     * 
     * @return row position
     */
    public int getRowIndex()
    {
        // rowIndex is only stored here; it stays 0 until a subclass or caller assigns it.
        return this.rowIndex;
    }

    /**
     * Checker if row is visible or not.
     * 
     * @return true by default; can be overridden by implementing class.
     */
    public boolean isVisible()
    {
        // Rows are visible unless a subclass overrides this.
        return true;
    }

    /**
     * The row type has changed, and here is a chance to update some internal state.
     * 
     * @param rowTypePosition type position
     */
    public void onRowTypeChanged(final int rowTypePosition)
    {

    }
}
